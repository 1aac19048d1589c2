/*
 * Base activity that gives subclasses menu routing, two stock dialogs and SPP status callbacks.
 * Menu clicks go through ExtBaseListener, which is created in onCreate and branches on the item's
 * group id. The activity registers itself as an SPP listener with AAM2DeviceServiceIF in onResume
 * and unregisters in onPause, so registration lasts only while it is in the foreground. The
 * AAM2handle* callbacks and onBtSettingItemClick are empty here for subclasses to override.
 * exitApl ends the whole process, and ServerBaseActivity overrides it to disconnect first.
 */
package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2DeviceServiceIF;
import jp.selvedex.ce.aam2.AAM2Kit.IAAM2SPPStatusListener;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * アプリが表示されている時、常に動作をともにし表示上の制御をするためのクラスです。
 */
public class ExtBaseActivity extends Activity implements IAAM2SPPStatusListener{
	protected static final int MENU_GROUP_SETTING = 0;
	protected static final int MENU_GROUP_BT_SETTING = 1;
	protected static final int DLG_APP_EXIT = 1;
	protected static final int DLG_BT_EXCEPTION = 0;

	protected static final int STATUSBAR_BT_STATE = 0x0000f001;
	/** ステータスバー表示切替：非接続 */
	public static final int STATUSBAR_DISCONNECT = 0;
	/** ステータスバー表示切替：接続中 */
	public static final int STATUSBAR_CONNECTING = 1;
	/** ステータスバー表示切替：接続完了 */
	public static final int STATUSBAR_CONNECTED = 2;
	/** ステータスバー表示切替：接続受付 */
	public static final int STATUSBAR_ACCEPT = 3;

	/**
	 * Stays null until onCreate runs; one instance handles clicks for every menu item that is
	 * given it.
	 */
	ExtBaseListener listener = null;
	
	protected boolean mBtConnected = false;
	protected boolean mBigView = false;

	class ExtBaseListener implements MenuItem.OnMenuItemClickListener{

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The settings group wipes every value in the private preferences file named after the
			// package and then ends the process, so the next launch starts from defaults.
			if(item.getGroupId()==MENU_GROUP_SETTING){
				SharedPreferences preferences =
					getSharedPreferences(getPackageName(), MODE_PRIVATE);
				SharedPreferences.Editor edit = preferences.edit();
				edit.clear();
				edit.apply();
				exitApl();
			}
			else if(item.getGroupId() == MENU_GROUP_BT_SETTING){
				// The Bluetooth settings group goes to the onBtSettingItemClick hook; items of any
				// other group are ignored yet still reported as handled, since true is returned
				// for all.
				onBtSettingItemClick();
			}
			return true;
		}
	}

	/**
	 * Empty hook for subclasses.
	 */
	protected void onBtSettingItemClick() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listener = new ExtBaseListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AAM2DeviceServiceIF.registerSPPListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AAM2DeviceServiceIF.unregisterSPPListener(this);
	}

	protected void exitApl(){
		// System.exit stops the whole process, including any service running in it, not just this
		// activity.
		System.exit(0);
	}
	
	protected void showExitAplDialog(){
		// Uses the managed-dialog API: the first call builds the dialog through
		// onCreateDialog(DLG_APP_EXIT) and later calls show the cached one.
		showDialog(DLG_APP_EXIT);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (DLG_BT_EXCEPTION == id) {
			AlertDialog.Builder exceptionDialog;
			// Android 9.0
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				exceptionDialog = new AlertDialog.Builder(ExtBaseActivity.this, R.style.AlertDialogTheme);
			} else {
				exceptionDialog = new AlertDialog.Builder(ExtBaseActivity.this);
			}
			// Back cannot dismiss this error dialog; only its single button closes it, and that
			// button does nothing else.
			exceptionDialog.setTitle(R.string.dialogerror)
					.setMessage(R.string.btexception)
					.setNegativeButton(R.string.confirm, null)
					.setCancelable(false);
			return exceptionDialog.create();
		}
		else if(DLG_APP_EXIT==id){
			AlertDialog.Builder exitDialog;
			// Android9.0以上の場合は対応したThemeを適用する
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				exitDialog =new AlertDialog.Builder(ExtBaseActivity.this, R.style.AlertDialogTheme);
			} else {
				exitDialog =new AlertDialog.Builder(ExtBaseActivity.this);
			}
			// Only Yes exits; No just closes the dialog.
			exitDialog.setTitle(R.string.warning)
					.setMessage(R.string.appexit)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exitApl();
						}
					})
					.setNegativeButton(R.string.no, null);
			return exitDialog.create();
		}
		// Any other id falls through to Activity's default, which gives no dialog.
		return super.onCreateDialog(id);
	}

	@Override
	public void AAM2handleConnected() {}
	@Override
	public void AAM2handleConnecting() {}
	@Override
	public void AAM2handleAccept() {}
	@Override
	public void AAM2handleReset() {}
	@Override
	public void AAM2handleException() {}
}
