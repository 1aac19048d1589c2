package jp.selvedex.ce.aam2.AAM2Kit.common.event;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A HandlerThread that runs posted work one item at a time. getHandler() is valid once start() has run.
 */
public class EventProcessThread extends HandlerThread {

	private Handler mHandler;

	public EventProcessThread(String name) {
		super(name);
	}

	/**
	 * Waits for the looper if the thread has just been started.
	 */
	public synchronized Handler getHandler() {
		if (mHandler == null) {
			mHandler = new Handler(getLooper());
		}
		return mHandler;
	}
}
