package jp.selvedex.ce.aam2.AAM2Kit.common.event;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Injects head-unit input into Android. The service installs one through EventDeliver.
 */
public abstract class PEventInputManager {

	public abstract boolean init(Context context);

	public abstract boolean injectPointerEvent(MotionEvent event, boolean sync);

	public abstract boolean injectKeyEvent(KeyEvent event, boolean sync);

	public abstract boolean injectTrackballEvent(MotionEvent event, boolean sync);
}
