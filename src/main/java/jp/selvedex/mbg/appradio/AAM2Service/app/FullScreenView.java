package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent full-screen overlay laid under the touch alert (ExtBaseService.showTouchAlert): a touch
 * anywhere closes the alert.
 */
public class FullScreenView extends View {

	private ExtBaseService mService;

	public FullScreenView(Context context) {
		super(context);
	}

	public void setService(ExtBaseService service) {
		mService = service;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mService != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
			mService.showTouchAlert(false);
		}
		return true;
	}
}
