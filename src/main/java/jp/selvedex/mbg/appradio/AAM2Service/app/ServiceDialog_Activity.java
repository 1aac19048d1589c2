/*
 * Shows the dialog picked by the DIALOG_TYPE extra, broadcasts the user's answer and finishes.
 * Only DIALOG_OPENING_ALERT builds a dialog; a missing extra gives DIALOG_OPENING_INVALID, which
 * falls to the base Activity, and that gives no dialog.
 */
package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * ダイアログを表示し、その選択結果をブロードキャストで通知するActivityです。
 */
public class ServiceDialog_Activity extends Activity {
	public static final String DIALOG_TYPE = "DIALOG_TYPE";
	public static final String DIALOG_RESULT = "DIALOG_RESULT";

	public static final int DIALOG_OPENING_INVALID = -1;
	public static final int DIALOG_OPENING_ALERT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so that it applies to the window.
		super.setTheme(R.style.Theme_AppRadio_Dialog);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		int type = this.getIntent().getIntExtra(DIALOG_TYPE,	DIALOG_OPENING_INVALID);
		// Runs on every resume. Managed dialogs are cached per id, so returning to the activity
		// reuses the same dialog rather than building a new one.
		this.showDialog(type);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		if (id == DIALOG_OPENING_ALERT) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("ALERT").setMessage("SmartPhone HDMI ......")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									notifyDialogResult(true);
								}
							}).setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									notifyDialogResult(false);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									notifyDialogResult(false);
								}
							});

			dlg = builder.create();
		}

		if (dlg == null) {
			dlg = super.onCreateDialog(id);
		}

		return dlg;
	}

	/**
	 * Sends action ALERT_DIALOG_RESULT with category SPP and a boolean DIALOG_RESULT extra, so a
	 * receiver's filter must list that category. finish() then closes the activity along with its
	 * dialog.
	 */
	protected void notifyDialogResult(boolean result) {
		Intent intent = new Intent();

		intent.setAction("android.intent.action.ALERT_DIALOG_RESULT");
		intent.addCategory("android.intent.category.SPP");
		intent.putExtra(DIALOG_RESULT, result);

		sendBroadcast(intent);

		finish();
	}
}
