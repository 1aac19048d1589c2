// Stand-in for the Flurry analytics agent, not the real library: sessions and events go to android.util.Log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Nothing is logged until setLogEnabled(true), the session count never drops below zero, and,
 * unlike Flurry, no data leaves the device.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryStandIn";
    private static boolean logEnabled;
    private static int sessions;

    private FlurryAgent() {
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static synchronized void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessions++;
        log("session start " + context.getClass().getSimpleName() + " (" + sessions + " open)");
    }

    public static synchronized void onEndSession(Context context) {
        if (sessions > 0) {
            sessions--;
        }
        log("session end " + context.getClass().getSimpleName() + " (" + sessions + " open)");
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    private static void log(String msg) {
        if (logEnabled) {
            Log.i(TAG, msg);
        }
    }
}
