/*
 * Application object that runs in each of the app's processes and sets up shared state before any
 * component starts. On creation it initialises the SDKs, resets the screen margins and chooses a
 * content path by package name. It then does work that depends on the process: the launcher
 * process loads the recommended-app list from a local XML file, while a service process parses
 * screen parameters on a background HandlerThread. A static application context backs the process
 * and package checks, so those checks work only after onCreate has stored it. It also keeps a list
 * of registered activities that can all be finished together, and a wallpaper-type flag.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.selvedex.ce.aam2.AAM2Kit.protocoldispacher.AAM2ServerApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.appradio.recommend.Recommend;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.xmlpull.v1.XmlPullParserException;

public class AppRadiaoLauncherApp extends AAM2ServerApp {

    /**
     * Created once in onCreate; its looper runs the screen-parameter parsing, so that work does
     * not block the main thread.
     */
    private HandlerThread mThread = null;
    /**
     * Local file name passed to setScreenPramaByLocFile before the device-based lookup runs.
     */
    private String xmlFile = "DeviceInfo.xml";
    /**
     * Stays null until onCreate sets it, so getAppContext returns null before then, and isAppRadio
     * and isDOP would throw NullPointerException.
     */
    private static Context appContext;

    public static final String APPRADIO_AAM1SERVICE = "jp.selvedex.mbg.appradio.AppRadioService";
    public static final String APPRADIO_AAM2SERVICE = "jp.selvedex.ce.aam2.service";
    public static final String APPRADIO_PDSERVICE = "com.solrelio.aam2.pdservice";
    public static final String APPRADIO_LAUNCHER = "jp.selvedex.mbg.appradio.AppRadioLauncher";
    public static final String DOP_LAUNCHER = "jp.selvedex.mbgdop.appradio.AppRadioLauncher";
    public static final boolean OUTLOG_DEFAULT = false;

    private static final String DOP_PACKAGENAME = "jp.selvedex.mbgdop.appradio.AppRadioLauncher";
    private static final String APPRADIO_PACKAGENAME = "jp.selvedex.mbg.appradio.AppRadioLauncher";

    /**
     * Filled by add, which ignores duplicates; finishAll does not empty it, so entries stay until
     * remove is called.
     */
    ArrayList<Activity> mList = new ArrayList<Activity>();
    ApplicationInfomation appInfo = ApplicationInfomation.access();
    private boolean mIsDefaultWallpaper = true;

    /**
     * Matches this process's pid against the running processes and returns the first matching
     * name, or null if none matches.
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }

        return null;
    }

    /**
     * True when the process name equals either launcher package name, that is, in the main process
     * of either package variant.
     */
    public static boolean isAppRadioLauncherProcess() {
        String processName = getCurProcessName(getAppContext());
        return processName != null && processName.contentEquals(AppRadiaoLauncherApp.APPRADIO_LAUNCHER)
                || processName != null && processName.contentEquals(AppRadiaoLauncherApp.DOP_LAUNCHER);
    }

    /**
     * True only in a process whose name equals one of the two service constants; a null name gives
     * false.
     */
    public static boolean isAppRadioServiceProcess() {
        String processName = getCurProcessName(getAppContext());
        return processName != null && processName.contentEquals(AppRadiaoLauncherApp.APPRADIO_AAM1SERVICE)
                || processName != null && processName.contentEquals(AppRadiaoLauncherApp.APPRADIO_AAM2SERVICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());

        GateWayConnect.startPioneerKit(this);

        // All four margins are reset to zero each time a process starts.
        ScreenInfo.nLeft = 0;
        ScreenInfo.nRight = 0;
        ScreenInfo.nTop = 0;
        ScreenInfo.nBottom = 0;
        ExtScreenHelper.TAG = "AppRadiaoLauncher";

        ExtScreenHelper.ExtLog_Debug("demoApp: PID: " + android.os.Process.myPid() + "\tUID: " + android.os.Process.myUid() + "\t" + Thread.currentThread().getName());

        // Must be stored before isDOP is called just below, because isDOP reads it.
        appContext = getApplicationContext();

        // The DOP package gets one remote base path, and every other package gets the other.
        if (isDOP())
            ScreenInfo.instance().setPath("https://content.example/LinkwithAutomaker/AdditionalFileServer/Android/");
        else
            ScreenInfo.instance().setPath("https://content.example/AppRadio2/AdditionalFileServer/Android/");
        ScreenInfo.SCREEN_RESOULUTION = new DensityUtil().getDefaultDisplay(this);
        final String urlString = ScreenInfo.instance().getXmlFile();
        // Captured as finals so the Runnable posted below can read them on the worker thread.
        final String deviceModel = Build.MODEL;

        if (mThread == null) {
            mThread = new HandlerThread("Runable");
            mThread.start();
        }

        // If a local XML file exists, the download state is marked and its list path is used;
        // otherwise processXmlFile gets a null stream and a null path. The list is cloned and the
        // path stored only when processing succeeds.
        if (isAppRadioLauncherProcess()) {
            String appListPath = null;
            InputStream inputStream = Recommend.getXmlFileFromLocal(this);

            if (inputStream != null) {
                appInfo.setXmlDownloadState(true);
                appListPath = Recommend.getAppListPath(this);
            }

            if (appInfo.processXmlFile(this, inputStream, appListPath)) {
                appInfo.cloneList();
                appInfo.setmAppListPath(appListPath);
            }
        }

        // The inner try lets the device-based lookup still run when the local-file step fails; a
        // failure in either step is only printed.
        if (isAppRadioServiceProcess()) {
            Handler mHandler = new Handler(mThread.getLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            ScreenInfo.instance().setScreenPramaByLocFile(AppRadiaoLauncherApp.this, xmlFile, deviceModel);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        }
                        ScreenInfo.instance().setScreenPramaByDevice(urlString, deviceModel, AppRadiaoLauncherApp.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // A resource boolean tells the debug menu whether the app acts as the launcher home.
        App_Debug_MainMenu.setToLauncherHome(getApplicationContext().getResources().getBoolean(R.bool.isForLauncherHome));

        // The exception-log flag from the debug preferences, false by default, goes both to the
        // SDK log buffer state and to the crash handler.
        SharedPreferences settingInfos = getSharedPreferences("jp.appradio.extdevice.service.debugsetting", MODE_PRIVATE);
        boolean b = settingInfos.getBoolean("Save Exception log", OUTLOG_DEFAULT);
        SDKStateManager.pSetIsSaveLogBufferStatus(b);
        CrashHandler.getInstance().init(getApplicationContext(), b);

        FlurryAgent.setLogEnabled(true);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public void add(Activity activity) {
        if (!mList.contains(activity)) {
            mList.add(activity);
        }
    }

    public void remove(Activity activity) {
        if (mList.contains(activity)) {
            mList.remove(activity);
        }
    }

    /**
     * Finishes every registered activity but leaves them all in mList.
     */
    public void finishAll() {
        for (Activity activity : mList) {
            activity.finish();
        }
    }

    public void setWallpaperType(boolean isDefault) {
        mIsDefaultWallpaper = isDefault;
    }

    public boolean getWallpaperType() {
        return mIsDefaultWallpaper;
    }

    /**
     * An exact package-name match; it needs appContext to be set already.
     */
    public static boolean isAppRadio() {
        String mPackageName = appContext.getPackageName();
        if (mPackageName.contentEquals(APPRADIO_PACKAGENAME)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isDOP() {
        String mPackageName = appContext.getPackageName();
        if (mPackageName.contentEquals(DOP_PACKAGENAME)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * MultiDex.install runs here, before onCreate, so classes in secondary dex files can be loaded
     * when onCreate starts the SDKs.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

}
