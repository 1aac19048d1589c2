package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The saved order of the launcher's tiles (names of built-ins, labels of apps) and package look-ups.
 */
public class AppManager {

	private static final String PREF_NAME = "AppManager";
	private static final String KEY_NAMES = "PackageNames";

	/** The saved order, null while nothing has been saved. */
	public static String[] getPackageNames(Context context) {
		String saved = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_NAMES, null);
		if (saved == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(saved);
			String[] names = new String[array.length()];
			for (int i = 0; i < names.length; i++) {
				names[i] = array.getString(i);
			}
			return names;
		} catch (JSONException e) {
			return null;
		}
	}

	public static void savePackageNames(Context context, ArrayList<CharSequence> names) {
		JSONArray array = new JSONArray();
		for (CharSequence name : names) {
			array.put(name.toString());
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_NAMES, array.toString());
		editor.commit();
	}

	/** The installed package whose label is label, null if none. */
	public static PackageInfo getPackageInfoByLabel(Context context, String label) {
		PackageManager pm = context.getPackageManager();
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			if (info.applicationInfo != null && label.equals(pm.getApplicationLabel(info.applicationInfo).toString())) {
				return info;
			}
		}
		return null;
	}

	/** null if the package is not installed. */
	public static PackageInfo getPackageInfoByPackageName(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
