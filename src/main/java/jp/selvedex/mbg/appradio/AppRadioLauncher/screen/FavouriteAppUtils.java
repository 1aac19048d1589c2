package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;

/**
 * The favourites strip (at most 3 entries): package names of apps or names of the built-in tiles,
 * saved at each change. In public mode the Photos, Contacts and Calendar favourites are put aside
 * ("ghosts") and come back at their places when it ends; those that no longer fit go to the
 * "trash", which the launcher puts at the front of its list once.
 */
public class FavouriteAppUtils {

	public static final int MAX_FAVOURITE = 3;
	static final List<String> BUILT_IN = Arrays.asList("Compatible Apps", "Photos", "Maps", "Contacts", "Calendar");
	private static final List<String> PRIVATE_APPS = Arrays.asList("Photos", "Contacts", "Calendar");
	private static final String[] DEFAULT_FAVOURITES = {"Compatible Apps", "Maps", "Contacts"};

	private static final String PREF_NAME = "FavouriteApp";
	private static final String KEY_FAVOURITE = "favourite";
	private static final String KEY_GHOST = "ghost";
	private static final String KEY_GHOST_INDEX = "ghost_index";
	private static final String KEY_TRASH = "trash";

	private final Context mContext;
	private final ArrayList<String> mFavouriteList = new ArrayList<String>();
	private final ArrayList<String> mGhostList = new ArrayList<String>();
	private final ArrayList<String> mTrashList = new ArrayList<String>();
	private final ArrayList<Bitmap> mBitmapList = new ArrayList<Bitmap>();

	public FavouriteAppUtils() {
		mContext = AppRadiaoLauncherApp.getAppContext();
	}

	/** On the first start, stores the default favourites. */
	public void setDefaultFavouriteApp() {
		if (!pref().contains(KEY_FAVOURITE)) {
			pref().edit().putString(KEY_FAVOURITE, toJson(Arrays.asList(DEFAULT_FAVOURITES))).commit();
		}
	}

	public void loadFavouriteApp() {
		mFavouriteList.clear();
		mFavouriteList.addAll(read(KEY_FAVOURITE));
		mTrashList.clear();
		mTrashList.addAll(read(KEY_TRASH));
	}

	public void saveFavouriteApp() {
		pref().edit().putString(KEY_FAVOURITE, toJson(mFavouriteList)).commit();
	}

	/** The live list: changes made to it by callers are kept by the next save. */
	public ArrayList<String> getFavouriteNameList() {
		return mFavouriteList;
	}

	/** Adds the app with this label (or built-in name) at the end. */
	public void addFavouriteItem(String appName) {
		String packageName = appNameToPackageName(appName);
		if (packageName != null && !mFavouriteList.contains(packageName)) {
			mFavouriteList.add(packageName);
			saveFavouriteApp();
		}
	}

	/** Puts the entry at pos (clamped to the list), moving it if it is already there. */
	public void addFavouriteItemToPos(String packageName, int pos) {
		mFavouriteList.remove(packageName);
		pos = Math.max(0, Math.min(pos, mFavouriteList.size()));
		mFavouriteList.add(pos, packageName);
		saveFavouriteApp();
	}

	public void deleteFavouriteItem(String packageName) {
		if (mFavouriteList.remove(packageName)) {
			saveFavouriteApp();
		}
	}

	/** Built-in names stay as they are; null when no installed app has this label. */
	public String appNameToPackageName(String appName) {
		if (BUILT_IN.contains(appName)) {
			return appName;
		}
		PackageInfo info = AppManager.getPackageInfoByLabel(mContext, appName);
		return info != null ? info.packageName : null;
	}

	/** Built-in names stay as they are; a package that is not installed gives its name back. */
	public String packageNameToAppName(String packageName) {
		if (BUILT_IN.contains(packageName)) {
			return packageName;
		}
		PackageManager pm = mContext.getPackageManager();
		try {
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return packageName;
		}
	}

	/** appName is a label or a built-in name. */
	public boolean isFavouriteApp(String appName) {
		if (BUILT_IN.contains(appName)) {
			return mFavouriteList.contains(appName);
		}
		for (String name : mFavouriteList) {
			if (!BUILT_IN.contains(name) && appName.equals(packageNameToAppName(name))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Public mode on: puts the Photos, Contacts and Calendar favourites aside with their places.
	 * Off: brings them back to those places, into the trash when the strip is full.
	 */
	public void saveAndRestorePublicAppIndex() {
		boolean publicMode = mContext.getSharedPreferences("setting_infos", Context.MODE_PRIVATE)
				.getBoolean("PUBLIC_MODE", false);
		List<String> ghosts = read(KEY_GHOST);
		List<String> indexes = read(KEY_GHOST_INDEX);
		if (publicMode) {
			for (int i = 0; i < mFavouriteList.size(); i++) {
				String name = mFavouriteList.get(i);
				if (PRIVATE_APPS.contains(name) && !ghosts.contains(name)) {
					ghosts.add(name);
					indexes.add(String.valueOf(i));
				}
			}
			mFavouriteList.removeAll(PRIVATE_APPS);
		} else {
			while (!ghosts.isEmpty()) {
				int first = 0;
				for (int i = 1; i < indexes.size(); i++) {
					if (Integer.parseInt(indexes.get(i)) < Integer.parseInt(indexes.get(first))) {
						first = i;
					}
				}
				String name = ghosts.remove(first);
				int pos = Integer.parseInt(indexes.remove(first));
				if (mFavouriteList.contains(name)) {
					continue;
				}
				if (mFavouriteList.size() < MAX_FAVOURITE) {
					mFavouriteList.add(Math.min(pos, mFavouriteList.size()), name);
				} else if (!mTrashList.contains(name)) {
					mTrashList.add(name);
				}
			}
		}
		pref().edit().putString(KEY_FAVOURITE, toJson(mFavouriteList))
				.putString(KEY_GHOST, toJson(ghosts))
				.putString(KEY_GHOST_INDEX, toJson(indexes))
				.putString(KEY_TRASH, toJson(mTrashList)).commit();
	}

	/** Reloads the favourites put aside in public mode. */
	public void restoreGhostFavApp() {
		mGhostList.clear();
		mGhostList.addAll(read(KEY_GHOST));
	}

	/** Favourites put aside in public mode; the launcher keeps them out of its list. */
	public ArrayList<String> getGhostFavAppName() {
		return mGhostList;
	}

	public ArrayList<String> getTrashFavAppName() {
		return mTrashList;
	}

	public void clearTrashFavAppName() {
		mTrashList.clear();
		pref().edit().putString(KEY_TRASH, toJson(mTrashList)).commit();
	}

	/** A new bitmap of the drawable, recycled by the next clearBitmapList. */
	public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = toBitmap(drawable);
		mBitmapList.add(bitmap);
		return bitmap;
	}

	public void clearBitmapList() {
		for (Bitmap bitmap : mBitmapList) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mBitmapList.clear();
	}

	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		Context context = AppRadiaoLauncherApp.getAppContext();
		return context != null ? new BitmapDrawable(context.getResources(), bitmap) : new BitmapDrawable(bitmap);
	}

	static Bitmap toBitmap(Drawable drawable) {
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	private SharedPreferences pref() {
		return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private List<String> read(String key) {
		List<String> list = new ArrayList<String>();
		String saved = pref().getString(key, null);
		if (saved != null) {
			try {
				JSONArray array = new JSONArray(saved);
				for (int i = 0; i < array.length(); i++) {
					list.add(array.getString(i));
				}
			} catch (JSONException e) {
				list.clear();
			}
		}
		return list;
	}

	private static String toJson(List<String> list) {
		JSONArray array = new JSONArray();
		for (String name : list) {
			array.put(name);
		}
		return array.toString();
	}
}
