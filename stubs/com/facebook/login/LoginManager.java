// Stand-in for the Facebook SDK login manager, not the real library: a login succeeds at once with a local token and profile.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.UUID;

public final class LoginManager {
    private static final String TAG = "FacebookStandIn";
    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The CallbackManager is ignored here; in the SDK, results reach the callback only through
        // it, from onActivityResult.
        this.callback = callback;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        AccessToken token = new AccessToken("local-" + UUID.randomUUID(), permissions);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile("Local", null, "User"));
        Log.i(TAG, "login " + token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        Log.i(TAG, "logout");
    }
}
