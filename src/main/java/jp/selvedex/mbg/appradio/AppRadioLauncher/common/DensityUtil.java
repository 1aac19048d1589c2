package jp.selvedex.mbg.appradio.AppRadioLauncher.common;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen density helpers and the screen-resolution code that picks the layouts.
 */
public class DensityUtil {

	/** Function ids for isFunctionSuppurt. */
	public static final int FUNCTION_OVERSEA = 3;
	public static final int FUNCTION_DRIVENET_NAVI = 4;

	/**
	 * Code of the screen: 0 800x480, 1 854x480, 2 960x540, 3 1280x720, 4 1184x720, 5 1920x1080,
	 * 6 1794x1080, 7 any other size (the dp-based layouts). Sizes are taken in landscape.
	 */
	public int getDefaultDisplay(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int w = Math.max(dm.widthPixels, dm.heightPixels);
		int h = Math.min(dm.widthPixels, dm.heightPixels);
		if (h == 480) {
			if (w == 800) return 0;
			if (w == 854) return 1;
		} else if (h == 540 && w == 960) {
			return 2;
		} else if (h == 720) {
			if (w == 1280) return 3;
			if (w == 1184) return 4;
		} else if (h == 1080) {
			if (w == 1920) return 5;
			if (w == 1794) return 6;
		}
		return 7;
	}

	public static float getDefaultDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * getDefaultDensity(context) + 0.5f);
	}

	/**
	 * FUNCTION_OVERSEA: the overseas release; FUNCTION_DRIVENET_NAVI: handing addresses to the
	 * Drive Net navigation app, a service of the Japanese release only. Other ids are unsupported.
	 */
	public static boolean isFunctionSuppurt(int id) {
		boolean oversea = FunctionSupport.isOverseaRelease();
		if (id == FUNCTION_OVERSEA) return oversea;
		if (id == FUNCTION_DRIVENET_NAVI) return !oversea;
		return false;
	}
}
