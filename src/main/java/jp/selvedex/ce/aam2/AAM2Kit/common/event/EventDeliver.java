package jp.selvedex.ce.aam2.AAM2Kit.common.event;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Hands decoded head-unit input to the installed PEventInputManager. Each deliver call answers false
 * when no manager is installed or the manager did not take the event.
 */
public class EventDeliver {

	private static volatile PEventInputManager sManager;

	public static void setPEventInputManager(PEventInputManager manager) {
		sManager = manager;
	}

	public static boolean deliverPointerEvent(MotionEvent event, boolean sync) {
		PEventInputManager manager = sManager;
		return manager != null && manager.injectPointerEvent(event, sync);
	}

	public static boolean deliverKeyEvent(KeyEvent event, boolean sync) {
		PEventInputManager manager = sManager;
		return manager != null && manager.injectKeyEvent(event, sync);
	}

	public static boolean deliverTrackballEvent(MotionEvent event, boolean sync) {
		PEventInputManager manager = sManager;
		return manager != null && manager.injectTrackballEvent(event, sync);
	}
}
