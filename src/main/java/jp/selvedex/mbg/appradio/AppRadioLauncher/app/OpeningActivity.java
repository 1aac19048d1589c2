/*
 * Runs once and finishes inside onCreate: it sets a fullscreen landscape window, then either
 * brings up a stored third-party app or opens OpeningMessage. showLauncherThrough reads and resets
 * one-shot flags in the "setting_infos" preferences and decides whether active mode may skip the
 * launcher; RunningTaskToForground and startApl then bring that app forward or launch it. While
 * resumed, the activity registers itself with RequiredListener and AAM2RequiredListener, and it
 * unregisters in onPause. It also adds itself to, and removes itself from, the application
 * object's activity list.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.appradio.recommend.ImageAndText;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class OpeningActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        ((AppRadiaoLauncherApp)this.getApplicationContext()).add(this);
        
        
		// requestWindowFeature has to come before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);      
 		
        setContentView(R.layout.animation_opening);


		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


       	// When no app was brought up, OpeningMessage is started; either way this activity finishes
       	// right away.
       	if (showLauncherThrough() == false) {
               startActivity(new Intent(OpeningActivity.this, OpeningMessage.class));
        }
        finish();
    }
    
    @Override
	protected void onDestroy() {
    	((AppRadiaoLauncherApp)this.getApplicationContext()).remove(this);
		super.onDestroy();
	}

    @Override
	protected void onPause() {
		super.onPause();
		
		// Unregistering on pause and registering on resume means the listeners reach this activity
		// only while it is in the foreground.
		RequiredListener.Instance().unregOpeningActivity();
		AAM2RequiredListener.Instance().unregOpeningActivity();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		RequiredListener.Instance().regOpeningActivity(this);
		AAM2RequiredListener.Instance().regOpeningActivity(this);

	}

	/**
	 * @param isOn バック駐車状態 / back parking status
	 */
	public void onReceiveParkingInfo(boolean isOn) {
		return;
	}
	/**
	 * 
	 * @OnCreat メンバー作成後、終了させてもいいかの判断
	 * @return : true ok , false ng
	 */
	private boolean showLauncherThrough() {

		ApplicationInfomation appInof = ApplicationInfomation.access();
        
        SharedPreferences settingInfos = this.getSharedPreferences("setting_infos",
                MODE_PRIVATE);
        
        boolean activeMode = settingInfos.getBoolean("ACTIVE_MODE", false);
        // Launcher, StartUSB and onRemoteApps are one-shot flags: each is read, then reset to
        // false if set, before any early return, so each flag affects only the next start.
        boolean  launcher = settingInfos.getBoolean("Launcher", false);
              /* Launcher ボタンで起動されなし .*/
        if(launcher == true)
        	settingInfos.edit().putBoolean("Launcher", false).apply();;
	    boolean  usbIntent = settingInfos.getBoolean("StartUSB", false);
	    	    	        /* usb intend が経由で起動されていない.*/
       	if(usbIntent == true)
        	settingInfos.edit().putBoolean("StartUSB", false).apply();;
        
		boolean  onRemoteApps = settingInfos.getBoolean("onRemoteApps", false);
		if(onRemoteApps == true)
			settingInfos.edit().putBoolean("onRemoteApps", false).apply();

        
        SharedPreferences preferences = AppRadiaoLauncherApp.getAppContext().
                getSharedPreferences("jp.appradio.extdevice.type", MODE_PRIVATE);
        // 8194 is the fallback when no NaviType has been stored; the value is tested against each
        // list entry through hasModel.
        int mNaviType = preferences.getInt("NaviType", 8194);

        // A launcher-button start always shows the launcher, and so does active mode being off;
        // only after both checks can a USB or remote-apps start open the stored app.
        if(launcher)   
       	 return false;
       
        if (activeMode == false) {
            return false;
        }
         
        //もし、usbIntent または onRemoteAppsの場合
        if ((onRemoteApps || usbIntent)) {
			 
        	 // Two policies follow: with IsThirdPartyShow true, any installed stored package is
        	 // opened; otherwise the package must also appear in loadAppList, and its entry's
        	 // hasModel must be false for the current NaviType.
        	 if(App_Debug_MainMenu.IsThirdPartyShow())
        	 {
        		 /* startups the third-party app directly in active mode */
    			final String THIRD_APL_PACKAGENAME = settingInfos.getString("ACTIVE_MODE_PACKAGENAME",null);
    			if ( (THIRD_APL_PACKAGENAME != null )&& 
           			 	( appInof.is_install(this, THIRD_APL_PACKAGENAME, 0) ))
    			{
        			 //強制化起動
    				 if(!RunningTaskToForground(this, THIRD_APL_PACKAGENAME))
    					 this.startApl(THIRD_APL_PACKAGENAME,null);
    								 
    				((AppRadiaoLauncherApp)this.getApplicationContext()).finishAll();    		
    				
    				// After the target app is brought up, every tracked activity is finished and
    				// background processes under this package name are killed, and returning true
    				// tells onCreate not to open OpeningMessage.
    				ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    				am.killBackgroundProcesses("jp.selvedex.mbg.appradio.AppRadioLauncher");
    				
    				return true;
    			}
        	 }else
        	 {
        		 //リストから
        		 String THIRD_APL_PACKAGENAME  = settingInfos.getString("ACTIVE_MODE_PACKAGENAME",null);
        			// With no stored package name there is nothing to match, so the launcher opens
        			// normally.
        			if(THIRD_APL_PACKAGENAME == null) 
        				return false;
        		 	 List<ImageAndText> listAppInfos = appInof.loadAppList();
        			 boolean flg = false; 
        			 // The loop stops at the first entry whose name matches, is installed and has
        			 // hasModel false for mNaviType. Example: if the stored name is in the list
        			 // but hasModel(8194) is true, flg stays false and the method returns false.
        			 for (int i = 0; i < listAppInfos.size(); i++) {
        					final ImageAndText radioInfo = listAppInfos
        							.get(i);
        					final String PACKEGENAME = radioInfo.getPackageName();
        					if ( (THIRD_APL_PACKAGENAME.equals(PACKEGENAME) && // ホワイトリストある && インストールされた
        						 	appInof.is_install(this, PACKEGENAME, 0) ) &&
        						 		(!radioInfo.hasModel(mNaviType))){					
        			              {
        			            	  flg = true;
        			    				 break;
        			            }
        				 }
        			 }
        			 if(flg)
        			 {
        				 //強制化起動
        				 if(!RunningTaskToForground(this, THIRD_APL_PACKAGENAME))
        					 this.startApl(THIRD_APL_PACKAGENAME,null);
    				
        				((AppRadiaoLauncherApp)this.getApplicationContext()).finishAll();    		
    	    				
        				ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        				am.killBackgroundProcesses("jp.selvedex.mbg.appradio.AppRadioLauncher");
        				
        				return true;
        			 }
        		}
        	}

        return false;
    }
    
/**
 * Looks for a running process named sPackageName, then for a task whose top activity belongs to
 * that package, and restarts that exact top activity with reorder-to-front flags. It returns true
 * only when such a task was found and the start was issued. At most 1000 tasks are scanned.
 */
public boolean RunningTaskToForground(final Context mContext, final String sPackageName) {
		
		if (null == sPackageName)
			return false;
		
		boolean bIsFinish = false;
		try {
			final ActivityManager mActivityManager = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);

			final List<ActivityManager.RunningAppProcessInfo> pids = mActivityManager
					.getRunningAppProcesses();
			// A null process list or task list, or a SecurityException, yields false, which makes
			// the caller fall back to startApl.
			if (pids == null)
				return bIsFinish;
			for (final ActivityManager.RunningAppProcessInfo runningAppProInfo : pids) {

				if (runningAppProInfo.processName.equals(sPackageName)) {
					
					final List<ActivityManager.RunningTaskInfo> aInfoList = mActivityManager.getRunningTasks(1000);
					if(null == aInfoList)
						return bIsFinish;

					for (final ActivityManager.RunningTaskInfo info : aInfoList) {

						final String activity_pkg = info.topActivity
								.getPackageName();
						// The intent names the top activity's exact class, so the activity the
						// user last saw is brought back rather than the app's launch activity.
						if (runningAppProInfo.processName.contentEquals(activity_pkg)) {
							final Intent intent = new Intent();

							intent.setAction(info.topActivity.getPackageName());
							intent.setClassName(info.topActivity.getPackageName(),
									info.topActivity.getClassName());
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
							bIsFinish = true;
							break;
						}
					}
					if(bIsFinish)
						break;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		
	return bIsFinish;
	}


		/**
		 * A null or blank name, or an app without a launch intent, returns false without starting
		 * anything. Any other name returns true, even if ActivityNotFoundException was caught.
		 */
		private boolean startApl(final String packagename, final String activityname)
		{
			if ( (packagename == null) || (packagename.trim().length() == 0))
				return false;			

			final Intent launcthIntent = getPackageManager().getLaunchIntentForPackage(packagename);
			if (launcthIntent == null)
				return false;
			launcthIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
			|  Intent.FLAG_ACTIVITY_NEW_TASK 
			|  Intent.FLAG_ACTIVITY_CLEAR_TOP
			|  Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			try {
				startActivity(launcthIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

			return true;
		}    

}
