package jp.selvedex.mbg.appradio.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;

/**
 * Puts head-unit touches and keys into this app's resumed activity, on the main thread, and tells
 * whether the activity took them (onPEventEnd / onKEventEnd). With sync the caller waits for that.
 * Both link services' LocalPEventInputManager inject through it.
 */
public abstract class ResumedActivityInput {

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private volatile Activity mResumed;
	/** The application whose activities are tracked (a new one, as the host makes for each run, is tracked anew). */
	private Application mApplication;

	/** The touch or trackball event of this time was taken by the activity, or not. */
	protected abstract void onPEventEnd(long eventTime, boolean taken);

	/** The key event of this time was taken by the activity, or not. */
	protected abstract void onKEventEnd(long eventTime, boolean taken);

	public synchronized void init(Context context) {
		Application app = (Application) context.getApplicationContext();
		if (mApplication != app) {
			app.registerActivityLifecycleCallbacks(new Tracker());
			mApplication = app;
		}
	}

	public boolean injectPointerEvent(MotionEvent event, boolean sync) {
		return inject(MotionEvent.obtain(event), false, sync);
	}

	public boolean injectTrackballEvent(MotionEvent event, boolean sync) {
		return inject(MotionEvent.obtain(event), true, sync);
	}

	public boolean injectKeyEvent(KeyEvent event, boolean sync) {
		return inject(new KeyEvent(event), false, sync);
	}

	private boolean inject(final Object event, final boolean trackball, boolean sync) {
		final CountDownLatch done = new CountDownLatch(1);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				dispatch(event, trackball);
				done.countDown();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mMain.post(r);
			if (sync) {
				try {
					done.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return true;
	}

	private void dispatch(Object event, boolean trackball) {
		Activity a = mResumed;
		if (event instanceof KeyEvent) {
			KeyEvent k = (KeyEvent) event;
			onKEventEnd(k.getEventTime(), a != null && a.dispatchKeyEvent(k));
		} else {
			MotionEvent m = (MotionEvent) event;
			onPEventEnd(m.getEventTime(), a != null && (trackball ? a.dispatchTrackballEvent(m) : a.dispatchTouchEvent(m)));
			m.recycle();
		}
	}

	private class Tracker implements Application.ActivityLifecycleCallbacks {
		public void onActivityResumed(Activity activity) { mResumed = activity; }
		public void onActivityPaused(Activity activity) { if (mResumed == activity) mResumed = null; }
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
		public void onActivityStarted(Activity activity) { }
		public void onActivityStopped(Activity activity) { }
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
		public void onActivityDestroyed(Activity activity) { }
	}
}
