package jp.selvedex.mbg.appradio.AppRadioService.event;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What the service knows of this phone: its application context, its window size (head-unit touch
 * coordinates are scaled to it) and whether the accessory channel is established (authenticated);
 * until it is, only the authentication frames are sent.
 */
public class LocalDefine {

	private static Context sContext;
	private static int sWidth;
	private static int sHeight;
	private static volatile boolean sEstablished = false;

	public static void localWindowSize(Context context) {
		sContext = context.getApplicationContext();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		sWidth = dm.widthPixels;
		sHeight = dm.heightPixels;
	}

	public static void localAccessoryChanelEstablished(boolean established) {
		sEstablished = established;
	}

	public static boolean isAccessoryChanelEstablished() {
		return sEstablished;
	}

	public static Context getContext() {
		return sContext;
	}

	public static int getWidth() {
		return sWidth;
	}

	public static int getHeight() {
		return sHeight;
	}
}
