package jp.selvedex.mbg.appradio.recommend;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Settings of the compatible-apps list (SharedPreferences file "recommended": region_value,
 * region_flag, first_flag, the list's commit date) and where its downloaded copy is kept.
 */
public class Recommend {

	public static final String PREF_NAME = "recommended";
	private static final String XML_NAME = "AppList.xml";
	private static final String KEY_COMMIT_DATE = "commit_date";

	public static String getXmlName() {
		return XML_NAME;
	}

	/** Folder of the downloaded list and its icons. */
	public static String getLauncherDirectory(Context context) {
		File dir = new File(context.getFilesDir(), "recommend");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getAppListPath(Context context) {
		return getLauncherDirectory(context);
	}

	/** The downloaded list, null if there is none. */
	public static InputStream getXmlFileFromLocal(Context context) {
		try {
			return new FileInputStream(new File(getLauncherDirectory(context), XML_NAME));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/** The server's date of the downloaded list; null forgets it. */
	public static void setCommitdate(Context context, String date) {
		SharedPreferences.Editor editor = pref(context).edit();
		if (date == null) {
			editor.remove(KEY_COMMIT_DATE);
		} else {
			editor.putString(KEY_COMMIT_DATE, date);
		}
		editor.commit();
	}

	static String getCommitdate(Context context) {
		return pref(context).getString(KEY_COMMIT_DATE, null);
	}

	/** "" when unset. */
	public static String getKeyValue(Context context, String key) {
		return pref(context).getString(key, "");
	}

	public static void setKeyValue(Context context, String key, String value) {
		pref(context).edit().putString(key, value).commit();
	}

	public static boolean getKeyFlag(Context context, String key) {
		return pref(context).getBoolean(key, false);
	}

	public static void setKeyFlag(Context context, String key, boolean flag) {
		pref(context).edit().putBoolean(key, flag).commit();
	}

	private static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
