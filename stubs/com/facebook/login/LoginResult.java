// Stand-in for the Facebook SDK login result, not the real library.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String toString() {
        return "LoginResult{" + accessToken + "}";
    }
}
