// Stand-in for the Facebook SDK share API, not the real library: a share is written to the log and reported done.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

import java.util.UUID;

public final class ShareApi {
    private ShareApi() {
    }

    /** Reports the result later on the calling thread's Looper, or at once when the thread has none. */
    public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        Runnable report;
        if (AccessToken.getCurrentAccessToken() == null) {
            Log.w("FacebookStandIn", "share without login: " + content);
            report = () -> callback.onError(new FacebookException("not logged in"));
        } else {
            Log.i("FacebookStandIn", "share " + content);
            Sharer.Result result = new Sharer.Result("local-" + UUID.randomUUID());
            report = () -> callback.onSuccess(result);
        }
        if (callback == null) {
            return;
        }
        Looper looper = Looper.myLooper();
        if (looper != null) {
            new Handler(looper).post(report);
        } else {
            report.run();
        }
    }
}
