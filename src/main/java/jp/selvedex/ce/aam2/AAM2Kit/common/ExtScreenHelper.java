package jp.selvedex.ce.aam2.AAM2Kit.common;

import android.util.Log;

/**
 * Debug logging of the AAM2 kit and service.
 */
public class ExtScreenHelper {

	public static String TAG = "AAM2Kit";

	public static void ExtLog_Debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
