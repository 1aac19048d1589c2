package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.app.Instrumentation;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.selvedex.ce.aam2.AAM2Kit.common.ExtScreenHelper;
import jp.selvedex.ce.aam2.AAM2Kit.common.event.PEventInputManager;

/**
 * Injects the head unit's input into this app's own windows (the same user id may inject there). The
 * injection runs on its own thread (it may not run on the main thread); a call with sync from another thread
 * injects at once. A refused injection shows the service's touch alert.
 */
public class LocalPEventInputManager extends PEventInputManager {

	private static final LocalPEventInputManager s_instance = new LocalPEventInputManager();

	private final Instrumentation mInstrumentation = new Instrumentation();
	private Handler mHandler;
	private ExtBaseService mService;

	public static PEventInputManager Instance() {
		return s_instance;
	}

	@Override
	public synchronized boolean init(Context context) {
		if (mHandler == null) {
			HandlerThread thread = new HandlerThread("LocalPEventInput");
			thread.start();
			mHandler = new Handler(thread.getLooper());
		}
		return true;
	}

	public void setService(ExtBaseService service) {
		mService = service;
	}

	private static final int POINTER = 0;
	private static final int KEY = 1;
	private static final int TRACKBALL = 2;

	private boolean inject(final int kind, final InputEvent event, boolean sync) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					if (kind == KEY) {
						mInstrumentation.sendKeySync((KeyEvent) event);
					} else if (kind == TRACKBALL) {
						mInstrumentation.sendTrackballEventSync((MotionEvent) event);
					} else {
						mInstrumentation.sendPointerSync((MotionEvent) event);
					}
				} catch (SecurityException e) {
					ExtScreenHelper.ExtLog_Debug("LocalPEventInputManager: injection refused " + e);
					showAlert();
				}
			}
		};
		if (sync && Looper.myLooper() != Looper.getMainLooper()) {
			r.run();
		} else if (mHandler != null) {
			mHandler.post(r);
		} else {
			return false;
		}
		return true;
	}

	private void showAlert() {
		final ExtBaseService service = mService;
		if (service != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.showTouchAlert(true);
				}
			});
		}
	}

	@Override
	public boolean injectPointerEvent(MotionEvent event, boolean sync) {
		return inject(POINTER, event, sync);
	}

	@Override
	public boolean injectKeyEvent(KeyEvent event, boolean sync) {
		return inject(KEY, event, sync);
	}

	@Override
	public boolean injectTrackballEvent(MotionEvent event, boolean sync) {
		return inject(TRACKBALL, event, sync);
	}
}
