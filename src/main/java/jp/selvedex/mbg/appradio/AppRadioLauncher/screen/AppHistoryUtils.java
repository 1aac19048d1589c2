package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;

/**
 * The recently launched apps: at most 5 package names or built-in tile names, oldest first.
 */
public class AppHistoryUtils {

	public static final int MAX_HISTORY = 5;
	private static final String PREF_NAME = "AppHistory";
	private static final String KEY_HISTORY = "history";

	private final ArrayList<String> mHistoryList = new ArrayList<String>();
	private final ArrayList<Bitmap> mBitmapList = new ArrayList<Bitmap>();

	public void loadAppHistory() {
		mHistoryList.clear();
		String saved = pref().getString(KEY_HISTORY, null);
		if (saved != null) {
			try {
				JSONArray array = new JSONArray(saved);
				for (int i = 0; i < array.length(); i++) {
					mHistoryList.add(array.getString(i));
				}
			} catch (JSONException e) {
				mHistoryList.clear();
			}
		}
	}

	public void saveAppHistory() {
		JSONArray array = new JSONArray();
		for (String name : mHistoryList) {
			array.put(name);
		}
		pref().edit().putString(KEY_HISTORY, array.toString()).commit();
	}

	/** The live list, oldest first: callers may remove entries, then call saveAppHistory. */
	public ArrayList<String> getHistoryNameList() {
		return mHistoryList;
	}

	/** Makes the entry the newest, dropping the oldest beyond 5. */
	public void addHistroyItem(String name) {
		mHistoryList.remove(name);
		mHistoryList.add(name);
		while (mHistoryList.size() > MAX_HISTORY) {
			mHistoryList.remove(0);
		}
		saveAppHistory();
	}

	public void deleteHistoryItem(String name) {
		if (mHistoryList.remove(name)) {
			saveAppHistory();
		}
	}

	/** Drops the apps that are no longer installed; built-in tiles stay. */
	public void filterUnavailableHistory() {
		boolean changed = false;
		for (int i = mHistoryList.size() - 1; i >= 0; i--) {
			String name = mHistoryList.get(i);
			if (!FavouriteAppUtils.BUILT_IN.contains(name)
					&& AppManager.getPackageInfoByPackageName(AppRadiaoLauncherApp.getAppContext(), name) == null) {
				mHistoryList.remove(i);
				changed = true;
			}
		}
		if (changed) {
			saveAppHistory();
		}
	}

	/** A new bitmap of the drawable, recycled by the next recycleBitmap. */
	public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = FavouriteAppUtils.toBitmap(drawable);
		mBitmapList.add(bitmap);
		return bitmap;
	}

	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		return FavouriteAppUtils.bitmapToDrawable(bitmap);
	}

	public void recycleBitmap() {
		for (Bitmap bitmap : mBitmapList) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mBitmapList.clear();
	}

	private SharedPreferences pref() {
		return AppRadiaoLauncherApp.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
