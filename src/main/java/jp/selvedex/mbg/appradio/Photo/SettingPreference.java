/*
 * A preference screen for the slide-show interval, kept as a numeric string under
 * "PhotoSetting_Time" in the shared preferences file "jp.appradio.extdevice.service.photosetting".
 * onCreate points the PreferenceManager at that file before loading the XML, writes "3" if no
 * value is stored and shows a summary for the current value; a change listener stores each new
 * value and updates the summary in the same way. The activity registers with the application and
 * two listener singletons, and onDestroy undoes all three. onReceiveParkingInfo shows a dialog
 * that cannot be cancelled when the vehicle is not parked and driver-distraction support is on,
 * and removes it on parking. onResume sets fullscreen and may redirect to GateWayConnect.
 */
package jp.selvedex.mbg.appradio.Photo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.WindowManager;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AAM2RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class SettingPreference extends PreferenceActivity {

    private AppRadiaoLauncherApp app;

    private PreferenceManager pm = null;
    private ListPreference lp_Time = null;
    private String current_time = null;

    /**
     * The single dialog shown while not parked; it is replaced on each new not-parked notice and
     * dismissed on parking or in onDestroy.
     */
    private AlertDialog parkingDialog = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppRadiaoLauncherApp) getApplicationContext();
        app.add(this);
        // Registered with both listener singletons; each is unregistered in onDestroy.
        RequiredListener.Instance().regPreferenceActivity(this);
        AAM2RequiredListener.Instance().regPreferenceActivity(this);

        pm = getPreferenceManager();
        // The file name must be set before addPreferencesFromResource, so the inflated
        // ListPreference reads and writes this same file.
        pm.setSharedPreferencesName("jp.appradio.extdevice.service.photosetting");
        addPreferencesFromResource(R.xml.slide_show_setting_preference);

        lp_Time = (ListPreference)findPreference("PhotoSetting_Time");

        SharedPreferences pref =getSharedPreferences("jp.appradio.extdevice.service.photosetting", MODE_PRIVATE);

        // Writes the default "3" only when the key is missing; commit writes synchronously, so the
        // read below sees it.
        if (!pref.contains("PhotoSetting_Time")) {
            // Editorオブジェクトを取得。
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("PhotoSetting_Time", "3");
            editor.commit();
        }
        current_time = pref.getString("PhotoSetting_Time", "3");
        // The stored value must be numeric or parseInt throws. 2, 3, 5, 10 and 20 each have their
        // own summary, and any other number shows the same summary as 2.
        switch (Integer.parseInt(current_time)) {
            case 2:
                lp_Time.setSummary(R.string.STR_01_07_04_ID_05);
                break;
            case 3:
                lp_Time.setSummary(R.string.STR_01_07_04_ID_06);
                break;
            case 5:
                lp_Time.setSummary(R.string.STR_01_07_04_ID_07);
                break;
            case 10:
                lp_Time.setSummary(R.string.STR_01_07_04_ID_08);
                break;
            case 20:
                lp_Time.setSummary(R.string.STR_01_07_04_ID_09);
                break;
            default:
                lp_Time.setSummary(R.string.STR_01_07_04_ID_05);
                break;


        }
        lp_Time.setNegativeButtonText(R.string.STR_01_07_04_ID_10);
        lp_Time.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The ListPreference hands over the selected entry value as a String.
                String time = (String)newValue;
                SharedPreferences pref = getSharedPreferences("jp.appradio.extdevice.service.photosetting", MODE_PRIVATE);
                // Editorオブジェクトを取得。
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("PhotoSetting_Time", time);
                editor.commit();

                // Uses the same value-to-summary mapping as onCreate.
                switch (Integer.parseInt(time)) {
                    case 2:
                        preference.setSummary(R.string.STR_01_07_04_ID_05);
                        break;
                    case 3:
                        preference.setSummary(R.string.STR_01_07_04_ID_06);
                        break;
                    case 5:
                        preference.setSummary(R.string.STR_01_07_04_ID_07);
                        break;
                    case 10:
                        preference.setSummary(R.string.STR_01_07_04_ID_08);
                        break;
                    case 20:
                        preference.setSummary(R.string.STR_01_07_04_ID_09);
                        break;
                    default:
                        preference.setSummary(R.string.STR_01_07_04_ID_05);
                        break;


                }
                // Returning true lets the ListPreference accept the new value.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        ExtScreenHelper.ExtLog_Debug("SettingPreference_onResume_in ");
        super.onResume();
        // Fullscreen is set in advanced app mode and cleared otherwise, on every resume.
        if(SDKStateManager.pIsAdvancedAppMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Same redirect rule as the photo screens: not a third-party build, debug launcher-home
        // flag off, connected mode 0 and not advanced app mode; finish and return skip the exit
        // log.
        if (!getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) && !App_Debug_MainMenu.isToLauncherHome() && SDKStateManager.getConnectedMode()==0&& !SDKStateManager.pIsAdvancedAppMode()) {
            Intent intent = new Intent();

            intent.setClass(SettingPreference.this, GateWayConnect.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        ExtScreenHelper.ExtLog_Debug("SettingPreference_onResume_out ");

    }

    @Override
    public void onDestroy() {
        ExtScreenHelper.ExtLog_Debug("SettingPreference_onDestroy_in ");
        // Assumes onCreate assigned app, since there is no null check here.
        app.remove(this);
        RequiredListener.Instance().unregPreferenceActivity();
        AAM2RequiredListener.Instance().unregPreferenceActivity();
        // The dialog is dismissed before the activity is destroyed, so its window does not outlive
        // the activity.
        if (parkingDialog != null) {
            parkingDialog.dismiss();
            parkingDialog = null;
        }
        super.onDestroy();
        ExtScreenHelper.ExtLog_Debug("SettingPreference_onDestroy_out ");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public void onReceiveParkingInfo(boolean isPark) {
        ExtScreenHelper.ExtLog_Debug("SettingPreference_onReceiveParkingInfo_in ");

        // isDriveAlert is the inverse of pIsDriverDistraction, so the dialog below appears only
        // when the vehicle is not parked and pIsDriverDistraction returns true.
        boolean isDriveAlert = !FunctionSupport.pIsDriverDistraction();

        if(!isPark){
            if(!isDriveAlert){
                // Any dialog still showing is dismissed first, so only one is on screen.
                if (parkingDialog != null) {
                    parkingDialog.dismiss();
                }
                // On Android P and later the dialog uses the AlertDialogTheme style; below that it
                // uses the default theme, and everything else is the same.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    parkingDialog = new AlertDialog.Builder(this,R.style.AlertDialogTheme)
                            .setIcon(R.drawable.message_icon_caution)//アイコン設定
                            .setTitle(R.string.STR_01_07_04_ID_11)//タイトル
                            .setMessage(R.string.STR_01_07_04_ID_12)//内容
                            .setPositiveButton(R.string.STR_01_07_04_ID_13, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The button opens MainActivity with CLEAR_TOP, which removes
                                    // activities above it if it is already in the task.
                                    Intent intent = new Intent();
                                    intent.setClass(SettingPreference.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            })
                            .create();
                } else{
                    parkingDialog = new AlertDialog.Builder(this)
                            .setIcon(R.drawable.message_icon_caution)//アイコン設定
                            .setTitle(R.string.STR_01_07_04_ID_11)//タイトル
                            .setMessage(R.string.STR_01_07_04_ID_12)//内容
                            .setPositiveButton(R.string.STR_01_07_04_ID_13, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent();
                                    intent.setClass(SettingPreference.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            })
                            .create();
                }

                // Back and outside touches cannot close the dialog, so it goes away only through
                // its button or a parked notice.
                parkingDialog.setCancelable(false);
                parkingDialog.setCanceledOnTouchOutside(false);
                parkingDialog.show();
            }
        }
        else{
            // Once parked, the dialog is dismissed and the reference is cleared.
            if(parkingDialog != null){
                parkingDialog.dismiss();
                parkingDialog = null;
            }
        }
        ExtScreenHelper.ExtLog_Debug("SettingPreference_onReceiveParkingInfo_out ");
    }
}
