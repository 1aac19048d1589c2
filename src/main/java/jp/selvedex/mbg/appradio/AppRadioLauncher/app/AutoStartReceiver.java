/*
 * Reacts to a broadcast by marking GateWayConnect to go on to its main screen and then launching
 * it in a new task with a START_SETTING extra.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;

public class AutoStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ExtScreenHelper.ExtLog_Debug("AutoStartReceiver onReceive");
        Intent i = new Intent(context, GateWayConnect.class);
        // NEW_TASK is needed because a receiver's context has no activity task of its own.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("START_SETTING", true);
        GateWayConnect.setbGotoMain(true);
        context.startActivity(i);
    }
}
