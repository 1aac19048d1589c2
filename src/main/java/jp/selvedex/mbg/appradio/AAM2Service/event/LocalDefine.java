package jp.selvedex.mbg.appradio.AAM2Service.event;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes for head-unit touch input (the head unit reports touches in its own display's pixels; they are
 * scaled to the phone's window) and whether the accessory channel is established (an authenticated session).
 */
public class LocalDefine {

	private static int s_localWidth = 0;
	private static int s_localHeight = 0;
	private static int s_remoteWidth = 0;
	private static int s_remoteHeight = 0;
	private static boolean s_channelEstablished = false;

	public static void localWindowSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		s_localWidth = dm.widthPixels;
		s_localHeight = dm.heightPixels;
	}

	public static void localAccessoryChanelEstablished(boolean established) {
		s_channelEstablished = established;
	}

	public static boolean isAccessoryChanelEstablished() {
		return s_channelEstablished;
	}

	/** The head unit's display size; 0 x 0 leaves touch coordinates as they come. */
	public static void remoteDisplaySize(int width, int height) {
		s_remoteWidth = width;
		s_remoteHeight = height;
	}

	public static float scaleX(int x) {
		return (s_remoteWidth > 0 && s_localWidth > 0) ? x * (float) s_localWidth / s_remoteWidth : x;
	}

	public static float scaleY(int y) {
		return (s_remoteHeight > 0 && s_localHeight > 0) ? y * (float) s_localHeight / s_remoteHeight : y;
	}
}
