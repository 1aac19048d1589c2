/*
 * Dialog-themed activity that shows the dialog whose id arrives in the DIALOG_TYPE extra and
 * reports the user's choice by broadcast. Only DIALOG_OPENING_ALERT builds a dialog here. Yes
 * reports true; No and cancelling both report false. Each answer goes out as an
 * android.intent.action.ALERT_DIALOG_RESULT broadcast in the android.intent.category.SPP category
 * with a boolean DIALOG_RESULT extra, and then the activity finishes.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

//--------------------------------------------------------------------------------
//## ServiceDialog_Activity #

public class ServiceDialog_Activity
// ---- スーパークラス ----
    extends Activity {

    //---- 定数 ----
    public static final int DIALOG_OPENING_INVALID = -1;
    public static final int DIALOG_OPENING_ALERT = 0;

    public static final String DIALOG_TYPE = "DIALOG_TYPE";
    public static final String DIALOG_RESULT = "DIALOG_RESULT";

    //---- フィールド ----
    //  なし

    //---- コンストラクタ ----
    public ServiceDialog_Activity() {
        super();
    }

    //---- メソッド ----
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place when the window is built.
        super.setTheme(R.style.Theme_AppRadio_Dialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing extra falls back to DIALOG_OPENING_INVALID (-1), and onCreateDialog passes
        // that to the superclass.
        int dialogOpeningState = getIntent().getIntExtra(DIALOG_TYPE, DIALOG_OPENING_INVALID);
        showDialog(dialogOpeningState);
    }

    @Override
    protected Dialog onCreateDialog(int type) {
        switch (type) {
            case DIALOG_OPENING_ALERT:
                AlertDialog.Builder builder;
                // From API level 28 (P) the builder uses the AlertDialogTheme style; earlier
                // levels use the activity's own theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                }else{
                    builder = new AlertDialog.Builder(this);
                }
                AlertDialog alertDialog =
                    builder.setTitle("ALERT").setMessage(
                            "SmartPhone HDMI ......").setPositiveButton("Yes", new DialogInterface
                        .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyDialogResult(true);
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyDialogResult(false);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling, for example with the back key, is reported the same as
                            // No, so the receiver always gets an answer.
                            notifyDialogResult(false);
                        }
                    }).create();
                return alertDialog;
            default:
                return super.onCreateDialog(type);
        }
    }

    // ダイアログの結果をブロードキャストで通知して終了します
    protected void notifyDialogResult(boolean result) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.ALERT_DIALOG_RESULT");
        intent.addCategory("android.intent.category.SPP");
        intent.putExtra(DIALOG_RESULT, result);
        this.sendBroadcast(intent);
        // Finishing right after the broadcast means each launch of this activity reports one
        // answer.
        this.finish();
    }
}

// EOF
