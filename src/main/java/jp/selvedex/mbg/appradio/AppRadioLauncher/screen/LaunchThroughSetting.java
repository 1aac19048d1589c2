/*
 * Shows a settings screen where a checkbox turns "active mode" on or off and a radio list picks
 * one installed app, saving both in the "setting_infos" shared preferences. onResume calls
 * updateAppList, which rebuilds mPackageNameList from AplContentFilter's packages, dropping
 * keyboard packages and any that fail the is_install and isNeedShow checks, then re-marks the
 * saved package in mStates. mStates maps a row position, written as a decimal string, to whether
 * that row's radio button is on. The adapter reads mStates, and the row-click and checkbox
 * listeners rewrite it. Active mode is forced off when the list is empty or the saved package is
 * no longer listed.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.AplContentFilter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.Filter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * Launch Through Setting
 * <P>
 * Controller of Launch Through Setting.<BR>
 */
public class LaunchThroughSetting extends BaseActivity
{
    /**
     * Package chosen as the default row the first time active mode is switched on with no row
     * selected.
     */
    public static final String ACTICON_APPLIVE = "jp.selvedex.mbg.android.appradio.live";
    public static final String ACTICON_LAUNCHER = "Launcher";
    public static final String ACTICON_ONREMOTEAPPS = "onRemoteApps";
    public static final String ACTICON_USB = "StartUSB";

    /**
     * LinkWith_ATOK and the six constants after it are the exact package names that isKeyboardApp
     * keeps out of the list.
     */
    private static final String LinkWith_ATOK = "jp.selvedex.linkwithkeyboard.pb.atok";
    private static final String CarKeyboard_ATOK = "jp.selvedex.mbg.appradio.carkeyboard";
    private static final String JustSystem_ATOK = "com.justsystems.atokmobile.service";
    private static final String JustSystem_ATOK_TV = "com.justsystems.atokmobile.tv.service";
    private static final String JustSystem_ATOK_PV = "com.justsystems.atokmobile.pv.service";
    private static final String JustSystem_ATOK_MV = "com.justsystems.atokmobile.mv.service";
    private static final String JustSystem_ATOK_MTV = "com.justsystems.atokmobile.mtv.service";

    //Shared Preference
    public static final String SharedPreferenceDeviceType = "jp.appradio.extdevice.type";			// DeviceType関連
    public static final String NaviType = "NaviType";

    //Shared Preference xml name & key
    public static final String SETTING_INFO = "setting_infos";
    /**
     * ACTIVE_MODE stores the checkbox state; ACTIVE_MODE_PACKAGENAME stores the package name of
     * the selected row.
     */
    public static final String ACTIVE_MODE = "ACTIVE_MODE";
    public static final String ACTIVE_MODE_PACKAGENAME = "ACTIVE_MODE_PACKAGENAME";

    //Shared Preference
    private SharedPreferences setting;

    /**
     * In-memory copy of the ACTIVE_MODE preference; updateAppList reloads it and may force it off,
     * and onResume writes it back.
     */
    private boolean mIsActiveModeOn = false;

    /**
     * Becomes true once one row is marked active. While it is false, updateAppList re-matches the
     * saved package name, and switching active mode on picks the default app.
     */
    private boolean mHasActiveApp = false;

    private CheckBox cb;
    private LaunchThroughSettingAdapter adapter;
    /**
     * This field is static, so the list outlives this activity. It is cleared and replaced on
     * every updateAppList.
     */
    public static List<Filter.PackageInfoWrap> mApks;

    private ImageView imageView3;
    private ImageView imageView4;
    private TextView appInstall;
    private ListView listView;

    /**
     * Shared instance whose is_install and isNeedShow checks decide which packages updateAppList
     * keeps.
     */
    ApplicationInfomation appInfo = ApplicationInfomation.access();

    /**
     * Package names in row order; a ListView position is used directly as an index into this list.
     */
    ArrayList<String> mPackageNameList = new ArrayList<String>();
    /**
     * Row selection keyed by position string, e.g. "0" or "2"; keys are only ever set to false,
     * never removed, so stale positions remain after the list shrinks.
     */
    HashMap<String, Boolean> mStates = new HashMap<String, Boolean>();



    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launchthrough_setting);

        // Shared Preference初期化処理.
        setting = getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);

        setTitle(R.string.STR_01_01_05_ID_01);

        TextView textView = (TextView)findViewById(R.id.textViewSubTitle);
        textView.setText(R.string.STR_01_01_15_ID_01);

        ((AppRadiaoLauncherApp)getApplicationContext()).add(this);

        // Views
        imageView3 = (ImageView)findViewById(R.id.imageView3);
        imageView4 = (ImageView)findViewById(R.id.imageView4);
        appInstall = (TextView)findViewById(R.id.launchethrough_setting_list_title);

        listView = (ListView)findViewById(R.id.listViewLaunchthrough);
        adapter = new LaunchThroughSettingAdapter(this);
        listView.setAdapter(adapter);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setFooterDividersEnabled(true);

        //アプリリスト表示処理
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,						// 押下View.
                    View view,									// 押下Row.
                    final int position,							// 押下位置.
                    long id)
            {
                // States初期化.
                Iterator<String> iterator = mStates.keySet().iterator();
                // Clears every known row so that only the tapped row ends up true; rows never
                // drawn may have no key, which the adapter treats as false.
                while(iterator.hasNext()){
                    String key = iterator.next();
                    mStates.put(key, false);							// 一旦、チェックを外す.

                }
                // 現在の押下位置のみをtrueとする.
                mStates.put(String.valueOf(position), true);
                mHasActiveApp = true;

                // ラジオボタン反映.
                adapter.notifyDataSetChanged();

                // The position maps one-to-one onto mPackageNameList because the adapter draws
                // exactly that list in order.
                String activeModePackageName = mPackageNameList.get(position);
                //SharedPreferenceへ保存
                setting.edit().putString(ACTIVE_MODE_PACKAGENAME, activeModePackageName).apply();

            }
        });

        // States初期化.
        Iterator<String> iterator = mStates.keySet().iterator();
        while(iterator.hasNext()){
            String key = iterator.next();
            mStates.put(key, false);
        }

        //Launch Through check action.
        // Layout.
        final RelativeLayout layout = (RelativeLayout)findViewById(R.id.launchethrough_area);
        cb = (CheckBox)findViewById(R.id.launchethrough_setting_checkbox);

        // From Android 9 (API 28) on, the dialog uses the app's AlertDialogTheme style; older
        // versions get the default theme.
        AlertDialog.Builder builder = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        }
        else {
            builder = new AlertDialog.Builder(this);
        }

        // A final copy is needed so the anonymous click listener below can capture the builder.
        final AlertDialog.Builder finalBuilder = builder;

        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no listed apps, tapping the area shows an explanatory dialog instead of
                // toggling the checkbox, so active mode is not switched on with nothing to select.
                if(mPackageNameList.size() == 0)
                {
                    finalBuilder.setTitle(R.string.STR_01_01_15_ID_07)
                            .setMessage(R.string.STR_01_01_15_ID_05)
                            .setIcon(R.drawable.message_icon_check)
                            .setNegativeButton(R.string.STR_01_01_15_ID_06 ,new  DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    finalBuilder.show();
                    finalBuilder.create();
                }
                else
                    cb.setChecked(!cb.isChecked());
            }
        });

        // CheckBox action.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked)
            {
                if(isChecked)
                {
                    mIsActiveModeOn = true;
                    setting.edit().putBoolean(ACTIVE_MODE, mIsActiveModeOn).apply();
                    v.setChecked(true);

                    // Runs only when no row is selected yet: clears all rows, then selects the
                    // first row whose package is ACTICON_APPLIVE. For the list ["a",
                    // ACTICON_APPLIVE, "b"], key "1" becomes true and that package is saved. If
                    // that package is not listed, no row is selected and mHasActiveApp stays
                    // false.
                    if (!mHasActiveApp) {
                        // 初めての設定
                        // 一旦、Stateを全部falseにする。
                        Iterator<String> keyIterator = mStates.keySet().iterator();
                        while(keyIterator.hasNext())
                        {
                            String key = keyIterator.next();
                            mStates.put(key, false);
                        }

                        // DEFAULTに設定されている値をactiveに設定する。(初回インストール時はLiveがTrue)
                        for (int i = 0; i < mPackageNameList.size(); i++)
                        {
                            if (mPackageNameList.get(i).equals(ACTICON_APPLIVE))
                            {
                                mStates.put(String.valueOf(i), true);
                                //SharedPreferenceへ保存
                                setting.edit().putString(ACTIVE_MODE_PACKAGENAME, ACTICON_APPLIVE).apply();

                                mHasActiveApp = true;
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    listView.setVisibility(View.VISIBLE);
                    appInstall.setVisibility(View.VISIBLE);
                    imageView3.setVisibility(View.VISIBLE);
                    imageView4.setVisibility(View.VISIBLE);
                }
                else
                {
                    mIsActiveModeOn = false;
                    setting.edit().putBoolean(ACTIVE_MODE, mIsActiveModeOn).apply();
                    v.setChecked(false);
                    listView.setVisibility(View.GONE);
                    appInstall.setVisibility(View.GONE);
                    imageView3.setVisibility(View.GONE);
                    imageView4.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        //アプリリスト更新
        updateAppList();

        // 設定状態を反映.
        if (mIsActiveModeOn) {
            listView.setVisibility(View.VISIBLE);
            appInstall.setVisibility(View.VISIBLE);
            imageView3.setVisibility(View.VISIBLE);
            imageView4.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
            appInstall.setVisibility(View.GONE);
            imageView3.setVisibility(View.GONE);
            imageView4.setVisibility(View.GONE);
        }
        // If this changes the checkbox, its listener runs. It can only turn to checked when
        // updateAppList found the saved app, so the listener does not replace that choice with the
        // default.
        cb.setChecked(mIsActiveModeOn);
        // Persists the value, including a forced-off value decided in updateAppList.
        setting.edit().putBoolean(ACTIVE_MODE, mIsActiveModeOn).apply();

        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        ((AppRadiaoLauncherApp)getApplicationContext()).remove(this);
        // Dataクリア.
        mPackageNameList.clear();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    /**
     * Adapter of each app list.<br>
     */
    class LaunchThroughSettingAdapter extends BaseAdapter {
        Context mContext;

        /**
         * Collection routine.<br>
         * @param context - Activity instance acted by adapter.<br>
         */
        public LaunchThroughSettingAdapter(Context context) {
            mContext = context;

        }

        @Override
        public int getCount() {
            // The row count follows mPackageNameList, so callers must notify the adapter after
            // rebuilding it.
            return mPackageNameList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A new row is inflated only when there is no recycled view to reuse.
                view = LayoutInflater.from(mContext).inflate(R.layout.launchthrough_setting_list_item2, null);
            }
            ImageView appIcon = (ImageView)view.findViewById(R.id.app_icon);
            TextView appName = (TextView)view.findViewById(R.id.app_name);
            RadioButton radioBtn = (RadioButton)view.findViewById(R.id.radio_btn);

            //Icon取得
            PackageManager pm = getPackageManager();
            // Finds the row's icon by fetching every installed package and scanning for the one
            // whose name matches this row's package; the scan stops at the first match.
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (int i=0; i<packages.size(); i++)
            {
                PackageInfo packageInfo = packages.get(i);
                if (packageInfo.packageName.equals(mPackageNameList.get(position)))
                {
                    appIcon.setImageDrawable(packageInfo.applicationInfo.loadIcon(pm));
                    break;
                }
            }

            //ApplicationName
            appName.setText(getApplicationName(mPackageNameList.get(position)));

            boolean isChecked = false;
            // 現設定をもとにボタンを初期化.
            if(mStates.get(String.valueOf(position)) != null && mStates.get(String.valueOf(position))){
                isChecked = true;
            }else{
                mStates.put(String.valueOf(position), false);
                isChecked = false;
            }

            appName.setEllipsize(TextUtils.TruncateAt.END);
            appName.setSingleLine(true);
            radioBtn.setChecked(isChecked);

            return view;
        }
    }

    /**
     * Application Name From PackageName.
     *
     * @param packagename
     * PackageName
     * @return
     * ApplicationName
     */
    public String getApplicationName(String packagename)
    {
        ApplicationInfo applicationInfo = null;
        PackageManager packageManager = null;
        try
        {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(packagename, 0);
        }
        catch (final PackageManager.NameNotFoundException e){ return packagename; }

        return (String)packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * Returns true only when the name exactly matches one of the seven keyboard package constants;
     * contentEquals compares characters, so any difference in case or spelling does not match.
     */
    private boolean isKeyboardApp( String packageName )
    {
        if( packageName.contentEquals(JustSystem_ATOK)
                 || packageName.contentEquals(JustSystem_ATOK_TV)
                 || packageName.contentEquals(JustSystem_ATOK_PV)
                 || packageName.contentEquals(JustSystem_ATOK_MV)
                 || packageName.contentEquals(JustSystem_ATOK_MTV)
                 || packageName.contentEquals(CarKeyboard_ATOK)
                 || packageName.contentEquals(LinkWith_ATOK)
                  )
           return true;
        else
           return false;
    }

    /**
     * Check applications.<BR>
     */
    public void updateAppList()
    {
        // Reads the saved active-mode flag, defaulting to off when the preference has never been
        // written.
        mIsActiveModeOn = setting.getBoolean(ACTIVE_MODE, false);

        // List初期化.
        mPackageNameList.clear();

        // アプリ本体をクリア.
        if(mApks != null){
            mApks.clear();
        }

        AplContentFilter aplCFilter = new AplContentFilter();
        mApks = aplCFilter.getPackageInfos(this);

        // A null or empty result leaves mPackageNameList empty, which later forces active mode
        // off.
        if(mApks != null && mApks.size() > 0)
        {
            for (int i = 0; i < mApks.size(); ++i)
            {
                PackageInfo info = mApks.get(i).packageInfo;

                if( isKeyboardApp(info.packageName) )
                    continue;

                // A package is listed only if is_install passes and isNeedShow approves its label,
                // package name and device model ID; kept packages stay in the filter's order.
                if( appInfo.is_install( this, info.packageName, 0 ) ) {
                    CharSequence label = getPackageManager().getApplicationLabel(info.applicationInfo);
                    boolean isNeedShow = appInfo.isNeedShow( label.toString(), info.packageName, FunctionSupport.pGetDeviceModelID());
                    if( isNeedShow ) {
                        mPackageNameList.add(info.packageName);
                    }
                }
            }
        }

        String activeModePackageName = setting.getString(ACTIVE_MODE_PACKAGENAME, null);

        // Reset so the saved package is matched against the freshly built list. The guard on the
        // next line is therefore always entered.
        mHasActiveApp = false;
        if (!mHasActiveApp) {
            Iterator<String> iterator = mStates.keySet().iterator();
            while(iterator.hasNext())
            {
                String key = iterator.next();
                mStates.put(key, false);
            }

            // Marks the first row whose package equals the saved name. For a saved "b" and the
            // list ["a", "b"], key "1" becomes true. If the saved package is not listed, or no
            // name is saved, no row is selected.
            if (activeModePackageName != null)
            {
                for (int i = 0; i < mPackageNameList.size(); ++i)
                {
                    String packageName = mPackageNameList.get(i);
                    if (packageName.equals(activeModePackageName))
                    {
                        mStates.put(String.valueOf(i), true);
                        mHasActiveApp = true;

                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        // アプリケーションが無い場合、Global ActiveMODEをOFFにする.
        if(mIsActiveModeOn)
        {
            // These changes are only in memory; onResume writes mIsActiveModeOn back to the
            // preferences after this method returns.
            if(mPackageNameList.size() == 0){	// List : Size 0 →　Active ModeをOFFにする.
                mIsActiveModeOn = false;
            }

            if (!mHasActiveApp) {
                mIsActiveModeOn = false;
            }
        }
        // The list was rebuilt above; the ListView must hear of it before its next layout.
        adapter.notifyDataSetChanged();
    }
}
