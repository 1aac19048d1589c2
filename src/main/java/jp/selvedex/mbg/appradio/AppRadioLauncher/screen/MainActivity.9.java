package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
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
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * Launcher screen holding the favourite app area. It launches favourites, builds their icons and
 * runs the shake animation of edit mode.
 */
public class MainActivity extends BaseActivity {
    /** APK and its info. **/
    public static List<Filter.PackageInfoWrap> mApks;
    private static AppHistoryUtils mAppHistoryUtils;
    /**
     * Obtained once when the class loads and shared afterwards.
     */
    private static ApplicationInfomation appInfo = ApplicationInfomation.access();
    private Bitmap caleaderBitmap;
    private int[] mFavAppIconAreaId;
    private int[] mFavAppIconViewId;
    private LayoutInflater mInflater;
    private ScrollLayoutlauncher scrollLayout;
    private RotateAnimation shackAnimation;
    private ArrayList<CharSequence> appList;
    /** Scaled icon bitmaps of the favourite apps. **/
    public List<Bitmap> mBitmapList;
    private boolean mIsBtnClicked;
    /**TextView for the recommended app count*/
    private TextView UninstallAppNoText;
    /**ImageView for the recommended app update mark*/
    private ImageView UpdateMarkForUninstallApp;
    private Drawable imageGet;
    private List<ImageView> mIamgeViewList;

    /** favourite app util class for update menu setting file*/
    private FavouriteAppUtils mFavAppUtils;
    /** a list for updating menu edit mode*/
    private ArrayList<String> mFavouriteAppNameList;
    /** a backup list for favourite name*/
    private ArrayList<String> mFavouriteAppNameBackupList;
    private FavouriteRelativeLayout mFavAppIconArea;
    /* mapping between view id and app name*/
    private HashMap<Integer, String> mIconViewIdFavAppNamePair;
    /** index in mBitmapList for each favourite app name */
    private HashMap<String, Integer> mFavAppNameToBitmapIdPair;

    /**
     * Launches the favourite whose area was tapped. Does nothing in edit mode, for an empty name
     * or for an unresolved package.
     */
    public void thirdAppIconClicked(View view) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_thirdAppIconClicked_in ");
        /* no launching while the favourite area is being edited */
        if (mFavAppIconArea.getEditStatus()) {
            return;
        }
        // Names are keyed by the id of the icon's parent area, not by the clicked view itself.
        int area_id = ((View) view.getParent()).getId();
        String app_name = null;
        if (mIconViewIdFavAppNamePair.containsKey(area_id)) {
            app_name = mIconViewIdFavAppNamePair.get(area_id);
        }
        if (app_name == null || app_name.equals("")) {
            return;
        }

        int cnt_app = mApks.size();
        PackageInfo packageInfo = null;
        boolean result = false;
        // The loop does not stop at a hit, so if several entries share the package name, the last
        // one wins.
        for (int i = 0; i < cnt_app; i++) {
            if (mApks.get(i).packageInfo.packageName.equals(app_name)) {
                packageInfo = mApks.get(i).packageInfo;
                result = true;
            }
        }
        // Falls back to a lookup outside mApks when the package is not in the cached list.
        if (result == false) {
            packageInfo = AppManager.getPackageInfoByPackageName(this, app_name);
        }
        if (packageInfo == null) {
            return;
        }

        if (packageInfo.packageName.equals("jp.docomoDriveNet.navi")) {
            ApplicationInfomation infomation = ApplicationInfomation.access();
            // Dialog 10 requires both location device 0 and list mode 1. Mode 1 alone gives dialog
            // 11.
            if (SDKStateManager.getLocationDevice() == 0 && infomation.getmAppListMode() == 1) {
                showDialog(10);
            } else if (infomation.getmAppListMode() == 1) {
                showDialog(11);
            } else {
                SharedPreferences sharedPreferences = getSharedPreferences("setting_infos", MODE_PRIVATE);
                /* the GPS dialog is shown only on the first launch */
                if (sharedPreferences.getBoolean("SHOW_GPS_DIALOG", true)) {
                    showDialog(11);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("SHOW_GPS_DIALOG", false);
                    editor.apply();
                } else {
                    mIsBtnClicked = false;
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage("jp.docomoDriveNet.navi");
                    mAppHistoryUtils.addHistroyItem("jp.docomoDriveNet.navi");
                    startApps(launchIntent, true);
                }
            }
        } else {
            startApps(getPackageManager().getLaunchIntentForPackage(packageInfo.packageName), true);
            mAppHistoryUtils.addHistroyItem(app_name);
        }
    }

    /**
     * Enters edit mode and starts shaking the visible favourite areas.
     */
    public void onFavAreaEditStart() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_onFavAreaEditStart_in ");
        int cnt_AppList = mFavouriteAppNameList.size();
        // Without favourites, edit mode is never entered and the edit status stays unchanged.
        if (cnt_AppList == 0) {
            return;
        }
        
        mFavAppIconArea.setEditStatus(true);

        // The animation is built once and shared by every shaking area. It rotates between -1 and
        // 1 degree about the centre for 500 ms, repeats forever and reverses each time. The
        // interpolator runs 5 cycles per duration.
        if (shackAnimation == null) {
            shackAnimation = new RotateAnimation(-1.0F, 1.0F,
                    Animation.RELATIVE_TO_SELF, 0.5F,
                    Animation.RELATIVE_TO_SELF, 0.5F);
            shackAnimation.setDuration(500);
            shackAnimation.setRepeatCount(-1);
            shackAnimation.setRepeatMode(Animation.REVERSE);
            CycleInterpolator cycleInterpolator = new CycleInterpolator(5.0F);
            shackAnimation.setInterpolator(cycleInterpolator);
        }

        for (int i = 0; i < cnt_AppList; i++) {
            int app_id = 0;
            int area_id = 0;
            // With a single favourite, the ids at index 1 are used instead of index 0, so the lone
            // icon sits in the second slot rather than the first.
            if (cnt_AppList == 1) {
                app_id = mFavAppIconViewId[1];
                area_id = mFavAppIconAreaId[1];
            } else {
                app_id = mFavAppIconViewId[i];
                area_id = mFavAppIconAreaId[i];
            }
            int id_Empty = scrollLayout.getEmptyIconId();
            ImageView imageview_App = (ImageView) mFavAppIconArea.findViewById(app_id);
            RelativeLayout area_App = (RelativeLayout) mFavAppIconArea.findViewById(area_id);
            // The empty slot is registered with the area and hidden instead of shaken.
            if (area_id == id_Empty) {
                mFavAppIconArea.setEmptyViewId(id_Empty);
                area_App.clearAnimation();
                area_App.setVisibility(View.INVISIBLE);
            } else {
                // Only areas whose icon is on screen shake. The others are hidden.
                if(imageview_App.isShown()) {
                    area_App.startAnimation(shackAnimation);
                } else {
                    area_App.clearAnimation();
                    area_App.setVisibility(View.INVISIBLE);
                }
            }
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_onFavAreaEditStart_out ");
    }

    /**
     * Leaves edit mode and stops the shaking of visible areas.
     */
    public void onFavAreaEditEnd() {

        ExtScreenHelper.ExtLog_Debug("MainActivity_onFavAreaEditEnd_in ");
        /** refresh the favApp * */
        refreshFavouriteApp();

        int cnt_AppList = mFavouriteAppNameList.size();
        if (cnt_AppList == 0) {
            return;
        }
        
        mFavAppIconArea.setEditStatus(false);

        for (int i = 0; i < cnt_AppList; i++) {
            RelativeLayout delete_Btn;
            int area_id = 0;
            int app_id = 0;
            if (cnt_AppList == 1) {
            	app_id = mFavAppIconViewId[1];
                area_id = mFavAppIconAreaId[1];
            } else {
            	app_id = mFavAppIconViewId[i];
                area_id = mFavAppIconAreaId[i];
            }

            delete_Btn = (RelativeLayout) mFavAppIconArea.findViewById(area_id);
            ImageView appIcon = (ImageView) mFavAppIconArea.findViewById(mFavAppIconViewId[i]);

            // Only visible areas have their shake cleared.
            if (delete_Btn.isShown()) {
                delete_Btn.clearAnimation();
            }
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_onFavAreaEditEnd_out ");
    }

    /**
     * Returns the live map, so changes by the caller affect this activity.
     */
    public HashMap<Integer, String> getIconViewIdFavAppNamePair(){
    	return mIconViewIdFavAppNamePair;
    }
    
    /**
     * Builds the small icon view for app_name, stores it in mIamgeViewList and adds it to
     * scrollLayout at position favPage.
     */
    public View fetchAppIcon(String app_name, int favPage) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_fetchAppIcon_in ");
        PackageInfo packageInfo = new PackageInfo();
        View view = null;
        /* layout by screen resolution index */
        switch(ScreenInfo.SCREEN_RESOULUTION) {
            case 0:
                view = mInflater.inflate(R.layout.launchereidtitem_small_800, null);
                break;
            case 1:
                view = mInflater.inflate(R.layout.launchereidtitem_small, null);
                break;
            case 2:
                view = mInflater.inflate(R.layout.launchereidtitem_small_960, null);
                break;
            case 3:
                view = mInflater.inflate(R.layout.launchereidtitem_small_1280, null);
                break;
            case 4:
                view = mInflater.inflate(R.layout.launchereidtitem_small_1184, null);
                break;
            case 5:
                view = mInflater.inflate(R.layout.launchereidtitem_small_1920, null);
                break;
            case 6:
                view = mInflater.inflate(R.layout.launchereidtitem_small_1794, null);
                break;
            default:
                view = mInflater.inflate(R.layout.launchereidtitem_small_2560, null);
                break;
        }
        ImageView iconGet = (ImageView) view.findViewById(R.id.SmallIcon);
        TextView textGet = (TextView) view.findViewById(R.id.SmallText);
        TextView shadowGet = (TextView) view.findViewById(R.id.SmallText_shadow);
        RelativeLayout btnBack = (RelativeLayout) view.findViewById(R.id.SmallAppBtn);
        /* Favorite Update-mark */
        ImageView markUpdateApp = (ImageView)view.findViewById(R.id.app_icon_update_mark);
        markUpdateApp.setVisibility(View.GONE);
        /* Favorite recommended app count */
        TextView tvApplistCnt = (TextView)view.findViewById(R.id.RecommendCountS);
        tvApplistCnt.setVisibility(View.GONE);
        
        btnBack.setVisibility(View.VISIBLE);
        
        Bitmap bitmap = null;
        // The names handled here are built-in entries with bundled icons. Any other name is
        // treated as a package name.
        if (app_name.equals("Compatible Apps")) {
            /** for update app icon and text **/
            textGet.setText(getResources().getString(R.string.STR_01_01_01_ID_01));
            shadowGet.setText(getResources().getString(R.string.STR_01_01_01_ID_01));

            // These views are kept in fields so the recommended-app count and update mark can be
            // changed after the icon is built.
            UpdateMarkForUninstallApp = markUpdateApp;
            UninstallAppNoText = tvApplistCnt;
            appList.add("Compatible Apps");
            /** for update app count icon and text **/
            if(0 == appInfo.getAppsCount(MainActivity.this)) {
                tvApplistCnt.setVisibility(View.GONE);
                markUpdateApp.setVisibility(View.GONE);
            } else {
                tvApplistCnt.setText(String.valueOf(appInfo.getAppsCount(MainActivity.this)));
                tvApplistCnt.setVisibility(View.VISIBLE);
                markUpdateApp.setVisibility(View.VISIBLE);
            }
            // The bitmap cache is filled only when not in big view. In big view the drawable is
            // set directly.
            if (!mBigView) {
                if (mFavAppNameToBitmapIdPair.containsKey(app_name)
                        && mFavAppNameToBitmapIdPair.get(app_name) < mBitmapList.size()) {
                    bitmap = mBitmapList.get(mFavAppNameToBitmapIdPair.get(app_name));
                } else {
                    bitmap = scaleImgForFetchAppIcon(drawableToBitmapForFetchAppIcon(getResources().getDrawable(R.drawable.recommend)));
                    mBitmapList.add(bitmap);
                    // indexOf finds the bitmap just added, so the stored value is its position
                    // after the add, e.g. 4 when the list held 4 entries before.
                    mFavAppNameToBitmapIdPair.put(app_name, mBitmapList
                            .indexOf(bitmap));
                }
                iconGet.setBackgroundDrawable(getResources().getDrawable(R.drawable.recommend));
            } else {
                iconGet.setBackgroundDrawable(getResources().getDrawable(R.drawable.recommend));
            }

        } else if (app_name.equals("Photos")) {
            textGet.setText(getResources()
                    .getString(R.string.STR_01_01_01_ID_05));
            shadowGet.setText(getResources().getString(R.string.STR_01_01_01_ID_05));
            appList.add("Photos");

            if (!mBigView) {
                if (mFavAppNameToBitmapIdPair.containsKey(app_name)
                        && mFavAppNameToBitmapIdPair.get(app_name) < mBitmapList.size()) {
                    bitmap = mBitmapList.get(mFavAppNameToBitmapIdPair.get(app_name));
                } else {
                    bitmap = scaleImgForFetchAppIcon(drawableToBitmapForFetchAppIcon(getResources().getDrawable(R.drawable.photo)));
                    mBitmapList.add(bitmap);
                    mFavAppNameToBitmapIdPair.put(app_name, mBitmapList
                            .indexOf(bitmap));
                }
                iconGet.setBackgroundDrawable(getResources().getDrawable(R.drawable.photo));
            } else {
                iconGet.setBackgroundDrawable(getResources().getDrawable(R.drawable.photo));
            }

        } else if (app_name.equals("Maps")) {
            textGet.setText(getResources()
                    .getString(R.string.STR_01_01_01_ID_02));
            shadowGet.setText(getResources().getString(R.string.STR_01_01_01_ID_02));
            appList.add("Maps");

            if (!mBigView) {
                if (mFavAppNameToBitmapIdPair.containsKey(app_name)
                        && mFavAppNameToBitmapIdPair.get(app_name) < mBitmapList.size()) {
                    bitmap = mBitmapList.get(mFavAppNameToBitmapIdPair.get(app_name));
                } else {
                    bitmap = scaleImgForFetchAppIcon(drawableToBitmapForFetchAppIcon(getResources().getDrawable(R.drawable.map1)));
                    mBitmapList.add(bitmap);
                    mFavAppNameToBitmapIdPair.put(app_name, mBitmapList
                            .indexOf(bitmap));
                }
                iconGet.setBackgroundDrawable(getResources().getDrawable(R.drawable.map1));
            } else {
                iconGet.setBackgroundDrawable(getResources().getDrawable(R.drawable.map1));
            }

        } else if (app_name.equals("Contacts")) {
            textGet.setText(getResources()
                    .getString(R.string.STR_01_01_01_ID_03));
            shadowGet.setText(getResources().getString(R.string.STR_01_01_01_ID_03));
            appList.add("Contacts");

            if (!mBigView) {
                if (mFavAppNameToBitmapIdPair.containsKey(app_name)
                        && mFavAppNameToBitmapIdPair.get(app_name) < mBitmapList.size()) {
                    bitmap = mBitmapList.get(mFavAppNameToBitmapIdPair.get(app_name));
                } else {
                    bitmap = scaleImgForFetchAppIcon(drawableToBitmapForFetchAppIcon(getResources().getDrawable(R.drawable.contacts)));
                    mBitmapList.add(bitmap);
                    mFavAppNameToBitmapIdPair.put(app_name, mBitmapList
                            .indexOf(bitmap));
                }
                iconGet.setBackgroundDrawable(getResources().getDrawable(R.drawable.contacts));
            } else {
                iconGet.setBackgroundDrawable(getResources().getDrawable(R.drawable.contacts));
            }

        } else if (app_name.equals("Calendar")) {

            textGet.setText(getResources()
                    .getString(R.string.STR_01_01_01_ID_04));
            shadowGet.setText(getResources().getString(R.string.STR_01_01_01_ID_04));
            appList.add("Calendar");

            if (!mBigView) {
                // The calendar bitmap is rebuilt when absent or recycled. It is not stored in
                // mBitmapList.
                if (caleaderBitmap == null || caleaderBitmap.isRecycled()) {
                    setCalendarIcon();
                }
                iconGet.setBackgroundDrawable(bitmapToDrawable(caleaderBitmap));
            } else {
                iconGet.setBackgroundDrawable(bitmapToDrawable(caleaderBitmap));
            }

        } else {
            int cnt_app = mApks.size();
            boolean result = false;

            /* Setting text */
            for (int i = 0; i < cnt_app; i++) {
                if (mApks.get(i).packageInfo.packageName
                        .equals(app_name)) {
                    packageInfo = mApks.get(i).packageInfo;
                    result = true;
                }
            }
            if (result == false) {
                packageInfo = AppManager.getPackageInfoByPackageName(this, app_name);
            }
            final PackageManager pm = getPackageManager();

            textGet.setText(pm.getApplicationLabel(packageInfo.applicationInfo));
            shadowGet.setText(pm.getApplicationLabel(packageInfo.applicationInfo));

            /* Setting icon */
            String appPGName = packageInfo.packageName;
            // The icon is looked up first as a local or asset file named for the package. The
            // installed application icon is used only when none is found.
            String iconName = appInfo.findFileNameByAppPGName(appPGName);
            ExtScreenHelper.ExtLog_Debug("fetchAppIcon appPGName:" + appPGName
                    + ",iconName:" + iconName);
            imageGet = appInfo.asyncImageLoader.getLocalOrAssetsFile(MainActivity.this,
                    iconName);
            if (imageGet == null) {
                /*APP can't local get app icon*/
                if (!mBigView) {
                    if (mFavAppNameToBitmapIdPair.containsKey(app_name)
                            && mFavAppNameToBitmapIdPair.get(app_name) < mBitmapList.size()) {
                        bitmap = mBitmapList.get(mFavAppNameToBitmapIdPair.get(app_name));
                        // A null or recycled cached bitmap is recreated for this view. The cache
                        // entry itself stays as it was.
                        if (bitmap == null || bitmap.isRecycled()) {
                            bitmap = scaleImgForFetchAppIcon(drawableToBitmapForFetchAppIcon(pm.getApplicationIcon(packageInfo.applicationInfo)));
                        }
                    } else {
                        bitmap = scaleImgForFetchAppIcon(drawableToBitmapForFetchAppIcon(pm.getApplicationIcon(packageInfo.applicationInfo)));
                        mBitmapList.add(bitmap);
                        mFavAppNameToBitmapIdPair.put(app_name, mBitmapList
                                .indexOf(bitmap));
                    }
                    iconGet.setBackgroundDrawable(bitmapToDrawable(bitmap));
                } else {
                    iconGet.setBackgroundDrawable(pm.getApplicationIcon(packageInfo.applicationInfo));
                }
            } else {
                /*APP can store ,get app icon*/
                if (!mBigView) {
                    if (mFavAppNameToBitmapIdPair.containsKey(app_name)
                            && mFavAppNameToBitmapIdPair.get(app_name) < mBitmapList.size()) {
                        bitmap = mBitmapList.get(mFavAppNameToBitmapIdPair.get(app_name));
                    } else {
                        bitmap = scaleImgForFetchAppIcon(drawableToBitmapForFetchAppIcon(imageGet));
                        mBitmapList.add(bitmap);
                        mFavAppNameToBitmapIdPair.put(app_name, mBitmapList
                                .indexOf(bitmap));
                    }
                    iconGet.setBackgroundDrawable(imageGet);
                } else {
                    iconGet.setBackgroundDrawable(imageGet);
                }
            }

            // The callback may replace the icon later. A null drawable leaves the current icon in
            // place.
            imageGet = appInfo.getIconByAppPGName(MainActivity.this, appPGName,
                    new jp.selvedex.mbg.appradio.recommend.AsyncImageLoader.ImageCallback(){
                        @Override
                        public void imageLoaded(Drawable imageDrawable, String iconName, int id){
                            if (imageDrawable == null) {
                                return;
                            }
                            if (!mBigView) {
                                if (mFavAppNameToBitmapIdPair.containsKey(app_name)
                                        && mFavAppNameToBitmapIdPair.get(app_name) < mBitmapList.size()) {
                                    Bitmap bitmap = mBitmapList.get(mFavAppNameToBitmapIdPair.get(app_name));
                                } else {
                                    Bitmap bitmap = drawableToBitmapForFetchAppIcon(imageDrawable);
                                    bitmap = scaleImgForFetchAppIcon(bitmap);
                                    mBitmapList.add(bitmap);
                                    mFavAppNameToBitmapIdPair.put(app_name, mBitmapList
                                            .indexOf(bitmap));
                                }
                                iconGet.setBackgroundDrawable(imageDrawable);
                            } else {
                                iconGet.setBackgroundDrawable(imageDrawable);
                            }
                        }
                    });
        } //end else

        /* Get location of icon that is be dropped */
        int id_drop = favAppIconDrop(app_name);
 
        /* Set id for view */
        iconGet.setId(id_drop);
        /* Set id for view layout */
        view.setId(id_drop);

        /* Handle image views */
        view.setVisibility(View.INVISIBLE);
        
        // id_drop serves as both view id and list position. A position past the end is appended,
        // not padded, so with a list of 3 and id_drop 5 the icon lands at index 3.
        if(id_drop >= mIamgeViewList.size()) {
        	mIamgeViewList.add(iconGet);
        } else {
	        mIamgeViewList.remove(id_drop);
	        mIamgeViewList.add(id_drop,iconGet);
        }

        /*Set Invisible before add*/
        scrollLayout.setInvisibleIcon(favPage);

        scrollLayout.addView(view, favPage);
        
        clearFetchIcon();
        ExtScreenHelper.ExtLog_Debug("MainActivity_fetchAppIcon_out ");
        return view;

    }

    /**
     * when add view and must delete empty view
     * @param page index of the child view to remove
     */
    public void deleteEmptyView(int page) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_deleteEmptyView_in ");
        View v = scrollLayout.getChildAt(page);
        // The shake animation is cleared before removal. page must be a valid child index.
        v.clearAnimation();
        scrollLayout.removeViewAt(page);
        ExtScreenHelper.ExtLog_Debug("MainActivity_deleteEmptyView_out ");
    }

    /**
     * get fav util class * @return favApputil
     */
    public FavouriteAppUtils getFavAppUtils() {
        return mFavAppUtils;
    }

    /**
     * copy the favourite app names to backup */
    public void backupFavAppName() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_backupFavAppName_in ");
        int listSize = mFavouriteAppNameList.size();
        // The backup is cleared first so that repeated backups do not accumulate. Elements are
        // copied one by one, so the two lists stay independent.
        mFavouriteAppNameBackupList.clear();
        for (int i = 0; i < listSize; i++) {
            mFavouriteAppNameBackupList.add(mFavouriteAppNameList.get(i));
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_backupFavAppName_out ");
    }

    /**
     * restore the backup app names and save them */
    public void restoreFavAppName() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreFavAppName_in ");
        int listSize = mFavouriteAppNameBackupList.size();
        // The backup list is left intact, so a restore can be repeated. The restored list is saved
        // at once.
        mFavouriteAppNameList.clear();
        for (int i = 0; i < listSize; i++) {
            mFavouriteAppNameList.add(mFavouriteAppNameBackupList.get(i));
        }
        mFavAppUtils.saveFavouriteApp();
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreFavAppName_out ");
    }
}
