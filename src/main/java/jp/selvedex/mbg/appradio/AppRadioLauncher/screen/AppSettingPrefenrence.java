/*
 * Shows a preference screen, loaded from R.xml.prefenrence, that switches auto start and
 * notification values on ExtDeviceServiceIF and AAM2DeviceServiceIF and opens service, log,
 * Bluetooth and debug screens. initView copies the current service values into the checkboxes,
 * then adds or removes a DebugMode entry depending on the static bisDebugMode flag. onCreate reads
 * that flag from the DebugSetting preferences file. A hidden sequence of long-clicks and menu-key
 * presses, tracked in nUserAction, can turn the flag on, and it is written back by onDestroy or at
 * once by setDebugMode. The static mContext lets setDebugOFF refresh the screen while it is open.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2DeviceServiceIF;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.LogCatViewer;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.pioneerkit.ExtDeviceServiceIF;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class AppSettingPrefenrence extends PreferenceActivity {

    /**
     * Name of the SharedPreferences file that holds the debug flag under DebugSetting_DebugMode.
     */
    public static final String DebugSetting = "jp.appradio.extdevice.service.debugsetting";
    private static final String DebugSetting_DebugMode = "DebugMode";

    /**
     * List position whose long-click drives the debug unlock sequence.
     */
    private final int iListFirstIndex = 1;
    
    // progress of the hidden long-click / menu-key sequence that unlocks debug mode
    private int nUserAction = -1;
    /**
     * Preference keys matched in onPreferenceTreeClick. debugmode is also the key and title of the
     * entry that initView adds.
     */
    private static final String ShowLog = "showlog";
    private static final String debugmode = "DebugMode";
    /**
     * Static so that setDebugOFF and setDebugMode can change it without an instance. mContext
     * points at the current screen while it exists and is cleared in onDestroy.
     */
    static boolean bisDebugMode = false;
    static AppSettingPrefenrence mContext = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

    	AppRadiaoLauncherApp app = (AppRadiaoLauncherApp) getApplicationContext();
    	app.add(this);
    	
        // Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.prefenrence);

		SharedPreferences debugsetting = getSharedPreferences(
				DebugSetting, MODE_PRIVATE);
		
		// The flag is restored before initView, so a screen reopened with debug mode on shows the
		// DebugMode entry at once.
		bisDebugMode = debugsetting.getBoolean(DebugSetting_DebugMode, false);
        initView();
        
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Only long-clicks on position 1 count, and none count once debug mode is on.
                // Trace: a long-click moves -1 to 0, two menu presses reach 2, a long-click moves
                // 2 to 3, two more menu presses reach 5, and a final long-click at 5 turns debug
                // mode on. A long-click at any other step resets the sequence to -1.
                if (position != iListFirstIndex ||bisDebugMode == true)
                {

                    return false;
                }
                
                if (nUserAction == -1)
                {
                    nUserAction++;
                }
                else if(nUserAction == 2)
                {
                    nUserAction++;
                }
                else if(nUserAction == 5)
                {
                    nUserAction = -1;
                    bisDebugMode = true;
                    AppSettingPrefenrence.this.initView();
                }
                else
                {
                    nUserAction = -1;
                }
                // Returning false leaves the long-click unconsumed.
                return false;
            }
        });
        
        mContext = this;
    }
    
    
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // A menu press advances the sequence from 0, 1, 3 or 4. A press at -1, 2 or 5 resets it to
        // -1, so a long-click is required wherever the sequence expects one. Other keys leave the
        // sequence untouched, and every key still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            if (nUserAction == 0)
            {
                nUserAction++;
            }
            else if(nUserAction == 1)
            {
                nUserAction++;
            }
            else if(nUserAction == 3)
            {
                nUserAction++;
            }
            else if(nUserAction == 4)
            {
                nUserAction++;
            }
            else
            {
                nUserAction = -1;
            }
        }
        return super.onKeyDown(keyCode, event);
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return false;
    }




    @SuppressWarnings("deprecation")
    public static void setDebugOFF()
    {
        // Only the in-memory flag changes here; it reaches the preferences file when onDestroy
        // writes it. If no screen is open, the change shows the next time initView runs.
        bisDebugMode = false;
        if (mContext!=null) {
        	mContext.initView();
		}
        
    }
    
    @Override
    protected void onDestroy() 
    {
    	// The current flag is saved with apply, which writes in the background, so a later
    	// onCreate reads the latest state.
    	mContext = null;
    	SharedPreferences debugsetting = getSharedPreferences(
				DebugSetting, MODE_PRIVATE);
		final SharedPreferences.Editor editor;
		
		editor = debugsetting.edit();
		
        editor.putBoolean(DebugSetting_DebugMode, bisDebugMode);
        editor.apply();
        
    	AppRadiaoLauncherApp app = (AppRadiaoLauncherApp) getApplicationContext();
    	app.remove(this);
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private void initView()
    {
        // The checkboxes follow the values reported by the service interface, not stored
        // preference values. A notification value counts as on for any nonzero number.
        boolean iAutoEnable = ExtDeviceServiceIF.isServiceAutoBoot();
        ((CheckBoxPreference)findPreference("service_auto_start")).setChecked(iAutoEnable);
        
        int inotify = ExtDeviceServiceIF.getSppNotification();
        ((CheckBoxPreference)findPreference("notify_atuo_show")).setChecked(
                inotify != 0 );
        if(bisDebugMode == true)
        {

            // When debug mode is on, a plain entry with the debugmode key is appended to the
            // screen. The else branch removes that entry when it exists.
            Preference iDebugModePreference = new Preference(this);
            iDebugModePreference.setKey(debugmode);
            iDebugModePreference.setEnabled(true);
            iDebugModePreference.setTitle(debugmode);
            this.getPreferenceScreen().addPreference(iDebugModePreference);
            
        }
        else
        {
            PreferenceScreen ps = this.getPreferenceScreen();
            Preference item = ps.findPreference(debugmode);
            if (item != null)
            {
                ps.removePreference(item);
            }
        }
        
    }


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen pps, Preference preference)
    {
        // For the checkbox entries, isChecked already holds the state after this click toggled it,
        // and that state is pushed to the services.
        if("service_auto_start".equals(preference.getKey()))
        {
            serviceAutoStartClick(((CheckBoxPreference)preference).isChecked());
        }
        else if("notify_atuo_show".equals(preference.getKey()))
        {
            notifyAutoShowClick(((CheckBoxPreference)preference).isChecked());
        }
        else if("service_state".equals(preference.getKey()))
        {
            gotoServiceSetting(AppRadiaoLauncherApp.getAppContext().getPackageName(),
                    "jp.selvedex.mbg.appradio.AppRadioService.app.ExtScreenService");
        }
        else if(ShowLog.equals(preference.getKey()))
        {
            Intent iLog = new Intent();
            iLog.setClass(this, LogCatViewer.class);
            startActivity(iLog);
        }
        else if(debugmode.equals(preference.getKey()))
        {
            gotoDebugSetting();
        }
        else if("bt_setting".equals(preference.getKey()))
        {
            gotoBtSetting();
        }
        
        return super.onPreferenceTreeClick(pps, preference);
    }

    private void serviceAutoStartClick(boolean bIsChecked)
    {
        // The same value goes to both service interfaces so they stay in step.
        ExtDeviceServiceIF.setServiceAutoBoot(bIsChecked);
        AAM2DeviceServiceIF.setServiceAutoBoot(bIsChecked);

    }

    private void notifyAutoShowClick(boolean bIsChecked)
    {
        // The boolean is sent as 1 or 0, matching the nonzero test in initView.
        ExtDeviceServiceIF.setSppNotification(bIsChecked?1:0);
        AAM2DeviceServiceIF.setSppNotification(bIsChecked?1:0);
    }


    private void gotoBtSetting()
    {
        Intent iDetailSetting = new Intent();

        iDetailSetting.setClass(this, ServiceControl_Activity.class);
        iDetailSetting.addFlags(0x00020000);
        startActivity(iDetailSetting);

    }

    private void gotoDebugSetting()
    {
        Intent iDetailSetting = new Intent();


        iDetailSetting.setClass(this, App_Debug_MainMenu.class);
        iDetailSetting.addFlags(0x00020000);
        startActivity(iDetailSetting);

    }

    private boolean isServiceRunning(String szPackageName, String szClassName)
    {
        ActivityManager iActive = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> ilist =  iActive.getRunningServices(256);
        boolean bStart = false;
        ComponentName iCp = new ComponentName(szPackageName, szClassName);
        for(ActivityManager.RunningServiceInfo iinfo:ilist)
        {
            ComponentName iInfo = iinfo.service;
            if(iInfo.equals(iCp))
            {
                bStart = true;
                break;
            }
        }
        return bStart;
    }

    private void gotoServiceSetting(String szPackageName, String szClassName)
    {
        Intent iDetailSetting = new Intent();
        iDetailSetting.setClass(this.getApplicationContext(), ServiceDetailsPreference.class);
        // REORDER_TO_FRONT brings an existing ServiceDetailsPreference instance forward instead of
        // stacking a new one. The target package and class names travel as extras under
        // package_name and class_name.
        iDetailSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Bundle iBundle = new Bundle();
        iBundle.putString("package_name", szPackageName);
        iBundle.putString("class_name", szClassName);
        iDetailSetting.putExtras(iBundle);

        startActivity(iDetailSetting);
    }


    /**
     * Unlike setDebugOFF, this does not refresh an open screen; the change shows when initView
     * next runs.
     */
    public static void setDebugMode(boolean debugMode) {
        bisDebugMode = debugMode;
        // Saved at once: onCreate reads the flag back from the file.
        AppRadiaoLauncherApp.getAppContext().getSharedPreferences(DebugSetting, MODE_PRIVATE).edit()
                .putBoolean(DebugSetting_DebugMode, debugMode).apply();
    }

}
