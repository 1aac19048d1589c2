// Stand-in for the Facebook SDK sharer types, not the real library.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        Result(String postId) {
            this.postId = postId;
        }

        @Override
        public String toString() {
            return "Result{" + postId + "}";
        }
    }
}
