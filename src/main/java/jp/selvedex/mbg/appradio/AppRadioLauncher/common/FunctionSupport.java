package jp.selvedex.mbg.appradio.AppRadioLauncher.common;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.provider.Settings;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * Feature switches that depend on the release (Japanese or overseas), the connected head unit
 * and the phone.
 */
public class FunctionSupport {

	/** Model id assumed while no head unit has reported one (0x2002). */
	private static final int DEFAULT_MODEL_ID = 8194;

	public static int getDefaultModleID() {
		return DEFAULT_MODEL_ID;
	}

	/** The connected head unit's model id, else the last one stored, else the default. */
	public static int pGetDeviceModelID() {
		int id = SDKStateManager.getExtDeviceID();
		if (id != 0) {
			return id;
		}
		Context context = AppRadiaoLauncherApp.getAppContext();
		if (context == null) {
			return DEFAULT_MODEL_ID;
		}
		SharedPreferences pref = context.getSharedPreferences("jp.appradio.extdevice.type", Context.MODE_PRIVATE);
		return pref.getInt("NaviType", DEFAULT_MODEL_ID);
	}

	/** The rule against operating the phone while driving: Japanese release. */
	public static boolean pIsDriverDistraction() {
		return !isOverseaRelease();
	}

	/** Posting a position to SNS without a map: Japanese release. */
	public static boolean pIsSNSPostMap() {
		return !isOverseaRelease();
	}

	/** The head unit controls the phone's AV apps (connected mode 1) instead of showing its screen. */
	public static boolean pIsFHDeviceMode() {
		return SDKStateManager.getConnectedMode() == 1;
	}

	public static boolean isUsageStatsAllowed(Context context) {
		AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	/** The phone offers the usage-access setting the user is sent to. */
	public static boolean isOption() {
		Context context = AppRadiaoLauncherApp.getAppContext();
		return context != null && new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
				.resolveActivity(context.getPackageManager()) != null;
	}

	static boolean isOverseaRelease() {
		Context context = AppRadiaoLauncherApp.getAppContext();
		return context != null && context.getResources().getBoolean(R.bool.isForOverseaRelease);
	}
}
