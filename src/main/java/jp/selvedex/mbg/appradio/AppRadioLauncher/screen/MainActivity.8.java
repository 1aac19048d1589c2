package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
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
import jp.selvedex.mbg.appradio.Photo.PhotoGroupActivity;
import jp.selvedex.mbg.appradio.calender.Days;
import jp.selvedex.mbg.appradio.contacts.ContactsListActivity;
import jp.selvedex.mbg.appradio.contacts.GroupListActivity;
import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.appradio.recommend.AsyncImageLoader;
import jp.selvedex.mbg.appradio.recommend.CategoryList;
import jp.selvedex.mbg.appradio.recommend.Recommend;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * Launcher screen that shows the favourite app icons and opens the built-in features from them.
 * Built-in entries are stored under fixed labels ("Compatible Apps", "Photos", "Maps", "Contacts",
 * "Calendar"), and every other favourite name is treated as a package name.
 */
public class MainActivity extends BaseActivity {
    public static List<Filter.PackageInfoWrap> mApks = null;
    private static ApplicationInfomation appInfo = ApplicationInfomation.access();
    private static AppHistoryUtils mAppHistoryUtils;
    private Bitmap caleaderBitmap;
    private ScrollLayoutlauncher scrollLayout;
    private Drawable imageGet;
    public boolean misUsedInJP = false;
    private boolean mIsBtnClicked;
    private boolean mIsDriving;
    private TextView mFavouriteIconUpdateNumber;
    private ImageView mFavouriteIconUpdateMark;
    public List<Bitmap> mBitmapList;
    public List<Bitmap> mFavBitmapList;
    private int[] mFavAppIconViewId;
    private int[] mFavAppIconAreaId;
    private int[] mFavAppIconMirrorViewId;
    private int[] mFavAppIconUpdateMarkViewId;
    private int[] mFavAppIconUpdateNumberViewId;
    private FavouriteAppUtils mFavAppUtils;
    private ArrayList<String> mFavouriteAppNameList;
    private HashMap<Integer, String> mIconViewIdFavAppNamePair;
    private FavouriteRelativeLayout mFavAppIconArea;

    /**
     * Rebuilds every favourite slot from mFavouriteAppNameList. It does nothing until mFavAppUtils
     * exists. initFavouriteLayout runs before the list size is read, so the count reflects the
     * current list.
     */
    public void refreshFavouriteApp() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_refreshFavouriteApp_in ");
        if (mFavAppUtils == null) {
            return;
        }

        initFavouriteLayout();
        int favouriteAppCount = mFavouriteAppNameList.size();
        if (favouriteAppCount == 0) {
            return;
        }

        // The slot whose area id equals this id is the one being dragged. It is hidden and handed
        // to mFavAppIconArea as the drop target.
        int emptyViewId = scrollLayout.getEmptyIconId();
        for (int i = 0; i < favouriteAppCount; ++i) {
            int favViewId, favAreaId, favUpdateMarkId, favMirrorId, favUpdateNumberId;
            // a single favourite is shown in the second slot
            if(favouriteAppCount == 1){
                favViewId = mFavAppIconViewId[1];
                favAreaId = mFavAppIconAreaId[1];
                favUpdateMarkId = mFavAppIconUpdateMarkViewId[1];
                favMirrorId = mFavAppIconMirrorViewId[1];
                favUpdateNumberId = mFavAppIconUpdateNumberViewId[1];
            }else{
                // With two or more favourites, list index i maps to slot i. Every id array must
                // therefore be at least as long as the favourite list.
                favViewId = mFavAppIconViewId[i];
                favAreaId = mFavAppIconAreaId[i];
                favUpdateMarkId = mFavAppIconUpdateMarkViewId[i];
                favMirrorId = mFavAppIconMirrorViewId[i];
                favUpdateNumberId = mFavAppIconUpdateNumberViewId[i];
            }
            final ImageView imageViewForGet = (ImageView) mFavAppIconArea.findViewById(favViewId);
            final ImageView icon_mirror_temp =  (ImageView) mFavAppIconArea.findViewById(favMirrorId);
            final ImageView updateMarkView = (ImageView) mFavAppIconArea.findViewById(favUpdateMarkId);
            final TextView updateNumberView = (TextView) mFavAppIconArea.findViewById(favUpdateNumberId);
            RelativeLayout layout = (RelativeLayout) mFavAppIconArea.findViewById(favAreaId);
            final String app_name = mFavouriteAppNameList.get(i);
            // Records which app occupies each area id, so later lookups by view id can find the
            // app name.
            mIconViewIdFavAppNamePair.put(favAreaId, app_name);
            if (emptyViewId == favAreaId) {
                mFavAppIconArea.setDragStatus(true);
                mFavAppIconArea.setEmptyViewId(emptyViewId);
                imageViewForGet.clearAnimation();
                imageViewForGet.setVisibility(View.INVISIBLE);
                icon_mirror_temp.setVisibility(View.INVISIBLE);
                layout.setVisibility(View.INVISIBLE);
                updateMarkView.setVisibility(View.INVISIBLE);
                updateNumberView.setVisibility(View.INVISIBLE);
            } else {
                imageViewForGet.setVisibility(View.VISIBLE);
                icon_mirror_temp.setVisibility(View.VISIBLE);
                layout.setVisibility(View.VISIBLE);
            }

            // Final copy of the loop index, because the click listeners below capture it.
            final int index_of_app = i;
            if (app_name.equals("Compatible Apps")) {
                Drawable icon = setIcon(R.drawable.recommend);
                setReflectionImageForFavourite(icon_mirror_temp, icon);
                imageViewForGet.setBackgroundDrawable(icon);
                imageViewForGet.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        flurrySubAppEventForFav(app_name, index_of_app);
                        recommendAppIconClicked();
                    }
                });

                // Keeps the badge views of the "Compatible Apps" slot, so the update count can be
                // changed outside this refresh.
                mFavouriteIconUpdateNumber = updateNumberView;
                mFavouriteIconUpdateMark = updateMarkView;
                if (appInfo.getAppsCount(this) == 0) {
                    updateNumberView.setVisibility(View.GONE);
                    updateMarkView.setVisibility(View.GONE);
                } else {
                    // No badge is shown on the dragged slot even when the count is non-zero.
                    if (emptyViewId != favAreaId) {
                        updateNumberView.setText(String.valueOf(appInfo.getAppsCount(this)));
                        updateNumberView.setVisibility(View.VISIBLE);
                        updateMarkView.setVisibility(View.VISIBLE);
                    } else {
                        updateNumberView.setVisibility(View.GONE);
                        updateMarkView.setVisibility(View.GONE);
                    }
                }
            } else if (app_name.equals("Photos")) {
                Drawable icon = setIcon(R.drawable.photo);
                setReflectionImageForFavourite(icon_mirror_temp, icon);
                imageViewForGet.setBackgroundDrawable(icon);
                imageViewForGet.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        flurrySubAppEventForFav(app_name, index_of_app);
                        photoAppIconClicked();
                    }
                });
            } else if (app_name.equals("Maps")) {
                Drawable icon = setIcon(R.drawable.map1);
                setReflectionImageForFavourite(icon_mirror_temp, icon);
                imageViewForGet.setBackgroundDrawable(icon);
                imageViewForGet.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        flurrySubAppEventForFav(app_name, index_of_app);
                        mapAppIconClicked();
                    }
                });     
            } else if (app_name.equals("Contacts")) {
                Drawable icon = setIcon(R.drawable.contacts);

                setReflectionImageForFavourite(icon_mirror_temp, icon);
                imageViewForGet.setBackgroundDrawable(icon);
                imageViewForGet.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        flurrySubAppEventForFav(app_name, index_of_app);
                        contactAppIconClicked();
                    }
                });
            } else if (app_name.equals("Calendar")) {
                final Drawable icon = getCalendarDrawableFromBitmap();
                setReflectionImageForFavourite(icon_mirror_temp, icon);
                imageViewForGet.setBackgroundDrawable(icon);
                imageViewForGet.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        flurrySubAppEventForFav(app_name, index_of_app);
                        calendarAppIconClicked();
                    }
                });
            } else {
                final PackageManager manager = getPackageManager();
                PackageInfo info = null;
                boolean isFind = false;
                // Looks for the package among the cached mApks first. mApks is static and starts
                // as null, so it must be filled before this runs. There is no break, so if several
                // entries match, the last one wins.
                int k = mApks.size();
                for (int j = 0; j < k; ++j) {
                    if ((mApks.get(j).packageInfo).packageName.equals(app_name)) {
                        info = mApks.get(j).packageInfo;
                        isFind = true;
                    }
                }
                // Packages not in the cache are looked up directly by name.
                if (!isFind)
                    info = AppManager.getPackageInfoByPackageName(this, app_name);

                final String pkgName = info.applicationInfo.packageName;
                String iconName = appInfo.findFileNameByAppPGName(pkgName);
                ExtScreenHelper.ExtLog_Debug("refreshFavouriteApp pkgName:" + pkgName + ",iconName:" + iconName);
                // A bundled or downloaded icon file named after the package takes priority. When
                // there is none, the icon comes from PackageManager.
                imageGet = appInfo.asyncImageLoader.getLocalOrAssetsFile(this, iconName);
                if (imageGet == null) {
                    Drawable icon = null;
                    Bitmap bit = null;
                    bit = mFavAppUtils.drawableToBitmap(manager.getApplicationIcon(info.applicationInfo));
                    icon = bitmapToDrawable(bit);
                    setReflectionImageForFavourite(icon_mirror_temp, icon);
                    imageViewForGet.setBackgroundDrawable(icon);
                } else {
                    Bitmap bitmap = mFavAppUtils.drawableToBitmap(imageGet);
                    // The reflection and background are set only from a usable bitmap, because
                    // drawing a recycled bitmap throws.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        setReflectionImageForFavourite(icon_mirror_temp, bitmapToDrawable(bitmap));
                        imageViewForGet.setBackgroundDrawable(imageGet);
                    }
                }
                imageViewForGet.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        flurry3rdAppEventForFav(pkgName, index_of_app);
                        thirdAppIconClicked(v);
                    }
                });

                // The icon may also arrive later through this callback. By then the slots may have
                // been reordered, so the callback checks that the slot still belongs to this app
                // before drawing.
                imageGet = appInfo.getIconByAppPGName(this, pkgName, new AsyncImageLoader.ImageCallback() {
                    public void imageLoaded(Drawable imageDrawable, String childPkgNames, int position) {
                        if(imageDrawable == null){
                            return;
                        }

                        // Icons are not replaced while the launcher is in edit mode.
                        if(scrollLayout.getEditStatus()){
                            return;
                        }

                        boolean bValidPackage = true;
                        int viewId = imageViewForGet.getId();
                        int changedIndex = -1;
                        // Finds which favourite slot this ImageView is, so its current app name
                        // can be compared with the loaded one.
                        for(int i = 0, length = mFavAppIconViewId.length; i < length; i++){
                            if(viewId == mFavAppIconViewId[i]){
                                changedIndex = i;
                                break;
                            }
                        }

                        if(changedIndex != -1) {
                            if(mFavouriteAppNameList.size() == 0 || changedIndex >= (mFavouriteAppNameList.size() - 1)) {
                                return;
                            }
                            String fav_child_pkg_name = mFavouriteAppNameList.get(changedIndex);
                            // childPkgNames can name more than one package. The icon is applied
                            // only if it contains the app now assigned to the slot. If the view id
                            // matches no slot, the icon is applied without this check.
                            if(fav_child_pkg_name != null && childPkgNames != null && childPkgNames.contains(fav_child_pkg_name)) {
                                bValidPackage = true;
                            } else {
                                ExtScreenHelper.ExtLog_Debug("error fav_child_pkg_name:" + fav_child_pkg_name);
                                bValidPackage = false;
                            }
                        }
                        if (bValidPackage) {
                            Bitmap bitmap = mFavAppUtils.drawableToBitmap(imageDrawable);
                            Drawable drawable = bitmapToDrawable(bitmap);
                            setReflectionImageForFavourite(icon_mirror_temp, drawable);
                            imageViewForGet.setBackgroundDrawable(imageDrawable);
                        }
                    }
                });
            }
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_refreshFavouriteApp_out ");
    }

    /**
     * Converts a drawable resource to a bitmap and records it in mFavBitmapList. Each call appends
     * another entry.
     */
    private Drawable setIcon(int id) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_setIcon_in ");
        Bitmap bitmap = mFavAppUtils.drawableToBitmap(getResources().getDrawable(id));
        mFavBitmapList.add(bitmap);
        ExtScreenHelper.ExtLog_Debug("MainActivity_setIcon_out ");
        return FavouriteAppUtils.bitmapToDrawable(bitmap);
    }

    /**
     * The calendar bitmap is rebuilt when it is missing or has been recycled. It is tracked in
     * mBitmapList, not in mFavBitmapList.
     */
    private Drawable getCalendarDrawableFromBitmap() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_getCalendarDrawableFromBitmap_in ");
        if (caleaderBitmap == null || caleaderBitmap.isRecycled()) {
            setCalendarIcon();
        }
        Bitmap bitmap = caleaderBitmap;
        mBitmapList.add(bitmap);
        ExtScreenHelper.ExtLog_Debug("MainActivity_getCalendarDrawableFromBitmap_out ");
        return AppHistoryUtils.bitmapToDrawable(bitmap);
    }

    /**
     * Every icon handler below follows the same order: ignore taps in edit mode, check
     * permissions, block while driving when misUsedInJP is set, skip restricted build flavours,
     * launch, then record history.
     */
    public void recommendAppIconClicked() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_recommendAppIconClicked_in ");
        if (mFavAppIconArea.getEditStatus()) {
            return;
        }

        // Dialog 7 blocks the feature while the vehicle is moving. mIsBtnClicked is cleared so the
        // next tap is handled.
        mIsDriving = !SDKStateManager.pIsDriveStopping();
        if (mIsDriving && misUsedInJP) {
            showDialog(7);
            mIsBtnClicked = false;
            return;
        }

        if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)) {
            return;
        }

        // Once a region has been stored, the category list opens with first_flag cleared.
        boolean setRegionFlag = Recommend.getKeyFlag(this, "region_flag");
        if (setRegionFlag) {
            Recommend.setKeyFlag(this, "first_flag", false);
            Intent it = new Intent();
            it.setClass(this.getApplicationContext(), CategoryList.class);
            startApps(it, false);
        } else {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String country = tm.getSimCountryIso();
            // getSimCountryIso returns an empty string when no SIM country is known; in that case
            // no region is saved. A value such as "jp" is saved as "JP".
            if (!country.equals("")) {
                Recommend.setKeyValue(this, "region_value", country.toUpperCase());
                Recommend.setKeyFlag(this, "first_flag", false);
                Recommend.setKeyFlag(this, "region_flag", true);
                appInfo.setRegion(country.toUpperCase());
            }
            // This runs after the branch above, so first_flag always ends up true on this path,
            // even when a region was just stored.
            Recommend.setKeyFlag(this, "first_flag", true);
            Intent it1 = new Intent();
            it1.setClass(this.getApplicationContext(), CategoryList.class);
            // This path uses startActivity directly instead of startApps.
            startActivity(it1);
        }
        // History is written under the same label the favourite list uses.
        mAppHistoryUtils.addHistroyItem("Compatible Apps");
        ExtScreenHelper.ExtLog_Debug("MainActivity_recommendAppIconClicked_out ");
    }

    public void photoAppIconClicked() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_photoAppIconClicked_in ");
        if (mFavAppIconArea.getEditStatus()) {
            return;
        }

        // A true result from checkPermissions shows the permission dialog and stops the launch.
        String[] PHOTOS_PERMISSION = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (checkPermissions(this, PHOTOS_PERMISSION)) {
            requestPermissionsResultDialog();
            mIsBtnClicked = false;
            return;
        }

        mIsDriving = !SDKStateManager.pIsDriveStopping();
        if (mIsDriving && misUsedInJP) {
            showDialog(7);
            mIsBtnClicked = false;
            return;
        }

        // Photos is also unavailable in the isForCES build, as is Calendar. Maps and Contacts are
        // blocked only in the isForThirdParty build.
        if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) || getApplicationContext().getResources().getBoolean(R.bool.isForCES)) {
            return;
        }

        Intent it = new Intent();
        it.setClass(this.getApplicationContext(), PhotoGroupActivity.class);
        startApps(it, false);
        mAppHistoryUtils.addHistroyItem("Photos");
        ExtScreenHelper.ExtLog_Debug("MainActivity_photoAppIconClicked_out ");
    }

    public void mapAppIconClicked() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_mapAppIconClicked_in ");
        if (mFavAppIconArea.getEditStatus()) {
            return;
        }

        String[] MAPS_PERMISSION = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
        if (checkPermissions(this, MAPS_PERMISSION)) {
            requestPermissionsResultDialog();
            mIsBtnClicked = false;
            return;
        }

        mIsDriving = !SDKStateManager.pIsDriveStopping();
        if (mIsDriving && misUsedInJP) {
            showDialog(7);
            mIsBtnClicked = false;
            return;
        }

        if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)) {
            return;
        }

        Intent intentMap = new Intent();
        intentMap.setClass(getApplicationContext(), AndroidStyleMainMapActivity.class);
        startApps(intentMap, false);
        mAppHistoryUtils.addHistroyItem("Maps");
        ExtScreenHelper.ExtLog_Debug("MainActivity_mapAppIconClicked_out ");
    }

    public void contactAppIconClicked() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_contactAppIconClicked_in ");
        if (mFavAppIconArea.getEditStatus()) {
            return;
        }

        // Contacts needs all four permissions. Missing any one of them shows the dialog.
        String[] CONTACTS_PERMISSION = new String[] { Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION };
        if (checkPermissions(this, CONTACTS_PERMISSION)) {
            requestPermissionsResultDialog();
            mIsBtnClicked = false;
            return;
        }

        mIsDriving = !SDKStateManager.pIsDriveStopping();
        if (mIsDriving && misUsedInJP) {
            showDialog(7);
            mIsBtnClicked = false;
            return;
        }

        if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)) {
            return;
        }

        Intent intentContacts = new Intent();
        // Opens the group list when contact groups exist, and the flat contact list otherwise.
        if (ContactsListActivity.haveGroup()) {
            intentContacts.setClass(getApplicationContext(), GroupListActivity.class);
        } else {
            intentContacts.setClass(getApplicationContext(), ContactsListActivity.class);
        }
        startApps(intentContacts, false);
        mAppHistoryUtils.addHistroyItem("Contacts");
        ExtScreenHelper.ExtLog_Debug("MainActivity_contactAppIconClicked_out ");
    }

    public void calendarAppIconClicked(){
        ExtScreenHelper.ExtLog_Debug("MainActivity_calendarAppIconClicked_in ");
        if (mFavAppIconArea.getEditStatus()) {
            return;
        }

        String[] CALENDAR_PERMISSION = new String[] { Manifest.permission.READ_CALENDAR };
        if (checkPermissions(this, CALENDAR_PERMISSION)) {
            requestPermissionsResultDialog();
            mIsBtnClicked = false;
            return;
        }

        mIsDriving = !SDKStateManager.pIsDriveStopping();
        if (mIsDriving && misUsedInJP) {
            showDialog(7);
            mIsBtnClicked = false;
            return;
        }

        // The third-party and CES checks come after the driving check, so the driving dialog can
        // still appear in those builds.
        if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) || getApplicationContext().getResources().getBoolean(R.bool.isForCES)) {
            return;
        }

        Intent itCalendar = new Intent();
        itCalendar.setClass(this.getApplicationContext(), Days.class);
        startApps(itCalendar, false);
        mAppHistoryUtils.addHistroyItem("Calendar");
        ExtScreenHelper.ExtLog_Debug("MainActivity_calendarAppIconClicked_out ");
    }
}
