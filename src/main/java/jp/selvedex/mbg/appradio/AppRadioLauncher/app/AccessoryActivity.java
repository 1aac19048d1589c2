/*
 * Handles an accessory attachment without showing any UI: it tells the AAM2 kit, records in the
 * shared settings that startup came over USB, opens GateWayConnect and then closes itself.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2Kit;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;

public class AccessoryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AAM2Kit.pOnAccessoryAttached();

        SharedPreferences setting = this.getSharedPreferences(BaseActivity.SETTING_INFO, MODE_PRIVATE);
        // The flag goes into the same SETTING_INFO preferences file that BaseActivity names, and
        // apply writes it asynchronously.
        setting.edit().putBoolean("StartUSB", true).apply();

        Intent mIntent = new Intent();
        mIntent.setClass(this, GateWayConnect.class);
        // SINGLE_TOP with CLEAR_TOP reuses a GateWayConnect already in the task and drops the
        // activities above it, so no second copy is stacked.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(mIntent);

        finish();
    }
}
