package jp.selvedex.ce.aam2.AAM2Kit.common.aidl;

import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Builds the Messenger messages that carry an input event to another app; the event is the message's obj.
 */
public class MessageCreator {

	public static Message obtainMessage(int what, MotionEvent event) {
		return Message.obtain(null, what, event);
	}

	public static Message obtainMessage(int what, KeyEvent event) {
		return Message.obtain(null, what, event);
	}
}
