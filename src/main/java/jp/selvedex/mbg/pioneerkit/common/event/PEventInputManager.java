package jp.selvedex.mbg.pioneerkit.common.event;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Receiver of the touch, key and trackball events decoded from the car device.
 */
public abstract class PEventInputManager {

	public abstract boolean init(Context context);

	public abstract boolean injectPointerEvent(MotionEvent event, boolean sync);

	public abstract boolean injectKeyEvent(KeyEvent event, boolean sync);

	public abstract boolean injectTrackballEvent(MotionEvent event, boolean sync);
}
