package jp.selvedex.mbg.pioneerkit.common;

import android.util.Log;

/**
 * Debug logging shared by the kit and the app.
 */
public class ExtScreenHelper {

	public static String TAG = "ExtScreen";

	public static void ExtLog_Debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
