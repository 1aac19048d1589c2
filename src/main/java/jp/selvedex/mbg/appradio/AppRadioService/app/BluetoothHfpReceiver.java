/*
 * Reacts only to ACL-connected broadcasts. It compares the device's address with the one stored in
 * the service's Bluetooth preferences, and if they match and the device is bonded, it starts
 * ExtScreenService by explicit component with the "com.extscreen.service" action. All other
 * actions and devices are ignored.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;

public class BluetoothHfpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ExtScreenHelper.ExtLog_Debug("Received " + intent.getAction());
        String intentAction = intent.getAction();
        // Only dereferenced inside the ACL-connected branch, where the broadcast carries the
        // device.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (intentAction.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            SharedPreferences prefs = context.getSharedPreferences("jp.selvedex.mbg.appradio.AppRadioService.bt.Address", Context.MODE_PRIVATE);
            String netxtDeviceAddr = prefs.getString("jp.selvedex.mbg.appradio.AppRadioService.bt.Address", "");
            ExtScreenHelper.ExtLog_Debug("Received " + netxtDeviceAddr);
            // The comparison is an exact string match, so an address stored in different letter
            // case does not match.
            if (device.getAddress().contentEquals(netxtDeviceAddr)) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    // start the service for the last used, bonded device
                    ComponentName componentName = new ComponentName(context.getPackageName(), "jp.selvedex.mbg.appradio.AppRadioService.app.ExtScreenService");
                    Intent startIntent = new Intent();
                    startIntent.setComponent(componentName);
                    startIntent.setAction("com.extscreen.service");
                    ComponentName cName = null;
                    // From Android O, background apps must use startForegroundService, and the
                    // service must then promote itself to the foreground.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        cName = context.startService(startIntent);
                    } else {
                        cName = context.startForegroundService(startIntent);
                    }
                    ExtScreenHelper.ExtLog_Debug("Received startservice:" + cName);
                    // startService returns null when the named component cannot be found, which is
                    // the case this log reports.
                    if (cName == null) {
                        ExtScreenHelper.ExtLog_Debug("Error!! AppRadio do not installed.");
                    }
                }
            }

        }
    }
}
