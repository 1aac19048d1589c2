package jp.selvedex.mbg.appradio.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Helpers of the map screens: the debug log and the one progress dialog shown while a search or
 * route is requested. A key pressed on that dialog goes to the map's progressEventCallback, so
 * Back also aborts the request.
 */
public class CommonFunction {
	private static final String TAG = "AppRadioMap";
	private static ProgressDialog mProgress = null;

	public static void debugOutput(String msg) {
		Log.d(TAG, msg);
	}

	public static void showProgress(Context context, String msg) {
		closeProgress();
		mProgress = new ProgressDialog(context);
		mProgress.setMessage(msg);
		mProgress.setIndeterminate(true);
		mProgress.setCancelable(true);
		mProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				AndroidStyleMainMapActivity map = AndroidStyleMainMapActivity.getInstance();
				if (event.getAction() == KeyEvent.ACTION_DOWN && map != null) {
					map.progressEventCallback(keyCode);
				}
				return false;
			}
		});
		mProgress.show();
	}

	public static void closeProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}
}
