package jp.selvedex.mbg.pioneerkit.common.event;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Hands decoded car-device input events to the PEventInputManager that is set.
 * Each deliver call answers false when no manager is set.
 */
public class EventDeliver {

	private static volatile PEventInputManager sManager;

	public static void setPEventInputManager(PEventInputManager manager) {
		sManager = manager;
	}

	public static boolean deliverPointerEvent(MotionEvent event, boolean sync) {
		PEventInputManager m = sManager;
		return m != null && m.injectPointerEvent(event, sync);
	}

	public static boolean deliverKeyEvent(KeyEvent event, boolean sync) {
		PEventInputManager m = sManager;
		return m != null && m.injectKeyEvent(event, sync);
	}

	public static boolean deliverTrackballEvent(MotionEvent event, boolean sync) {
		PEventInputManager m = sManager;
		return m != null && m.injectTrackballEvent(event, sync);
	}
}
