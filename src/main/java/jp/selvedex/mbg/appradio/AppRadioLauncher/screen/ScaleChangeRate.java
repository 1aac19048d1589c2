package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.view.MotionEvent;

/**
 * Follows a two-finger pinch: each call gives how much the distance between the fingers changed
 * since the previous call (or since init).
 */
public class ScaleChangeRate {
	private float mLastDistance = 0;

	public void init() {
		mLastDistance = 0;
	}

	/** The ratio of the current to the last distance of the first two fingers; 1 for the first call. */
	public float getScaleRate(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		float distance = (float) Math.sqrt(dx * dx + dy * dy);
		float rate = 1.0f;
		if (mLastDistance > 0 && distance > 0) {
			rate = distance / mLastDistance;
		}
		mLastDistance = distance;
		return rate;
	}
}
