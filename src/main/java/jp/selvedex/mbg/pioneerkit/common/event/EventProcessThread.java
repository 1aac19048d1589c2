package jp.selvedex.mbg.pioneerkit.common.event;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A HandlerThread with its own Handler. getHandler() answers null until start() has been called.
 */
public class EventProcessThread extends HandlerThread {

	private Handler mHandler;

	public EventProcessThread(String name) {
		super(name);
	}

	public synchronized Handler getHandler() {
		if (mHandler == null) {
			Looper looper = getLooper();
			if (looper != null) {
				mHandler = new Handler(looper);
			}
		}
		return mHandler;
	}
}
