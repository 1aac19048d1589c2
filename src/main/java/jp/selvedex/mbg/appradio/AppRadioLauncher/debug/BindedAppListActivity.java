/*
 * Shows a debug list of the apps that PioneerKit and AAM2Kit report as bound, with version and
 * permission details for each. onCreate merges the two package lists without duplicates and
 * resolves each name through PackageManager into an AppInfo. It then picks a layout from
 * ScreenInfo.SCREEN_RESOULUTION and attaches BindedAppAdapter. The adapter reads the shared
 * mAppList, which onCreate fills once before the adapter is set. getView fills each row with app
 * details, SDK version strings from SDKStateManager, and permission lines shown or hidden through
 * isAppGrant. The activity registers itself with the application object in onCreate and removes
 * itself in onDestroy.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.debug;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2Kit;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.pioneerkit.PioneerKit;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class BindedAppListActivity extends Activity {
    private PackageManager mPackageManager = null;
    private ArrayList<AppInfo> mAppList;

    /**
     * One row of the list; its fields start as empty strings and a null icon, and onCreate sets
     * appName, packageName, versionName and appIcon from the package's PackageInfo.
     */
    public class AppInfo {
        public String appName = "";
        public String packageName = "";
        public String versionName = "";
        public String aam1kitversionName = "";
        public String aam2kitversionName = "";
        public Drawable appIcon = null;
    }

    public static final String PERMISSION_ADVANCED_APPMODE = "pioneer.permission.appradio.ADVANCED_APPMODE";


    /**
     * Manifest metadata keys that isAppGrant reads as booleans when the matching permission is not
     * granted to the listed app.
     */
    private static final String metadataName = "pioneer_supported_aam";
    private static final String metadataName_AAM2 = "pioneer_supported_aam2";

    public static final String PERMISSION_AV_APP_CTRL_MODE = "pioneer.permission.appradio.AV_APP_CTRL_MODE";

    private static final String metadataName_AVCTRL = "pioneer_supported_aacm";


    public static final String PERMISSION_AAM2_APPMODE ="pioneer.permission.appradio.AAM2";


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            // Paired with application.remove(this) in onDestroy, so the application object only
            // holds this activity while it exists.
            final AppRadiaoLauncherApp application = (AppRadiaoLauncherApp)getApplicationContext();
            application.add(this);
        }

        List<String> aam1AppList = PioneerKit.pGetBindedAppList();
        List<String> aam2AppList = AAM2Kit.pGetBindedAppList();
        List<String> appList = new ArrayList<String>();
        appList.clear();
        // Either kit may return null or an empty list, and that source is then skipped. Entries
        // keep their order: the first kit's packages come first, then the second kit's packages
        // that are not already present, so [a,b] and [b,c] give [a,b,c].
        if ((aam1AppList!=null)&&(0!=aam1AppList.size())) {
            for (int j = 0; j < aam1AppList.size(); j++) {
                appList.add(aam1AppList.get(j));
            }
        }
        if ((aam2AppList!=null)&&(0!=aam2AppList.size())) {
            for (int j = 0; j < aam2AppList.size(); j++) {
                if(appList.contains(aam2AppList.get(j))==false) {
                    appList.add(aam2AppList.get(j));
                }
            }
        }

        mAppList = new ArrayList<AppInfo>();
        mPackageManager = this.getPackageManager();
        for(int i = 0;i<appList.size();++i){
            final String appPackageName = appList.get(i);
            PackageInfo packageInfo = null;
            try {
                // A package that is not installed throws NameNotFoundException, which is only
                // logged; packageInfo stays null and the next check skips it, so mAppList can be
                // shorter than appList.
                packageInfo = mPackageManager.getPackageInfo(appPackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (packageInfo == null) {
                continue;
            }
            AppInfo tmpAppInfo = new AppInfo();
            tmpAppInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
            tmpAppInfo.packageName = packageInfo.packageName;
            tmpAppInfo.versionName = packageInfo.versionName;
            tmpAppInfo.appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());
            mAppList.add(tmpAppInfo);
        }

        // Each known resolution code selects its own list layout, and any code outside the listed
        // cases falls to the default layout.
        switch(ScreenInfo.SCREEN_RESOULUTION) {
            case 5:
                setContentView(R.layout.binded_app_list_1920);
                break;
            case 6:
                setContentView(R.layout.binded_app_list_1794);
                break;
            case 1:
                setContentView(R.layout.binded_app_list);
                break;
            case 3:
                setContentView(R.layout.binded_app_list_1280);
                break;
            case 4:
                setContentView(R.layout.binded_app_list_1184);
                break;
            case 0:
                setContentView(R.layout.binded_app_list_800);
                break;
            case 2:
                setContentView(R.layout.binded_app_list_960);
                break;
            default:
                setContentView(R.layout.binded_app_list_2560);
                break;
        }
        {
            // This must follow setContentView, or the list view is not found. It must also follow
            // the loop above, because the adapter's getCount reads mAppList directly.
            final ListView listView = (ListView)findViewById(R.id.binded_app_list_view);
            listView.setAdapter(new BindedAppAdapter(this));
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        {
            final AppRadiaoLauncherApp application = (AppRadiaoLauncherApp)getApplicationContext();
            application.remove(this);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }


    /**
     * Rows are identified only by position: getItem returns null and getItemId returns 0, so
     * getView indexes mAppList itself.
     */
    class BindedAppAdapter extends BaseAdapter {
        Context mContext = null;
        public BindedAppAdapter(final Context context) {
            mContext = context;
        }
        @Override
        public int getCount() {
            return mAppList.size();
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }
        /**
         * Returns true at once when the package holds the permission. Otherwise it reads the app's
         * manifest metadata and returns the boolean stored under metaDataName. It returns false
         * when the package is missing, has no metadata, or lacks the key, since Bundle.getBoolean
         * defaults to false.
         */
        private boolean isAppGrant(final PackageManager pakageManager,final String permission,final String pakageName,final String metaDataName)
        {
            boolean bSuport = false;
            ApplicationInfo applicationInfo = null;
            int permission_grant = pakageManager.checkPermission(permission, pakageName);
            if (permission_grant != PackageManager.PERMISSION_GRANTED) {
                try {
                    applicationInfo = pakageManager.getApplicationInfo(pakageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (applicationInfo != null) {
                    Bundle metaData = applicationInfo.metaData;
                    if (metaData != null) {
                        bSuport = metaData.getBoolean(metaDataName);
                    }
                }
            }
            else
            {
                bSuport = true;
            }
            return bSuport;
        }

        @Override
        public View getView(final int index, View view, final ViewGroup viewGroup) {
            // A new row is inflated only when no recycled view is passed in. Reused views keep the
            // earlier row's contents, which is why every block below sets its text or visibility
            // for each row.
            if( view == null ) {
                switch(ScreenInfo.SCREEN_RESOULUTION) {
                    case 5:
                        view = LayoutInflater.from(mContext).inflate(R.layout.binded_app_list_item_1920, null);
                        break;
                    case 6:
                        view = LayoutInflater.from(mContext).inflate(R.layout.binded_app_list_item_1794, null);
                        break;
                    case 3:
                        view = LayoutInflater.from(mContext).inflate(R.layout.binded_app_list_item_1280, null);
                        break;
                    case 4:
                        view = LayoutInflater.from(mContext).inflate(R.layout.binded_app_list_item_1184, null);
                        break;
                    case 2:
                        view = LayoutInflater.from(mContext).inflate(R.layout.binded_app_list_item_960, null);
                        break;
                    case 0:
                        view = LayoutInflater.from(mContext).inflate(R.layout.binded_app_list_item_800, null);
                        break;
                    case 1:
                        view = LayoutInflater.from(mContext).inflate(R.layout.binded_app_list_item, null);
                        break;
                    default:
                        view = LayoutInflater.from(mContext).inflate(R.layout.binded_app_list_item_2560, null);
                        break;
                }
            }
            {
                final ImageView iconView = (ImageView) view.findViewById(R.id.app_icon);
                iconView.setImageDrawable(mAppList.get(index).appIcon);
            }
            {
                final TextView textView = (TextView) view.findViewById(R.id.app_name);
                textView.setText(mAppList.get(index).appName);
            }
            {
                final TextView textView = (TextView) view.findViewById(R.id.app_package_name);
                textView.setText(mAppList.get(index).packageName);
            }
            {
                final TextView textView = (TextView) view.findViewById(R.id.app_version);
                // A package with no versionName is shown as "AppVer:null", because string
                // concatenation turns null into that text.
                textView.setText("AppVer:"+mAppList.get(index).versionName);

            }
            {

                final TextView textView = (TextView) view.findViewById(R.id.sdk_version);

                // A null or empty version from SDKStateManager is shown as "UNKNOWN"; the two
                // blocks that follow apply the same rule to the AAM2 and WebLink versions.
                String sdkVersion = SDKStateManager.pGetAAM1BindedAppSDKVersion(mAppList.get(index).packageName);
                if (sdkVersion == null) {
                    sdkVersion = "UNKNOWN";
                } else if (sdkVersion.equals("")) {
                    sdkVersion = "UNKNOWN";
                }
                textView.setText("AAM1SDKVer:"+sdkVersion);


            }
            {

                final TextView textView = (TextView) view.findViewById(R.id.sdk_version2);

                String sdkVersion = SDKStateManager.pGetAAM2BindedAppSDKVersion(mAppList.get(index).packageName);
                if (sdkVersion == null) {
                    sdkVersion = "UNKNOWN";
                } else if (sdkVersion.equals("")) {
                    sdkVersion = "UNKNOWN";
                }
                textView.setText("AAM2SDKVer:"+sdkVersion);


            }

            {

                final TextView textView = (TextView) view.findViewById(R.id.weblinksdk_version);

                String sdkVersion = SDKStateManager.pGetBindedAppWebLinkSDKVersion(mAppList.get(index).packageName);
                if (sdkVersion == null) {
                    sdkVersion = "UNKNOWN";
                } else if (sdkVersion.equals("")) {
                    sdkVersion = "UNKNOWN";
                }
                textView.setText("WeblinkSDKVer:"+sdkVersion);


            }
            {
                final TextView textView = (TextView) view.findViewById(R.id.app_permission_advanced_appmode);




                // Permission and metadata key depend on the current app list mode
                ApplicationInfomation applicationInfomation = ApplicationInfomation.access();
                String checkPermission_Advanced_AppMode = null;
                String checkMetadataName_AAM = null;
                // Mode 1 checks the advanced-mode permission and the AAM metadata key. Mode 2, and
                // any other mode value, checks the AAM2 permission and the AAM2 metadata key.
                if(applicationInfomation.getmAppListMode()==1) {
                    checkPermission_Advanced_AppMode = PERMISSION_ADVANCED_APPMODE;
                    checkMetadataName_AAM = metadataName;
                }
                else if(applicationInfomation.getmAppListMode()==2) {
                    checkPermission_Advanced_AppMode = PERMISSION_AAM2_APPMODE;
                    checkMetadataName_AAM = metadataName_AAM2;
                }
                else
                {
                    checkPermission_Advanced_AppMode = PERMISSION_AAM2_APPMODE;
                    checkMetadataName_AAM = metadataName_AAM2;
                }

                // When the app qualifies, the row shows the name of the permission that was
                // checked; otherwise the line is GONE, so it takes no space in the row.
                if(isAppGrant(mPackageManager,checkPermission_Advanced_AppMode,mAppList.get(index).packageName,checkMetadataName_AAM)) {

                    textView.setText(checkPermission_Advanced_AppMode);
                    textView.setVisibility(View.VISIBLE);
                }
                else
                {
                    textView.setVisibility(View.GONE);
                }


            }

            {
                final TextView textView = (TextView) view.findViewById(R.id.app_permission_av_app_control_mode);

                // Only the visibility changes here; this line's text comes from the row layout.
                if(isAppGrant(mPackageManager,PERMISSION_AV_APP_CTRL_MODE,mAppList.get(index).packageName,metadataName_AVCTRL)) {

                    textView.setVisibility(View.VISIBLE);
                }
                else
                {
                    textView.setVisibility(View.GONE);
                }


            }


            return view;
        }
    }
}
