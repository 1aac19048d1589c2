package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent full-screen overlay laid under the injection alert (TouchAlertView): it takes the
 * touches meant for the screen behind while the alert shows, and a touch closes the alert.
 */
public class FullScreenView extends View {

	private ExtBaseService mService;

	public FullScreenView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void setService(ExtBaseService service) {
		mService = service;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && mService != null)
			mService.showTouchAlert(false);
		return true;
	}
}
