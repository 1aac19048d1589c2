package jp.selvedex.mbg.appradio.recommend;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * The compatible-apps list: the apps offered for the head unit, the built-in tiles ("sub apps"),
 * both in rank order, the categories, the list's link mode (1 AAM1, 2 AAM2) and date. Its XML
 * (res/raw/applist.xml is the copy shipped with the app):
 * <pre>
 * &lt;applist mode="2" date="2024-04-01"&gt;
 *   &lt;category id="1" name="Navigation"/&gt;
 *   &lt;subapp name="Maps" nameJP="..." invalidModel="0x2003"/&gt;
 *   &lt;app package="com.example.nav" name="Example Nav" category="1" url="https://..."
 *       image="nav.png" region="US,JP" invalidModel="0x2003,0x2010" new="true"
 *       storeName="Example Nav" description="..."/&gt;
 * &lt;/applist&gt;
 * </pre>
 * invalidModel lists the head-unit model ids (hex) the entry must not be shown with; an app
 * without region is listed in every region. A parse fills a staging copy; cloneList makes it the
 * list in use. Needs no Context until a list is read.
 */
public class ApplicationInfomation {

	private static final ApplicationInfomation sInstance = new ApplicationInfomation();
	private static final List<String> BUILT_IN = Arrays.asList(
			"Compatible Apps", "Photos", "Maps", "Contacts", "Calendar");
	private static final String KEY_CLEARED_NEW = "cleared_new";

	public AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	private final ArrayList<ImageAndText> mAppList = new ArrayList<ImageAndText>();
	private final ArrayList<SubApp> mSubAppList = new ArrayList<SubApp>();
	private final LinkedHashMap<String, String> mCategories = new LinkedHashMap<String, String>();
	private int mAppListMode = 0;
	private String mRegion = "";
	private String mAppListPath = null;
	private boolean mXmlDownloadState = false;
	private volatile boolean mDownloading = false;
	private ImageAndText mCurrentApplication = null;

	private volatile Parsed mParsed = null;

	/** One parse result, waiting for cloneList. */
	private static class Parsed {
		final ArrayList<ImageAndText> apps = new ArrayList<ImageAndText>();
		final ArrayList<SubApp> subApps = new ArrayList<SubApp>();
		final LinkedHashMap<String, String> categories = new LinkedHashMap<String, String>();
		int mode = 0;
		String date = "";
	}

	public static ApplicationInfomation access() {
		return sInstance;
	}

	public static String removeSpaces(String text) {
		return text.replaceAll("\\s", "");
	}

	public void setXmlDownloadState(boolean downloaded) {
		mXmlDownloadState = downloaded;
	}

	/**
	 * Parses the list from in, or from the shipped copy when in is null, into the staging copy.
	 * false (staging and list in use unchanged) when the file is not a valid list.
	 */
	public boolean processXmlFile(Context context, InputStream in, String appListPath) {
		try {
			if (in == null) {
				in = context.getResources().openRawResource(R.raw.applist);
			}
			Parsed parsed = parse(in, clearedNewTags(context));
			mParsed = parsed;
			ScreenInfo.AppInfo_updateDate = parsed.date;
			return true;
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Makes the last parsed list the one in use. */
	public void cloneList() {
		Parsed parsed = mParsed;
		if (parsed == null) {
			return;
		}
		mAppList.clear();
		mAppList.addAll(parsed.apps);
		mSubAppList.clear();
		mSubAppList.addAll(parsed.subApps);
		mCategories.clear();
		mCategories.putAll(parsed.categories);
		mAppListMode = parsed.mode;
	}

	/** Folder of the list's icons, null while the shipped list is in use. */
	public void setmAppListPath(String path) {
		mAppListPath = path;
	}

	/**
	 * Fetches the list from the additional-file server in the background (asking only for a newer
	 * one than the saved copy); a valid list is saved and taken into use on the main thread.
	 */
	public void startXmlDownLoad() {
		final Context context = AppRadiaoLauncherApp.getAppContext();
		if (context == null || mDownloading) {
			return;
		}
		mDownloading = true;
		final String url = ScreenInfo.instance().getPath() + Recommend.getXmlName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URLConnection connection = new URL(url).openConnection();
					String commitDate = Recommend.getCommitdate(context);
					if (mXmlDownloadState && commitDate != null) {
						connection.setRequestProperty("If-Modified-Since", commitDate);
					}
					if (connection instanceof HttpURLConnection
							&& ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
						return;
					}
					byte[] data = read(connection.getInputStream());
					if (!processXmlFile(context, new ByteArrayInputStream(data), null)) {
						return;
					}
					File file = new File(Recommend.getLauncherDirectory(context), Recommend.getXmlName());
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(data);
					} finally {
						out.close();
					}
					Recommend.setCommitdate(context, connection.getHeaderField("Last-Modified"));
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							cloneList();
							setmAppListPath(Recommend.getAppListPath(context));
							setXmlDownloadState(true);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					mDownloading = false;
				}
			}
		}).start();
	}

	public void setRegion(String region) {
		mRegion = (region == null) ? "" : region;
	}

	/** "" while no region is chosen. */
	public String getRegion() {
		return mRegion;
	}

	/** 0 while no list is loaded, 1 AAM1 list, 2 AAM2 list. */
	public int getmAppListMode() {
		return mAppListMode;
	}

	/** The whole list in use (all regions). */
	public List<ImageAndText> loadAppList() {
		return mAppList;
	}

	/**
	 * false when the built-in tile named appName, or the app packageName, is listed as not to be
	 * shown with the head-unit model naviType; anything unlisted is shown.
	 */
	public boolean isNeedShow(String appName, String packageName, int naviType) {
		SubApp subApp = findSubApp(appName);
		if (subApp != null) {
			return !subApp.hasModel(naviType);
		}
		ImageAndText app = findApp(packageName);
		return app == null || !app.hasModel(naviType);
	}

	/**
	 * Rank of a built-in tile or of an app of the current region (built-ins first), -1 if unlisted.
	 */
	public int getAppNum(String appName, String packageName) {
		for (int i = 0; i < mSubAppList.size(); i++) {
			SubApp subApp = mSubAppList.get(i);
			if (appName != null && (appName.equals(subApp.getAppName()) || appName.equals(subApp.getAppNameJP()))) {
				return i;
			}
		}
		int rank = mSubAppList.size();
		for (ImageAndText app : mAppList) {
			if (app.inRegion(mRegion)) {
				if (packageName != null ? packageName.equals(app.mPackageName) : appName != null && appName.equals(app.mAppName)) {
					return rank;
				}
				rank++;
			}
		}
		return -1;
	}

	/**
	 * The built-in tiles first (listed ones in rank order), then the listed apps of the region by
	 * rank (matched by name), then the rest in their order.
	 */
	public ArrayList<CharSequence> sortListByLocalitemSubAppAndCompatible(ArrayList<CharSequence> list) {
		ArrayList<CharSequence> sorted = new ArrayList<CharSequence>(list);
		Collections.sort(sorted, new Comparator<CharSequence>() {
			@Override
			public int compare(CharSequence a, CharSequence b) {
				long ka = sortKey(a.toString());
				long kb = sortKey(b.toString());
				return ka < kb ? -1 : (ka == kb ? 0 : 1);
			}
		});
		return sorted;
	}

	private long sortKey(String name) {
		int group = BUILT_IN.contains(name) ? 0 : 1;
		int rank = getAppNum(name, null);
		if (rank < 0) {
			if (group == 1) {
				group = 2;
			}
			rank = Integer.MAX_VALUE;
		}
		return ((long) group << 32) + rank;
	}

	/** Apps of the region that are new and not installed (the badge of the Compatible Apps tile). */
	public int getAppsCount(Context context) {
		int count = 0;
		for (ImageAndText app : mAppList) {
			if (app.mIsNew && app.inRegion(mRegion) && !is_install(context, app.mPackageName, 0)) {
				count++;
			}
		}
		return count;
	}

	/** The app's icon file name (see AsyncImageLoader.getLocalOrAssetsFile), null if unlisted. */
	public String findFileNameByAppPGName(String packageName) {
		ImageAndText app = findApp(packageName);
		return app != null ? app.mImageUrl : null;
	}

	/**
	 * Downloads the app's icon into the local list folder when it is not there yet; callback gets
	 * it on the main thread with the package name. Returns the icon if already loaded, else null.
	 */
	public Drawable getIconByAppPGName(Context context, final String packageName, final AsyncImageLoader.ImageCallback callback) {
		ImageAndText app = findApp(packageName);
		String folder = (mAppListPath != null) ? mAppListPath : Recommend.getAppListPath(context);
		if (app == null || app.mImageUrl == null || new File(folder, app.mImageUrl).isFile()) {
			return null;
		}
		return asyncImageLoader.loadDrawable(true, 0, context, getPath() + app.mImageUrl, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl, int position) {
				callback.imageLoaded(imageDrawable, packageName, position);
			}
		});
	}

	/** The list's name of the app, else the package name. */
	public String get3rdAppDefaultName(String packageName) {
		ImageAndText app = findApp(packageName);
		return (app != null && app.mAppName != null) ? app.mAppName : packageName;
	}

	public boolean is_install(Context context, String packageName, int flags) {
		try {
			context.getPackageManager().getPackageInfo(packageName, flags);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The app chosen in the category screens. */
	public ImageAndText getCurrentApplication() {
		return mCurrentApplication;
	}

	public void setCurrentApplication(ImageAndText app) {
		mCurrentApplication = app;
	}

	/** null for an unknown id. */
	public String getCategoryByCategoryId(String id) {
		return mCategories.get(id);
	}

	/** The app's new mark goes, for good. */
	public void clearNewTag(String packageName) {
		ImageAndText app = findApp(packageName);
		if (app != null) {
			app.mIsNew = false;
		}
		Context context = AppRadiaoLauncherApp.getAppContext();
		if (context != null) {
			Set<String> cleared = new HashSet<String>(clearedNewTags(context));
			cleared.add(packageName);
			context.getSharedPreferences(Recommend.PREF_NAME, Context.MODE_PRIVATE).edit()
					.putStringSet(KEY_CLEARED_NEW, cleared).commit();
		}
	}

	/** Address the icon names are relative to on the server. */
	public String getPath() {
		return ScreenInfo.instance().getPath();
	}

	private ImageAndText findApp(String packageName) {
		if (packageName == null) {
			return null;
		}
		for (ImageAndText app : mAppList) {
			if (packageName.equals(app.mPackageName)) {
				return app;
			}
		}
		return null;
	}

	private SubApp findSubApp(String appName) {
		if (appName == null) {
			return null;
		}
		for (SubApp subApp : mSubAppList) {
			if (appName.equals(subApp.getAppName()) || appName.equals(subApp.getAppNameJP())) {
				return subApp;
			}
		}
		return null;
	}

	private static Set<String> clearedNewTags(Context context) {
		SharedPreferences pref = context.getSharedPreferences(Recommend.PREF_NAME, Context.MODE_PRIVATE);
		return pref.getStringSet(KEY_CLEARED_NEW, new HashSet<String>());
	}

	private static Parsed parse(InputStream in, Set<String> clearedNew) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		Parsed parsed = new Parsed();
		boolean root = false;
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = parser.getName();
			if ("applist".equals(tag)) {
				root = true;
				String mode = parser.getAttributeValue(null, "mode");
				parsed.mode = (mode == null) ? 0 : Integer.parseInt(mode.trim());
				String date = parser.getAttributeValue(null, "date");
				parsed.date = (date == null) ? "" : date;
			} else if (!root) {
				throw new XmlPullParserException("not an app list: " + tag);
			} else if ("category".equals(tag)) {
				parsed.categories.put(required(parser, "id"), parser.getAttributeValue(null, "name"));
			} else if ("subapp".equals(tag)) {
				SubApp subApp = new SubApp();
				subApp.setAppName(required(parser, "name"));
				subApp.setAppNameJP(parser.getAttributeValue(null, "nameJP"));
				String models = parser.getAttributeValue(null, "invalidModel");
				parseModels(models);
				subApp.setLauncherInvalidModel(models);
				parsed.subApps.add(subApp);
			} else if ("app".equals(tag)) {
				ImageAndText app = new ImageAndText();
				app.mPackageName = required(parser, "package");
				app.mAppName = parser.getAttributeValue(null, "name");
				app.mCategoryID = parser.getAttributeValue(null, "category");
				app.mUrl = parser.getAttributeValue(null, "url");
				app.mImageUrl = parser.getAttributeValue(null, "image");
				app.mIsNew = "true".equals(parser.getAttributeValue(null, "new")) && !clearedNew.contains(app.mPackageName);
				String regions = parser.getAttributeValue(null, "region");
				if (regions != null) {
					for (String region : removeSpaces(regions).split(",")) {
						if (region.length() > 0) {
							app.mRegions.add(region);
						}
					}
				}
				app.mInvalidModels.addAll(parseModels(parser.getAttributeValue(null, "invalidModel")));
				String storeName = parser.getAttributeValue(null, "storeName");
				String description = parser.getAttributeValue(null, "description");
				if (storeName != null || description != null) {
					app.mAppStringInfo = new AppStringInfo(storeName, description);
				}
				parsed.apps.add(app);
			}
		}
		if (!root) {
			throw new XmlPullParserException("no applist element");
		}
		return parsed;
	}

	private static String required(XmlPullParser parser, String name) throws XmlPullParserException {
		String value = parser.getAttributeValue(null, name);
		if (value == null || value.length() == 0) {
			throw new XmlPullParserException(parser.getName() + " without " + name);
		}
		return value;
	}

	/** "0x2003, 0x2010" to its ids; NumberFormatException for a malformed id. */
	private static List<Integer> parseModels(String models) {
		List<Integer> ids = new ArrayList<Integer>();
		if (models != null) {
			for (String model : removeSpaces(models).split(",")) {
				if (model.length() == 0) {
					continue;
				}
				if (model.length() < 3) {
					throw new NumberFormatException("not a model id: " + model);
				}
				ids.add(Integer.parseInt(model.substring(2), 16));
			}
		}
		return ids;
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
