package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;

import jp.selvedex.mbg.pioneerkit.common.event.PEventInputManager;

/**
 * Puts head-unit touches and keys into this app's resumed activity, on the main thread, and tells
 * the service's binder whether the activity took them (onInjectPEventEnd / onInjectKEventEnd).
 * With sync the caller waits for that.
 */
public class LocalPEventInputManager extends PEventInputManager {

	private static final LocalPEventInputManager sInstance = new LocalPEventInputManager();

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private volatile Activity mResumed;
	private ExtBaseService mService;
	private boolean mRegistered = false;

	public static PEventInputManager Instance() {
		return sInstance;
	}

	public void setService(ExtBaseService service) {
		mService = service;
	}

	@Override
	public synchronized boolean init(Context context) {
		if (!mRegistered) {
			((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Tracker());
			mRegistered = true;
		}
		return true;
	}

	@Override
	public boolean injectPointerEvent(MotionEvent event, boolean sync) {
		return inject(MotionEvent.obtain(event), false, sync);
	}

	@Override
	public boolean injectTrackballEvent(MotionEvent event, boolean sync) {
		return inject(MotionEvent.obtain(event), true, sync);
	}

	@Override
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
		boolean ok = false;
		if (event instanceof KeyEvent) {
			KeyEvent k = (KeyEvent) event;
			ok = a != null && a.dispatchKeyEvent(k);
			if (mService != null && ExtBaseService.mService != null)
				ExtBaseService.mService.onInjectKEventEnd(k.getEventTime(), ok);
		} else {
			MotionEvent m = (MotionEvent) event;
			ok = a != null && (trackball ? a.dispatchTrackballEvent(m) : a.dispatchTouchEvent(m));
			if (mService != null && ExtBaseService.mService != null)
				ExtBaseService.mService.onInjectPEventEnd(m.getEventTime(), ok);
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
