/*
 * On creation, starts this app's own launch activity and then finishes, so opening this activity
 * leads back into the app. onReceive does the work and never reads its intent argument, which
 * onCreate passes as null. RunningTaskToForground is a separate helper that acts only for this
 * app's own package, and below Android 9 it restarts the top activity of a task from that package.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.List;

import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;

public class SettingReceiver extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onReceive runs before finish, so the launch request is issued while this activity still
        // exists.
        onReceive(this,null);
        finish();
    }

	public void onReceive(Context mContext, Intent mIntent) {
		ExtScreenHelper.ExtLog_Debug("SettingReceiver onReceive");
		final PackageManager packageManager = mContext.getPackageManager();
		// The launch intent is looked up for the context's own package, so it targets this app's
		// main entry.
		final Intent mainActivity = packageManager
				.getLaunchIntentForPackage(mContext.getPackageName());
		mContext.startActivity(mainActivity);
	}
	
public boolean RunningTaskToForground(final Context mContext, final String sPackageName) {
		
		if (null == sPackageName)
			return false;

		// From Lollipop on, any other package returns false at once; the next check applies the
		// same rule on every version, so a package other than this app always gives false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if(!sPackageName.contentEquals(AppRadiaoLauncherApp.getAppContext().getPackageName()))
			 {
				return false;
			 }
		}
		if(sPackageName.contentEquals(AppRadiaoLauncherApp.getAppContext().getPackageName()))
		{
            try {
               final ActivityManager mActivityManager = (ActivityManager) mContext
                        .getSystemService(Context.ACTIVITY_SERVICE);


                final List<ActivityManager.RunningTaskInfo> aInfoList = mActivityManager
                        .getRunningTasks(1000);
                    // Returns true for the first task whose top activity is in this package while
                    // the API level is below 28; if none qualifies, the loop ends and false is
                    // returned.
                    for (final ActivityManager.RunningTaskInfo info : aInfoList) {
                    final String activity_pkg = info.topActivity.getPackageName();
                     // Android 9 (API 28) 以降では前面化しない
                     if (activity_pkg.compareTo(sPackageName) == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                final Intent intent = new Intent();

                            intent.setAction(info.topActivity.getPackageName());
                            intent.setClassName(info.topActivity.getPackageName(),
                            info.topActivity.getClassName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            mContext.startActivity(intent);
                    	return true;
                    }
                }
            } catch (SecurityException e) {
            	// A SecurityException from the task query is logged and treated as no task found.
            	e.printStackTrace();
            }

            return false;
		}

	      return false;

	}
}
