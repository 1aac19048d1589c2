package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.Filter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.Photo.PhotoGroupActivity;
import jp.selvedex.mbg.appradio.calender.Days;
import jp.selvedex.mbg.appradio.contacts.ContactsListActivity;
import jp.selvedex.mbg.appradio.contacts.GroupListActivity;
import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.appradio.recommend.CategoryList;
import jp.selvedex.mbg.appradio.recommend.Recommend;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * Launcher home screen: builds one tile per entry in appsNames (five built-in screens plus
 * installed apps from mApks) and opens the matching screen or app when a tile is tapped.
 */
public class MainActivity extends BaseActivity {

    public static boolean mIsParking = true;


    /**
     * Shared across instances; tiles read icons, counts and the region from it.
     */
    private static ApplicationInfomation appInfo = ApplicationInfomation.access();

    private static HashMap appInfoPos = new HashMap();

    private static AppHistoryUtils mAppHistoryUtils;

    private static MainActivity mMainActivity;

    /**
     * Installed apps shown as tiles; may be null, which getCount treats as no apps.
     */
    public static List<Filter.PackageInfoWrap> mApks;

    private String[] appsNames;

    TelephonyManager telManager;

    private boolean mIsBtnClicked;

    private static int nNaviType = 0;

    /**
     * Tells whether a tile should be shown, using appInfo with nNaviType and the debug override,
     * without taking favourites into account.
     */
    public static boolean isNeedShowNoConsiderFavourite(String appName) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_isNeedShowNoConsiderFavourite_in ");
        boolean appNeedShow = appInfo.isNeedShow(appName, appName, nNaviType);
        // With the debug switch on, the five basic tiles are always shown, whatever appInfo says;
        // appName must then be non-null because equals is called on it.
        if (App_Debug_MainMenu.isShowBasicAppsAllTime()) {
            if (appName.equals("Maps") || appName.equals("Compatible Apps") || appName.equals(
                    "Photos") || appName.equals("Contacts") || appName.equals("Calendar")) {
                return true;
            }

        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_isNeedShowNoConsiderFavourite_out ");
        return appNeedShow;
    }

    private Drawable imageGet;

    public boolean misUsedInJP;

    public void onClickButton(View v) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_onClickButton_in ");
        // Set before any other work so a second tap is ignored while this one is handled; the
        // early returns that show a dialog clear it so the tile can be tapped again.
        if (mIsBtnClicked)
            return;
        mIsBtnClicked = true;
        getCount();

        // The view id is used as an index into appsNames, so each tile's id (set from appNamePos
        // when the tiles are built) must equal that name's position in appsNames, or the wrong app
        // opens or the index goes out of range.
        int position = v.getId();

        Intent it = new Intent();
        if (appsNames[position].equals("Compatible Apps")) {
            // When mIsParking and misUsedInJP are both true, dialog 7 is shown and the tile does
            // not open.
            if (mIsParking) {

                if (misUsedInJP) {
                    showDialog(7);
                    mIsBtnClicked = false;
                    return;
                }

            }

            if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)) {
                return;
            }
            // Once a region has been stored, later taps go straight to the category list.
            if (Recommend.getKeyFlag(this, "region_flag")) {
                Recommend.setKeyFlag(this, "first_flag", false);
                it.setClass(getApplicationContext(), CategoryList.class);
                startApps(it, false);
            } else {
                // An empty result, as with no SIM, leaves region_flag unset, so the next tap comes
                // back through this branch; a value such as "jp" is stored as "JP".
                String region = telManager.getSimCountryIso();

                if (!region.equals("")) {

                    Recommend.setKeyValue(this, "region_value", region.toUpperCase());
                    Recommend.setKeyFlag(this, "first_flag", false);
                    Recommend.setKeyFlag(this, "region_flag", true);

                    appInfo.setRegion(region.toUpperCase());

                }
                // This runs on every path through this branch, so first_flag always ends true
                // here, even right after it was set false above.
                Recommend.setKeyFlag(this, "first_flag", true);

                Intent ittt = new Intent();
                ittt.setClass(getApplicationContext(), CategoryList.class);

                startActivity(ittt);

            }

            mAppHistoryUtils.addHistroyItem("Compatible Apps");
            flurrySubAppEvent(position);
        } else if (appsNames[position].equals("Maps")) {
            if (mIsParking) {

                if (misUsedInJP) {
                    showDialog(7);
                    mIsBtnClicked = false;
                    return;
                }

            }

            // A true result leads to the permission dialog instead of opening the screen.
            if (checkPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION })) {
                requestPermissionsResultDialog();
                mIsBtnClicked = false;
                return;
            }


            if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)) {
                return;
            }
            if (checkPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION })) {
                requestPermissionsResultDialog();
                mIsBtnClicked = false;
                return;
            }

            it.setClass(getApplicationContext(), AndroidStyleMainMapActivity.class);
            startApps(it, false);

            mAppHistoryUtils.addHistroyItem("Maps");
            flurrySubAppEvent(position);
        } else if (appsNames[position].equals("Calendar")) {
            if (mIsParking) {

                if (misUsedInJP) {
                    showDialog(7);
                    mIsBtnClicked = false;
                    return;
                }

            }

            if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)) {
                return;
            }
            if (getApplicationContext().getResources().getBoolean(R.bool.isForCES)) {
                return;
            }
            if (checkPermissions(this, new String[] { Manifest.permission.READ_CALENDAR })) {
                requestPermissionsResultDialog();
                mIsBtnClicked = false;
                return;
            }
            it.setClass(getApplicationContext(), Days.class);
            startApps(it, false);
            mAppHistoryUtils.addHistroyItem("Calendar");
            flurrySubAppEvent(position);

        } else if (appsNames[position].equals("Contacts")) {
            if (mIsParking) {

                if (misUsedInJP) {
                    showDialog(7);
                    mIsBtnClicked = false;
                    return;
                }

            }

            if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)) {
                return;
            }
            if (checkPermissions(this, new String[] { Manifest.permission.READ_CONTACTS,
                    Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION })) {
                requestPermissionsResultDialog();
                mIsBtnClicked = false;
                return;
            }
            // Opens the group list when groups exist, otherwise the flat contact list.
            if (ContactsListActivity.haveGroup()) {
                it.setClass(getApplicationContext(), GroupListActivity.class);
            } else {
                it.setClass(getApplicationContext(), ContactsListActivity.class);
            }

            startApps(it, false);
            mAppHistoryUtils.addHistroyItem("Contacts");
            flurrySubAppEvent(position);

        } else if (appsNames[position].equals("Photos")) {
            if (mIsParking) {

                if (misUsedInJP) {
                    showDialog(7);
                    mIsBtnClicked = false;
                    return;
                }

            }

            if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)) {
                return;
            }
            if (getApplicationContext().getResources().getBoolean(R.bool.isForCES)) {
                return;
            }
            if (checkPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
                requestPermissionsResultDialog();
                mIsBtnClicked = false;
                return;
            }
            it.setClass(getApplicationContext(), PhotoGroupActivity.class);

            startApps(it, false);
            mAppHistoryUtils.addHistroyItem("Photos");
            flurrySubAppEvent(position);
        } else {
            PackageInfo app_pkgInfo = AppManager.getPackageInfoByLabel(this, appsNames[position]);

            if (app_pkgInfo != null) {

                flurry3rdAppEvent(app_pkgInfo, position);

                PackageManager pm = getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(app_pkgInfo.packageName);
                // For this package, list mode 1 always shows a dialog instead of launching: dialog
                // 10 when the location device is 0, otherwise dialog 11.
                if (app_pkgInfo.packageName.equals("jp.docomoDriveNet.navi")) {
                    ApplicationInfomation app = ApplicationInfomation.access();
                    if (SDKStateManager.getLocationDevice() == 0
                            && app.getmAppListMode() == 1) {
                        showDialog(10);
                    } else if (app.getmAppListMode() == 1) {
                        showDialog(11);
                    } else {
                        // Outside list mode 1, dialog 11 is shown only on the first tap, tracked
                        // by SHOW_GPS_DIALOG in "setting_infos"; later taps launch the app
                        // directly.
                        SharedPreferences setting = getSharedPreferences(
                                "setting_infos", 0);
                        boolean firstDialog = setting.getBoolean("SHOW_GPS_DIALOG", true);
                        if (firstDialog) {
                            showDialog(11);
                            SharedPreferences.Editor editor = setting.edit();
                            editor.putBoolean("SHOW_GPS_DIALOG", false);
                            editor.apply();
                        } else {
                            mIsBtnClicked = false;
                            PackageManager naviPM = getPackageManager();
                            Intent naviIntent = naviPM
                                    .getLaunchIntentForPackage("jp.docomoDriveNet.navi");
                            // History for external apps is keyed by package name, while the
                            // built-in tiles use their fixed names.
                            mAppHistoryUtils.addHistroyItem("jp.docomoDriveNet.navi");
                            startApps(naviIntent, true);
                        }
                    }
                } else {
                    mAppHistoryUtils.addHistroyItem(app_pkgInfo.packageName);
                    startApps(intent, true);
                }
            }

        }

        ExtScreenHelper.ExtLog_Debug("MainActivity_onClickButton_out ");
    }

    /**
     * With flag true the intent is for another package: NEW_TASK lets it start from here, and the
     * other flags bring an existing instance forward instead of stacking a new one. A null intent,
     * as getLaunchIntentForPackage returns for a package with no launcher activity, is ignored.
     */
    private void startApps(Intent it, boolean flag) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_startApps_in ");
        if (flag) {
            if (it != null) {

                scrollLayout.clearAnimation();
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(it);
            }
        } else {

            if (it != null) {

                scrollLayout.clearAnimation();
                startActivity(it);
            }
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_startApps_out ");
    }

    private int getCount() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_getCount_in ");
        int count = 0;

        if (mApks != null) {
            count = mApks.size();
        }

        // The fixed 5 lines up with the five built-in tiles, so 3 entries in mApks give 8; with
        // mApks null the result is 5.
        count += 5;

        ExtScreenHelper.ExtLog_Debug("MainActivity_getCount_out ");
        return count;
    }

    @Override
    protected void onPause() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_onPause_in ");
        super.onPause();

        // Records in "MainActivity.TopIsMain" that this screen is no longer on top, and clears the
        // static reference each time the screen leaves the foreground.
        SharedPreferences sharedPref = getSharedPreferences("MainActivity.TopIsMain",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean("TopIsMain", false);
        sharedPrefEditor.apply();

        mIsMainActivityFront = false;

        mMainActivity = null;
        ExtScreenHelper.ExtLog_Debug("MainActivity_onPause_out ");

    }

    private ScrollLayoutlauncher scrollLayout;

    private List<ImageView> mIamgeViewList;

    private LayoutInflater mInflater;

    private ArrayList<CharSequence> appList;

    private final HashMap appNamePos;

    private ImageView UpdateMarkForUninstallApp;

    private TextView UninstallAppNoText;

    private Bitmap caleaderBitmap;

    private void AddViewToScroller() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_AddViewToScroller_in ");

        PackageInfo packageInfo = new PackageInfo();
        for (int i = 0; i < appsNames.length; i++) {
            View item;
            ImageView image;
            RelativeLayout btnApp;
            TextView textView, textViewSub;
            TextView recommendCount;
            // only the small item layouts carry an update mark
            ImageView updateMark = null;
            // The resolution code picks the layout. The big and small tables differ: code 5 is the
            // 2560 layout for big tiles but the 1920 layout for small ones, only the small table
            // has code 6, and unknown codes fall back to 2560 in both.
            if (this.mBigView) {
                switch (ScreenInfo.SCREEN_RESOULUTION) {
                    case 0:

                        item = mInflater.inflate(R.layout.launchereidtitem_big_800, null);

                        break;
                    case 1:

                        item = mInflater.inflate(R.layout.launchereidtitem_big, null);

                        break;
                    case 2:

                        item = mInflater.inflate(R.layout.launchereidtitem_big_960, null);

                        break;
                    case 3:

                        item = mInflater.inflate(R.layout.launchereidtitem_big_1280, null);
                        break;
                    case 4:

                        item = mInflater.inflate(R.layout.launchereidtitem_big_1184, null);

                        break;
                    case 5:

                        item = mInflater.inflate(R.layout.launchereidtitem_big_2560, null);

                        break;
                    default:

                        item = mInflater.inflate(R.layout.launchereidtitem_big_2560, null);
                        break;
                }

                image = item.findViewById(R.id.BigIcon);
                textView = item.findViewById(R.id.BigText);
                textViewSub = item.findViewById(R.id.BigText_shadow);
                btnApp = item.findViewById(R.id.BigAppBtn);
                recommendCount = item.findViewById(R.id.RecommendCountB);

                btnApp.setVisibility(View.VISIBLE);
            } else {

                switch (ScreenInfo.SCREEN_RESOULUTION) {
                    case 0:

                        item = mInflater.inflate(R.layout.launchereidtitem_small_800, null);

                        break;
                    case 1:

                        item = mInflater.inflate(R.layout.launchereidtitem_small, null);

                        break;
                    case 2:

                        item = mInflater.inflate(R.layout.launchereidtitem_small_960, null);

                        break;
                    case 3:

                        item = mInflater.inflate(R.layout.launchereidtitem_small_1280, null);
                        break;
                    case 4:

                        item = mInflater.inflate(R.layout.launchereidtitem_small_1184, null);

                        break;
                    case 5:

                        item = mInflater.inflate(R.layout.launchereidtitem_small_1920, null);

                        break;
                    case 6:

                        item = mInflater.inflate(R.layout.launchereidtitem_small_1794, null);

                        break;
                    default:

                        item = mInflater.inflate(R.layout.launchereidtitem_small_2560, null);
                        break;
                }

                image = item.findViewById(R.id.SmallIcon);
                textView = item.findViewById(R.id.SmallText);
                textViewSub = item.findViewById(R.id.SmallText_shadow);
                btnApp = item.findViewById(R.id.SmallAppBtn);
                // Only the small layouts carry the update mark; in the big view updateMark stays
                // null, which is why it is checked before use below.
                updateMark = item.findViewById(R.id.app_icon_update_mark);
                updateMark.setVisibility(View.GONE);
                recommendCount = item.findViewById(R.id.RecommendCountS);
                recommendCount.setVisibility(View.GONE);
                btnApp.setVisibility(View.VISIBLE);
            }

            if (appsNames[i].equals("Compatible Apps")) {
                textView.setText(getResources().getString(R.string.STR_01_01_01_ID_01));
                textViewSub.setText(getResources().getString(R.string.STR_01_01_01_ID_01));

                // Kept so the count badge and mark of this tile can be changed after the tiles are
                // built; in the big view the mark field is null.
                UpdateMarkForUninstallApp = updateMark;
                UninstallAppNoText = recommendCount;

                appList.add("Compatible Apps");

                // A count of 0 hides the badge and mark, and any other count is shown as a number.
                if (appInfo.getAppsCount(this) == 0) {
                    recommendCount.setVisibility(View.GONE);
                    if (updateMark != null) {
                        updateMark.setVisibility(View.GONE);
                    }
                } else {
                    recommendCount.setText(String.valueOf(
                            appInfo.getAppsCount(this)));
                    recommendCount.setVisibility(View.VISIBLE);
                    if (updateMark != null) {
                        updateMark.setVisibility(View.VISIBLE);
                    }
                }

                if (!this.mBigView) {
                    // If the decoded bitmap is null or already recycled, the icon is loaded from
                    // the resource instead.
                    Bitmap bmp_icon = readBitMap(getApplicationContext(), R.drawable.recommend);
                    if (bmp_icon != null && !bmp_icon.isRecycled()) {
                        image.setBackgroundDrawable(bitmapToDrawable(bmp_icon));
                    } else {
                        image.setBackgroundDrawable(
                                getResources().getDrawable(R.drawable.recommend));
                    }
                } else {
                    image.setBackgroundDrawable(getResources().getDrawable(R.drawable.recommend));
                }

            } else if (
                    appsNames[i].equals("Photos")) {
                textView.setText(getResources().getString(R.string.STR_01_01_01_ID_05));
                textViewSub.setText(getResources().getString(R.string.STR_01_01_01_ID_05));

                appList.add("Photos");
                if (!this.mBigView) {
                    Bitmap bmp_icon = readBitMap(getApplicationContext(), R.drawable.photo);
                    if (bmp_icon != null && !bmp_icon.isRecycled()) {
                        image.setBackgroundDrawable(bitmapToDrawable(bmp_icon));
                    } else {
                        image.setBackgroundDrawable(getResources().getDrawable(R.drawable.photo));
                    }
                } else {
                    image.setBackgroundDrawable(getResources().getDrawable(R.drawable.photo));
                }

            } else if (appsNames[i].equals("Maps")) {
                textView.setText(getResources().getString(R.string.STR_01_01_01_ID_02));
                textViewSub.setText(getResources().getString(R.string.STR_01_01_01_ID_02));

                appList.add("Maps");
                if (!this.mBigView) {
                    Bitmap bmp_icon = readBitMap(getApplicationContext(), R.drawable.map1);
                    if (bmp_icon != null && !bmp_icon.isRecycled()) {
                        image.setBackgroundDrawable(bitmapToDrawable(bmp_icon));
                    } else {
                        image.setBackgroundDrawable(getResources().getDrawable(R.drawable.map1));
                    }
                } else {
                    image.setBackgroundDrawable(getResources().getDrawable(R.drawable.map1));
                }

            } else if (appsNames[i].equals("Contacts")) {
                textView.setText(getResources().getString(R.string.STR_01_01_01_ID_03));
                textViewSub.setText(getResources().getString(R.string.STR_01_01_01_ID_03));

                appList.add("Contacts");
                if (!this.mBigView) {
                    Bitmap bmp_icon = readBitMap(getApplicationContext(), R.drawable.contacts);
                    if (bmp_icon != null && !bmp_icon.isRecycled()) {
                        image.setBackgroundDrawable(bitmapToDrawable(bmp_icon));
                    } else {
                        image.setBackgroundDrawable(getResources().getDrawable(R.drawable.contacts));
                    }
                } else {
                    image.setBackgroundDrawable(getResources().getDrawable(R.drawable.contacts));
                }

            } else if (appsNames[i].equals("Calendar")) {
                textView.setText(getResources().getString(R.string.STR_01_01_01_ID_04));
                textViewSub.setText(getResources().getString(R.string.STR_01_01_01_ID_04));

                appList.add("Calendar");

                if (!this.mBigView) {

                    // The calendar bitmap is rebuilt only in the small view when it is missing or
                    // recycled; in the big view caleaderBitmap is used as it stands and must
                    // already hold a bitmap.
                    if (caleaderBitmap == null || caleaderBitmap.isRecycled()) {
                        setCalendarIcon();
                    }
                    image.setBackgroundDrawable(bitmapToDrawable(caleaderBitmap));

                } else {
                    image.setBackgroundDrawable(bitmapToDrawable(caleaderBitmap));
                }

            } else {
                // Every name that is not one of the five built-in tiles must be a key in
                // appInfoPos, holding its index in mApks; a missing key fails when the null is
                // unboxed.
                int appInfoIndex = (Integer) appInfoPos.get(appsNames[i]);

                packageInfo = mApks.get(appInfoIndex).packageInfo;

                PackageManager pm = getPackageManager();
                textView.setText(pm.getApplicationLabel(packageInfo.applicationInfo));
                textViewSub.setText(pm.getApplicationLabel(packageInfo.applicationInfo));

                String appPGName = packageInfo.packageName;
                String iconName = appInfo.findFileNameByAppPGName(appPGName);

                ExtScreenHelper.ExtLog_Debug(
                        "AddViewToScroller appPGName:" + appPGName + ",iconName:" + iconName);

                // A local or asset icon file takes priority; without one the package's own icon is
                // used, scaled down in the small view.
                imageGet = appInfo.asyncImageLoader.getLocalOrAssetsFile(this,
                        iconName);

                if (imageGet == null) {
                    if (!this.mBigView) {

                        Bitmap bInfo = drawableToBitmap(
                                pm.getApplicationIcon(packageInfo.applicationInfo));

                        if (bInfo != null && !bInfo.isRecycled()) {
                            image.setBackgroundDrawable(bitmapToDrawable(scaleImg(bInfo)));
                        }
                    } else {
                        image.setBackgroundDrawable(
                                pm.getApplicationIcon(packageInfo.applicationInfo));
                    }

                } else {
                    if (!this.mBigView) {
                        image.setBackgroundDrawable(imageGet);
                    } else {
                        image.setBackgroundDrawable(imageGet);
                    }

                }

                // Captured for the callback, which can replace the icon later when the remote icon
                // finishes loading.
                final ImageView imageViewForGet = image;

                imageGet = appInfo.getIconByAppPGName(this, appPGName,
                        new jp.selvedex.mbg.appradio.recommend.AsyncImageLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Drawable imageDrawable, String loadedIconName,
                                    int nIndex) {
                                // A failed load keeps whatever icon was set above.
                                if (imageDrawable == null) {
                                    return;
                                }

                                if (!mBigView) {
                                    imageViewForGet.setBackgroundDrawable(imageDrawable);
                                } else {
                                    imageViewForGet.setBackgroundDrawable(imageDrawable);
                                }

                            }
                        });

            }
            mIamgeViewList.add(image);
            scrollLayout.addView(item);

            Integer id = (Integer) appNamePos.get(appsNames[i]);

            // Item and icon share this id, and onClickButton reads it back as an index into
            // appsNames; a name missing from appNamePos fails here when the null is unboxed.
            item.setId(id);
            image.setId(id);

        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_AddViewToScroller_out ");
    }

}
