// Stand-in for the Facebook SDK link content, not the real library.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Keeps whatever the Builder held when build() ran, null fields included, with no checks; toString
 * shows all three.
 */
public final class ShareLinkContent {
    private final String title;
    private final String description;
    private final Uri url;

    private ShareLinkContent(Builder b) {
        title = b.title;
        description = b.description;
        url = b.url;
    }

    @Override
    public String toString() {
        return "ShareLinkContent{title=" + title + ", description=" + description + ", url=" + url + "}";
    }

    public static final class Builder {
        private String title;
        private String description;
        private Uri url;

        public Builder setContentTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            this.url = url;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
