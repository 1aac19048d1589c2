/*
 * Shows the live status of one service, named by the PKG and CLS extras, and offers a start/stop
 * item for it. getRunningServiceInfo looks the service up among the running services, and initView
 * fills each item's summary from that record, or shows the "not started" text when it is null. A
 * click starts or stops the kit through GateWayConnect, then queries and redraws again. onStop
 * sets a flag so that onResume queries again after the screen returns. While the service runs and
 * another running process qualifies for the current app-list mode, the toggle is disabled and the
 * kit is started once more.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateUtils;
import android.view.Menu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class ServiceDetailsPreference extends PreferenceActivity {
    /**
     * Preference keys; they must match the keys in R.xml.service_details, because findPreference
     * is looked up by these strings.
     */
    public static final String RUN_SERVICE = "run_service";
    private static final String START_SERVICE = "start_service";
    private static final String PACKAGE_NAME = "pck_name";
    private static final String PROCESS_NAME = "process_name";
    private static final String CLIENT_COUNT = "client_count";
    private static final String STARTED_TIME = "started_time";
    private static final String CRASH_COUNT = "crash_count";
    public static final String PKG = "package_name";
    public static final String CLS = "class_name";
    /**
     * Null whenever the extras are missing or no running service matches the component, and every
     * view branch keys off that.
     */
    private ActivityManager.RunningServiceInfo runningServiceInfo;
    private String mPackageName;
    private String mClassName;
    /**
     * Reset by initView to runningServiceInfo != null, so the value the click listener assigns
     * lasts only until the redraw.
     */
    private boolean started;
    /**
     * Set in onStop so the first onResume after onCreate skips a second query, while any later
     * return to the screen refreshes.
     */
    private boolean bNeedRefresh = false;

    /**
     * Mode 1 of the app-list mode uses this permission and metadata pair; mode 2 and every other
     * value use the AAM2 pair.
     */
    private static final String PermissionName = "pioneer.permission.appradio.ADVANCED_APPMODE";
    private static final String metadataName = "pioneer_supported_aam";
    private static final String PermissionName_AAM2 = "pioneer.permission.appradio.AAM2";
    private static final String metadataName_AAM2 = "pioneer_supported_aam2";

    Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // startService always returns true, so a start click always sets started to true.
            if (!started) {
                started = startService();
            } else {
                // started becomes false only when stopService(Intent) reports that a running
                // service was stopped; otherwise it stays true.
                started = stopService() ? false : true;
            }
            // Disabled until initView runs; initView re-enables it in every branch except the one
            // where other qualifying processes are running.
            findPreference(START_SERVICE).setEnabled(false);
            // Re-query before redrawing, because initView derives started from this record and not
            // from the toggle result.
            runningServiceInfo = getRunningServiceInfo();
            initView();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppRadiaoLauncherApp)getApplicationContext()).add(this);
        // Must come before initView, which looks the items up by key.
        addPreferencesFromResource(R.xml.service_details);
        runningServiceInfo = getRunningServiceInfo();
        initView();
    }

    private void initView() {
        started = runningServiceInfo != null ? true : false;
        Preference preStartService = findPreference(START_SERVICE);
        if (started) {
            // When other qualifying processes run, the item is titled Stop but kept disabled, and
            // the kit is started again.
            if (getServiceClientCnt(this) > 0) {
                preStartService.setTitle(R.string.service_stop);
                preStartService.setSummary(R.string.service_stopSummary);
                preStartService.setEnabled(false);
                GateWayConnect.startPioneerKit(this);
                // Re-queried after restarting the kit; if the service is gone, started turns false
                // and the detail items below show "not started" without touching the null record.
                runningServiceInfo = getRunningServiceInfo();
                started = runningServiceInfo != null;
            }
            else {
                preStartService.setEnabled(true);
                preStartService.setTitle(R.string.service_stop);
                preStartService.setSummary("");
            }
        } else {
            preStartService.setTitle(R.string.service_start);
            preStartService.setEnabled(true);
        }
        preStartService.setOnPreferenceClickListener(preferenceClickListener);

        Preference prePackage = findPreference(PACKAGE_NAME);
        if (started) {
            prePackage.setSummary(runningServiceInfo.service.getPackageName());
        } else {
            prePackage.setSummary(R.string.service_no_start);
        }
        prePackage.setEnabled(false);

        Preference preProcess = findPreference(PROCESS_NAME);
        if (started) {
            preProcess.setSummary(runningServiceInfo.process);
        } else {
            preProcess.setSummary(R.string.service_no_start);
        }
        preProcess.setEnabled(false);

        Preference preStarted = findPreference(STARTED_TIME);
        if (started) {
            // activeSince is on the elapsedRealtime clock; shown as a duration, h:mm:ss.
            preStarted.setSummary(DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - runningServiceInfo.activeSince) / 1000));
        } else {
            preStarted.setSummary(R.string.service_no_start);
        }
        preStarted.setEnabled(false);

        Preference preClient = findPreference(CLIENT_COUNT);
        if (started) {
            preClient.setSummary(String.valueOf(runningServiceInfo.clientCount));
        } else {
            preClient.setSummary(R.string.service_no_start);
        }
        preClient.setEnabled(false);

        Preference preCrash = findPreference(CRASH_COUNT);
        if (started) {
            preCrash.setSummary(String.valueOf(runningServiceInfo.crashCount));
        } else {
            preCrash.setSummary(R.string.service_no_start);
        }
        preCrash.setEnabled(false);
    }

    @Override
    protected void onResume() {
        if (bNeedRefresh){
            runningServiceInfo = getRunningServiceInfo();
            initView();
            bNeedRefresh = false;
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        bNeedRefresh = true;
        super.onStop();
    }

    /**
     * Returns true when the package holds the permission, and otherwise returns the boolean
     * metadata flag. It returns false when the package is not found or has no metadata. The
     * process name is used as the package name in both lookups.
     */
    private boolean isAppGrant(PackageManager pm, String permission, String processName, String metaDataString){
        boolean ret = false;
        if (pm.checkPermission(permission, processName) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(processName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null) {
            if (info.metaData != null)
                ret = info.metaData.getBoolean(metaDataString);
        }
        return ret;
    }
    /**
     * Despite its name, this counts running processes rather than service clients. It returns the
     * number of running processes, other than this app's own, that hold the mode's permission or
     * metadata flag. For example, mode 1 with two such foreign processes gives 2, which disables
     * the toggle.
     */
    private int getServiceClientCnt(Context context) {
        PackageManager pm = context.getPackageManager();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
        String processName = context.getPackageName();
        String currentPermission = "";
        String currentMetadata = "";
        ApplicationInfomation ai = ApplicationInfomation.access();

        if (ai.getmAppListMode() == 1)
        {
            currentPermission = PermissionName;
            currentMetadata = metadataName;
        }
        else if (ai.getmAppListMode() == 2)
        {
            currentPermission = PermissionName_AAM2;
            currentMetadata = metadataName_AAM2;
        }
        else
        {
            //default target mode is mode2
            currentPermission = PermissionName_AAM2;
            currentMetadata = metadataName_AAM2;
        }

        List<ActivityManager.RunningAppProcessInfo> validList =
                filterPackageByPermission(pm, processList, currentPermission, processName, currentMetadata);

        return validList == null ? 0 : validList.size();
    }
    /**
     * Skips null entries and the process whose name equals this app's package name, so the app
     * never counts itself.
     */
    private List<ActivityManager.RunningAppProcessInfo> filterPackageByPermission(PackageManager pm,
                                                       List<ActivityManager.RunningAppProcessInfo> processList,
                                                       String permission,
                                                       String processName,
                                                       String metaDataString) {
        List<ActivityManager.RunningAppProcessInfo> srcList = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (ActivityManager.RunningAppProcessInfo processInfo : processList) {
            if (processInfo != null && isAppGrant(pm, permission, processInfo.processName, metaDataString)) {
                if (!processName.contentEquals(processInfo.processName)) {
                    srcList.add(processInfo);
                }
            }
        }
        return srcList;
    }

    private ActivityManager.RunningServiceInfo getRunningServiceInfo() {
        // The extras are read again on every call, which keeps mPackageName and mClassName current
        // for stopService.
        mPackageName = getIntent().getExtras().getString(PKG);
        mClassName = getIntent().getExtras().getString(CLS);
        if (mPackageName == null || mClassName == null) {
            return null;
        }

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only the first 256 running services are searched; the first whose component equals the
        // extras' package and class wins.
        List<ActivityManager.RunningServiceInfo> serviceInfos = activityManager.getRunningServices(256);
        Iterator<ActivityManager.RunningServiceInfo> iterator = serviceInfos.iterator();
        ComponentName componentName = new ComponentName(mPackageName, mClassName);
        ActivityManager.RunningServiceInfo serviceInfo = null;
        while (iterator.hasNext()) {
            ActivityManager.RunningServiceInfo candidate = iterator.next();
            if (candidate.service.equals(componentName)) {
                serviceInfo = candidate;
                break;
            }
        }
        return serviceInfo;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }
    private boolean startService() {
        GateWayConnect.startPioneerKit(this);
        return true;
    }
    /**
     * Stops the kit, then asks the system to stop the component named by the extras. The result is
     * true only if that service was running. It relies on getRunningServiceInfo having set
     * mPackageName and mClassName first.
     */
    private boolean stopService() {
        GateWayConnect.stopPioneerKit(this);
        Intent stopIntent = new Intent();
        stopIntent.setClassName(mPackageName, mClassName);
        return stopService(stopIntent);
    }

    @Override
    protected void onDestroy() {
        ((AppRadiaoLauncherApp) getApplicationContext()).remove(this);
        super.onDestroy();
    }
}
