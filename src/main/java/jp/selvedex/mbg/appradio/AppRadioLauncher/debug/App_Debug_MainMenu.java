/*
 * Debug settings screen built from a preference XML, whose checkboxes drive logging, server and
 * connection switches. onCreate first inflates the XML, then reads the shared debug settings file
 * and sets each checkbox from it or from static flags. onPreferenceTreeClick dispatches on the
 * clicked key. It updates a static flag, writes the new state back to the settings file, and
 * pushes it to SDKStateManager, AAM2Kit or CrashHandler. Launcher-home, basic-apps and VR test
 * mode live only in static fields, so they last for the process and other code reads them through
 * the static getters. The activity registers itself with the application in onCreate and
 * unregisters in onDestroy.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.debug;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2Kit;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.CrashHandler;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.AppSettingPrefenrence;
import jp.selvedex.mbg.appradio.recommend.Recommend;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class App_Debug_MainMenu extends PreferenceActivity{

	/**
	 * These three flags are never written to the settings file; onCreate restores the checkboxes
	 * from them, so they survive recreating the activity but not a process restart.
	 */
	private static boolean isToLauncherHome = false;
	private static boolean isShowBasicApps = false;
	private static boolean isVRTestMode = false;
    private static boolean isAOAService = false;
	/**
	 * Starts true, but onCreate overwrites it with the stored value, which defaults to false.
	 */
	public static boolean isSaveExceptionLog = true;

    /**
     * getDirectory resolves both names. When the backup file exists, toggling the test server
     * deletes the main file and keeps the backup.
     */
    private String xmlFile = "DeviceInfo.xml";
    private String xmlFile_backup = "DeviceInfo.xml_backup";
    
    /**
     * Filled from a string resource in onCreate. onPreferenceTreeClick calls equals on it, so it
     * relies on onCreate having run first.
     */
    private String BindedAppListKey=null;

	/**
	 * These strings are the keys of preferences in the inflated XML and, for several, also keys in
	 * the shared debug settings file.
	 */
	public static final String HDMIMathKey = "HDMI Matching Setting";
	public static final String ForLauncherHome = "ForLauncherHome";
	public static final String ShowBasicApps = "Show BasicApps";
	public static final String UseTextServer = "Use Test Server";
	public static final String VRTestMode = "VR Test mode";
	public static final String SaveExceptionLog = "Save Exception log";
	public static final String AOAService_key = "ChangeToAOAService";
	public static final String ThirdPartyShow_key = "ShowThirdPartyApps";
    public static final String PDServiceLogSetting_key = "WLS/PDService LogSetting";

	/**
	 * The checkbox key differs from the settings key: the BT log state is stored under
	 * DebugSetting_BTLog, not under Launcher_BT_Log.
	 */
	public static final String Launcher_BT_Log="BT_Log";

    public static final String DebugSetting_BTLog = "PreBTLog";
    private static final String	DebugSetting_ServiceSetting ="Service Setting";
    /**
     * Reads through the application context, so it works without an instance of this activity. It
     * returns false until the third-party checkbox has been saved once.
     */
    public static boolean IsThirdPartyShow(){
		Context context = AppRadiaoLauncherApp.getAppContext();
		SharedPreferences pref = context.getSharedPreferences("jp.appradio.extdevice.service.debugsetting", Context.MODE_PRIVATE);
		return pref.getBoolean(ThirdPartyShow_key, false);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppRadiaoLauncherApp app = (AppRadiaoLauncherApp)this.getApplicationContext();
		app.add(this);
		BindedAppListKey = this.getString(R.string.Debug_BindedAppList);

		// Must run before any findPreference call below, which would otherwise return null.
		addPreferencesFromResource(R.xml.prefenrence_debug);

		SharedPreferences preference = getSharedPreferences(
				"jp.appradio.extdevice.service.debugsetting", Context.MODE_PRIVATE);

        m_bChecked = preference.getBoolean(DebugSetting_BTLog,false);
		CheckBoxPreference bt_log_pref =(CheckBoxPreference)findPreference(Launcher_BT_Log);
		// The stored BT log state is honoured only while external storage is mounted. Otherwise
		// the checkbox and m_bChecked are forced off, and the stored value is left as it was.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            bt_log_pref.setChecked(m_bChecked);
            /* When BT Log is on and re-launch, it will continue process bt log. */
            if(m_bChecked){
                // Re-sends the switch to SDKStateManager, because a stored "on" state has to be
                // applied again each time the screen opens.
                LauncherBTLogClick(m_bChecked);
            }
        }else{
            m_bChecked=false;
            bt_log_pref.setChecked(m_bChecked);
        }
		
        CheckBoxPreference launcherhome = (CheckBoxPreference)findPreference(ForLauncherHome);
        launcherhome.setChecked(isToLauncherHome);
		
        CheckBoxPreference fore_show_launchers = (CheckBoxPreference)findPreference(ShowBasicApps);
        fore_show_launchers.setChecked(isShowBasicApps);
        
        CheckBoxPreference testserver = (CheckBoxPreference)findPreference(UseTextServer);
        String AppversionInfo = this.getString(R.string.Debug_Menu_AppInfo);
        AppversionInfo += ScreenInfo.AppInfo_updateDate;
        String DeviceversionInfo = this.getString(R.string.Debug_Menu_DeviceInfo);
        DeviceversionInfo += ScreenInfo.DeviceInfo_updateDate; 
        // The summary shows two lines: the app info and the device info, each followed by its
        // update date from ScreenInfo.
        testserver.setSummary(AppversionInfo+ "\n" + DeviceversionInfo);
        
        CheckBoxPreference vrmode= (CheckBoxPreference)findPreference(VRTestMode);
        vrmode.setChecked(isVRTestMode);

		// The stored value, not the static default, decides exception-log saving; it is pushed to
		// SDKStateManager before the checkbox shows it.
		isSaveExceptionLog = preference.getBoolean(SaveExceptionLog, false);
		SDKStateManager.pSetIsSaveLogBufferStatus(isSaveExceptionLog);
		CheckBoxPreference exceptionLogButton= (CheckBoxPreference)findPreference(SaveExceptionLog);
		exceptionLogButton.setChecked(isSaveExceptionLog);

        // The AOA service and PD service log checkboxes only reflect stored values here. Their
        // settings reach AAM2Kit only when the user clicks them.
        boolean isBackChecked = preference.getBoolean(AOAService_key,false);
        CheckBoxPreference backToAOAMode= (CheckBoxPreference)findPreference(AOAService_key);
        backToAOAMode.setChecked(isBackChecked);

		boolean isShowThirdParty = preference.getBoolean(ThirdPartyShow_key, false);
		CheckBoxPreference showThirdParty= (CheckBoxPreference)findPreference(ThirdPartyShow_key);
		showThirdParty.setChecked(isShowThirdParty);

        boolean isPDServiceLogSet = preference.getBoolean(PDServiceLogSetting_key,false);
        CheckBoxPreference pdServiceLogSetting = (CheckBoxPreference)findPreference(PDServiceLogSetting_key);
        pdServiceLogSetting.setChecked(isPDServiceLogSet);
	}
    /**
     * Static, so the BT log state is shared by every instance of this screen and outlasts any one
     * of them.
     */
    private static boolean m_bChecked=false;
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// By the time this runs, a clicked CheckBoxPreference has already toggled, so isChecked
		// returns the new state in each branch.
		if(HDMIMathKey.equals(preference.getKey())){				
			gotoHDMIMatchSetting();
		}else if(ForLauncherHome.equals(preference.getKey())){
			isToLauncherHome = ((CheckBoxPreference) preference).isChecked();
		}else if(ShowBasicApps.equals(preference.getKey())){
			isShowBasicApps = ((CheckBoxPreference) preference).isChecked();
		}else if(UseTextServer.equals(preference.getKey())){
			CheckBoxPreference testserver_debug = (CheckBoxPreference)findPreference(UseTextServer);

			SharedPreferences preference_UseTestServer = getSharedPreferences("jp.appradio.extdevice.service.debugsetting", Context.MODE_PRIVATE);
			SharedPreferences.Editor editorTestServer = preference_UseTestServer.edit();
			// The server choice is persisted first. The cached recommend XML is deleted, and its
			// commit date cleared, only when the file exists.
			editorTestServer.putBoolean(UseTextServer, testserver_debug.isChecked());
			editorTestServer.apply();
			// Delete the cached recommend XML and reset its commit date.
			String ver_xml = Recommend.getLauncherDirectory(this)+ "/" + Recommend.getXmlName();
			File f = new File(ver_xml);
			if(f.exists()){
				f.delete();
				Recommend.setCommitdate(this, null);
			}
			String xmlfilefullPath = getDirectory(this) + "/" + xmlFile_backup;
			String devicefullPath = getDirectory(this) + "/" + xmlFile;		
			File bff = new File(xmlfilefullPath);
			File Devicef = new File(devicefullPath);
			// DeviceInfo.xml is deleted only when its backup exists; with no backup the main file
			// is kept.
			if(bff.exists()){
				Devicef.delete();
			}			
			// Nothing is reloaded here; the toast only asks the user to restart.
			if(testserver_debug.isChecked()){
				Toast.makeText(this, "We will get files from Test server.\nPlease restart the AppRadio.", Toast.LENGTH_SHORT).show();				
			}else{
				Toast.makeText(this, "We will get files from Normal server.\nPlease restart the AppRadio.", Toast.LENGTH_SHORT).show();
			}
		}else if(Launcher_BT_Log.equals(preference.getKey())) {
            CheckBoxPreference preLauncherBTLog = (CheckBoxPreference) preference;
            // With storage unmounted the click is undone by unchecking. In both cases m_bChecked,
            // as set by this branch, is what gets saved below.
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                LauncherBTLogClick(preLauncherBTLog.isChecked());
            }else{
                m_bChecked = false;
                preLauncherBTLog.setChecked(m_bChecked);
            }

            // save debug status in preference
            SharedPreferences preLauncherLogSwitch = getSharedPreferences(
                    "jp.appradio.extdevice.service.debugsetting", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preLauncherLogSwitch.edit();
            editor.putBoolean(DebugSetting_BTLog,m_bChecked);
            editor.apply();
		}else if(DebugSetting_ServiceSetting.equals(preference.getKey())) {
            Intent it = new Intent();
            it.setClass(this.getApplicationContext(), AppSettingPrefenrence.class);
            // NEW_TASK together with CLEAR_TASK starts the target activity in a fresh task,
            // clearing any existing task for it.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(it);
        }else if(SaveExceptionLog.equals(preference.getKey())){
			// Order matters here: the flag goes to SDKStateManager, CrashHandler is re-initialised
			// with it, and only then is it persisted.
			isSaveExceptionLog = ((CheckBoxPreference) preference).isChecked();
			SDKStateManager.pSetIsSaveLogBufferStatus(isSaveExceptionLog);
			CrashHandler  crashHandler = CrashHandler.getInstance();
			crashHandler.init(getApplicationContext(), isSaveExceptionLog);

			SharedPreferences preLauncherLogSwitch = getSharedPreferences(
					"jp.appradio.extdevice.service.debugsetting", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = preLauncherLogSwitch.edit();
			editor.putBoolean(SaveExceptionLog,isSaveExceptionLog);
			editor.apply();
		}
		else if(VRTestMode.equals(preference.getKey())){
			isVRTestMode = ((CheckBoxPreference) preference).isChecked();
			// VR test mode is sent to SDKStateManager but not persisted, so it resets with the
			// process.
			SDKStateManager.pSetGoogleVRTestMode(isVRTestMode);
		}
        else if(BindedAppListKey.equals(preference.getKey())){
            // Both lists come from pGetBindedAppList. The list screen opens when at least one is
            // non-null and non-empty; otherwise a toast reports that no app is bound.
            ArrayList<String> mBindedAppList = (ArrayList<String>) SDKStateManager.pGetBindedAppList();
            ArrayList<String> mSecondBindedAppList = (ArrayList<String>) SDKStateManager.pGetBindedAppList();

            boolean isBindedApp = mBindedAppList!=null && mBindedAppList.size()!=0? true:false;
            boolean isSecondBindedApp = mSecondBindedAppList!=null && mSecondBindedAppList.size()!=0? true:false;
            if(!isBindedApp && !isSecondBindedApp){
                Toast.makeText(getApplicationContext(), R.string.no_app_binded, Toast.LENGTH_SHORT).show();
            }
            else{
                Intent intent= new Intent();
                intent.setClass(getApplicationContext(), BindedAppListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }else if(AOAService_key.equals(preference.getKey())){
            // Persisted before AAM2Kit is told to switch, so the stored state matches what
            // onCreate will show next time.
            isAOAService = ((CheckBoxPreference) preference).isChecked();
            SharedPreferences preference_aaservice = getSharedPreferences("jp.appradio.extdevice.service.debugsetting",MODE_PRIVATE);
            SharedPreferences.Editor editor = preference_aaservice.edit();
            editor.putBoolean(AOAService_key,isAOAService);
            editor.apply();

            AAM2Kit.pChangeToDebugAOAService(isAOAService);
        }else if(ThirdPartyShow_key.equals(preference.getKey())){
			// Only persisted; IsThirdPartyShow reads this value back.
			boolean isShow = ((CheckBoxPreference) preference).isChecked();
			SharedPreferences pref = getSharedPreferences("jp.appradio.extdevice.service.debugsetting",MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean(ThirdPartyShow_key, isShow);
			edit.apply();
        }else if(PDServiceLogSetting_key.equals(preference.getKey())){
            // Persisted, then pushed to AAM2Kit so the PD service log setting applies at once.
            boolean isOpen = ((CheckBoxPreference) preference).isChecked();
            SharedPreferences pref = getSharedPreferences("jp.appradio.extdevice.service.debugsetting",MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean(PDServiceLogSetting_key,isOpen);
            edit.apply();

            AAM2Kit.pSetPDServiceLog(isOpen);
        }
		// Every branch falls through to the superclass call, and its result is returned.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
    private String getDirectory(Context context){
        // "xml" is appended with no path separator, so a files directory of /x/files yields
        // /x/filesxml. mkdir creates only that last level.
        String dir = context.getFilesDir().getAbsolutePath() + "xml";
        File path = new File(dir);
        if(!path.exists()){
            path.mkdir();
        }
        return dir;
    }

    


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means this screen shows no options menu.
		return false;
	}
	/**
	 * Updates the SDK switch and m_bChecked; the callers handle the checkbox and the saving.
	 */
	private void LauncherBTLogClick(boolean checked){
		SDKStateManager.pSetBTLogSwitch(checked);
        m_bChecked=checked;
	}
	private void gotoHDMIMatchSetting(){
		Intent it = new Intent();
		it.setClass(this.getApplicationContext(), HDMIMatchSetting.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(it);
	}
	
	private void setDebugOFF(){
		AppSettingPrefenrence.setDebugOFF();
	}

	/**
	 * Static accessors let other code read the in-memory flags without this activity running.
	 */
	public static boolean isToLauncherHome() {
		return isToLauncherHome;
	}
	public static void setToLauncherHome(boolean toLauncherHome) {
		isToLauncherHome = toLauncherHome;
	}
	
	public static boolean isShowBasicAppsAllTime(){
		return isShowBasicApps;
	}
	@Override
	protected void onDestroy() {
   	    // Undoes the app.add from onCreate, so the application no longer holds this finished
   	    // activity.
   	    AppRadiaoLauncherApp app = (AppRadiaoLauncherApp)this.getApplicationContext();
   	    app.remove(this);
		super.onDestroy();
	}
}
