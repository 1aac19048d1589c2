package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Builds the Messenger messages that carry input events to other apps. The event is the obj.
 */
public class MessageCreator {

	public static Message obtainMessage(int what, MotionEvent event) {
		return Message.obtain(null, what, event);
	}

	public static Message obtainMessage(int what, KeyEvent event) {
		return Message.obtain(null, what, event);
	}
}
