// Stand-in for the Facebook SDK access token, not the real library: a local token held in memory.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;
    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Collection<String> permissions) {
        this.token = token;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * This stub only keeps the token in memory; the SDK's setter also saves it and broadcasts the
     * change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "AccessToken{" + token + ", " + permissions + "}";
    }
}
