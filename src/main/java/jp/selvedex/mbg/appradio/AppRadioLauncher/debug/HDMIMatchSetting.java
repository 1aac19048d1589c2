/*
 * A debug preference screen that switches HDMI matching on and off and shows or clears a stored
 * key. onCreate restores the checkbox from the "debugsetting" preferences and passes that state to
 * PioneerKit, and each checkbox click saves the new state and passes it on again. The "Received
 * Matching" summary shows HMISerial_Key from the "cmk" preferences and is refreshed in onResume.
 * The Delete button empties that store and calls PioneerKit.pdelServiceCMKStatus.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.pioneerkit.PioneerKit;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class HDMIMatchSetting extends PreferenceActivity {

    private static final String DebugSetting_HDMIMath = "HDMI Matching";
    public static final String HDMIMath  ="HDMI Matching";
    public static final String DebugOFF  ="DebugOFF";
    public static final String ReceivedKey  ="Received Matching";
    /**
     * Static, so the value is shared by every instance of this screen; onCreate reloads it from
     * preferences each time.
     */
    private static boolean m_bChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The findPreference calls below return the checkbox and summary entries only after this
        // resource has been loaded.
        addPreferencesFromResource(R.xml.prefenrence_hdmimatch);
        setContentView(R.layout.hdmimatchsetting);
        SharedPreferences appSettings = getSharedPreferences("jp.appradio.extdevice.service.debugsetting", Context.MODE_PRIVATE);
        m_bChecked = appSettings.getBoolean(HDMIMath, false);
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(HDMIMath);
        checkBoxPreference.setChecked(m_bChecked);
        // Passes the saved state to PioneerKit each time the screen is created, even if the user
        // never taps the checkbox.
        setHDMIMathingStatus(m_bChecked);
        final SharedPreferences cmk_Settings = getSharedPreferences("jp.appradio.extdevice.service.cmk", MODE_PRIVATE);
        // When no key is stored, the summary shows the literal text "null".
        String cmk_string = cmk_Settings.getString("HMISerial_Key", "null");
        Preference textPreference = findPreference(ReceivedKey);
        textPreference.setSummary(cmk_string);
        final Button btnCMKDelete = (Button)findViewById(R.id.btnDelete);
        btnCMKDelete.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
               deleteCMKString();
            }
        });
        {
            final AppRadiaoLauncherApp application = (AppRadiaoLauncherApp)getApplicationContext();
            application.add(this);
        }


    }
    @Override
    protected void onResume() {
        // Reads the key again so that a value stored while this screen was paused shows up on
        // return.
        final SharedPreferences cmk_Settings = getSharedPreferences("jp.appradio.extdevice.service.cmk", MODE_PRIVATE);
        String cmk_string = cmk_Settings.getString("HMISerial_Key", "null");
        Preference textPreference = findPreference(ReceivedKey);
        textPreference.setSummary(cmk_string);
        super.onResume();

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // By the time this runs the checkbox has already toggled itself, so isChecked returns the
        // new state that is applied and saved.
        if ("HDMI Matching".equals(preference.getKey())) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            setHDMIMathingStatus(checkBoxPreference.isChecked());
            m_bChecked = checkBoxPreference.isChecked();

            SharedPreferences appSettings = getSharedPreferences("jp.appradio.extdevice.service.debugsetting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = appSettings.edit();
            editor.putBoolean(HDMIMath,m_bChecked);
            editor.apply();
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    private void setHDMIMathingStatus(boolean bEnable)
    {
        PioneerKit.psetHDMIMatchingStatus(bEnable);
        return;
    }

    private void deleteCMKString() {
        final SharedPreferences cmk_Settings = getSharedPreferences("jp.appradio.extdevice.service.cmk", MODE_PRIVATE);
        SharedPreferences.Editor Ceditor = cmk_Settings.edit();
        // clear() removes every entry in the "cmk" store, not only HMISerial_Key.
        Ceditor.clear();
        Ceditor.apply();
        PioneerKit.pdelServiceCMKStatus();
        Preference textPreference = findPreference(ReceivedKey);
        // Sets the summary to the same "null" text that onResume would show for an empty store.
        textPreference.setSummary("null");
    }


    @Override
    protected void onDestroy() {
        {
            final AppRadiaoLauncherApp application = (AppRadiaoLauncherApp)getApplicationContext();
            application.remove(this);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }


}
