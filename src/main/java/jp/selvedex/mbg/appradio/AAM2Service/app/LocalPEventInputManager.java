/*
 * Forwards each inject call to a single ResumedActivityInput. When the activity has handled the
 * event, its end, with the event time and whether it was taken, is reported through
 * ExtBaseService's static mService.
 */
package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.selvedex.ce.aam2.AAM2Kit.common.event.PEventInputManager;
import jp.selvedex.mbg.appradio.common.ResumedActivityInput;

/**
 * Puts head-unit touches and keys into this app's resumed activity (ResumedActivityInput) and tells
 * the service's binder whether the activity took them (onInjectPEventEnd / onInjectKEventEnd).
 */
public class LocalPEventInputManager extends PEventInputManager {

	private static final LocalPEventInputManager s_instance = new LocalPEventInputManager();

	private ExtBaseService mService;
	private final ResumedActivityInput mInput = new ResumedActivityInput() {
		@Override
		protected void onPEventEnd(long eventTime, boolean taken) {
			// Reports are dropped until setService has given a service and while the static binder
			// field is null.
			if (mService != null && ExtBaseService.mService != null)
				ExtBaseService.mService.onInjectPEventEnd(eventTime, taken);
		}

		@Override
		protected void onKEventEnd(long eventTime, boolean taken) {
			if (mService != null && ExtBaseService.mService != null)
				ExtBaseService.mService.onInjectKEventEnd(eventTime, taken);
		}
	};

	/**
	 * Returns the shared instance, typed as the base class.
	 */
	public static PEventInputManager Instance() {
		return s_instance;
	}

	public void setService(ExtBaseService service) {
		mService = service;
	}

	@Override
	public boolean init(Context context) {
		// Must run before any injection; this always answers true.
		mInput.init(context);
		return true;
	}

	@Override
	public boolean injectPointerEvent(MotionEvent event, boolean sync) {
		return mInput.injectPointerEvent(event, sync);
	}

	@Override
	public boolean injectTrackballEvent(MotionEvent event, boolean sync) {
		return mInput.injectTrackballEvent(event, sync);
	}

	@Override
	public boolean injectKeyEvent(KeyEvent event, boolean sync) {
		return mInput.injectKeyEvent(event, sync);
	}
}
