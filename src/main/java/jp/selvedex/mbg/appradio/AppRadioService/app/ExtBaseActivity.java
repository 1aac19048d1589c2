/*
 * A base activity that listens for SPP status only while in the foreground, registering in
 * onResume and unregistering in onPause. It supplies empty status hooks for subclasses, two
 * dialogs shown through showDialog, and a menu-click listener. Menu group 0 wipes the
 * package-named preferences and ends the process; group 1 calls the overridable
 * onBtSettingItemClick.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import jp.selvedex.mbg.pioneerkit.ExtDeviceServiceIF;
import jp.selvedex.mbg.pioneerkit.ISPPStatusListener;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class ExtBaseActivity extends Activity implements ISPPStatusListener {

	protected final static int STATUSBAR_BT_STATE = 0xf001;
	
	protected static final int DLG_BT_EXCEPTION = 0;
	protected static final int DLG_APP_EXIT = 1;
    protected static final int MENU_GROUP_SETTING = 0;
    protected static final int MENU_GROUP_BT_SETTING = 1;
    
	public static final int STATUSBAR_DISCONNECT = 0;
	public static final int STATUSBAR_CONNECTING = 1;
	public static final int STATUSBAR_CONNECTED = 2;
	public static final int STATUSBAR_ACCEPT = 3;

	/**
	 * Created in onCreate, so it is null before that call.
	 */
	ExtBaseListener listener = null;

    protected boolean mBtConnected = false;
    protected boolean mBigView = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listener = new ExtBaseListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so callbacks reach only the visible activity.
		ExtDeviceServiceIF.registerSPPListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ExtDeviceServiceIF.unregisterSPPListener(this);
	}

	protected void exitApl() {
		// Ends the whole process at once, so later lifecycle callbacks such as onDestroy do not
		// run.
		System.exit(0);
	}

	protected void showExitAplDialog() {
		showDialog(DLG_APP_EXIT);		
	}


	class ExtBaseListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {

			if (item.getGroupId() == MENU_GROUP_SETTING) {
				// Clears every key in the preferences file named after the package, then exits the
				// process.
				SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.clear();
				editor.apply();
				exitApl();
			} else if (item.getGroupId() == MENU_GROUP_BT_SETTING) {
			    onBtSettingItemClick();
			}
			return true;
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;

        // From Android P the dialogs use the app's AlertDialog theme, and earlier versions use the
        // default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder = new AlertDialog.Builder(ExtBaseActivity.this, R.style.AlertDialogTheme);
        }
        else {
            builder = new AlertDialog.Builder(ExtBaseActivity.this);
        }

        // The error dialog cannot be cancelled, so it closes only through its button. The exit
        // dialog ends the process only on "yes". Other ids go to the superclass.
        if (DLG_BT_EXCEPTION == id) {
            return builder.setTitle(R.string.dialogerror)
                    .setMessage(R.string.btexception)
                    .setNegativeButton(R.string.confirm, null)
                    .setCancelable(false)
                    .create();
        } else if (DLG_APP_EXIT == id) {
            return builder.setTitle(R.string.warning)
                    .setMessage(R.string.appexit)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitApl();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * defined in inherited class.
     */
    protected void onBtSettingItemClick() {

    }
	
	/**
	 * Empty status hooks for subclasses to override as needed.
	 */
	@Override
	public void handleConnecting() {
	}

	@Override
	public void handleConnected() {
	}

	@Override
	public void handleAccept() {
	}

	@Override
	public void handleReset() {
	}
	
	@Override
	public void handleException() {
	}

}
