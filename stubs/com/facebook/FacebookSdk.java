// Stand-in for the Facebook SDK entry point, not the real library: initialising only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        Log.i("FacebookStandIn", "sdkInitialize " + context.getPackageName());
    }
}
