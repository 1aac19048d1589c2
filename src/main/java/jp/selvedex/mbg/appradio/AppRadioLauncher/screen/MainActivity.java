/*
 * Runs the launcher's home screen. getApps merges five built-in entries with the labels of
 * installed packages into appsNames, keeps the user's saved order, and records each name's
 * position in appNamePos. Those positions become view ids, so initUI, AddViewToScroller and the
 * click and touch handlers all index back into appsNames. A two- or three-slot favourites area
 * sits beside the paged scroller. Edit mode backs up names and favourites, then either confirms or
 * restores them. Startup dialogs chain through their handlers, and side flows crop the wallpaper,
 * wait up to 15 seconds for a GPS fix to post a position, and log optional analytics.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.AplContentFilter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.Filter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.SNS.PostPositionActivity;
import jp.selvedex.mbg.appradio.SNS.Twitter.TwitterLogin;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import com.flurry.android.FlurryAgent;
import java.util.Map;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AAM2RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.recommend.Recommend;
import jp.selvedex.mbg.pioneerkit.ExtLocation;
import jp.selvedex.mbg.pioneerkit.PioneerKit;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import java.util.Calendar;
import java.util.Date;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import android.Manifest;
import jp.selvedex.mbg.appradio.Photo.PhotoGroupActivity;
import jp.selvedex.mbg.appradio.calender.Days;
import jp.selvedex.mbg.appradio.contacts.ContactsListActivity;
import jp.selvedex.mbg.appradio.contacts.GroupListActivity;
import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbg.appradio.recommend.CategoryList;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import java.util.Locale;
import jp.selvedex.mbg.appradio.SNS.SNSSetting;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import jp.selvedex.ce.aam2.AAM2Kit.AAM2Kit;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import jp.selvedex.mbg.appradio.recommend.AsyncImageLoader;
import android.view.animation.CycleInterpolator;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main activity for the launcher.
 */
public class MainActivity extends BaseActivity {
    /**
     * Its value matches the literal file name that onCreate uses to store and read the NaviType
     * integer. A rename here has to be made at that literal as well, or the saved device type is
     * no longer found.
     */
    public static final String SharedPreferenceDeviceType = "jp.appradio.extdevice.type";
    /**
     * Display names of the five built-in entries. getApps, isNeedShow, AddViewToScroller, the
     * click handlers and the favourite code compare against identical string literals rather than
     * these constants. The text here and those literals must stay equal, and saved orders written
     * by AppManager hold these names too.
     */
    private static final String strContacts = "Contacts";
    private static final String strMap = "Maps";
    private static final String strCalender = "Calendar";
    private static final String strPhoto = "Photos";
    private static final String strRecommend = "Compatible Apps";

    /**
     * Keys in setting_infos under which getApps records where Photos, Contacts and Calendar sat
     * before public mode removed them. The code uses the same text as literals, and a stored -1
     * marks an entry that was not in the list.
     */
    private static final String CALENDAR_INDEX_FOR_SCROLL_KEY = "Calendar_index_for_scroll";
    private static final String CONTACTS_INDEX_FOR_SCROLL_KEY = "Contacts_index_for_scroll";
    private static final String PHOTO_INDEX_FOR_SCROLL_KEY = "Photo_index_for_scroll";
    /**
     * Key in setting_infos read by onStart. When it is true a Flurry session is opened and the
     * flurry* methods log launch events; otherwise no analytics are sent.
     */
    private static final String DATA_UPLOAD = "DATA_UPLOAD";
    /**
     * File name and key read by isVKCautionDialogNeedShow and written by the checkbox of the
     * DIALOG_VK_CAUTION dialog. The stored flag defaults to true, which means the caution is still
     * wanted.
     */
    private static final String PREFERENCES_NOGPS_CAUTION = "jp.selvedex.mbg.appradio.AppRadioLauncher.screen.NoGpscaution";
    private static final String PREFERENCES_VK_CAUTION = "jp.selvedex.mbg.appradio.AppRadioLauncher.screen.vkcaution";
    private static final String PREFERENCES_VK_CAUTION_INFOSHOW = "vkcautionshow";
    /**
     * Same -1 sentinel that getApps and the restore*Index helpers use for a built-in entry that
     * has no recorded position.
     */
    private static final int PUBLIC_APP_DEFAULT_INDEX = -1;
    private static final int DONE = 1;
    /**
     * These equal the caps 11 and 93 that scaleEdges applies as literals to the edge and glow
     * widths during overscroll.
     */
    private static final float MAX_EDGE_SIZE = 11.0F;
    private static final float MAX_GLOW_SIZE = 93.0F;
    /**
     * Slot counts of the two favourite areas: an even number of favourites, including zero, uses
     * the two-slot layout and an odd number the three-slot one, as initFavouriteLayout decides.
     */
    public static final int MAX_FAV_APP_COUNT_EVEN = 2;
    public static final int MAX_FAV_APP_COUNT_ODD = 3;
    /**
     * CANCEL_RESULT is the cancel type that ProgressListener reacts to; any other value leaves the
     * location wait running until a fix or the timeout.
     */
    public static final int OK_RESULT = 0;
    public static final int CANCEL_RESULT = 1;

    /**
     * Installed packages returned by AplContentFilter in getApps. appInfoPos stores positions into
     * this list, so the two are rebuilt together. It is static, so static lookups such as
     * getPackageNameByLableName and other classes see the latest list.
     */
    public static List<Filter.PackageInfoWrap> mApks;
    /**
     * Static, so the device-info XML refresh in onCreate happens once per process rather than once
     * per activity instance.
     */
    public static boolean mIsXMLFileRefreshed;
    /**
     * Static history helper, created on the first onCreate and reloaded on each later one;
     * getAppHistoryUtils returns null before that first creation.
     */
    private static AppHistoryUtils mAppHistoryUtils;
    
    /**
     * Current order of entry names shown in the scroller. A name's position here is also the id of
     * its item and icon views, so onClickButton and onImageTouchListenner map a view back to its
     * name through v.getId().
     */
    private String[] appsNames;
    /**
     * Copy of appsNames taken when edit mode starts; restoreScrollAppOrder copies it back when
     * editing is cancelled.
     */
    private String[] appsNamesBackup;
    /**
     * Name of the preferences file whose region_flag isConfirmRegionNeedShow reads; that method
     * passes the same text as a literal.
     */
    private final String PREFERENCES_NAME = "recommended";
    /**
     * appInfo is the shared ApplicationInfomation instance. appInfoPos maps an installed app's
     * label to its index in mApks and is cleared and refilled each time getApps runs.
     */
    private static ApplicationInfomation appInfo = ApplicationInfomation.access();
    private static HashMap appInfoPos = new HashMap();
    /**
     * Read from DATA_UPLOAD in onStart and held until the next start, so onStop ends the analytics
     * session only when onStart began one.
     */
    private boolean mIsDataUploadOn = false; 

    /**
     * Set true by the matching dialog's show listener and false by its dismiss listener, both
     * attached in onCreateDialog.
     */
    private boolean isShowVkCaution = false;
    private boolean isShowRegion = false;
    private boolean isShowLauncherThrough = false;

    /**
     * Tracked the same way; onReceiveParkingInfo reads it to replace an open keyboard-change
     * dialog with the driving dialog.
     */
    private boolean isShowVkChangeCaution = false;

    /**
     * When true, initUI resets the current page to 0. initUI clears it on its first pass, and
     * later passes clear it when the icon entry animation ends.
     */
    public static boolean mIsChangingView = false;
    /**
     * Holds the negation of SDKStateManager.pIsDriveStopping() and of the flag given to
     * onReceiveParkingInfo. While it is true, the menu's edit row shows DIALOG_CONFIRM_DRIVING,
     * and the built-in list entries show the driving caution when misUsedInJP is also true.
     * Static, so getParkingInfo can report it without an instance.
     */
    public static boolean mIsParking = true;

    private boolean isSNSCancel = false;
    /**
     * Input method package names that isVKCautionDialogNeedShow accepts; that method repeats them
     * as literals.
     */
    private static final String CarVKName = "jp.selvedex.mbg.appradio.carkeyboard";
    private static final String LinkWithVKName = "jp.selvedex.linkwithkeyboard.pb.atok";
    public static final int MENU_ADD_ITEM_RESULT = 0;
    public static final int MENU_DELET_ITEM_RESULT = 1;
    /**
     * Package that gets the GPS and voice-recognition dialog path in onClickButton,
     * thirdAppIconClicked and the DIALOG_CONFIRM_DDN_SOUND_RECOG button, where the same text
     * appears as a literal.
     */
    public static final String DDN_PACKAGE_NAME = "jp.docomoDriveNet.navi";

    public static final int MSG_DELEGATE_GET_DATA = 1;

    // Dialog id
    public static final int DIALOG_CONFIRM = 0;
    public static final int DIALOG_PROGRESS = 1;
    public static final int DIALOG_CONFIRM_DRIVING = 2;
    public static final int DIALOG_CONFIRM_REGION = 3;
    public static final int DIALOG_VK_CAUTION = 4;
    public static final int DIALOG_LINE_POP_UP = 5;
    public static final int DIALOG_VK_CHANGE_CAUTION = 6;
    public static final int DIALOG_CONFIRM_DRIVING_CAUTION = 7;
    public static final int DIALOG_CONFIRM_SNS_ACCOUNT_SETTING = 9;
    public static final int DIALOG_CONFIRM_NOGPS = 10;
    public static final int DIALOG_CONFIRM_DDN_SOUND_RECOG = 11;
    public static final int DIALOG_CONFIRM_LAUNCHERTHROUGH = 12;
    public static final int DIALOG_USAGE_STATS_SETTING = 13;
    
    public static final String SHOW_STATE = "SHOW_STATE";
    
    private ImageView overscrollEdge;
    private ImageView overscrollGlow;
    private ImageView underscrollEdge;
    private ImageView underscrollGlow;

    public static final String START_SETTING = "START_SETTING";
    
    /**
     * Key in setting_infos, default true. The first launch of the DDN_PACKAGE_NAME package outside
     * list mode 1 shows DIALOG_CONFIRM_DDN_SOUND_RECOG and writes false, so later launches start
     * the app directly.
     */
    private static final String SHOW_GPS_DIALOG = "SHOW_GPS_DIALOG";
    
    private View popView;

    /**
     * Package names passed to checkATOKList, which accepts one only when its installed version is
     * at least JustSystem_BaseVer; that method holds the same version as the literal 1.4.0.
     */
    private static final String JustSystem_ATOK = "com.justsystems.atokmobile.service";
    private static final String JustSystem_ATOK_TV = "com.justsystems.atokmobile.tv.service";
    private static final String JustSystem_ATOK_MTV = "com.justsystems.atokmobile.mtv.service";
    private static final String JustSystem_ATOK_MV = "com.justsystems.atokmobile.mv.service";
    private static final String JustSystem_ATOK_PV = "com.justsystems.atokmobile.pv.service";
    private static final String JustSystem_BaseVer = "1.4.0";

    /**
     * onResume writes TopIsMain true and onPause writes false, so other components can read
     * whether this screen is in front.
     */
    public static final String TopApp = "MainActivity.TopIsMain";
    private static final String LINE_POP_UP = "LINE_POP_UP";
    private static final String PUBLIC_MODE = "PUBLIC_MODE";
    /**
     * Stored flag that makes public mode act once per switch: getApps strips and records the three
     * built-ins when public mode is on and the flag is still true, then sets it false, and puts
     * them back when public mode is off and the flag is false.
     */
    public static final String PUBLIC_MODE_HAS_ON_FOR_SCROLL_KEY = "public_mode_has_on_for_scroll_key";
    public static final String TopIsMain = "TopIsMain";
    /**
     * setting_infos key holding the number of names after the last getApps or onResume. getApps
     * uses it as the first position at which newly installed apps may be inserted into the saved
     * order.
     */
    public static final String AddFlag = "ADDFLAG";
    /**
     * Written as true into the File.AppSortIsChange file by onConfirmEidt. Once the user has
     * confirmed an order in edit mode, a region change no longer re-sorts the list in getApps.
     */
    public static final String AppSort = "AppSortIsChange";
    public static final String AppSortFile = "File.AppSortIsChange";
    /**
     * getApps keeps only the first 100 names and saves that truncated order.
     */
    public static final int MAX_APP_COUNT = 100;

    /********************************************************************************************** 
     * FLURRY PARAMETER NAME 
     **********************************************************************************************/
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    
    /**
     * Analytics event and parameter names; the flurry* methods and onStart pass the same text as
     * literals, so the two must stay in step.
     */
    public static final String SESSION_START_EVENT_NAME = "Session_start";
    public static final String APP_LAUNCH_EVENT_NAME = "App_launch";
    
    public static final String APP_ID_PARAM_NAME = "Application_ID";
    public static final String APP_NAME_PARAM_NAME = "Application_name";
    
    public static final String NaviType = "NaviType";
    
    public static final String LIST_TYPE_PARAM_NAME = "List_type";
    public static final String LIST_POSITION_PARAM_NAME = "List_position";
    
    public static final String ACCESSARY_ID_PARAM_NAME = "Accessary_ID";
    
    public static final String CATEGORY_TYPE_HISTORY = "Recent";
    public static final String CATEGORY_TYPE_FAV = "Favorite";
    public static final String CATEGORY_TYPE_LIST = "List";    

    /**
     * Receives the cancel from the progress dialog shown by requestLocation. On CANCEL_RESULT it
     * marks the wait as cancelled, so a later fix or the timeout does nothing, stops the timeout
     * thread and removes the GPS listener.
     */
    class ProgressListener implements TwitterLogin.ProgressListener {

        @Override
        public void onProgressCancel(int cancelType) {
            if (CANCEL_RESULT == cancelType) {
                misCancel = true;
                resetCheckTimeOutRunable();
                unRequestLocationInfo();
            }

        }

    }

    /**
     * Latitude and longitude of the position to post, passed to PostPositionActivity as two double
     * extras.
     */
    private class LatLonCls {
        public double lat;
        public double lon;
    }

    private ProgressListener mProgressListener;
    private LatLonCls mSNSLocation;

    /**
     * Static reference to the activity in front: set in onCreate and onResume, cleared in onPause,
     * so getInstance returns null while another screen covers this one.
     */
    private static MainActivity mMainActivity;
    /**
     * Drawing cache of the inflated calendar icon view, rebuilt by setCalendarIcon. Because
     * getCalendarDrawableFromBitmap adds it to mBitmapList, initUI may recycle it, which is why
     * every user checks isRecycled and rebuilds it first.
     */
    private Bitmap caleaderBitmap;
    private Button mBtDone;

    /**
     * Result of FunctionSupport.pIsDriverDistraction(); together with mIsParking or the live drive
     * state it decides whether built-in entries show the driving caution instead of opening.
     */
    public boolean misUsedInJP = false;
    
    private AplContentFilter mContentFilter;

    /**
     * Static accessor for the shared history helper; null until the first onCreate has run.
     */
    public static AppHistoryUtils getAppHistoryUtils() {
        return mAppHistoryUtils;
    }

    /**
     * Current wallpaper bitmap. Bitmapcut replaces it with the cropped and scaled result,
     * setWallpaper recycles it before loading another, and onDestroy recycles it last.
     */
    private Bitmap mBackGroundBitmap = null;

    /**
     * The only what-code handled by mHandlerCheck; onResume sends it when the date, weekday or
     * region has changed.
     */
    private static final int Message_Refresh_CalenderIcon = 1;

    /**
     * Keeps launcher text from growing with the system font: a font scale above 1, such as 1.3, is
     * reset to 1 and applied to the resources before the superclass sees the configuration, while
     * scales of 1 or less pass through unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale > 1) {
            newConfig.fontScale = 1f;
            this.getResources().updateConfiguration(newConfig, this.getResources().getDisplayMetrics());
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shared by the location listener, the timeout runnable and ProgressListener. Whichever of
     * them runs first sets it, and the others then return early, so a fix and a timeout cannot
     * both act on one request. requestLocation clears it at the start of each wait.
     */
    private boolean misCancel = false;

    /**
     * Non-null only while requestLocation's GPS request is active; unRequestLocationInfo removes
     * the updates and clears it.
     */
    private LocationManager mLocationManager = null;

    // Opens the position post screen once a location has been received
    LocationListener locationListener = new LocationListener() {

        // Acts once per request: a null fix, or a fix after cancel or timeout, is ignored. The
        // timeout is cancelled first so it cannot show its toast afterwards, then the progress
        // closes, misCancel blocks repeats, the listener is removed and the post screen opens
        // through runOnUiThread.
        @Override
        public void onLocationChanged(Location location) {
            if (location != null && !misCancel) {
                resetCheckTimeOutRunable();
                mSNSLocation = new LatLonCls();
                mSNSLocation.lat = location.getLatitude();
                mSNSLocation.lon = location.getLongitude();
                TwitterLogin.closeProgress();
                misCancel = true;
                unRequestLocationInfo();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        startPostPosition();
                    }
                });
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    // Check time out
    private static final int mGPSDataTimeOut = 15000;
    /**
     * A fresh thread and handler are made for each request and torn down by
     * resetCheckTimeOutRunable.
     */
    private Handler mCheckTimeOutHandler = null;
    private HandlerThread mCheckTimeOutThread = null;
    /**
     * Runs on the timeout thread and moves its work to the UI thread, where misCancel is checked.
     * A fix handled just before leaves misCancel true, so no second teardown or toast happens.
     */
    private Runnable mTimeOutCheckRunable = new Runnable() {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (misCancel) {
                        return;
                    }
                    misCancel = true;
                    resetCheckTimeOutRunable();
                    unRequestLocationInfo();
                    TwitterLogin.closeProgress();
                    Toast.makeText(MainActivity.this, R.string.STR_01_01_01_ID_22, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Created on the UI thread with the default constructor, so its messages are handled on the
     * main looper after the code that sent them, such as onResume, has returned.
     */
    Handler mHandlerCheck = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only Message_Refresh_CalenderIcon is handled. The screen is refreshed before the favourite area, and
            // edit mode is switched off afterwards; other message codes are ignored.
            if (msg.what == Message_Refresh_CalenderIcon) {
                refreshScreen();
                refreshFavouriteApp();
                mFavAppIconArea.setEditStatus(false);
            }
        }
    };

    /**
     * The popup from initMenuWindow or initDoneWindow, replaced each time one is built. popupFirst
     * lets the popup's key listener count the events of one MENU press before dismissing.
     */
    PopupWindow window = null;
    private boolean popupFirst = true;

    /**
     * Device type id: the one reported by SDKStateManager when non-zero, else the last one saved,
     * else the default model id. Static, so isNeedShowNoConsiderFavourite can use it.
     */
    private static int nNaviType = 0;

    /**
     * Icon views in scroller order; an icon's index here equals its view id, which
     * onImageTouchListenner uses. fetchAppIcon keeps that alignment when a favourite is dropped
     * into the list.
     */
    private List<ImageView> mIamgeViewList = new ArrayList<ImageView>();

    private static boolean mbStartPioneerkit = false;

    /**
     * Day of month and weekday text shown on the calendar icon; onResume compares fresh values
     * with these to decide on a refresh.
     */
    private String mWeekDayString;
    private int mCalenderDate;
    private Handler mHandler;
    private HandlerThread mThread = null;

    /**
     * Page shown in the scroller. Static, so a recreated activity reopens on the same page;
     * onScreenChange clamps and stores it.
     */
    private static int mCurrentScreen;

    private LayoutInflater mInflater;
    private PageIndicatorView mPageView;
    private ScrollLayoutlauncher scrollLayout;
    /**
     * Wiggle animation shared by all favourite slots in edit mode, built on first use by
     * onFavAreaEditStart.
     */
    private RotateAnimation shackAnimation;

    /**
     * Resource ids of the three favourite slots and their parts, filled by initFavouriteLayout;
     * index i is slot i.
     */
    private int[] mFavAppIconAreaId;
    private int[] mFavAppIconMirrorViewId;
    private int[] mFavAppIconUpdateMarkViewId;
    private int[] mFavAppIconUpdateNumberViewId;
    private int[] mFavAppIconViewId;

    /**
     * mLastRegion is the region seen at the previous onResume, null before the first.
     * mIsRegionChange is set there on a change and consumed by getApps, which may then re-sort the
     * list.
     */
    private String mLastRegion = null;
    private boolean mIsRegionChange = false;
    private final int PLUS_APP_COUNT = 5;

    private ScaleAnimation screenChangeAnim = null;
    /**
     * Index of the built-in wallpaper currently applied, -1 when a user image is shown;
     * setWallpaper skips reloading when the chosen built-in already matches.
     */
    public int mBackGroundNo = -1;
    private Drawable bgDrawable = null;

    /**
     * Receiver and filter for the app-list-changed broadcast, registered in onCreate and
     * unregistered in onDestroy.
     */
    protected BroadcastReceiver mReceiver;
    protected IntentFilter mFilter;
    
/**
 * Rows of the current popup menu, reassigned each time a popup is built.
 */
LinearLayout linearLayout1,linearLayout2;

    /**
     * True until the first initUI; that first pass draws without the entry animation.
     */
    private boolean isFirstIn = true;

    /**
     * Working list of names. getApps rebuilds it; AddViewToScroller and fetchAppIcon append to it,
     * and onConfirmEidt refills it in the new order before saving.
     */
    private ArrayList<CharSequence> appList = new ArrayList<CharSequence>();
    /**
     * Name to position in appsNames; the position is used as the view id of the item and its icon.
     */
    private final HashMap appNamePos = new HashMap();
    /**
     * Reused by onImageTouchListenner so move events do not allocate a new rectangle each time.
     */
    private Rect rect = new Rect();
    /**
     * Position from which getApps may insert newly found apps; see the ADDFLAG key.
     */
    private int mAddFlag = 0;
    private RelativeLayout mLayout = null;
    public List<Bitmap> mBitmapList = new ArrayList<Bitmap>();
    /**
     * Blocks a second launch while the first is pending. onClickButton sets it, and onResume and
     * the branches that stay on this screen, such as dialogs and permission messages, clear it.
     */
    private boolean mIsBtnClicked = false;
    /**
     * Badge views of the Compatible Apps item in the scroller, kept so onResume can update the
     * count without rebuilding the scroller.
     */
    private TextView UninstallAppNoText = null;
    private ImageView UpdateMarkForUninstallApp = null;
    /**
     * Scratch holder for the latest local icon lookup or async icon request.
     */
    private Drawable imageGet = null;
    private String xmlFile = "DeviceInfo.xml";
    TelephonyManager telManager = null;
    /**
     * Measured size of the main layout: -1 until the first pre-draw pass fills it, after which
     * hasMeasured stops further updates. setWallpaper and Bitmapcut use it to centre and scale the
     * wallpaper.
     */
    private boolean hasMeasured = false;
    private int backgroundWidth = -1;
    private int backgroundHeight = -1;
    /**
     * setting_infos preferences, loaded on first need by several methods.
     */
    private SharedPreferences setting = null;

    /**
     * Helper that loads and scales user wallpapers; its bitmaps are released by recycleAllBitmap.
     */
    private WallPaperUtil bitmapUtil = new WallPaperUtil();

    private ImageView mBackgroundIamge = null;
    private ImageButton mHistoryButton = null;
    private ImageView mHistoryButtonMask = null;
    /**
     * Stops a double tap on the history button or its mask from starting two history screens;
     * onResume clears it.
     */
    private boolean mIsHistoryButtonClicked = false;
    private ArrayList<String> mAppHistoryNameList = null;
    private IntentFilter mPackageRemoveFilter = new IntentFilter();

    // Drops a removed package from the history name list
    private BroadcastReceiver mPackageRemoveReceiver = new BroadcastReceiver() {

        // An update of a package also sends a removal with EXTRA_REPLACING true; those are skipped
        // so history survives updates. The removed package name is the scheme-specific part of the
        // package: data URI.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            String packageName = intent.getData().getSchemeSpecificPart();
            mAppHistoryUtils.deleteHistoryItem(packageName);
            mAppHistoryNameList = mAppHistoryUtils.getHistoryNameList();
        }
    };

    /**
     * Favourite helper created in onCreate; several methods assume it is non-null, and
     * refreshFavouriteApp returns early when it is not.
     */
    private FavouriteAppUtils mFavAppUtils = null;
    /**
     * Names in the favourite area, read back from mFavAppUtils; the backup holds a copy taken when
     * editing starts.
     */
    private ArrayList<String> mFavouriteAppNameList = new ArrayList<String>();
    private ArrayList<String> mFavouriteAppNameBackupList = new ArrayList<String>();
    /**
     * mFavAppIconArea is the favourite area on show and mFavAppIconAreaLast the other, hidden one.
     * initFavouriteLayout picks them by whether the favourite count is even or odd.
     */
    private FavouriteRelativeLayout mFavAppIconArea = null;
    private FavouriteRelativeLayout mFavAppIconAreaLast = null;
    /**
     * Set from SDKStateManager.pIsDriveStopping() each time a favourite icon is tapped.
     */
    private boolean mIsDriving = false;
    /**
     * Slot area id to favourite name, filled by refreshFavouriteApp; thirdAppIconClicked finds the
     * tapped app through its icon's parent id.
     */
    private HashMap<Integer, String> mIconViewIdFavAppNamePair = new HashMap<Integer, String>();
    /**
     * mFavBitmapList owns bitmaps for the favourite area and is recycled on each
     * initFavouriteLayout. mFetchIconBitmapList holds temporaries recycled at the end of each
     * fetchAppIcon. mFavAppNameToBitmapIdPair caches, per name, an index into mBitmapList for
     * fetchAppIcon and is cleared when editing ends.
     */
    public List<Bitmap> mFavBitmapList = new ArrayList<Bitmap>();
    public List<Bitmap> mFetchIconBitmapList = new ArrayList<Bitmap>();
    private HashMap<String, Integer> mFavAppNameToBitmapIdPair = new HashMap<String, Integer>();
    /**
     * Badge views of a Compatible Apps favourite, reset to null by initFavouriteLayout and set
     * again only when that entry is a favourite, so onResume skips them otherwise.
     */
    private TextView mFavouriteIconUpdateNumber = null;
    private ImageView mFavouriteIconUpdateMark = null;
    /**
     * Preferences and editor used by getApps and the restore*Index helpers for public mode; each
     * public-mode step commits its changes at the end.
     */
    private SharedPreferences mPublicModePref = null;
    private SharedPreferences.Editor mPublicAppIndexPrefEditor = null;
    /**
     * Working list into which getApps and the restore*Index helpers put Photos, Contacts and
     * Calendar back.
     */
    private ArrayList<CharSequence> destAppList = new ArrayList<CharSequence>();
    private boolean isPublicModeHasOn = true;
    private SharedPreferences spBudge = null;
    private ImageView mMenubutton = null;

    /**
     * True while a system GPS listener is registered; unRequestLocationInfo removes updates only
     * in that case.
     */
    private boolean mbUsedSystemGps = false;



	/**
	 * Builds the screen, and the order matters. Favourites are loaded before getApps, which keeps
	 * favourites out of the list. getApps sets mInflater and appsNames, which setCalendarIcon and
	 * initUI need. setContentView must come before the findViewById calls. The favourite area is
	 * drawn only after favourites that are no longer installed have been removed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requests a window surface format with alpha.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// finishAll closes the activities the application is tracking before this one is added, so
		// a new home screen replaces older instances; onDestroy later removes this one again.
		AppRadiaoLauncherApp app = ((AppRadiaoLauncherApp)getApplicationContext());
		app.finishAll();
		app.add(this);
		
		// Registers this instance with both listener singletons; unRequestLocationInfo unregisters
		// it from both.
		RequiredListener.Instance().regMainActivity(this);
		AAM2RequiredListener.Instance().regMainActivity(this);


		if(!mIsXMLFileRefreshed){
			//Refresh XML File.
			PioneerKit.pRefreshServiceDeviceInfoXMLFile();
			mIsXMLFileRefreshed=true;
		}

		mHandler = new Handler();
		mMainActivity = this;
		mIsMainActivityFront = true;
		telManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);

		//Download region value.
		String regionStr = Recommend.getKeyValue(MainActivity.this, "region_value");
		if (!regionStr.equals("")) {
			appInfo.setRegion(regionStr);
		}else{
			appInfo.setRegion("");
		}
		appInfo.startXmlDownLoad();
		misUsedInJP = FunctionSupport.pIsDriverDistraction();

		//Get and save Navitype.
		int naviType = SDKStateManager.getExtDeviceID();
		if (naviType != 0) {
			nNaviType = naviType;
		}

		SharedPreferences setting =
				getSharedPreferences("jp.appradio.extdevice.type", MODE_PRIVATE);
		if (nNaviType != 0) {
			SharedPreferences.Editor editor = setting.edit();
			editor.putInt("NaviType",nNaviType);
			editor.apply();
		} else {
			nNaviType = setting.getInt("NaviType", FunctionSupport.getDefaultModleID());
		}

		// Created once per process; each new instance reloads the history from storage.
		if (mAppHistoryUtils == null) {
			mAppHistoryUtils = new AppHistoryUtils();
			mAppHistoryUtils.loadAppHistory();
		} else mAppHistoryUtils.loadAppHistory();

		if (mFavAppUtils == null) {
			mFavAppUtils = new FavouriteAppUtils();
		}
		// Defaults are set before the saved favourites are loaded, and the public-mode index step
		// runs last on the loaded state.
		mFavAppUtils.setDefaultFavouriteApp();
		mFavAppUtils.loadFavouriteApp();
		mFavAppUtils.saveAndRestorePublicAppIndex();

		getApps();

		//Set screen resolution ratio.
		DensityUtil D = new DensityUtil();
		// The index stored here picks every layout, icon size and background height used later;
		// SetBackGroundSize recomputes it at the first draw.
		ScreenInfo.SCREEN_RESOULUTION = D.getDefaultDisplay(MainActivity.this);


		//Set layout for different resolution ratio.
		switch(ScreenInfo.SCREEN_RESOULUTION)
		{
		case 0:
			setContentView(R.layout.main_800);
			break;
		case 1:
			setContentView(R.layout.main);
			break;
		case 2:
			setContentView(R.layout.main_960);
			break;
		case 4:
			setContentView(R.layout.main_1184);
			break;
		case 3:
			setContentView(R.layout.main_1280);
			break;
		case 5:
			setContentView(R.layout.main_1920);
			break;
		case 6:
			setContentView(R.layout.main_1794);
			break;
		default :
			setContentView(R.layout.main_2560);
			break;
		}

		mPageView = (PageIndicatorView) this.findViewById(R.id.launcherpageview);
		mBackgroundIamge = (ImageView) this.findViewById(R.id.background);
		mLayout = (RelativeLayout) this.findViewById(R.id.mainactivitylayout);
		// Runs before each draw but works once: the first pass with width -1 records the measured
		// size, applies the fixed per-index background height and posts setWallpaper, so the
		// wallpaper loads after this draw with the size known. Returning true lets drawing
		// continue.
		mLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!hasMeasured && backgroundWidth == -1) {
					backgroundHeight = mLayout.getMeasuredHeight();
					backgroundWidth  = mLayout.getMeasuredWidth();
					SetBackGroundSize();

					ExtScreenHelper.ExtLog_Debug("mLayout.getMeasuredWidth=" + mLayout.getMeasuredWidth());
					ExtScreenHelper.ExtLog_Debug("mLayout.getMeasuredHeight=" + mLayout.getMeasuredHeight());		
					ExtScreenHelper.ExtLog_Debug("mLayout.getWidth=" + mLayout.getWidth());
					ExtScreenHelper.ExtLog_Debug("mLayout.getHeight=" + mLayout.getHeight());
					hasMeasured = true;

					if (backgroundWidth != -1) { 
						mHandler.post(new Runnable() {
							public void run() {			
								setWallpaper();	
							}
						});
					}
				}
				return true;
			}	
		});

		scrollLayout = (ScrollLayoutlauncher) findViewById(R.id.scrollLayout);
		scrollLayout.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		// Starts in the small-icon layout, which initUI pages five names at a time.
		mBigView = false;
		isFirstIn = true;
		// The button and the transparent mask over it open the same history screen without a
		// transition; mIsHistoryButtonClicked stops a second start until onResume.
		mHistoryButton = (ImageButton) this.findViewById(R.id.button_history);
		mHistoryButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if (!mIsHistoryButtonClicked) {
					mIsHistoryButtonClicked = true;
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, AppHistoryActivity.class);
					startActivity(intent);
					MainActivity.this.overridePendingTransition(0, 0);
				}
			}

		});
		mHistoryButtonMask = (ImageView) this.findViewById(R.id.button_history_mask);
		mHistoryButtonMask.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if (!mIsHistoryButtonClicked) {
					mIsHistoryButtonClicked = true;
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, AppHistoryActivity.class);
					startActivity(intent);
					MainActivity.this.overridePendingTransition(0, 0);
				}
			}

		});

		// The mask receives the touches, so it mirrors the press onto the real button, clearing it
		// when the finger leaves the mask or lifts. Returning false lets the click listener still
		// run.
		mHistoryButtonMask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View view, final MotionEvent event) {
				Rect rect = new Rect();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mHistoryButton.setPressed(true);
					break;

				case MotionEvent.ACTION_MOVE:
					final Point pt = new Point();
					view.getGlobalVisibleRect(rect, pt);
					if(!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
						mHistoryButton.setPressed(false);
					}
					break;

				default:
					mHistoryButton.setPressed(false);
					break;
				}
				return false;
			}
		});

		// Shows the Done popup while editing, unless an icon is being dragged, and the main menu
		// otherwise.
		mMenubutton = (ImageView) findViewById(R.id.buttonMenu);
		mMenubutton.setVisibility(View.VISIBLE);
		mMenubutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (scrollLayout.getEditStatus()) {
					if (!scrollLayout.isOnDrag())
					{
						initDoneWindow();
						
					} else{
						//An icon is being dragged.
					}
				} else
					initMenuWindow();
			}
		});

		// Renders the calendar icon before initUI adds the scroller items that show it.
		setCalendarIcon();		

		//Judge whether a dialog needs to be shown.
		initUI();
		if(isVKCautionDialogNeedShow()){
			showDialog(DIALOG_VK_CAUTION);
		}else if(isLinePopUpDialogNeedShow()){
			showDialog(DIALOG_LINE_POP_UP);
		}else if((Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) 
				&&(!FunctionSupport.isUsageStatsAllowed(this)) && FunctionSupport.isOption())
			showDialog(DIALOG_USAGE_STATS_SETTING); 
		else if(FunctionSupport.pIsFHDeviceMode()){
			if(isLaunchedThroughDialogNeedShow()){
				showDialog(DIALOG_CONFIRM_LAUNCHERTHROUGH);
			}else{
				//Nothing to do.
			}
		}else if(isConfirmRegionNeedShow()){
			showDialog(DIALOG_CONFIRM_REGION);
		}else if(isLaunchedThroughDialogNeedShow()){
			showDialog(DIALOG_CONFIRM_LAUNCHERTHROUGH);
		}else{
			//Nothing to do.
		}


		/// アプリ一覧更新BroadCastReceiverを定義
		mFilter = new IntentFilter();
		// APP変化のブロードキャストを定義
		mFilter.addAction("com.pset.extscreenevent.app.AppsChanged");
		mFilter.addCategory("android.intent.category.AppsChanged");
		// Rebuilds the screen when the app list changes. An edit in progress is cancelled first,
		// as the back key does, so the rebuild starts from the saved order rather than a
		// half-edited one; the page added for a dropped favourite is removed too.
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				//スクロールレイアウト編集モードか確認。ここには他の方法が考えていない。
				if (scrollLayout.getEditStatus()) {
					//エディットモードを終了。
					MainActivity.this.restoreFavAppName();
					int nIndex = MainActivity.this.mFavAppIconArea.getDestinationIndexForScroll();
					if (nIndex != -1) {
						scrollLayout.getChildAt(nIndex).clearAnimation();
						scrollLayout.removeViewAt(nIndex);						
					}
					
					MainActivity.this.restoreScrollAppOrder();
					MainActivity.this.onCancelEidt();
					MainActivity.this.onFavAreaEditEnd();
				}
				//スクリーン画像を再設定。
				MainActivity.this.refreshScreen();
				//アプリアイコンの初期内容を更新。
				MainActivity.this.filterFavouriteAppChange();
				//お気に入りアプリアイコンのアイコンを更新。
				MainActivity.this.refreshFavouriteApp();
			}
		};
		
		this.registerReceiver(mReceiver, mFilter);
		// Initial parking state.
		mIsParking = !SDKStateManager.pIsDriveStopping();

		// Hide the overscroll effects.
	    overscrollGlow = (ImageView) this.findViewById(R.id.overscroll_glow_l);
		overscrollGlow.setVisibility(View.INVISIBLE);
		overscrollEdge = (ImageView) this.findViewById(R.id.overscroll_edge_l);
		overscrollEdge.setVisibility(View.INVISIBLE); 
		underscrollEdge  = (ImageView) this.findViewById(R.id.overscroll_edge_r);
		underscrollEdge.setVisibility(View.INVISIBLE);
		underscrollGlow  = (ImageView) findViewById(R.id.overscroll_glow_r);
		underscrollGlow.setVisibility(View.INVISIBLE);
		
		// Package removals carry a package: URI, so the filter needs that data scheme; without it
		// those broadcasts would not match.
		mPackageRemoveFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		mPackageRemoveFilter.addDataScheme("package");
		this.registerReceiver(mPackageRemoveReceiver, mPackageRemoveFilter);
		// Drops favourites whose package is no longer installed, draws the favourite area, then
		// links it and the scroller to each other so drags can cross between them.
		this.filterFavouriteAppChange();
		this.refreshFavouriteApp();
		mFavAppIconArea.setScrollLayout(scrollLayout);
		scrollLayout.setFavLayout(mFavAppIconArea);
		
		// Ends edit mode keeping the new order; the Done row of initDoneWindow does the same
		// steps.
		mBtDone = (Button) findViewById(R.id.button_done);
		mBtDone.setVisibility(View.GONE);
		mBtDone.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mHistoryButton.setVisibility(View.VISIBLE);
				mHistoryButtonMask.setVisibility(View.VISIBLE);
				mBtDone.setVisibility(View.GONE);	
				mMenubutton.setVisibility(View.VISIBLE);
				onConfirmEidt();
				onFavAreaEditEnd();
			}

		});
	}

	/**
	 * Removes GPS updates only if requestLocation registered them, then unregisters this activity
	 * from both listener singletons in every case.
	 */
	private void unRequestLocationInfo(){
		ExtScreenHelper.ExtLog_Debug("MainActivity_unRequestLocationInfo_in ");
		if(mbUsedSystemGps){
			if (mLocationManager != null) {
				mLocationManager.removeUpdates(locationListener);
				mLocationManager = null;
				mbUsedSystemGps = false;
			}
		}
		RequiredListener.Instance().unregMainActivity();
		AAM2RequiredListener.Instance().unregMainActivity();
		ExtScreenHelper.ExtLog_Debug("MainActivity_unRequestLocationInfo_out ");
	}


	/**
	 * mSNSLocation must be set before this is called; both callers assign it first.
	 */
	private void startPostPosition() {
		Intent intent = new Intent();
		intent.putExtra("jp.selvedex.mbg.appradio.SNS.Location_lat", mSNSLocation.lat);
		intent.putExtra("jp.selvedex.mbg.appradio.SNS.Location_lon", mSNSLocation.lon);
		intent.setClass(MainActivity.this, PostPositionActivity.class);
		startActivity(intent);
	}

	// The menu's SNS row: dialog 9 when no account is linked, else the head unit's location or a
	// GPS fix is posted.
	private void onSNSButton() {
		if (!isSNSButtonEnabled()) {
			showDialog(DIALOG_CONFIRM_SNS_ACCOUNT_SETTING);
		} else if ((mSNSLocation = getCarMachineLocation()) != null) {
			startPostPosition();
		} else if (isGpsDeviceEnable()) {
			requestLocation();
		} else {
			Toast.makeText(this, R.string.STR_01_01_01_ID_22, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the head unit's position when SDKStateManager reports a location device (non-zero)
	 * and RequiredListener holds a location, clearing mbUsedSystemGps in that case. Otherwise it
	 * returns null, and onSNSButton then tries the phone's GPS.
	 */
	private LatLonCls getCarMachineLocation() {

		ExtScreenHelper.ExtLog_Debug("MainActivity_getCarMachineLocation_in ");
		if (SDKStateManager.getLocationDevice() != 0) {

			ExtLocation location = RequiredListener.getlocation();

			if (null != location) {
				mbUsedSystemGps = false;	

				LatLonCls latlCls = new LatLonCls();
				latlCls.lat = location.getLatitude();
				latlCls.lon = location.getLongitude();

				return latlCls;
			}  

		} 
		ExtScreenHelper.ExtLog_Debug("MainActivity_getCarMachineLocation_out ");
		return null;
	}


	/**
	 * Starts a GPS wait: updates every 1000 ms with no distance threshold, a cancellable progress
	 * dialog and a 15 s timeout on a new handler thread. misCancel is cleared before the progress
	 * shows, so the listener and the timeout both start armed.
	 */
	private void requestLocation(){
		ExtScreenHelper.ExtLog_Debug("MainActivity_requestLocation_in ");
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);

		mProgressListener = new ProgressListener();

		misCancel = false;
		mbUsedSystemGps = true;
		TwitterLogin.showProgress(this, getResources().getString(R.string.STR_01_01_01_ID_27), mProgressListener);
		// Any earlier timeout thread is stopped before a new one is made, so only the newest
		// request can time out.
		resetCheckTimeOutRunable();
		mCheckTimeOutThread = new HandlerThread("CheckBTTimeout");
		mCheckTimeOutThread.start();
		mCheckTimeOutHandler = new Handler(mCheckTimeOutThread.getLooper());
		if (null != mCheckTimeOutHandler) {
			mCheckTimeOutHandler.removeCallbacks(mTimeOutCheckRunable);
			mCheckTimeOutHandler.postDelayed(mTimeOutCheckRunable, mGPSDataTimeOut);
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_requestLocation_out ");
	}



	/**
	 * Only checks whether the GPS provider is turned on; a false result makes onSNSButton show the
	 * no-location toast.
	 */
	private boolean isGpsDeviceEnable(){
		ExtScreenHelper.ExtLog_Debug("MainActivity_isGpsDeviceEnable_in ");
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// GPSチェック
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return false;
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_isGpsDeviceEnable_out ");
		return true;
	}

	
	/**
	 * Cancels the pending timeout and quits its thread. The fields are nulled, so further calls do
	 * nothing; it is called from the listener, the timeout itself, the progress cancel and
	 * onDestroy.
	 */
	public void resetCheckTimeOutRunable() {
		ExtScreenHelper.ExtLog_Debug("MainActivity_resetCheckTimeOutRunable_in ");
		if (null != mCheckTimeOutHandler) {
			mCheckTimeOutHandler.removeCallbacks(mTimeOutCheckRunable);
			mCheckTimeOutHandler = null;
		}
		if (null != mCheckTimeOutThread) {
			mCheckTimeOutThread.quit();
			mCheckTimeOutThread = null;
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_resetCheckTimeOutRunable_out ");
	}

	/**
	 * Starts an analytics session only in the AppRadio build with DATA_UPLOAD on. The accessory
	 * parameter formats nNaviType with %1$#06x, a 0x prefix padded to six characters in all, so 26
	 * becomes 0x001a.
	 */
	@Override
	protected void onStart() {
		ExtScreenHelper.ExtLog_Debug("MainActivity_onStart_in ");
		super.onStart();
		if(AppRadiaoLauncherApp.isAppRadio()){
			if(null == setting){
				setting = getSharedPreferences("setting_infos", MODE_PRIVATE);
			}

			mIsDataUploadOn = setting.getBoolean("DATA_UPLOAD", false);
			if (mIsDataUploadOn) {
				FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
				Map<String, String> logdata = new HashMap<String, String>();   
				logdata.put("Accessary_ID",String.format("%1$#06x", nNaviType));
				FlurryAgent.logEvent("Session_start",logdata);
			}
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_onStart_out ");
	}


	/**
	 * Ends the session only when onStart opened one, so each start is paired with one end.
	 */
	@Override
	protected void onStop() {
		ExtScreenHelper.ExtLog_Debug("MainActivity_onStop_in ");
		super.onStop();
		if(AppRadiaoLauncherApp.isAppRadio()){
			if (mIsDataUploadOn) {
				FlurryAgent.onEndSession(this);
			}
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_onStop_out ");
	}


	/**
	 * Releases icon, favourite, calendar and wallpaper bitmaps, unregisters both receivers,
	 * cancels any GPS wait and its timeout, and removes this activity from the application's list.
	 */
	@Override	
	protected void onDestroy() {
		
		ExtScreenHelper.ExtLog_Debug("MainActivity_onDestroy_in ");
		//Recycle the bitmap in bitmaplist.
		for (int i = 0; i < mBitmapList.size(); i++ )
		{	
			if (mBitmapList.get(i) != null && !mBitmapList.get(i).isRecycled())
			{
				mBitmapList.get(i).recycle();
			}
		}
		mBitmapList.clear();
		mFavAppUtils.clearBitmapList();
		caleaderBitmap.recycle();
		this.unregisterReceiver(mReceiver);
		((AppRadiaoLauncherApp)getApplicationContext()).remove(this);
		super.onDestroy();

		//Recycle background image.
		if (mLayout!=null) {
			mLayout.setBackgroundDrawable(null);
			mLayout = null;
		}
		if (bgDrawable!=null)
		{
			bgDrawable.setCallback(null);
			bgDrawable = null;
		}

		if (mBackGroundBitmap!=null && !mBackGroundBitmap.isRecycled())
		{
			mBackGroundBitmap.recycle();
			mBackGroundBitmap = null;
		}
		
		if (scrollLayout != null) {
			scrollLayout.clearListView();
			scrollLayout.removeAllViews();
			scrollLayout = null;
		}
		

		if (mIamgeViewList != null) {
			for (int i = 0; i < mIamgeViewList.size(); i ++ )
			{	
				mIamgeViewList.get(i).setBackgroundDrawable(null);
			}
			mIamgeViewList.clear();
		}
		mBackgroundIamge.setBackgroundDrawable(null);
		bitmapUtil.recycleAllBitmap();
		resetCheckTimeOutRunable();
		unRequestLocationInfo();
		unregisterReceiver(mPackageRemoveReceiver);
		mPageView.recycleBitmap();
		ExtScreenHelper.ExtLog_Debug("MainActivity_onDestroy_out ");
	}



	/**
	 * Resolves a shown label to its package through appInfoPos and mApks. Returns null when the
	 * label is unknown or getApps has not run. Two apps with the same label share one map entry,
	 * and the later index wins.
	 */
	public static String getPackageNameByLableName(String appName) {
		ExtScreenHelper.ExtLog_Debug("MainActivity_getPackageNameByLableName_in ");

		String packageName = null;
		Object pos = appInfoPos.get(appName);
		if (pos != null && mApks != null) {
			int i = (Integer) pos;
			packageName = mApks.get(i).packageInfo.packageName;
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_getPackageNameByLableName_out ");

		return packageName;
	}


	/**
	 * Builds appsNames, the list the scroller shows. It starts from the five built-ins plus every
	 * installed package's label, then either creates and saves a first order or keeps the saved
	 * one and inserts new names. It then removes ghost favourites, applies public mode, puts
	 * trashed favourites first, caps the list, records positions, saves ADDFLAG and deletes
	 * favourites that should not show.
	 */
	private void getApps() {
		ExtScreenHelper.ExtLog_Debug("MainActivity_getApps_in ");

		mContentFilter = new AplContentFilter();
		// mInflater is assigned here; setCalendarIcon, AddViewToScroller and fetchAppIcon depend
		// on it.
		mInflater = LayoutInflater.from(this);
		if(mApks != null){
			mApks.clear();
		}
		// mApks is replaced on each call and appInfoPos refilled below, so the positions stored
		// there always refer to this list.
		mApks = mContentFilter.getPackageInfos(this);
		appList.clear();
		appList.add("Compatible Apps");
		appList.add("Photos");
		appList.add("Maps");
		appList.add("Contacts");
		appList.add("Calendar");
		String[]tempAppsNames = AppManager.getPackageNames(this);
		setting = getSharedPreferences("setting_infos", MODE_PRIVATE);
		appInfoPos.clear();
		if (mApks != null) {
			for (int i = 0; i < mApks.size(); i++) {
				PackageInfo packageInfo = mApks.get(i).packageInfo;
				CharSequence appName = this.getPackageManager()
						.getApplicationLabel(packageInfo.applicationInfo);
				appList.add(appName);
				appInfoPos.put(appName, new Integer(i));
			}
		}

		ArrayList<CharSequence> tempList = new ArrayList<CharSequence>();
		if (tempAppsNames == null) {//It is only run at the first time of starting up!
			// Removing an element shifts the rest left, so i is stepped back to test the element
			// that moved into slot i.
			for(int i=0; i<appList.size(); i++){
				String appName = appList.get(i).toString();
				if(isNeedShow(appName) == false){
					appList.remove(i);
					i--;
				}
			}
			// First order: the names are sorted by appInfo and saved; a null read-back becomes an
			// empty array.
			appList = appInfo.sortListByLocalitemSubAppAndCompatible(appList);
			AppManager.savePackageNames(this, appList);
			appsNames = AppManager.getPackageNames(this);
			if(appsNames == null){
				appsNames = new String[]{};
			}
		} else {
			// Keeps every saved name that still exists, in saved order, and removes it from
			// appList, leaving only names that are not yet in the saved order.
			for (int i = 0; i <tempAppsNames.length; i++) {
                ExtScreenHelper.ExtLog_Debug("getApps tempAppsNames aaa:"+ tempAppsNames[i]);
                if(appList.contains(tempAppsNames[i])){
					tempList.add(tempAppsNames[i]);
					appList.remove(appList.indexOf(tempAppsNames[i]));
                }
            }
			// ADDFLAG is read only while mAddFlag is 0; after onResume or an earlier call has set
			// it, that value is used directly.
			if(mAddFlag == 0) {
				mAddFlag = setting.getInt("ADDFLAG", 0);
			}
			// Each new name is placed by its rank from appInfo.getAppNum, searching only from
			// mAddFlag on. It is appended when its rank is -1 or the end is reached; otherwise it
			// goes before the first entry with rank -1 or a rank not below its own. Example: [A,
			// B, C], mAddFlag 1, new X rank 5, B rank 7: at j = 1, 5 <= 7, giving [A, X, B, C].
			for(int i=0; i<appList.size(); i++){
				String appNameCur = appList.get(i).toString();
				String packageNameCur = null;
				Object curPos = appInfoPos.get(appNameCur);
				if (curPos != null && mApks != null) {
					int j = (Integer) curPos;
					packageNameCur = mApks.get(j).packageInfo.packageName;
				}
				int locationNumCur = appInfo.getAppNum(appNameCur, packageNameCur);
				boolean isInsert = false;
				// mAddFlag can exceed the kept list when saved names have disappeared; it is
				// clamped so the search starts at a valid position.
				if(mAddFlag > tempList.size())
					mAddFlag = tempList.size();
				for(int j=mAddFlag; j<=tempList.size(); j++){
					if(j == tempList.size()){
						if(isInsert == false){
							isInsert = true;
							tempList.add(appList.get(i));
							break;
						}
					}else if (locationNumCur == -1) {
						if(isInsert == false){
							isInsert = true;
							tempList.add(appList.get(i));
							break;
						}
					}else{
						CharSequence tempd = tempList.get(j);
						String packageNameTemp = null;
						String tempbb = tempd.toString();
						Object temp = appInfoPos.get(tempbb);
						if (temp != null && mApks != null) {
							int k = (Integer) temp;
							packageNameTemp = mApks.get(k).packageInfo.packageName;
						}
						int locationNumTemp = appInfo.getAppNum(tempbb, packageNameTemp);
						if (locationNumTemp == -1) {
							if(isInsert == false){
								isInsert = true;
								tempList.add(j, appList.get(i));
								break;
							}
						}else if(locationNumCur <= locationNumTemp){
							if(isInsert == false){
								isInsert = true;
								tempList.add(j, appList.get(i));
								break;
							}
						}
					}
				}
			}
			// Same step-back removal as above, now dropping names that are favourites or hidden
			// for this device type.
			for(int i=0; i<tempList.size(); i++){
				String appName = tempList.get(i).toString();
				if(isNeedShow(appName) == false){
					tempList.remove(i);
					i--;
				}
			}
			// A region change re-sorts the whole list, but only if the user has never confirmed an
			// order in edit mode; the region flag is cleared only when that re-sort happens.
			SharedPreferences pref = getSharedPreferences("File.AppSortIsChange", MODE_PRIVATE);
			if(!(pref.getBoolean("AppSortIsChange", false))
					&& mIsRegionChange) {
				tempList = appInfo.sortListByLocalitemSubAppAndCompatible(tempList);
				mIsRegionChange = false;
			}
			AppManager.savePackageNames(this, tempList);
			appsNames = new String[tempList.size()];
			for(int i=0; i<tempList.size(); i++){
				appsNames[i] = (String) tempList.get(i);
			}
		}
		// After restoreGhostFavApp, every name returned by getGhostFavAppName is removed from the
		// shown list, keeping the others in order.
		mFavAppUtils.restoreGhostFavApp();
		ArrayList<String> mGhotestList = mFavAppUtils.getGhostFavAppName();
		ArrayList mTempList = new ArrayList();
		mTempList.clear();
		if(mGhotestList.size()>0) {
			for (int i = 0; i < appsNames.length; i++) {
				if (!mGhotestList.contains(appsNames[i]))
					mTempList.add(appsNames[i]);
			}
			appsNames = new String[mTempList.size()];
			for (int i = 0; i < mTempList.size(); i++) {
				appsNames[i] = (String) mTempList.get(i);
				ExtScreenHelper.ExtLog_Debug("filter out ghost "
						+ "appsNames:" + appsNames[i]);
			}
		}

		mPublicModePref = getSharedPreferences("setting_infos",
				MODE_PRIVATE);
		mPublicAppIndexPrefEditor = mPublicModePref.edit();
		boolean hasPublicModeOn = mPublicModePref.getBoolean(
				"PUBLIC_MODE", false);
		ArrayList<CharSequence> normalList = new ArrayList();
		isPublicModeHasOn = mPublicModePref.getBoolean("public_mode_has_on_for_scroll_key", true);

		//for the situation of public mode has on
		if(hasPublicModeOn){
			normalList.clear();
			// First getApps after public mode was turned on. Each built-in's index is taken in the
			// list before removal. Example: [Maps, Photos, X, Calendar] stores Photos 1, Calendar
			// 3, Contacts -1 and leaves [Maps, X].
			if(isPublicModeHasOn){
				isPublicModeHasOn=false;
				mPublicAppIndexPrefEditor.putBoolean("public_mode_has_on_for_scroll_key", isPublicModeHasOn);
				//remove photo, contacts and calendar from the list and store their indexes in the preferences
				//an index of -1 means the application is not in the list
				boolean isHasPhoto=false;
				boolean isHasContacts=false;
				boolean isHasCalendar=false;
 				for (int i = 0; i < appsNames.length; i++) {
					// Each name is added and then removed again if it is one of the three, so
					// normalList ends with only the others.
					normalList.add(appsNames[i]);

					if (appsNames[i].equals("Photos")) {
						mPublicAppIndexPrefEditor.putInt("Photo_index_for_scroll", i);
 						normalList.remove(appsNames[i]);
						isHasPhoto=true;
					}
					if (appsNames[i].equals("Contacts")) {
						mPublicAppIndexPrefEditor.putInt("Contacts_index_for_scroll",i);
 						normalList.remove(appsNames[i]);
						isHasContacts=true;
					}
					if (appsNames[i].equals("Calendar")) {
						mPublicAppIndexPrefEditor.putInt("Calendar_index_for_scroll", i);
						normalList.remove(appsNames[i]);
						isHasCalendar=true;
					}
				}
					if(!isHasPhoto)
						mPublicAppIndexPrefEditor.putInt("Photo_index_for_scroll", -1);
					if(!isHasContacts)
						mPublicAppIndexPrefEditor.putInt("Contacts_index_for_scroll",-1);
					if(!isHasCalendar)
						mPublicAppIndexPrefEditor.putInt("Calendar_index_for_scroll",-1);

					// commit writes synchronously, so the indices and the flipped flag are stored
					// before the shortened order is saved.
					mPublicAppIndexPrefEditor.commit();
					appsNames = new String[normalList.size()];
					for (int i = 0; i < normalList.size(); i++) {
						appsNames[i] = (String) normalList.get(i);
					}
					AppManager.savePackageNames(this, normalList);
				}else{
				// Later calls while public mode stays on only strip the three names; the stored
				// indices and the saved order are left alone.
				for (int i = 0; i < appsNames.length; i++) {
					normalList.add(appsNames[i]);
					if (appsNames[i].equals("Photos")) {
 						normalList.remove(appsNames[i]);
 					}
					if (appsNames[i].equals("Contacts")) {
						normalList.remove(appsNames[i]);
					}
					if (appsNames[i].equals("Calendar")) {
						normalList.remove(appsNames[i]);
					}
				}

				appsNames = new String[normalList.size()];
				for (int i = 0; i < normalList.size(); i++) {
					appsNames[i] = (String) normalList.get(i);
				}
			}
		}else if(!isPublicModeHasOn){
			isPublicModeHasOn=true;
			mPublicAppIndexPrefEditor.putBoolean("public_mode_has_on_for_scroll_key", isPublicModeHasOn);
			//get the stored indexes of photo, contacts and calendar
			int indexPhoto=mPublicModePref.getInt("Photo_index_for_scroll",-1);
			int indexContacts=mPublicModePref.getInt("Contacts_index_for_scroll",-1);
			int indexCalemdar=mPublicModePref.getInt("Calendar_index_for_scroll",-1);

			destAppList.clear();

			for (int i = 0; i < appsNames.length; i++) {
 				destAppList.add(appsNames[i]);
			}

			//sort the indexes ascending and restore the items in that order;
			//an index of -1 is ignored
			int []appsInexList={indexPhoto,indexContacts,indexCalemdar};

			// Three compare-and-swap steps sort the indices ascending, for example [3, -1, 1] to
			// [-1, 1, 3]. Restoring the lowest index first keeps the later indices pointing at the
			// positions they had in the full list.
			int tempMin=0;
			if(appsInexList[0]>appsInexList[1]){
				tempMin=appsInexList[0];
				appsInexList[0]=appsInexList[1];
 				appsInexList[1]=tempMin;
			}
			if(appsInexList[0]>appsInexList[2]){
				tempMin=appsInexList[0];
				appsInexList[0]=appsInexList[2];
 				appsInexList[2]=tempMin;
			}
			if(appsInexList[1]>appsInexList[2]){
				tempMin=appsInexList[1];
				appsInexList[1]=appsInexList[2];
 				appsInexList[2]=tempMin;
			}

			// Example: with [Maps, X], Photos 1 and Calendar 3, Photos goes to index 1 giving
			// [Maps, Photos, X]; Calendar's 3 is not less than the size, so it is appended,
			// rebuilding [Maps, Photos, X, Calendar].
			for (int i = 0; i < appsInexList.length; i++) {

				if(appsInexList[i]!=-1){//ignore the item of -1

					if(appsInexList[i]==indexPhoto){

						restorePhotoIndex(indexPhoto);

					}else if(appsInexList[i]==indexContacts){

						restoreContactIndex(indexContacts);

					}else if(appsInexList[i]==indexCalemdar){

						restoreCalendarIndex(indexCalemdar);

					}

				}
			}
			// Commits the -1 resets written by the restore helpers together with the flipped flag.
			mPublicAppIndexPrefEditor.commit();

			appsNames = new String[destAppList.size()];
			for (int i = 0; i < destAppList.size(); i++) {
				appsNames[i] = (String) destAppList.get(i);
 			}
			AppManager.savePackageNames(this, destAppList);//refresh the mainList
		}

		// Favourites moved out of the favourite area come first, then the remaining names in order
		// without duplicates; the new order is saved and the trash list cleared, so this happens
		// once per move.
		ArrayList favappNameList = mFavAppUtils.getTrashFavAppName();
		mTempList.clear();
		if(favappNameList.size()>0){
			for (int i = 0; i < favappNameList.size(); i++) {
				mTempList.add(favappNameList.get(i));
			}
			for (int i = 0; i < appsNames.length; i++) {
				if(!mTempList.contains(appsNames[i]))
					mTempList.add(appsNames[i]);
			}
			appsNames = new String[mTempList.size()];
			for (int i = 0; i < mTempList.size(); i++) {
				appsNames[i] = (String) mTempList.get(i);}
			//refresh the mainList
			AppManager.savePackageNames(this, mTempList);
			mFavAppUtils.clearTrashFavAppName();
		}

		// Example: 103 names keep the first 100; the three at the end are dropped from the saved
		// order as well.
		if(appsNames.length>MAX_APP_COUNT){
			ArrayList<CharSequence>cappedList = new ArrayList();
			for (int i = 0; i < MAX_APP_COUNT; i++) {
				cappedList.add(appsNames[i]);
			}
			appsNames = new String[MAX_APP_COUNT];
			for (int i = 0; i < MAX_APP_COUNT; i++) {
				appsNames[i] = cappedList.get(i).toString();
			}
			//refresh the mainList
			AppManager.savePackageNames(this, cappedList);
		}

		// Records each name's position, which AddViewToScroller uses as the view id; existing keys
		// are overwritten and others are not cleared here.
		for (int i = 0; i < appsNames.length; i++) {
			appNamePos.put(appsNames[i], new Integer(i));
 			ExtScreenHelper.ExtLog_Debug("end appsNames :"+ appsNames.length
					+ ",appsNames:" + appsNames[i]);
		}

		// With ADDFLAG equal to the list length, the next getApps starts its insertion search at
		// the end of the kept names, so new apps are appended unless the clamp lowers the start.
		mAddFlag = appsNames.length;
		setting.edit().putInt("ADDFLAG", mAddFlag).apply();

		// Favourites hidden for the current device type are removed from the favourites; this
		// check ignores favourite status, unlike isNeedShow.
		ArrayList<String> favAppNameList = mFavAppUtils.getFavouriteNameList();
		for (int i = 0; i < favAppNameList.size(); i++) {
			String appName = favAppNameList.get(i);
 			boolean isNeedShowNewForFavourite = isNeedShowNoConsiderFavourite(appName);
			ExtScreenHelper.ExtLog_Debug("favorate handle before appName:"
					+ appName);
			if(!isNeedShowNewForFavourite){
				mFavAppUtils.deleteFavouriteItem(appName);
				ExtScreenHelper.ExtLog_Debug("favorate handle end delete appName:"
						+ appName);
			}
		}
 		ExtScreenHelper.ExtLog_Debug("MainActivity_getApps_out ");

	}


	/**
	 * Returns true only when pack is installed at version 1.4.0 or later and pack occurs in
	 * string. A package that is not installed keeps the default 1.3.0, so it is rejected.
	 */
	public boolean checkATOKList(String string, String pack) {
		ExtScreenHelper.ExtLog_Debug("MainActivity_checkATOKList_in ");

		String strInfo = "1.3.0";
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(pack, 0);
			strInfo = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Versions are compared number by number ("1.10.0" is newer than "1.4.0"). True needs a
		// version of at least "1.4.0" and pack contained in string.
		if (compareVersion(strInfo, "1.4.0") < 0) {
			return false;
		}
		if (string.contains(pack)) {
			return true;
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_checkATOKList_out ");

		return false;
	}

	/**
	 * Compares dotted versions piece by piece as integers. Each piece keeps its leading digits,
	 * the 0 prefix turns an empty result into 0, and missing pieces count as 0. The sign orders a
	 * and b: 1.4 vs 1.4.0 gives 0, 1.4.0b vs 1.4.0 gives 0, 1.3.9 vs 1.4.0 is negative. A piece
	 * with more digits than an int holds makes parseInt throw.
	 */
	private static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt("0" + x[i].replaceAll("\\D.*", "")) : 0)
					- (i < y.length ? Integer.parseInt("0" + y[i].replaceAll("\\D.*", "")) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}


	/**
	 * Renders the calendar icon off screen: inflates the layout for the resolution index, writes
	 * today's day of month and weekday, and captures it as a bitmap in caleaderBitmap. The day and
	 * weekday are kept for onResume's change check.
	 */
	private void setCalendarIcon(){
		ExtScreenHelper.ExtLog_Debug("MainActivity_setCalendarIcon_in ");

		View view;
		switch (ScreenInfo.SCREEN_RESOULUTION){
			case 0: {
				view = mInflater.inflate(R.layout.calendaricon800, null);
				break;}
			case 1: {
				view = mInflater.inflate(R.layout.calendaricon, null);
				break;}
			case 2: {
				view = mInflater.inflate(R.layout.calendaricon960, null);
				break;}
			case 3: {
				view = mInflater.inflate(R.layout.calendaricon1280, null);
				break;}
			case 4: {
				view = mInflater.inflate(R.layout.calendaricon1184, null);
				break;}
			case 5: {
				view = mInflater.inflate(R.layout.calendaricon1920, null);
				break;}
			case 6: {
				view = mInflater.inflate(R.layout.calendaricon1794, null);
				break;}
			default: {
					view = mInflater.inflate(R.layout.calendaricon2560, null);
				break;}
		}

		TextView calenderDate = (TextView) view.findViewById(R.id.calendar_Day);
		TextView weekText = (TextView) view.findViewById(R.id.calendar_WeekDay);
		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.calendar_bg);

		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		if(calenderDate != null){
			mCalenderDate = calendar.get(Calendar.DAY_OF_MONTH);
			calenderDate.setText(String.valueOf(mCalenderDate));

		}
		calendar.setTime(date);
		mWeekDayString = DateUtils.formatDateRange(this, calendar.getTimeInMillis(),
				calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY);
		if(weekText != null){
			// The weekday is cut to three characters, so Wednesday shows as Wed; shorter strings
			// are used whole.
			if(mWeekDayString.length() > 3){
				weekText.setText(mWeekDayString.substring(0, 3));
			}else{
				weekText.setText(mWeekDayString);
			}
			}
 		layout.setBackgroundResource(R.drawable.calender);
		// The view is never attached to a window, so it is measured unconstrained, laid out at its
		// natural size and its drawing cache built by hand to get a bitmap.
		view.setDrawingCacheEnabled(true);
		view.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		caleaderBitmap = view.getDrawingCache();
		ExtScreenHelper.ExtLog_Debug("MainActivity_setCalendarIcon_out ");

	}


	/**
	 * Rebuilds the scroller from appsNames: recycles bitmaps from the previous build, removes all
	 * items, adds one per name, sets the page count, moves to the current page and updates the
	 * indicator.
	 */
	private void initUI() {
		ExtScreenHelper.ExtLog_Debug("MainActivity_initUI_in ");

		for(int i= 0; i<mBitmapList.size(); i++){
			if(mBitmapList.get(i) != null && !mBitmapList.get(i).isRecycled()){
				mBitmapList.get(i).recycle();
			}
		}
		mBitmapList.clear();
 		AnimationSet inAnimationSet = new AnimationSet(false);
		int nTotal = appsNames.length;
		scrollLayout.removeAllViews();
		scrollLayout.clearListView();

		for(int i=0; i<mIamgeViewList.size(); i++){
			mIamgeViewList.get(i).setBackgroundDrawable(null);
		}
		mIamgeViewList.clear();

		scrollLayout.setScreenStatus(mBigView);
		AddViewToScroller();
		int pageSize = 0;
		// Pages hold three names in the big layout and five in the small one, rounded up: 12 names
		// give 3 small pages or 4 big ones, and 0 names give 0 pages.
		if(mBigView){
			if (nTotal % 3 == 0){
				pageSize = nTotal / 3;
			}else{
				pageSize = nTotal / 3 + 1;
			}
		}else{
			if (nTotal % 5 == 0){
				pageSize = nTotal / 5;
			}else{
				pageSize = nTotal / 5 + 1;
			}
		}
		scrollLayout.setTotalScreen(pageSize);
		if(mIsChangingView) {
			mCurrentScreen = 0;
		}
		scrollLayout.setToScreen(mCurrentScreen);

		Animation animationSet;
		if(mBigView){
			animationSet = AnimationUtils.loadAnimation(this, R.anim.bigiconanimation);
		}else{
			animationSet = AnimationUtils.loadAnimation(this, R.anim.smalliconanimation);
		}
		if(mIsChangingView) {
			mCurrentScreen = 0;
		}
		scrollLayout.setToScreen(mCurrentScreen);

		if (isFirstIn) {//on the first run just invalidate the view, without animation
			isFirstIn = false;
			scrollLayout.invalidate();
			mIsChangingView = false;
		} else {
			// Later builds play the entry animation and clear mIsChangingView when it ends.
			scrollLayout.clearAnimation();
			scrollLayout.setAnimation(animationSet);
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override   
				public void onAnimationStart(Animation animation) {
				}

				@Override   
				public void onAnimationRepeat(Animation animation) {
				}

				@Override   
				public void onAnimationEnd(Animation animation) {
					scrollLayout.invalidate();
					mIsChangingView = false;
				}
			});
		}

		// onScreenChange clamps a page beyond the new count, for example page 3 after shrinking to
		// 2 pages becomes page 1.
		onScreenChange(mCurrentScreen, pageSize);
		ExtScreenHelper.ExtLog_Debug("MainActivity_initUI_out ");

	}


	/**
	 * Whether a name belongs in the scroller. Built-ins have no entry in appInfoPos, so appInfo is
	 * asked with a null package. Favourites are never shown here, even when the debug option
	 * forces built-ins visible; otherwise the result needs both appInfo's answer and non-favourite
	 * status.
	 */
	public boolean isNeedShow(String appName) {
		String packageName = null;
		Object temp = appInfoPos.get(appName);
		if (temp != null){
			int i = (Integer) temp;
			packageName = mApks.get(i).packageInfo.packageName;
		}
		ExtScreenHelper.ExtLog_Debug("isNeedShow AppName:" + appName+",packageName:"+packageName);

		boolean resultNeedShow = appInfo.isNeedShow(appName,
				packageName, nNaviType);
		ExtScreenHelper.ExtLog_Debug("isNeedShow step 1 AppName:" + appName+",packageName:"+packageName+",isNeedShow:"+resultNeedShow);

		if(App_Debug_MainMenu.isShowBasicAppsAllTime()
				&& (appName.equals("Maps") || appName.equals("Compatible Apps") ||
					appName.equals("Photos") || appName.equals("Contacts") || appName.equals("Calendar"))){
			return !mFavAppUtils.isFavouriteApp(appName);
		}
		boolean result = (resultNeedShow && !mFavAppUtils.isFavouriteApp(appName));
		ExtScreenHelper.ExtLog_Debug("isNeedShow step 2 AppName:" + appName + ",packageName:" + packageName + ",isNeedShow:" + result);
		return result;
	}


    /**
     * Same test without the favourite exclusion, used for names in the favourite list. The name is
     * passed as both label and package because third-party favourites are stored by package name.
     */
    public static boolean isNeedShowNoConsiderFavourite(String appName) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_isNeedShowNoConsiderFavourite_in ");
        boolean appNeedShow = appInfo.isNeedShow(appName, appName, nNaviType);
        if (App_Debug_MainMenu.isShowBasicAppsAllTime()) {
            if (appName.equals("Maps") || appName.equals("Compatible Apps") || appName.equals(
                    "Photos") || appName.equals("Contacts") || appName.equals("Calendar")) {
                return true;
            }

        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_isNeedShowNoConsiderFavourite_out ");
        return appNeedShow;
    }


    /**
     * Handles a tap on a scroller item; the view id is the position in appsNames. Each built-in
     * may first show the driving caution when mIsParking and misUsedInJP are both true, or a
     * message when permissions are missing. Third-party apps open through startApps with new-task
     * flags.
     */
    public void onClickButton(View v) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_onClickButton_in ");
        if (mIsBtnClicked)
            return;
        mIsBtnClicked = true;
        getCount();

        int position = v.getId();

        Intent it = new Intent();
        // Opens recommendations directly once a region is set. Otherwise it sets the region from
        // the SIM country if there is one and opens them with first_flag ending up true.
        if (appsNames[position].equals("Compatible Apps")) {
            if (mIsParking) {

                if (misUsedInJP) {
                    showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
                    mIsBtnClicked = false;
                    return;
                }

            }

            if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)) {
                return;
            }
            if (Recommend.getKeyFlag(this, "region_flag")) {
                Recommend.setKeyFlag(this, "first_flag", false);
                it.setClass(getApplicationContext(), CategoryList.class);
                startApps(it, false);
            } else {
                String region = telManager.getSimCountryIso();

                // getSimCountryIso returns a lower-case ISO code or an empty string; jp is stored
                // as JP.
                if (!region.equals("")) {

                    Recommend.setKeyValue(this, "region_value", region.toUpperCase());
                    Recommend.setKeyFlag(this, "first_flag", false);
                    Recommend.setKeyFlag(this, "region_flag", true);

                    appInfo.setRegion(region.toUpperCase());

                }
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
                    showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
                    mIsBtnClicked = false;
                    return;
                }

            }

            // checkPermissions returns true when a permission is still denied, so a true result
            // stops the launch.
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
                    showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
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
                    showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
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
            // Opens the group list when contact groups exist, else the plain contact list.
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
                    showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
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
            // Third-party entries are found by label. The DDN_PACKAGE_NAME package goes through a
            // dialog first: in list mode 1 a missing location device gives the no-GPS dialog and
            // otherwise the voice-recognition dialog appears each time; in other modes that dialog
            // appears on the first launch only.
            PackageInfo app_pkgInfo = AppManager.getPackageInfoByLabel(this, appsNames[position]);

            if (app_pkgInfo != null) {

                flurry3rdAppEvent(app_pkgInfo, position);

                PackageManager pm = getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(app_pkgInfo.packageName);
                if (app_pkgInfo.packageName.equals("jp.docomoDriveNet.navi")) {
                    ApplicationInfomation app = ApplicationInfomation.access();
                    if (SDKStateManager.getLocationDevice() == 0
                            && app.getmAppListMode() == 1) {
                        showDialog(DIALOG_CONFIRM_NOGPS);
                    } else if (app.getmAppListMode() == 1) {
                        showDialog(DIALOG_CONFIRM_DDN_SOUND_RECOG);
                    } else {
                        SharedPreferences setting = getSharedPreferences(
                                "setting_infos", 0);
                        boolean firstDialog = setting.getBoolean("SHOW_GPS_DIALOG", true);
                        if (firstDialog) {
                            showDialog(DIALOG_CONFIRM_DDN_SOUND_RECOG);
                            SharedPreferences.Editor editor = setting.edit();
                            editor.putBoolean("SHOW_GPS_DIALOG", false);
                            editor.apply();
                        } else {
                            mIsBtnClicked = false;
                            PackageManager naviPM = getPackageManager();
                            Intent naviIntent = naviPM
                                    .getLaunchIntentForPackage("jp.docomoDriveNet.navi");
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
     * flag true is used for other apps: NEW_TASK starts them outside this task and the other flags
     * ask Android to bring an existing activity forward rather than stack a copy. flag false
     * starts this app's own screens plainly. A null intent, as getLaunchIntentForPackage returns
     * for a package with no launch activity, is ignored.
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


    /**
     * Installed packages plus the five built-ins; 0 packages gives 5.
     */
    private int getCount() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_getCount_in ");
        int count = 0;

        if (mApks != null) {
            count = mApks.size();
        }

        count += 5;

        ExtScreenHelper.ExtLog_Debug("MainActivity_getCount_out ");
        return count;
    }


    /**
     * Marks this screen as no longer on top and clears the static instance, so getInstance returns
     * null until onResume.
     */
    @Override
    protected void onPause() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_onPause_in ");
        super.onPause();

        SharedPreferences sharedPref = getSharedPreferences("MainActivity.TopIsMain",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean("TopIsMain", false);
        sharedPrefEditor.apply();

        mIsMainActivityFront = false;

        mMainActivity = null;
        ExtScreenHelper.ExtLog_Debug("MainActivity_onPause_out ");

    }


    /**
     * Creates one scroller item per name in appsNames, choosing the big or small layout for the
     * resolution index, sets its label and icon, and gives the item and icon the name's appNamePos
     * position as id.
     */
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
            if (this.mBigView) {
                // In the big layout, index 5 and any unlisted index, including 6, use the 2560
                // layout.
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
                updateMark = item.findViewById(R.id.app_icon_update_mark);
                updateMark.setVisibility(View.GONE);
                recommendCount = item.findViewById(R.id.RecommendCountS);
                recommendCount.setVisibility(View.GONE);
                btnApp.setVisibility(View.VISIBLE);
            }

            // The recommendation count badge shows only when appInfo reports apps; the views are
            // kept so onResume can update them.
            if (appsNames[i].equals("Compatible Apps")) {
                textView.setText(getResources().getString(R.string.STR_01_01_01_ID_01));
                textViewSub.setText(getResources().getString(R.string.STR_01_01_01_ID_01));

                UpdateMarkForUninstallApp = updateMark;
                UninstallAppNoText = recommendCount;

                appList.add("Compatible Apps");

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

                // Small icons are decoded as RGB_565 through readBitMap; the resource drawable is
                // the fallback when decoding fails.
                if (!this.mBigView) {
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

                    // caleaderBitmap may have been recycled by an earlier initUI, since
                    // getCalendarDrawableFromBitmap puts it into mBitmapList; it is rebuilt first.
                    if (caleaderBitmap == null || caleaderBitmap.isRecycled()) {
                        setCalendarIcon();
                    }
                    image.setBackgroundDrawable(bitmapToDrawable(caleaderBitmap));

                } else {
                    image.setBackgroundDrawable(bitmapToDrawable(caleaderBitmap));
                }

            } else {
                // Any other name must be a label in appInfoPos, whose value gives the package's
                // position in mApks.
                int appInfoIndex = (Integer) appInfoPos.get(appsNames[i]);

                packageInfo = mApks.get(appInfoIndex).packageInfo;

                PackageManager pm = getPackageManager();
                textView.setText(pm.getApplicationLabel(packageInfo.applicationInfo));
                textViewSub.setText(pm.getApplicationLabel(packageInfo.applicationInfo));

                String appPGName = packageInfo.packageName;
                String iconName = appInfo.findFileNameByAppPGName(appPGName);

                ExtScreenHelper.ExtLog_Debug(
                        "AddViewToScroller appPGName:" + appPGName + ",iconName:" + iconName);

                // A locally stored icon for the package is used if present; otherwise the system
                // icon, scaled to the resolution's size in the small layout.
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

                final ImageView imageViewForGet = image;

                // An async load then replaces the background whenever an icon arrives; a null
                // result leaves the current one.
                imageGet = appInfo.getIconByAppPGName(this, appPGName,
                        new jp.selvedex.mbg.appradio.recommend.AsyncImageLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Drawable imageDrawable, String loadedIconName,
                                    int nIndex) {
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

            // The position from appNamePos becomes both ids; onClickButton and
            // onImageTouchListenner rely on this.
            Integer id = (Integer) appNamePos.get(appsNames[i]);

            item.setId(id);
            image.setId(id);

        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_AddViewToScroller_out ");
    }


    /******************************SNS related******************************/
    public void twitterLocalize(){
        ExtScreenHelper.ExtLog_Debug("MainActivity_twitterLocalize_in ");
        Locale curLocal = Locale.getDefault();

        if(curLocal.toString().equalsIgnoreCase("ja_JP")){

            if(!TwitterLogin.isJapanLocal(MainActivity.this)){

                SNSSetting.clearTwitterInfo(MainActivity.this);

            }
            TwitterLogin.setJapanLocal(MainActivity.this, true);


        }else{

            if(TwitterLogin.isJapanLocal(MainActivity.this)){

                SNSSetting.clearTwitterInfo(MainActivity.this);
            }
            TwitterLogin.setJapanLocal(MainActivity.this, false);

        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_twitterLocalize_out ");
    }


    /********************************System related******************************/
    @Override
    protected void onResume() {
        // Resets the static instance, both debounce flags and the in-front flag before anything
        // else, so a return from another screen starts with no launch or history tap still marked
        // as pending.
        ExtScreenHelper.ExtLog_Debug("MainActivity_onResume_in ");
        mMainActivity = this;
        mIsBtnClicked = false;
        mIsHistoryButtonClicked = false;
        mIsMainActivityFront = true;
        super.onResume();
        twitterLocalize();
        SharedPreferences mShared = getSharedPreferences("MainActivity.TopIsMain", MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mShared.edit();
        mEditor.putBoolean("TopIsMain", true);
        mEditor.apply();
        // Parking state is re-read from SDKStateManager; when it is false the driving dialogs are
        // removed.
        mIsParking=SDKStateManager.pIsDriveStopping()==false;
        if (!mIsParking) {
            removeDialog(DIALOG_CONFIRM_DRIVING);
            removeDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
        }
        scrollLayout.setVisibility(View.VISIBLE);
        mPageView.setVisibility(View.VISIBLE);
        //Skip launcher main page if current mode is not launcher mode
        if(!getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)
                && !App_Debug_MainMenu.isToLauncherHome()
                && !SDKStateManager.pIsAdvancedAppMode()){
            Intent intent = new Intent();
            intent.setClass(this, GateWayConnect.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            return;
        }

        // ADDFLAG is set to the shown count, so the next getApps inserts new apps from the end.
        mAddFlag = appsNames.length;
        if(setting == null) {
            setting = getSharedPreferences("setting_infos", MODE_PRIVATE);
        }
        setting.edit().putInt("ADDFLAG", mAddFlag).apply();

        // Update list of newly installed apps
        if (UninstallAppNoText != null) {
            if(appInfo.getAppsCount(this) == 0){
                UninstallAppNoText.setVisibility(View.GONE);
                UpdateMarkForUninstallApp.setVisibility(View.GONE);
            }else{
                UninstallAppNoText.setText(String.valueOf(appInfo.getAppsCount(this)));
                UninstallAppNoText.setVisibility(View.VISIBLE);
                UpdateMarkForUninstallApp.setVisibility(View.VISIBLE);
            }
        }

        // Update apps number in Favourite fragment
        if (mFavouriteIconUpdateNumber != null) {
            if(appInfo.getAppsCount(this) == 0){
                mFavouriteIconUpdateNumber.setVisibility(View.GONE);
                mFavouriteIconUpdateMark.setVisibility(View.GONE);
            }else{
                mFavouriteIconUpdateNumber.setText(
                        String.valueOf(appInfo.getAppsCount(this)));
                mFavouriteIconUpdateNumber.setVisibility(View.VISIBLE);
                mFavouriteIconUpdateMark.setVisibility(View.VISIBLE);
            }
        }

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.getTime();
        int i = mCalendar.get(Calendar.DATE);
        String mDateString = DateUtils.formatDateRange(this,mCalendar.getTimeInMillis(),
                mCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY);
        boolean isRegionChange = false;

        // mLastRegion is null at the first resume, so that pass never counts as a region change.
        if(mLastRegion != null && !mLastRegion.contentEquals(appInfo.getRegion())) {
            isRegionChange = true;
            mIsRegionChange = true;
        }
        mLastRegion = appInfo.getRegion();
        // Refresh when the date, weekday or region has changed
        if(!scrollLayout.getEditStatus()) {
            if( (i != mCalenderDate)
                    || (!mDateString.contentEquals(mWeekDayString))
                    || isRegionChange){
                // Sent to mHandlerCheck rather than called, so the rebuild runs after onResume
                // returns; the handler also clears the favourite edit status.
                mHandlerCheck.sendEmptyMessage(Message_Refresh_CalenderIcon);
            }
        }

        // Removes uninstalled apps from history, then enables the history button only when entries
        // remain.
        filterHistoryAppChange();
        mAppHistoryUtils.filterUnavailableHistory();
        mAppHistoryNameList = mAppHistoryUtils.getHistoryNameList();

        if(mAppHistoryNameList != null && mAppHistoryNameList.size() != 0) {
            mHistoryButton.setEnabled(true);
            mHistoryButtonMask.setEnabled(true);
        }
        else {
            mHistoryButton.setEnabled(false);
            mHistoryButtonMask.setEnabled(false);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_onResume_out ");
    }


    /**
     * check if SNS button is enabled
     * @return true if Twitter is on or publish permission is granted; otherwise, false.
     */
    public boolean isSNSButtonEnabled(){
        ExtScreenHelper.ExtLog_Debug("MainActivity_isSNSButtonEnabled_in ");
        boolean isSNSEnabled = false;

        isSNSEnabled = SNSSetting.hasPublishPermission();

          if(TwitterLogin.isTwitterOn(this)){
              {
            	  isSNSEnabled = true;
              }
          }

        ExtScreenHelper.ExtLog_Debug("MainActivity_isSNSButtonEnabled_out ");
        return isSNSEnabled;
    }


    /**********************************UI related***************************************/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		ExtScreenHelper.ExtLog_Debug("MainActivity_onKeyDown_in ");
		// Back is always consumed: while editing it cancels the edit, otherwise it asks to exit.
		// Menu opens the same popups as the menu button and then falls through to the default
		// handling.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
            if(scrollLayout.getEditStatus())
            {
	            /*
	             * In editing mode, key back restores the fav apps and, if a page was
	             * added to the scroll layout, removes it with removeViewAt().
	             * */
            	restoreFavAppName();
            	int i = mFavAppIconArea.getDestinationIndexForScroll();
            	// The bounds check skips removal when no page was added or the index is past the
            	// last child.
            	if(i != -1 && i < scrollLayout.getChildCount()) {
    				//if view isn't clear, can't be removed.
					scrollLayout.getChildAt(i).clearAnimation();
            		scrollLayout.removeViewAt(i);
            	}
            	restoreScrollAppOrder();
				onCancelEidt();
				onFavAreaEditEnd();
            }
            else
            {
            	showDialog(DIALOG_CONFIRM);
            }
		 	return true;
		}
		if(keyCode==KeyEvent.KEYCODE_MENU){
            if(scrollLayout.getEditStatus()) {
            	if(!scrollLayout.isOnDrag()){
            		initDoneWindow();

            	}
            } else {
                initMenuWindow();
            }
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_onKeyDown_out ");
        return super.onKeyDown(keyCode, event);
    }


    /**==================================================================================
     * Create the confirm dialog.
     * =================================================================================*/
    @Override
    protected Dialog onCreateDialog(int id) {
       // Legacy managed dialogs: each id is built once and cached until removeDialog. The
       // listeners added here continue the startup dialog chain when a dialog is cancelled, and
       // set the show flags read elsewhere.
       ExtScreenHelper.ExtLog_Debug("MainActivity_onCreateDialog_in ");

       Dialog dialog = null;
       switch(id) {
           case DIALOG_CONFIRM:
                dialog = createConfirmDialog(DIALOG_CONFIRM);
               break;
           case DIALOG_VK_CAUTION:
                dialog = createConfirmDialog(DIALOG_VK_CAUTION);
               dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
               {

                   @Override
                   public void onDismiss(DialogInterface dialog) {
                       isShowVkCaution = false;
                   }
               });
               dialog.setOnShowListener(new DialogInterface.OnShowListener()
               {
                   @Override
                   public void onShow(DialogInterface arg0) {
                       isShowVkCaution = true;
                   }

               });
               // Cancelling the keyboard caution moves on to the next startup dialog in the same
               // order onCreate uses.
               dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    if (isLinePopUpDialogNeedShow()) {
                        showDialog(DIALOG_LINE_POP_UP);
                    }
                    else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH &&
                            !FunctionSupport.isUsageStatsAllowed(MainActivity.this)
                            && FunctionSupport.isOption()){
                        showDialog(DIALOG_USAGE_STATS_SETTING);
                    }
                    else if (FunctionSupport.pIsFHDeviceMode()) {
                        if (isLaunchedThroughDialogNeedShow()) {
                            showDialog(DIALOG_CONFIRM_LAUNCHERTHROUGH);
                        }
                    } else {
                      if (isConfirmRegionNeedShow()) {
                        showDialog(DIALOG_CONFIRM_REGION);
                      } else if (isLaunchedThroughDialogNeedShow()) {
                        showDialog(DIALOG_CONFIRM_LAUNCHERTHROUGH);
                      }
                    }
                  }
               });
               break;
           case DIALOG_CONFIRM_DRIVING:
                dialog = createConfirmDialog(DIALOG_CONFIRM_DRIVING);
               break;
           case DIALOG_CONFIRM_REGION:
                dialog = createConfirmDialog(DIALOG_CONFIRM_REGION);
               dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
               {
                   @Override
                   public void onDismiss(DialogInterface dialog) {
                       isShowRegion = false;
                   }
               });

               dialog.setOnShowListener(new DialogInterface.OnShowListener()
               {

                   @Override
                   public void onShow(DialogInterface dialog) {
                       isShowRegion = true;
                   }
               });
                  break;
           case DIALOG_PROGRESS:
                 dialog = createProgressDialog();
               break;

           case DIALOG_CONFIRM_NOGPS:
                dialog = createConfirmDialog(DIALOG_CONFIRM_NOGPS);
               // Cancelling without a choice releases the launch debounce, so the app can be
               // tapped again.
               dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
               {

                   @Override
                   public void onCancel(DialogInterface dialog) {
                       mIsBtnClicked = false;
                   }
               });
               break;
           case DIALOG_CONFIRM_DDN_SOUND_RECOG:
                dialog = createConfirmDialog(DIALOG_CONFIRM_DDN_SOUND_RECOG);
               dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
               {

                   @Override
                   public void onCancel(DialogInterface dialog) {
                       mIsBtnClicked = false;
                   }
               });
               break;
           case DIALOG_CONFIRM_DRIVING_CAUTION:
                dialog = createConfirmDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
               break;

           case DIALOG_VK_CHANGE_CAUTION:
                dialog = createConfirmDialog(DIALOG_VK_CHANGE_CAUTION);
               dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
               {

                   @Override
                   public void onDismiss(DialogInterface dialog) {
                       isShowVkChangeCaution = false;
                   }
               });
               dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                   @Override
                   public void onShow(DialogInterface dialog) {
                       isShowVkChangeCaution = true;
                   }

               });
               break;
           case DIALOG_LINE_POP_UP:
              dialog = createConfirmDialog(DIALOG_LINE_POP_UP);
              dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    // If show phone device support dialog now, then don't show dialog LAUNCHER_ACTIVE and APP_CHANGE_CONFIRM
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH &&
                            !FunctionSupport.isUsageStatsAllowed(MainActivity.this)
                            && FunctionSupport.isOption()){
                        showDialog(DIALOG_USAGE_STATS_SETTING);
                    }
                    else if (FunctionSupport.pIsFHDeviceMode()) {
                        if (isLaunchedThroughDialogNeedShow()) {
                            showDialog(DIALOG_CONFIRM_LAUNCHERTHROUGH);
                        }
                    } else {
                      if (isConfirmRegionNeedShow()) {
                        showDialog(DIALOG_CONFIRM_REGION);
                      } else if (isLaunchedThroughDialogNeedShow()) {
                        showDialog(DIALOG_CONFIRM_LAUNCHERTHROUGH);
                      }
                    }
                  }
              });
                 break;
           case DIALOG_CONFIRM_LAUNCHERTHROUGH:
               dialog = createConfirmDialog(DIALOG_CONFIRM_LAUNCHERTHROUGH);
               dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
               {
                   @Override
                   public void onDismiss(DialogInterface dialog) {
                       isShowLauncherThrough = false;
                   }
               });

               dialog.setOnShowListener(new DialogInterface.OnShowListener()
               {

                   @Override
                   public void onShow(DialogInterface dialog) {
                       isShowLauncherThrough = true;
                   }
               });
               break;
           case DIALOG_USAGE_STATS_SETTING:
               dialog = createConfirmDialog(DIALOG_USAGE_STATS_SETTING);
               dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (FunctionSupport.pIsFHDeviceMode()) {
                        if (isLaunchedThroughDialogNeedShow()) {
                            showDialog(DIALOG_CONFIRM_LAUNCHERTHROUGH);
                        }
                    } else {
                        if (isConfirmRegionNeedShow()) {
                            showDialog(DIALOG_CONFIRM_REGION);
                        } else if (isLaunchedThroughDialogNeedShow()) {
                            showDialog(DIALOG_CONFIRM_LAUNCHERTHROUGH);
                        }
                    }
                }
                });
             break;
           default:
               dialog = createConfirmDialog(id);
               break;
       }

       ExtScreenHelper.ExtLog_Debug("MainActivity_onCreateDialog_out ");

       return dialog;
    }


    protected Dialog createConfirmDialog(int id) {
        // Builds an alert for each dialog id; from API 28 a custom theme is used. An id without a
        // case gets an alert with no content.
        ExtScreenHelper.ExtLog_Debug("MainActivity_createConfirmDialog_in ");
        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
        }else {
            builder = new AlertDialog.Builder(this);
        }
        
        switch (id) {
            // Exit: saves the icon size choice, stops both kits, finishes all tracked activities
            // and ends the process with System.exit.
            case DIALOG_CONFIRM:
                builder.setTitle(R.string.STR_01_01_01_ID_12);
                builder.setMessage(R.string.STR_01_01_01_ID_11);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_06,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences
                                        spSession = getSharedPreferences(
                                                "setting_infos", MODE_PRIVATE);
                                spSession
                                        .edit()
                                        .putBoolean(
                                                "VIEWSTATUS",
                                                mBigView)
                                        .apply();
                                dialog.dismiss();
                                PioneerKit.pStopPioneerKit(
                                        getApplicationContext(),
                                        RequiredListener.Instance());
                                AAM2Kit.pStopAAM2Kit(
                                        getApplicationContext(),
                                        AAM2RequiredListener.Instance());
                                AppRadiaoLauncherApp app = (AppRadiaoLauncherApp) getApplicationContext();
                                app.finishAll();
                                System.exit(0);
                            }
                        });
                builder.setNegativeButton(R.string.STR_01_01_01_ID_07,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            // Positive opens the system input method picker.
            case DIALOG_VK_CHANGE_CAUTION:
                builder.setTitle(R.string.STR_01_01_01_ID_21);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setMessage(R.string.STR_01_01_01_ID_17);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_06,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                InputMethodManager manager = ((InputMethodManager) MainActivity.this
                                        .getSystemService(INPUT_METHOD_SERVICE));
                                if (manager != null)
                                    manager.showInputMethodPicker();
                            }
                        });
                builder.setNegativeButton(R.string.STR_01_01_01_ID_07,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            case DIALOG_CONFIRM_DRIVING:
            case DIALOG_CONFIRM_DRIVING_CAUTION:
                builder.setMessage(R.string.STR_01_01_01_ID_15);
                builder.setTitle(R.string.STR_01_01_01_ID_10);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_06,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            
            // Positive: while mIsParking and misUsedInJP hold, it shows the driving caution;
            // otherwise it sets the region from the SIM country, or marks first_flag when there is
            // none, and opens recommendations.
            case DIALOG_CONFIRM_REGION:
                builder.setTitle(R.string.STR_01_01_01_ID_21);
                builder.setMessage(R.string.STR_01_01_01_ID_09);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_06,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent intent;
                                String country_iso;
                                dialog.dismiss();
                                if (mIsParking && misUsedInJP) {
                                    showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
                                } else {
                                    country_iso = telManager.getSimCountryIso();
                                    if (!country_iso.equals("")) {
                                        Recommend.setKeyValue(MainActivity.this,
                                                "region_value",
                                                country_iso.toUpperCase());
                                        Recommend.setKeyFlag(MainActivity.this,
                                                "first_flag", false);
                                        Recommend.setKeyFlag(MainActivity.this,
                                                "region_flag", true);
                                        appInfo.setRegion(country_iso
                                                .toUpperCase());
                                    } else {
                                        Recommend.setKeyFlag(MainActivity.this,
                                                "first_flag", true);
                                    }
                                    intent = new Intent();
                                    intent.setClass(getApplicationContext(),
                                            CategoryList.class);
                                    startActivity(intent);
                                }
                            }
                        });
                break;
            // The checkbox stores vkcautionshow as the opposite of its tick, so ticking suppresses
            // the caution next time. Positive continues the startup chain from the line popup on.
            case DIALOG_VK_CAUTION:
                builder.setTitle(R.string.STR_01_01_01_ID_21);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_06,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                if (isLinePopUpDialogNeedShow()) {
                                 
                                    showDialog(DIALOG_LINE_POP_UP);
                                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH
                                        && !FunctionSupport.isUsageStatsAllowed(MainActivity.this)
                                        && FunctionSupport.isOption()) {
                                    showDialog(DIALOG_USAGE_STATS_SETTING);
                                } else {
                         
                                    if (FunctionSupport.pIsFHDeviceMode()) {
                                        if (isLaunchedThroughDialogNeedShow()) {
                                            showDialog(DIALOG_CONFIRM_LAUNCHERTHROUGH);
                                        }
                                    } else {
                                        if (isConfirmRegionNeedShow()) {
                                            showDialog(DIALOG_CONFIRM_REGION);
                                        } else if (isLaunchedThroughDialogNeedShow()) {
                                            showDialog(DIALOG_CONFIRM_LAUNCHERTHROUGH);
                                        }
                                    }
                                }
                            }
                        });
                LayoutInflater inflate = LayoutInflater.from(this);
                View view = inflate.inflate(
                        R.layout.alertdialog, null);
                final CheckBox cBox = (CheckBox) view.findViewById(
                        R.id.checkBox1);
                cBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences
                                spSession = getSharedPreferences(
                                        "jp.selvedex.mbg.appradio.AppRadioLauncher.screen.vkcaution",
                                        MODE_PRIVATE);
                        spSession
                                .edit()
                                .putBoolean(
                                        "vkcautionshow",
                                        cBox.isChecked() ? false : true)
                                .apply();
                    }
                });
                TextView tv1 = (TextView) view
                        .findViewById(R.id.textView1);
                tv1.setText(R.string.STR_01_01_01_ID_18);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setView(view);
                break;
            // The checkbox stores LINE_POP_UP as ticked, and isLinePopUpDialogNeedShow returns its
            // negation, so ticking stops the popup at later starts.
            case DIALOG_LINE_POP_UP:
                builder.setTitle(R.string.STR_01_01_01_ID_24);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_26,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !FunctionSupport.isUsageStatsAllowed(MainActivity.this)
                                        && FunctionSupport.isOption()) {
                                    showDialog(DIALOG_USAGE_STATS_SETTING);
                                } else {
                                    if (FunctionSupport.pIsFHDeviceMode()) {
                                        if (isLaunchedThroughDialogNeedShow()) {
                                            showDialog(DIALOG_CONFIRM_LAUNCHERTHROUGH);
                                        }
                                    } else {
                                        if (isConfirmRegionNeedShow()) {
                                            showDialog(DIALOG_CONFIRM_REGION);
                                        } else if (isLaunchedThroughDialogNeedShow()) {
                                            showDialog(DIALOG_CONFIRM_LAUNCHERTHROUGH);
                                        }
                                    }
                                }
                            }
                        });
                LayoutInflater inflateForLinePopUpAlertDialog = LayoutInflater
                        .from(this);
                View viewForLinePopUpAlertDialog = inflateForLinePopUpAlertDialog
                        .inflate(R.layout.alert_dialog_for_line_pop_up, null);
                final CheckBox checkBoxForLinePopUp = (CheckBox) viewForLinePopUpAlertDialog
                        .findViewById(R.id.checkbox_for_line_poup);
                checkBoxForLinePopUp
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                spBudge = getSharedPreferences("setting_infos",
                                        MODE_PRIVATE);
                                spBudge.edit()
                                        .putBoolean("LINE_POP_UP", isChecked)
                                        .apply();

                            }
                        });
                TextView tvForLinePopUp = (TextView) viewForLinePopUpAlertDialog
                        .findViewById(R.id.message_for_line_poup);
                tvForLinePopUp.setText(R.string.STR_01_01_01_ID_40);
                checkBoxForLinePopUp.setText(R.string.STR_01_01_01_ID_19);
                builder.setView(viewForLinePopUpAlertDialog);
                break;
            case DIALOG_CONFIRM_SNS_ACCOUNT_SETTING:
                builder.setTitle(R.string.STR_01_01_01_ID_24);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setMessage(R.string.STR_01_01_01_ID_25);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_26,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                startActivity(new Intent(MainActivity.this, SNSSetting.class));
                            }
                        });
                break;
                
  // isDOP selects the message variant; OK releases the launch debounce.
  case DIALOG_CONFIRM_NOGPS:
                if (AppRadiaoLauncherApp.isDOP()) {
                    builder.setTitle(R.string.STR_01_01_01_ID_34);
                    builder.setMessage(R.string.STR_01_01_01_ID_35_01);
                    builder.setPositiveButton(R.string.STR_01_01_01_ID_36,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mIsBtnClicked = false;
                                }
                            });
                    builder.setIcon(R.drawable.message_icon_check);
                } else {
                    builder.setTitle(R.string.STR_01_01_01_ID_34);
                    builder.setMessage(R.string.STR_01_01_01_ID_35);
                    builder.setPositiveButton(R.string.STR_01_01_01_ID_36,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mIsBtnClicked = false;
                                }
                            });
                    builder.setIcon(R.drawable.message_icon_check);
                }
                break;

            // OK launches the DDN_PACKAGE_NAME package with new-task flags and records it in
            // history.
            case DIALOG_CONFIRM_DDN_SOUND_RECOG:
                if (AppRadiaoLauncherApp.isDOP()) {
                    builder.setTitle(R.string.STR_01_01_01_ID_37);
                    builder.setMessage(R.string.STR_01_01_01_ID_38_01);
                    builder.setPositiveButton(R.string.STR_01_01_01_ID_39,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mIsBtnClicked = false;
                                    Intent intent = getPackageManager()
                                            .getLaunchIntentForPackage("jp.docomoDriveNet.navi");
                                    mAppHistoryUtils.addHistroyItem("jp.docomoDriveNet.navi");
                                    startApps(intent, true);
                                }
                            });
                    builder.setIcon(R.drawable.message_icon_check);
                } else {
                    builder.setTitle(R.string.STR_01_01_01_ID_37);
                    builder.setMessage(R.string.STR_01_01_01_ID_38);
                    builder.setPositiveButton(R.string.STR_01_01_01_ID_39,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mIsBtnClicked = false;
                                    Intent intent = getPackageManager()
                                            .getLaunchIntentForPackage("jp.docomoDriveNet.navi");
                                    mAppHistoryUtils.addHistroyItem("jp.docomoDriveNet.navi");
                                    startApps(intent, true);
                                }
                            });
                    builder.setIcon(R.drawable.message_icon_check);
                }
                break;
                
            // OK stores launchedthrough as true, after which isLaunchedThroughDialogNeedShow
            // returns false.
            case DIALOG_CONFIRM_LAUNCHERTHROUGH:
                builder.setTitle(R.string.STR_01_01_01_ID_46);
                builder.setMessage(R.string.STR_01_01_01_ID_44);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_45,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                SharedPreferences
                                        spSession = MainActivity.this.getSharedPreferences(
                                                "setting_infos",
                                                MODE_PRIVATE);
                                spSession.edit()
                                        .putBoolean("launchedthrough", true)
                                        .apply();
                            }
                        });
                break;
           // Not cancelable, so back or an outside tap cannot close it; the button opens the usage
           // access settings.
           case DIALOG_USAGE_STATS_SETTING:
                builder.setTitle(R.string.STR_01_01_01_ID_47);
                builder.setMessage(R.string.STR_01_01_01_ID_48);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_49,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                break;
        }
        AlertDialog result = builder.create();
        ExtScreenHelper.ExtLog_Debug("MainActivity_createConfirmDialog_out ");
        return result;
    }


    /**
     * Cancelling this progress dialog kills the process.
     */
    protected Dialog createProgressDialog() {
        ExtScreenHelper
                .ExtLog_Debug("MainActivity_createProgressDialog_in ");
        ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                android.os.Process.killProcess(android.os.Process
                        .myPid());
            }
        });
        progress.setTitle(R.string.load);
        ExtScreenHelper
                .ExtLog_Debug("MainActivity_createProgressDialog_out ");
        return progress;
    }


    /**
     * Sets the indicator to the first of pageNum pages.
     */
    private void initPageView(int pageNum) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_initPageView_in ");
        if (mPageView != null) {
            mPageView.setTotalPage(pageNum);
            mPageView.setCurrentPage(0);
            mPageView.invalidate();
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_initPageView_out ");
    }


    /**
     * Clamps snum to the last page; snum 5 with num 3 shows page 2 (the third). The static
     * mCurrentScreen changes only when mPageView exists, so with no indicator it keeps its old
     * value.
     */
    public void onScreenChange(int snum, int num) {
        ExtScreenHelper
                .ExtLog_Debug("MainActivity_onScreenChange_in ");

        if (mPageView != null) {
            // With num 0, snum becomes max(-1, 0) = 0.
            if (snum > num - 1) {
                snum = Math.max(num - 1, 0);
            }
            mPageView.setTotalPage(num);
            mPageView.setCurrentPage(snum);
            mPageView.invalidate();
            MainActivity.mCurrentScreen = snum;
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_onScreenChange_out ");
    }


    /**
     * Returns a bitmap 2h + 14 tall: the original, a 14-pixel gap, the upside-down copy, then a
     * DST_IN gradient fading that copy's alpha from 0x80 to 0. Example h 100: result 214 tall,
     * gradient from y 100 to 214 + 14 - 66 = 162, fully transparent below. Both new bitmaps go
     * into mBitmapList, so initUI or onDestroy recycles them.
     */
    public Bitmap createReflectionImageWithOrigin(Bitmap bitmap) {
        ExtScreenHelper
                .ExtLog_Debug("MainActivity_createReflectionImageWithOrigin_in ");
        // gap in pixels between the image and its mirrored reflection
        final int reflectionGap = 14;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap reflectionImage = null;

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        Bitmap reflectionBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
                height, matrix, false);
         mBitmapList.add(reflectionBitmap);

        reflectionImage = Bitmap.createBitmap(width, (height + height
                + reflectionGap), Bitmap.Config.ARGB_8888);
        mBitmapList.add(reflectionImage);
        Canvas canvas = new Canvas(reflectionImage);

        canvas.drawBitmap(bitmap, 0, 0, null);
        Paint defaultPaint = new Paint();
        defaultPaint.setColor(0);
        canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

        canvas.drawBitmap(reflectionBitmap, 0, height + reflectionGap, null);

        Paint paint = new Paint();
        LinearGradient shader = new LinearGradient(0, reflectionBitmap
                .getHeight(), 0, reflectionImage.getHeight() + reflectionGap
                - reflectionBitmap.getHeight() * 2 / 3, 0x80ffffff, 0x00ffffff,
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
       
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height, width, reflectionImage.getHeight()
                + reflectionGap, paint);

        ExtScreenHelper
                .ExtLog_Debug("MainActivity_createReflectionImageWithOrigin_out ");

        return reflectionImage;
    }


    /**
     * Draws the drawable at its intrinsic size into a bitmap, ARGB_8888 unless it is opaque.
     * Drawables without an intrinsic size report -1, which createBitmap rejects. The bitmap goes
     * into mBitmapList.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_drawableToBitmap_in ");
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        bitmap.eraseColor(0);
        mBitmapList.add(bitmap);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        ExtScreenHelper.ExtLog_Debug("MainActivity_drawableToBitmap_out ");
        return bitmap;
    }


    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_bitmapToDrawable_in ");
        BitmapDrawable bd = new BitmapDrawable(bitmap);
        ExtScreenHelper.ExtLog_Debug("MainActivity_bitmapToDrawable_out ");
        return bd;
    }


    /**
     * Scales to the icon size of the resolution index; cases that set one side keep the other
     * default, so index 0 gives 120 by 128 and index 2 gives 144 by 144. Example: a 96 by 96 icon
     * at index 3 scales by 2 to 192 by 192. The result goes into mBitmapList.
     */
    protected Bitmap scaleImg(Bitmap bm) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleImg_in ");
        // target icon size depends on the screen resolution
        int newWidth = 144;
        int newHeight = 128;
        switch (ScreenInfo.SCREEN_RESOULUTION) {
            case 0:

                newWidth = 120;
                break;

            case 1:

                newWidth = 128;
                break;

            case 2:

                newHeight = 144;
                break;

            case 3:

                newWidth = 192;
                newHeight = 192;
                break;

            case 4:

                newWidth = 177;
                newHeight = 192;
                break;

            case 5:

                newWidth = 288;
                newHeight = 275;
                break;

            case 6:

                newWidth = 269;
                newHeight = 288;
                break;

            default:
                newWidth = DensityUtil.dip2px(this, 88.5f);
                newHeight = DensityUtil.dip2px(this, 96f);
                break;
        }

        int width = bm.getWidth();
        int height = bm.getHeight();

        // 计算缩放率，新尺寸除原始尺寸
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resized = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        mBitmapList.add(resized);

        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleImg_out ");
        return resized;
    }


    /**
     * Full rebuild: names first, then the calendar bitmap, then the scroller that uses both.
     */
    public void refreshScreen() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_refreshScreen_in ");
        this.getApps();
        this.setCalendarIcon();
        this.initUI();
        ExtScreenHelper.ExtLog_Debug("MainActivity_refreshScreen_out ");
    }


    public static MainActivity getInstance() {
        return mMainActivity;

    }


    /**
     * Leaves edit mode discarding changes. Callers restore appsNames and the favourites before
     * calling, so initUI rebuilds the old order.
     */
    private void onCancelEidt() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_onCancelEidt_in ");
        mFavAppNameToBitmapIdPair.clear();
        scrollLayout.onViewChanged();
        this.initUI();
        scrollLayout.onEditStatus(false);
        mHistoryButton.setVisibility(View.VISIBLE);
        mHistoryButtonMask.setVisibility(View.VISIBLE);
        mBtDone.setVisibility(View.GONE);
        mMenubutton.setVisibility(View.VISIBLE);
        ExtScreenHelper.ExtLog_Debug("MainActivity_onCancelEidt_out ");
    }


    /**
     * Keeps the edited order. getAppsOrder gives, for each new position, the old index into
     * appsNames: [A, B, C] with [2, 0, 1] becomes [C, A, B]. The order is saved, positions
     * rebuilt, the screen rebuilt, and AppSortIsChange set so region changes stop re-sorting.
     */
    private void onConfirmEidt() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_onConfirmEidt_in ");
        mFavAppNameToBitmapIdPair.clear();

        int[] newAppSelector = scrollLayout.getAppsOrder();
        appList.clear();
        for (int i = 0; i < newAppSelector.length; i++)
        {
            appList.add(appsNames[newAppSelector[i]]);
            ExtScreenHelper.ExtLog_Debug("onConfirmEidt :" + appsNames[newAppSelector[i]] + ", apporder:"
                            + newAppSelector[i]);
        }

        AppManager.savePackageNames(this, appList);
        final int num = appList.size();
        appsNames = new String[num];
        for (int i = 0; i < appList.size(); i++) {
            appsNames[i] = (String) appList.get(i);
        }
        appNamePos.clear();
        for (int i = 0; i < appsNames.length; i++) {
            appNamePos.put(appsNames[i], new Integer(i));
        }
        scrollLayout.onViewChanged();
        this.initUI();
        scrollLayout.onEditStatus(false);
        // getInstance is null while paused, so the extra refreshScreen runs only when this screen
        // is in front.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().refreshScreen();
        }
        mHistoryButton.setVisibility(View.VISIBLE);
        mHistoryButtonMask.setVisibility(View.VISIBLE);
        mBtDone.setVisibility(View.GONE);
        mMenubutton.setVisibility(View.VISIBLE);
        SharedPreferences m_p = getSharedPreferences("File.AppSortIsChange", MODE_PRIVATE);
        SharedPreferences.Editor ed = m_p.edit();
        ed.putBoolean("AppSortIsChange", true);
        ed.apply();
        ExtScreenHelper.ExtLog_Debug("MainActivity_onConfirmEidt_out ");
    }


    /**
     * 触摸 事件.
     *
     * @param v the v
     * @param event the event
     */
    public void onImageTouchListenner(View v, MotionEvent event) {
        // The view id indexes mIamgeViewList. Down dims the icon to alpha 150, moving outside
        // keeps it dimmed, and any other action restores 255.
        ExtScreenHelper.ExtLog_Debug("MainActivity_onImageTouchListenner_in ");
        if (mIamgeViewList.size() == 0) {
            return;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIamgeViewList.get(v.getId()).getBackground().setAlpha(150);
                mIamgeViewList.get(v.getId()).invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                Point point = new Point();
                v.getGlobalVisibleRect(this.rect, point);
                if (!(this.rect.contains((int) event.getRawX(), (int) event.getRawY()))) {
                    mIamgeViewList.get(v.getId()).getBackground().setAlpha(150);
                    mIamgeViewList.get(v.getId()).invalidate();

                }
                break;

            default:
                mIamgeViewList.get(v.getId()).getBackground().setAlpha(255);
                mIamgeViewList.get(v.getId()).invalidate();
                break;
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_onImageTouchListenner_out ");

    }


    @Override
    public void onReceiveParkingInfo(boolean parking) {

        // mIsParking takes the negation of the flag. When it becomes true during editing, all
        // three layouts finish their drag and the edit is confirmed; if the keyboard-change dialog
        // is open it is swapped for the driving dialog. When false, the driving dialogs are
        // removed.
        ExtScreenHelper.ExtLog_Debug("MainActivity_onReceiveParkingInfo_in ");
        mIsParking = !parking;

        if (mIsParking) {// parking
            // exit edit mode before transform
            if (scrollLayout.getEditStatus()) {
                if (mFavAppIconAreaLast != null) {
                    mFavAppIconAreaLast.DropDone();
                }
                if (mFavAppIconArea != null) {
                    mFavAppIconArea.DropDone();
                }
                if (scrollLayout != null) {
                    scrollLayout.DropDone();
                }
                onConfirmEidt();
                this.onFavAreaEditEnd();
                this.closeOptionsMenu();
            } else if (this.isShowVkChangeCaution) {
                this.removeDialog(DIALOG_VK_CHANGE_CAUTION);
                this.showDialog(DIALOG_CONFIRM_DRIVING);

            }
        }
        else {
            this.removeDialog(DIALOG_CONFIRM_DRIVING);
            this.removeDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_onReceiveParkingInfo_out ");

    }



    public void openDrivingCautionMessage() {

        showDialog(DIALOG_CONFIRM_DRIVING);
    }


    public static boolean getParkingInfo() {

        return mIsParking;
    }



    public void onOverScroll(boolean headerExpand, float scrollDistance) {
        // A positive distance sizes the first edge and glow pair, a negative one the second pair
        // using the distance's magnitude; with no expansion all four are hidden.
        ExtScreenHelper.ExtLog_Debug("MainActivity_onOverScroll_in ");
        if (!headerExpand) {
            overscrollGlow.setVisibility(View.INVISIBLE);
            overscrollEdge.setVisibility(View.INVISIBLE);
            underscrollEdge.setVisibility(View.INVISIBLE);
            underscrollGlow.setVisibility(View.INVISIBLE);
        } else if (scrollDistance > 0) {
            scaleEdges(overscrollEdge, overscrollGlow, scrollDistance);
            overscrollGlow.setVisibility(View.VISIBLE);
            overscrollEdge.setVisibility(View.VISIBLE);
            overscrollGlow.bringToFront();
            overscrollEdge.bringToFront();
        } else {
            scaleEdges(underscrollEdge, underscrollGlow, -scrollDistance);
            underscrollEdge.setVisibility(View.VISIBLE);
            underscrollGlow.setVisibility(View.VISIBLE);
            underscrollEdge.bringToFront();
            underscrollGlow.bringToFront();
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_onOverScroll_out ");

    }


    /**
     * Scale edges.
     *
     * @param left the left
     * @param right the right
     * @param distance the distance
     */
    private static void scaleEdges(ImageView left, ImageView right, float distance) {
        // The edge gets distance / 20 capped at 11 and the glow distance / 2 capped at 93.
        // Example: 100 gives 5 and 50; 400 gives 20 and 200, capped to 11 and 93.
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleEdges_in ");
        float rightDistance = distance / 20;
        float leftDistance = distance / 2;
        if (leftDistance > 93)
            leftDistance = 93;

        if (rightDistance > 11)
            rightDistance = 11;

        setwidth(left, rightDistance);
        setwidth(right, leftDistance);
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleEdges_out ");
    }


    /**
     * Setwidth.
     *
     * @param right the right
     * @param distance the distance
     */
    private static void setwidth(ImageView right, float distance) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_setwidth_in ");
        // The float width is truncated, so 4.9 becomes 4.
        ViewGroup.LayoutParams layoutParams = right.getLayoutParams();
        layoutParams.width = (int) distance;
        right.setLayoutParams(layoutParams);
        ExtScreenHelper.ExtLog_Debug("MainActivity_setwidth_out ");
    }


    private Bitmap getBitmap(String mFilePath) {
        // decodeFile returns null when the file is missing or cannot be decoded.
        ExtScreenHelper.ExtLog_Debug("MainActivity_getBitmap_in ");
        // 根据路径获得Bitmap图片
        Bitmap bitmap = BitmapFactory.decodeFile(mFilePath);
        ExtScreenHelper.ExtLog_Debug("MainActivity_getBitmap_out ");
        return bitmap;

    }


    private void setWallpaper() {
        // Applies the saved wallpaper. Keys without suffix are used in list mode 1, _AAM2 keys
        // otherwise. Type 0 picks built-in 0 to 5 and type 1 a user image; other types change
        // nothing.
        ExtScreenHelper.ExtLog_Debug("MainActivity_setWallpaper_in ");
        if (setting == null) {
            setting = getSharedPreferences("setting_infos", MODE_PRIVATE);
        }
        int type;
        if (appInfo.getmAppListMode() == 1) {
            type = setting.getInt("BACKGROUND_TYPE", 0);
        } else {
            type = setting.getInt("BACKGROUND_TYPE_AAM2", 0);
        }
        if (type == 0) {// use pioneer back ground
            int back = 0;
            if (appInfo.getmAppListMode() == 1) {
                back = setting.getInt("BACKGROUND", 0);
            } else {
                back = setting.getInt("BACKGROUND_AAM2", 0);
            }
            mBackgroundIamge.setVisibility(View.GONE);
            // The same built-in is not reloaded. Otherwise the old bitmap is recycled first;
            // Bitmapcut then crops the decoded one and leaves the result in mBackGroundBitmap,
            // from which the drawable is built.
            if (back != mBackGroundNo) {
                if (null != mBackGroundBitmap && !mBackGroundBitmap.isRecycled()) {
                    mBackGroundBitmap.recycle();
                    mBackGroundBitmap = null;

                }
                if (back == 0) {
                    mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                    R.drawable.background_a);
                    Bitmapcut(mBackGroundBitmap, 0);
                    bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                    mLayout.setBackgroundDrawable(bgDrawable);
                    mBackGroundNo = back;
                } else if (back == 1) {
                    mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                    R.drawable.background_b);

                    Bitmapcut(mBackGroundBitmap, 0);
                    bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                    mLayout.setBackgroundDrawable(bgDrawable);
                    mBackGroundNo = back;

                } else if (back == 2) {
                    if (AppRadiaoLauncherApp.isDOP()) {
                        mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                        R.drawable.background_c_dop);
                    } else {
                        mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                        R.drawable.background_c);
                    }
                    Bitmapcut(mBackGroundBitmap, 0);
                    bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                    mLayout.setBackgroundDrawable(bgDrawable);
                    mBackGroundNo = back;

                } else if (back == 3) {
                    if (AppRadiaoLauncherApp.isDOP()) {
                        mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                        R.drawable.background_d_dop);
                    } else {
                        mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                        R.drawable.background_d);
                    }
                    Bitmapcut(mBackGroundBitmap, 0);
                    bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                    mLayout.setBackgroundDrawable(bgDrawable);

                    mBackGroundNo = back;

                } else if (back == 4) {
                    mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                    R.drawable.background_e);

                    Bitmapcut(mBackGroundBitmap, 0);
                    bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                    mLayout.setBackgroundDrawable(bgDrawable);
                    mBackGroundNo = back;

                } else if (back == 5) {
                    mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                    R.drawable.background_f);

                    Bitmapcut(mBackGroundBitmap, 0);
                    bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                    mLayout.setBackgroundDrawable(bgDrawable);
                    mBackGroundNo = back;

                }

            }
        } else if (type == 1) {// use user's background
            String bitmapPath;
            int fillType;
            if (appInfo.getmAppListMode() == 1) {
                bitmapPath = setting.getString("IMAGE_PATH", "");
                fillType = setting.getInt("FILL_TYPE", 0);
            } else {
                bitmapPath = setting.getString("IMAGE_PATH_AAM2", "");
                fillType = setting.getInt("FILL_TYPE_AAM2", 0);
            }

            // The user image is reloaded on every call; an empty path falls back to built-in 0.
            if (bitmapPath != null && !bitmapPath.equals("")) {
                if (null != mBackGroundBitmap && !mBackGroundBitmap.isRecycled()) {
                    mBackGroundBitmap.recycle();
                    mBackGroundBitmap = null;

                }
                bitmapUtil.recycleAllBitmap();

                Bitmap bitmap = bitmapUtil.getRawBitmap(bitmapPath, fillType);

                Bitmapcut(bitmap, fillType);
                if (null == mBackGroundBitmap || mBackGroundBitmap.isRecycled()) {
                    // Bitmapcut leaves mBackGroundBitmap null when the image could not be loaded;
                    // the method then stops.
                    return;
                }
                int widthd = mBackGroundBitmap.getWidth();
                int heightd = mBackGroundBitmap.getHeight();

                bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                mLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                mBackgroundIamge.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = mBackgroundIamge.getLayoutParams();
                lp.width = widthd;
                lp.height = heightd;
                mBackgroundIamge.setLayoutParams(lp);

                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) mBackgroundIamge
                                .getLayoutParams();
                int left = 0;
                int top = 0;
                // center the image when it is smaller than the background area
                if (widthd < this.backgroundWidth) {
                    left = (this.backgroundWidth - widthd) / 2;
                }

                if (heightd < this.backgroundHeight) {
                    top = (this.backgroundHeight - heightd) / 2;
                }
                if (margin != null) {
                    margin.leftMargin = left;
                    margin.topMargin = top;
                    this.mBackgroundIamge.setLayoutParams(margin);
                }

                this.mBackgroundIamge.setBackgroundDrawable(bgDrawable);
                mBackGroundNo = -1;

            } else {// default 0 back ground
                mBackgroundIamge.setVisibility(View.GONE);
                bgDrawable = this.getResources().getDrawable(R.drawable.background_a);
                mLayout.setBackgroundDrawable(bgDrawable);
                mBackGroundNo = 0;
            }

        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_setWallpaper_out ");
    }


    /**
     * Crops bitmap to the stored rectangle, scales it by type through bitmapUtil and stores the
     * result in mBackGroundBitmap. The input is recycled unless it is the result; a null or
     * recycled input does nothing.
     */
    public void Bitmapcut(Bitmap bitmap, int type) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_Bitmapcut_in ");
        if (null == bitmap || bitmap.isRecycled()) {
            return;
        }
        if (setting == null) {
            setting = getSharedPreferences("setting_infos", MODE_PRIVATE);
        }
        float bitmapX;
        float bitmapY;
        float bitmapWidth;
        float bitmapHeight;
        if (appInfo.getmAppListMode() == 1) {
            bitmapX = setting.getFloat("bitmapX", 0f);
            bitmapY = setting.getFloat("bitmapY", 0f);
            bitmapWidth = setting.getFloat("bitmapWidth", 0);
            bitmapHeight = setting.getFloat("bitmapHeight", 0);
        } else {
            bitmapX = setting.getFloat("bitmapX_AAM2", 0f);
            bitmapY = setting.getFloat("bitmapY_AAM2", 0f);
            bitmapWidth = setting.getFloat("bitmapWidth_AAM2", 0);
            bitmapHeight = setting.getFloat("bitmapHeight_AAM2", 0);
        }

        // A zero stored width or height means no crop was saved, so the whole image is used.
        if (0 == bitmapWidth || 0 == bitmapHeight) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
        this.bitmapUtil.setDisplayWidthAndHeight(backgroundWidth, backgroundHeight);
        ExtScreenHelper.ExtLog_Debug(backgroundWidth + "," + backgroundHeight);
        ExtScreenHelper.ExtLog_Debug(type + "");

        ExtScreenHelper.ExtLog_Debug(bitmapX + "," + bitmapY + "," + bitmapWidth + "," + bitmapHeight);
        int imageWidth = bitmap.getWidth();
        int imageHeigth = bitmap.getHeight();
        ExtScreenHelper.ExtLog_Debug(imageWidth + "," + imageHeigth);
        // Negative origins become 0, and a rectangle running past the image resets that axis to
        // the full image: on a 1000-wide image, x 300 and width 800 end at 1100, so x becomes 0
        // and width 1000.
        bitmapX = (bitmapX < 0) ? 0 : bitmapX;
        bitmapY = (bitmapY < 0) ? 0 : bitmapY;
        if ((int) (bitmapX + bitmapWidth) > imageWidth) {
            bitmapX = 0;
            bitmapWidth = imageWidth;
        }

        if ((int) (bitmapY + bitmapHeight) > imageHeigth) {
            bitmapY = 0;
            bitmapHeight = imageHeigth;
        }
        if (((int) bitmapX) >= 0 && ((int) bitmapY) >= 0) {
            // 裁剪bitmap
            Bitmap ranger = Bitmap.createBitmap(bitmap, (int) bitmapX, (int) bitmapY,
                            (int) bitmapWidth, (int) bitmapHeight);
            // createBitmap may return the source itself when the rectangle covers the whole image,
            // so it is recycled only when a copy was made; the same test guards the scaled result.
            if (ranger != bitmap) {
                bitmap.recycle();
            }

            mBackGroundBitmap = this.bitmapUtil.scaleAsFillType(ranger, type);
            if (mBackGroundBitmap != ranger) {
                ranger.recycle();
            }
            ExtScreenHelper.ExtLog_Debug("MainActivity_Bitmapcut_out ");
        }
    }


    /**
     * Redraws the favourite area. initFavouriteLayout resets every slot; then each favourite is
     * bound to a slot with its icon, reflection and click handler. One favourite uses slot 1, the
     * middle of the three-slot area; two use slots 0 and 1; three use 0 to 2. The id arrays hold
     * three slots.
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
            mIconViewIdFavAppNamePair.put(favAreaId, app_name);
            // The slot matching the scroller's empty icon id is the drag placeholder: it is hidden
            // and marked in the area.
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

                mFavouriteIconUpdateNumber = updateNumberView;
                mFavouriteIconUpdateMark = updateMarkView;
                // The count badge shows only when appInfo reports apps and the slot is not the
                // placeholder.
                if (appInfo.getAppsCount(this) == 0) {
                    updateNumberView.setVisibility(View.GONE);
                    updateMarkView.setVisibility(View.GONE);
                } else {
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
                // Third-party favourites are stored by package; the PackageInfo comes from mApks,
                // else from AppManager.
                final PackageManager manager = getPackageManager();
                PackageInfo info = null;
                boolean isFind = false;
                int k = mApks.size();
                for (int j = 0; j < k; ++j) {
                    if ((mApks.get(j).packageInfo).packageName.equals(app_name)) {
                        info = mApks.get(j).packageInfo;
                        isFind = true;
                    }
                }
                if (!isFind)
                    info = AppManager.getPackageInfoByPackageName(this, app_name);

                final String pkgName = info.applicationInfo.packageName;
                String iconName = appInfo.findFileNameByAppPGName(pkgName);
                ExtScreenHelper.ExtLog_Debug("refreshFavouriteApp pkgName:" + pkgName + ",iconName:" + iconName);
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

                // An icon that arrives later is applied only outside edit mode and only if the
                // slot still holds the same favourite. The slot index comes from the view id,
                // minus one with a single favourite; a mismatch is logged and ignored. A view id
                // not among the slots skips the check.
                imageGet = appInfo.getIconByAppPGName(this, pkgName, new AsyncImageLoader.ImageCallback() {
                    public void imageLoaded(Drawable imageDrawable, String childPkgNames, int position) {
                        if(imageDrawable == null){
                            return;
                        }

                        if(scrollLayout.getEditStatus()){
                            return;
                        }

                        boolean bValidPackage = true;
                        int viewId = imageViewForGet.getId();
                        int changedIndex = -1;
                        for(int i = 0, length = mFavAppIconViewId.length; i < length; i++){
                            if(viewId == mFavAppIconViewId[i]){
                                changedIndex = i;
                                break;
                            }
                        }

                        if(changedIndex != -1) {
                            // a single favourite sits in slot 1
                            if(mFavouriteAppNameList.size() == 1) changedIndex--;
                            if(changedIndex < 0 || changedIndex >= mFavouriteAppNameList.size()) {
                                return;
                            }
                            String fav_child_pkg_name = mFavouriteAppNameList.get(changedIndex);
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
     * Resource icon converted to a bitmap owned by mFavBitmapList and recycled at the next
     * initFavouriteLayout.
     */
    private Drawable setIcon(int id) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_setIcon_in ");
        Bitmap bitmap = mFavAppUtils.drawableToBitmap(getResources().getDrawable(id));
        mFavBitmapList.add(bitmap);
        ExtScreenHelper.ExtLog_Debug("MainActivity_setIcon_out ");
        return FavouriteAppUtils.bitmapToDrawable(bitmap);
    }


    /**
     * Hands out the shared calendar bitmap and adds it to mBitmapList, so the next initUI recycles
     * it; callers rebuild it when they find it recycled.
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


    public void recommendAppIconClicked() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_recommendAppIconClicked_in ");
        // Favourite tap on recommendations, ignored while the area is being edited. Driving is
        // read live from SDKStateManager here rather than from mIsParking.
        if (mFavAppIconArea.getEditStatus()) {
            return;
        }

        mIsDriving = !SDKStateManager.pIsDriveStopping();
        if (mIsDriving && misUsedInJP) {
            showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
            mIsBtnClicked = false;
            return;
        }

        if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)) {
            return;
        }

        boolean setRegionFlag = Recommend.getKeyFlag(this, "region_flag");
        if (setRegionFlag) {
            Recommend.setKeyFlag(this, "first_flag", false);
            Intent it = new Intent();
            it.setClass(this.getApplicationContext(), CategoryList.class);
            startApps(it, false);
        } else {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String country = tm.getSimCountryIso();
            if (!country.equals("")) {
                Recommend.setKeyValue(this, "region_value", country.toUpperCase());
                Recommend.setKeyFlag(this, "first_flag", false);
                Recommend.setKeyFlag(this, "region_flag", true);
                appInfo.setRegion(country.toUpperCase());
            }
            Recommend.setKeyFlag(this, "first_flag", true);
            Intent it1 = new Intent();
            it1.setClass(this.getApplicationContext(), CategoryList.class);
            startActivity(it1);
        }
        mAppHistoryUtils.addHistroyItem("Compatible Apps");
        ExtScreenHelper.ExtLog_Debug("MainActivity_recommendAppIconClicked_out ");
    }


    public void photoAppIconClicked() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_photoAppIconClicked_in ");
        if (mFavAppIconArea.getEditStatus()) {
            return;
        }

        // The favourite path checks permissions before the driving caution, the reverse of
        // onClickButton's order.
        String[] PHOTOS_PERMISSION = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (checkPermissions(this, PHOTOS_PERMISSION)) {
            requestPermissionsResultDialog();
            mIsBtnClicked = false;
            return;
        }

        mIsDriving = !SDKStateManager.pIsDriveStopping();
        if (mIsDriving && misUsedInJP) {
            showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
            mIsBtnClicked = false;
            return;
        }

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
        // Same order as photoAppIconClicked: edit guard, permission, driving caution, third-party
        // build, then the map screen.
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
            showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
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

        // Needs contacts, phone, microphone and fine location; any one denied shows the permission
        // message.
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
            showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
            mIsBtnClicked = false;
            return;
        }

        if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)) {
            return;
        }

        Intent intentContacts = new Intent();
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
            showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
            mIsBtnClicked = false;
            return;
        }

        // Blocked in third-party and CES builds, as well as while editing or while driving with
        // misUsedInJP.
        if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) || getApplicationContext().getResources().getBoolean(R.bool.isForCES)) {
            return;
        }

        Intent itCalendar = new Intent();
        itCalendar.setClass(this.getApplicationContext(), Days.class);
        startApps(itCalendar, false);
        mAppHistoryUtils.addHistroyItem("Calendar");
        ExtScreenHelper.ExtLog_Debug("MainActivity_calendarAppIconClicked_out ");
    }


    public void thirdAppIconClicked(View view) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_thirdAppIconClicked_in ");
        /* no launching while the favourite area is being edited */
        if (mFavAppIconArea.getEditStatus()) {
            return;
        }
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
        for (int i = 0; i < cnt_app; i++) {
            if (mApks.get(i).packageInfo.packageName.equals(app_name)) {
                packageInfo = mApks.get(i).packageInfo;
                result = true;
            }
        }
        if (result == false) {
            packageInfo = AppManager.getPackageInfoByPackageName(this, app_name);
        }
        if (packageInfo == null) {
            return;
        }

        if (packageInfo.packageName.equals("jp.docomoDriveNet.navi")) {
            ApplicationInfomation infomation = ApplicationInfomation.access();
            if (SDKStateManager.getLocationDevice() == 0 && infomation.getmAppListMode() == 1) {
                showDialog(DIALOG_CONFIRM_NOGPS);
            } else if (infomation.getmAppListMode() == 1) {
                showDialog(DIALOG_CONFIRM_DDN_SOUND_RECOG);
            } else {
                SharedPreferences sharedPreferences = getSharedPreferences("setting_infos", MODE_PRIVATE);
                /* the GPS dialog is shown only on the first launch */
                if (sharedPreferences.getBoolean("SHOW_GPS_DIALOG", true)) {
                    showDialog(DIALOG_CONFIRM_DDN_SOUND_RECOG);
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


    public void onFavAreaEditStart() {
        // Starts favourite edit mode. Visible slots wiggle with one shared rotation of ±1 degree
        // about their centre, 500 ms, reversing forever, shaped by a five-cycle interpolator. The
        // placeholder slot and slots whose icon is not shown are hidden instead. Nothing happens
        // with no favourites.
        ExtScreenHelper.ExtLog_Debug("MainActivity_onFavAreaEditStart_in ");
        int cnt_AppList = mFavouriteAppNameList.size();
        if (cnt_AppList == 0) {
            return;
        }
        
        mFavAppIconArea.setEditStatus(true);

        if (shackAnimation == null) {
            shackAnimation = new RotateAnimation(-1.0F, 1.0F,
                    Animation.RELATIVE_TO_SELF, 0.5F,
                    Animation.RELATIVE_TO_SELF, 0.5F);
            shackAnimation.setDuration(500);
            shackAnimation.setRepeatCount(Animation.INFINITE);
            shackAnimation.setRepeatMode(Animation.REVERSE);
            CycleInterpolator cycleInterpolator = new CycleInterpolator(5.0F);
            shackAnimation.setInterpolator(cycleInterpolator);
        }

        for (int i = 0; i < cnt_AppList; i++) {
            int app_id = 0;
            int area_id = 0;
            // A single favourite sits in slot 1.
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
            if (area_id == id_Empty) {
                mFavAppIconArea.setEmptyViewId(id_Empty);
                area_App.clearAnimation();
                area_App.setVisibility(View.INVISIBLE);
            } else {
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


    public void onFavAreaEditEnd() {

        // Ends favourite edit mode: refreshFavouriteApp runs first, then the wiggle is cleared
        // from each visible slot.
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

            if (delete_Btn.isShown()) {
                delete_Btn.clearAnimation();
            }
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_onFavAreaEditEnd_out ");
    }


    public HashMap<Integer, String> getIconViewIdFavAppNamePair(){
    	return mIconViewIdFavAppNamePair;
    }

    
    public View fetchAppIcon(String app_name, int favPage) {
        // Builds a small scroller item for a favourite dragged into the list and inserts it at
        // child index favPage. Its id is the name's position from favAppIconDrop, which appends
        // the name to appsNames when it is new. It starts invisible, and mIamgeViewList stays
        // indexed by that id.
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
        if (app_name.equals("Compatible Apps")) {
            /** for update app icon and text **/
            textGet.setText(getResources().getString(R.string.STR_01_01_01_ID_01));
            shadowGet.setText(getResources().getString(R.string.STR_01_01_01_ID_01));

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
            if (!mBigView) {
                // The scaled bitmap for a name is cached in mBitmapList by index; the size check
                // guards against an index left from a list that initUI has since cleared.
                if (mFavAppNameToBitmapIdPair.containsKey(app_name)
                        && mFavAppNameToBitmapIdPair.get(app_name) < mBitmapList.size()) {
                    bitmap = mBitmapList.get(mFavAppNameToBitmapIdPair.get(app_name));
                } else {
                    bitmap = scaleImgForFetchAppIcon(drawableToBitmapForFetchAppIcon(getResources().getDrawable(R.drawable.recommend)));
                    mBitmapList.add(bitmap);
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

            // The async icon replaces the drawable later and caches a scaled copy only if none
            // exists yet.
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
        
        // An id past the end is appended; an existing id replaces the view at that position.
        if(id_drop >= mIamgeViewList.size()) {
        	mIamgeViewList.add(iconGet);
        } else {
	        mIamgeViewList.remove(id_drop);
	        mIamgeViewList.add(id_drop,iconGet);
        }

        /*Set Invisible before add*/
        scrollLayout.setInvisibleIcon(favPage);

        scrollLayout.addView(view, favPage);
        
        // Temporaries from drawableToBitmapForFetchAppIcon are recycled here; the scaled copies
        // kept in mBitmapList stay.
        clearFetchIcon();
        ExtScreenHelper.ExtLog_Debug("MainActivity_fetchAppIcon_out ");
        return view;

    }


    /**
     * when add view and must delete empty view
     * @param page index of the child view to remove
     */
    public void deleteEmptyView(int page) {
        // Removes the child at page after clearing its animation, as the back-key path does before
        // removing a view.
        ExtScreenHelper.ExtLog_Debug("MainActivity_deleteEmptyView_in ");
        View v = scrollLayout.getChildAt(page);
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
        // Copies element by element, so later changes to the live list leave the backup unchanged.
        ExtScreenHelper.ExtLog_Debug("MainActivity_backupFavAppName_in ");
        int listSize = mFavouriteAppNameList.size();
        mFavouriteAppNameBackupList.clear();
        for (int i = 0; i < listSize; i++) {
            mFavouriteAppNameBackupList.add(mFavouriteAppNameList.get(i));
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_backupFavAppName_out ");
    }


    /**
     * restore the backup app names and save them */
    public void restoreFavAppName() {
        // Replaces the live names with the backup and saves the favourites.
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreFavAppName_in ");
        int listSize = mFavouriteAppNameBackupList.size();
        mFavouriteAppNameList.clear();
        for (int i = 0; i < listSize; i++) {
            mFavouriteAppNameList.add(mFavouriteAppNameBackupList.get(i));
        }
        mFavAppUtils.saveFavouriteApp();
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreFavAppName_out ");
    }



    // /////////////////////////////////////////////////////////////////////
    /**
     * @category Layout
     */
    // /////////////////////////////////////////////////////////////////////

    public void backupScrollAppOrder() {
        // Must run before restoreScrollAppOrder, which reads appsNamesBackup.
        ExtScreenHelper.ExtLog_Debug("MainActivity_backupScrollAppOrder_in ");
        appsNamesBackup = new String[appsNames.length];
        for (int j = 0; j < appsNames.length; j++) {
            appsNamesBackup[j] = appsNames[j];
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_backupScrollAppOrder_out ");
    }


    public void restoreScrollAppOrder() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreScrollAppOrder_in ");
        appsNames = new String[appsNamesBackup.length];
        for (int j = 0; j < appsNamesBackup.length; j++) {
            appsNames[j] = appsNamesBackup[j];
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreScrollAppOrder_out ");
    }


    public HashMap getAppNamePos() {
        return this.appNamePos;
    }


    public int favAppIconDrop(String packageName) {
        // Returns the position of a favourite's app name in appsNames, adding the name at the end
        // when absent: with 7 names a new one becomes index 7. appNamePos is not updated here.
        ExtScreenHelper.ExtLog_Debug("MainActivity_favAppIconDrop_in ");
        String app_name = mFavAppUtils.packageNameToAppName(packageName);

        for (int j = 0; j < appsNames.length; j++) {

            if (app_name.contentEquals(appsNames[j])) {
                ExtScreenHelper.ExtLog_Debug("favAppIconDrop app_name:"
                        + app_name + ",index:" + j);
                return j;
            }
        }

        // not in the list yet: append it at the end
        int mylen = appsNames.length + 1;
        String[] temp_app = new String[mylen];

        for (int j = 0; j < mylen; j++) {
            if (j < mylen - 1) {
                temp_app[j] = appsNames[j];
            } else {
                temp_app[j] = app_name;
            }
        }
        appsNames = new String[mylen];
        for (int j = 0; j < mylen; j++) {
            appsNames[j] = temp_app[j];
        }
        ExtScreenHelper.ExtLog_Debug("favAppIconDrop end app_name:" + app_name + ",index:" + (mylen-1));
        return mylen -1;
    }


    public ScrollLayoutlauncher getScrollLayout() {
        return this.scrollLayout;
    }


    public String getAppNameByIndex(int idx) {
        // idx must be a valid position in appsNames.
        return appsNames[idx];
    }


    public void deleteAppName(String app_name, int idx) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_deleteAppName_in ");
        int mylen = scrollLayout.getAppsOrder().length;

        String[] temp_app = new String[mylen];

        for (int j = 0; j < appsNames.length; j++) {
            if (j < idx) {
                temp_app[j] = appsNames[j];
            } else if (j > idx) {
                temp_app[j - 1] = appsNames[j];
            }
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_deleteAppName_out ");
    }


    public void refreshTotalScreen(int app_total_num) {
        // Recomputes pages as the count divided by 5, or 3 in the big layout, rounded up: 11 gives
        // 3 small pages. The scroller is then moved to a valid page, and an indicator page of -1
        // is reset to 0.
        ExtScreenHelper.ExtLog_Debug("MainActivity_refreshTotalScreen_in ");
        int i = 5;

        if (mBigView) {
            i = 3;
        }

        if (app_total_num % i == 0) {
            app_total_num = app_total_num / i;
        } else {
            app_total_num = app_total_num / i + 1;
        }

        scrollLayout.setTotalScreen(app_total_num);
        scrollLayout.adjustToRightPage();
        mPageView.setTotalPage(app_total_num);

        if (mPageView.getCurrentPage() == -1) {
            mPageView.setCurrentPage(0);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_refreshTotalScreen_out ");
    }


    private void restorePhotoIndex(int photoIndex) {
        // Puts Photos back at its recorded index after removing any copy, appending it when the
        // list is now shorter. The stored index is reset to -1 in the editor, which the caller
        // commits; -1 does nothing.
        ExtScreenHelper.ExtLog_Debug("MainActivity_restorePhotoIndex_in ");
        if (photoIndex != -1) {

            if (destAppList.contains("Photos")) {
                destAppList.remove("Photos");
            }

            if (photoIndex >= destAppList.size()) {
                destAppList.add("Photos");
            } else {
                destAppList.add(photoIndex, "Photos");
            }

            mPublicAppIndexPrefEditor.putInt("Photo_index_for_scroll", -1);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_restorePhotoIndex_out ");
    }


    private void restoreContactIndex(int contactIndex) {
        // Same steps for Contacts.
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreContactIndex_in ");
        if (contactIndex != -1) {

            if (destAppList.contains("Contacts")) {
                destAppList.remove("Contacts");
            }

            if (contactIndex >= destAppList.size()) {
                destAppList.add("Contacts");
            } else {
                destAppList.add(contactIndex, "Contacts");
            }

            mPublicAppIndexPrefEditor.putInt("Contacts_index_for_scroll", -1);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreContactIndex_out ");
    }


    private void restoreCalendarIndex(int calendarIndex) {
        // Same steps for Calendar.
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreCalendarIndex_in ");
        if (calendarIndex != -1) {

            if (destAppList.contains("Calendar")) {
                destAppList.remove("Calendar");
            }

            if (calendarIndex >= destAppList.size()) {
                destAppList.add("Calendar");
            } else {
                destAppList.add(calendarIndex, "Calendar");
            }

            mPublicAppIndexPrefEditor.putInt("Calendar_index_for_scroll", -1);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreCalendarIndex_out ");
    }



    public void clearFavBitmapList() {
        // Recycles and forgets every favourite-area bitmap; views still showing them must be
        // rebound, as refreshFavouriteApp does after initFavouriteLayout.
        ExtScreenHelper.ExtLog_Debug("MainActivity_clearFavBitmapList_in ");
        for (int i = 0; i < mFavBitmapList.size(); i++) {
            if (mFavBitmapList.get(i) != null && !mFavBitmapList.get(i).isRecycled()) {
                mFavBitmapList.get(i).recycle();
            }
        }

        mFavBitmapList.clear();
        ExtScreenHelper.ExtLog_Debug("MainActivity_clearFavBitmapList_out ");
    }



    /**
     * Returns a bitmap with the drawable drawn at its intrinsic size.
     */
    public Bitmap drawableToBitmapForFetchAppIcon(Drawable drawable) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_drawableToBitmapForFetchAppIcon_in ");
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        Bitmap.Config bitmapConfig = drawable.getOpacity() != PixelFormat.OPAQUE
                ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
        bitmap.eraseColor(0x00000000);
        // Registered in mFetchIconBitmapList, so clearFetchIcon recycles it at the end of
        // fetchAppIcon.
        mFetchIconBitmapList.add(bitmap);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        ExtScreenHelper.ExtLog_Debug("MainActivity_drawableToBitmapForFetchAppIcon_out ");
        return bitmap;
    }


    // scale image to the icon size of the current screen resolution
    private Bitmap scaleImgForFetchAppIcon(Bitmap bitmap) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleImgForFetchAppIcon_in ");
        // Every case sets both sides, unlike scaleImg. Example: a 96 by 96 icon at index 1 scales
        // by 4/3 to 128 by 128. The result is not added to any list; callers store it.
        int newWidth = 144;
        int newHeight = 128;

        switch (ScreenInfo.SCREEN_RESOULUTION) {
            case 0: {
                newWidth = 120;
                newHeight = 128;
                break;
            }
            case 1: {
                newWidth = 128;
                newHeight = 128;
                break;
            }
            case 2: {
                newWidth = 144;
                newHeight = 144;
                break;
            }
            case 3: {
                newWidth = 192;
                newHeight = 192;
                break;
            }
            case 4: {
                newWidth = 177;
                newHeight = 192;
                break;
            }
            case 5: {
                newWidth = 288;
                newHeight = 275;
                break;
            }
            case 6: {
                newWidth = 269;
                newHeight = 288;
                break;
            }
            default: {
                newWidth = DensityUtil.dip2px(this, 88.5f);
                newHeight = DensityUtil.dip2px(this, 96.0f);
                break;
            }
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // newWidth*newHeight bitmap
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleImgForFetchAppIcon_out ");
        return newBitmap;
    }


    /**
     * Returns a bitmap with reflection effects
     *
     * @param bitmap The original bitmap
     * @return bitmap The reflective bitmap
     */
    public Bitmap createReflectionImageForFetchAppIcon(Bitmap bitmap) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_createReflectionImageForFetchAppIcon_in ");
        // Example: a 128-high icon gives a result 270 high. The mirror goes into
        // mFetchIconBitmapList; the returned bitmap is not tracked.
        final int reflectionGap = 14;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        // get the mirror bitmap
        Bitmap reflectionImage = Bitmap.createBitmap(bitmap, 0, 0, width,
                height, matrix, false);
        mFetchIconBitmapList.add(reflectionImage);

        // multiple bitmap
        Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height + reflectionGap),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapWithReflection);
        // draw now the original bitmap
        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint defaultPaint = new Paint();
        defaultPaint.setColor(0);
        canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

        Paint paint = new Paint();
        LinearGradient shader = new LinearGradient(0, bitmap.getHeight(), 0,
                bitmapWithReflection.getHeight() + reflectionGap - (bitmap.getHeight() * 2 / 3), 0x80ffffff,
                0x00ffffff, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // Set the Transfer mode to be porter duff and destination in
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Draw a rectangle using the paint with our linear gradient
        canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap,
                paint);

        ExtScreenHelper.ExtLog_Debug("MainActivity_createReflectionImageForFetchAppIcon_out ");
        return bitmapWithReflection;
    }



    private void clearFetchIcon() {
        // Recycles the fetch temporaries and empties the list.
        ExtScreenHelper.ExtLog_Debug("MainActivity_clearFetchIcon_in ");
        for (int i = 0; i < mFetchIconBitmapList.size(); i++) {
            if (mFetchIconBitmapList.get(i) != null && !mFetchIconBitmapList.get(i).isRecycled()) {
                mFetchIconBitmapList.get(i).recycle();
            }
        }
        mFetchIconBitmapList.clear();
        ExtScreenHelper.ExtLog_Debug("MainActivity_clearFetchIcon_out ");
    }


    private void SetBackGroundSize() {
        // Records the measured layout size, re-reads the resolution index, then replaces the
        // height with a fixed value per index, or 335 dp for others; the width stays as measured.
        ExtScreenHelper.ExtLog_Debug("MainActivity_SetBackGroundSize_in ");
        backgroundHeight = mLayout.getMeasuredHeight();
        backgroundWidth = mLayout.getMeasuredWidth();
        ScreenInfo.SCREEN_RESOULUTION = new DensityUtil().getDefaultDisplay(this);

        switch (ScreenInfo.SCREEN_RESOULUTION) {
            case 0: {
                backgroundHeight = 442;
                break;
            }
            case 1: {
                backgroundHeight = 442;
                ExtScreenHelper.ExtLog_Debug("LANDSCAPE_854");
                break;
            }
            case 2: {
                backgroundHeight = 502;
                break;
            }
            case 3: {
                backgroundHeight = 670;
                break;
            }
            case 4: {
                backgroundHeight = 670;
                ExtScreenHelper.ExtLog_Debug("LANDSCAPE_1184");
                break;
            }
            case 5: {
                backgroundHeight = 1003;
                break;
            }
            case 6: {
                backgroundHeight = 1003;
                break;
            }
            default: {
                backgroundHeight = DensityUtil.dip2px(this, 335.0f);
                break;
            }
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_SetBackGroundSize_out ");
    }


    private void initFavouriteLayout() {
        // Resets the favourite area before it is filled. An even count, including 0, shows the
        // two-slot area, an odd count the three-slot one. Every slot of the shown area is hidden
        // with its animation and click handler removed, the placeholder is cleared and previous
        // favourite bitmaps are recycled.
        ExtScreenHelper.ExtLog_Debug("MainActivity_initFavouriteLayout_in ");
        mFavouriteIconUpdateNumber = null;
        mFavouriteIconUpdateMark = null;

        int numFaviconVisible;
        mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();
        int favouriteNum = mFavouriteAppNameList.size();

        mFavAppIconAreaId = new int[3];
        mFavAppIconAreaId[0] = R.id.favourite_icon1_area;
        mFavAppIconAreaId[1] = R.id.favourite_icon2_area;
        mFavAppIconAreaId[2] = R.id.favourite_icon3_area;

        mFavAppIconViewId = new int[3];
        mFavAppIconViewId[0] = R.id.favourite_icon1;
        mFavAppIconViewId[1] = R.id.favourite_icon2;
        mFavAppIconViewId[2] = R.id.favourite_icon3;

        mFavAppIconMirrorViewId = new int[3];
        mFavAppIconMirrorViewId[0] = R.id.favourite_icon_mirror1;
        mFavAppIconMirrorViewId[1] = R.id.favourite_icon_mirror2;
        mFavAppIconMirrorViewId[2] = R.id.favourite_icon_mirror3;

        mFavAppIconUpdateMarkViewId = new int[3];
        mFavAppIconUpdateMarkViewId[0] = R.id.favourite_icon_update_mark1;
        mFavAppIconUpdateMarkViewId[1] = R.id.favourite_icon_update_mark2;
        mFavAppIconUpdateMarkViewId[2] = R.id.favourite_icon_update_mark3;

        mFavAppIconUpdateNumberViewId = new int[3];
        mFavAppIconUpdateNumberViewId[0] = R.id.favourite_icon_update_number1;
        mFavAppIconUpdateNumberViewId[1] = R.id.favourite_icon_update_number2;
        mFavAppIconUpdateNumberViewId[2] = R.id.favourite_icon_update_number3;

        if (favouriteNum % 2 == 0) {
            mFavAppIconAreaLast = (FavouriteRelativeLayout) findViewById(R.id.favourite_icon_area_for_odd);
            mFavAppIconAreaLast.setVisibility(View.GONE);
            mFavAppIconArea = (FavouriteRelativeLayout) findViewById(R.id.favourite_icon_area_for_even);
            mFavAppIconArea.setVisibility(View.VISIBLE);
            numFaviconVisible = 2;
        } else {
            mFavAppIconAreaLast = (FavouriteRelativeLayout) findViewById(R.id.favourite_icon_area_for_even);
            mFavAppIconAreaLast.setVisibility(View.GONE);
            mFavAppIconArea = (FavouriteRelativeLayout) findViewById(R.id.favourite_icon_area_for_odd);
            mFavAppIconArea.setVisibility(View.VISIBLE);
            numFaviconVisible = 3;
        }
        mFavAppIconArea.setEmptyViewId(-1);
        scrollLayout.setFavLayout(mFavAppIconArea);

        ImageView icon;
        ImageView iconMirror;
        RelativeLayout iconArea;
        ImageView iconUpdateMark;
        TextView iconUpdateNumber;

        for (int i = 0; i < numFaviconVisible; i++) {
            icon = (ImageView) mFavAppIconArea.findViewById(mFavAppIconViewId[i]);
            icon.clearAnimation();
            icon.setOnClickListener(null);
            icon.setVisibility(View.GONE);

            iconMirror = (ImageView) mFavAppIconArea.findViewById(mFavAppIconMirrorViewId[i]);
            iconMirror.setVisibility(View.GONE);

            iconUpdateMark = (ImageView) mFavAppIconArea.findViewById(mFavAppIconUpdateMarkViewId[i]);
            iconUpdateMark.setVisibility(View.GONE);

            iconUpdateNumber = (TextView) mFavAppIconArea.findViewById(mFavAppIconUpdateNumberViewId[i]);
            iconUpdateNumber.setVisibility(View.GONE);

            iconArea = (RelativeLayout) mFavAppIconArea.findViewById(mFavAppIconAreaId[i]);
            iconArea.setVisibility(View.INVISIBLE);
            iconArea.clearAnimation();
            iconArea.setOnClickListener(null);
        }
        mFavAppUtils.clearBitmapList();
        clearFavBitmapList();
        ExtScreenHelper.ExtLog_Debug("MainActivity_initFavouriteLayout_out ");
    }


    public void setReflectionImageForFavourite(ImageView iv, Drawable drawable) {
        // Draws a mirrored, faded copy of the icon into iv; drawable must be a BitmapDrawable. The
        // icon is scaled to the reflection size, flipped, and drawn into a bitmap as large as iv's
        // layout width and height, which must be positive. Both bitmaps belong to mFavBitmapList.
        ExtScreenHelper.ExtLog_Debug("MainActivity_setReflectionImageForFavourite_in ");

        Bitmap originalImage = ((BitmapDrawable) drawable).getBitmap();
        originalImage = scaleImgForReflect(originalImage);
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, false);
        mFavBitmapList.add(reflectionImage);

        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
        int reflectionImageWidth = layoutParams.width;
        int reflectionImageHeight = layoutParams.height;

        Bitmap result = Bitmap.createBitmap(reflectionImageWidth, reflectionImageHeight, Bitmap.Config.ARGB_8888);
        mFavBitmapList.add(result);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(reflectionImage, 0, 0, null);

        Paint paint = new Paint();
        // Start and end colours are equal, so DST_IN multiplies the whole reflection by one alpha
        // of 0x24 rather than fading it; the end y is height * 21 / 153, 21 for a 153-high image.
        LinearGradient shader = new LinearGradient(0, 0, 0, ((reflectionImage.getHeight() * 21) / (153)),
                0x24ffffff, 0x24ffffff, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 0, reflectionImageWidth, reflectionImageHeight, paint);


        iv.setBackgroundDrawable(FavouriteAppUtils.bitmapToDrawable(result));
        ExtScreenHelper.ExtLog_Debug("MainActivity_setReflectionImageForFavourite_out ");
    }


    public Bitmap scaleImgForReflect(Bitmap bitmap) {
        // Reflection sizes per resolution index; the result goes into mFavBitmapList. Example: a
        // 128 by 128 icon at index 1 becomes 102 by 102.
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleImgForReflect_in ");
        int newWidth = 115;
        int newHeight;

        switch (ScreenInfo.SCREEN_RESOULUTION) {
            case 0: {
                newWidth = 96;
                newHeight = 102;
                break;
            }
            case 1: {
                newWidth = 102;
                newHeight = 102;
                break;
            }
            case 2: {
                newWidth = 115;
                newHeight = 115;
                break;
            }
            case 3: {
                newWidth = 153;
                newHeight = 153;
                break;
            }
            case 4: {
                newWidth = 141;
                newHeight = 153;
                break;
            }
            case 5: {
                newWidth = 229;
                newHeight = 219;
                break;
            }
            case 6: {
                newWidth = 214;
                newHeight = 230;
                break;
            }
            default: {
                newWidth = DensityUtil.dip2px(this, 70.5f);
                newHeight = DensityUtil.dip2px(this, 76.5f);
                break;
            }
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();

        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);

        mFavBitmapList.add(newBitmap);
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleImgForReflect_out ");
        return newBitmap;
    }


    /**
     * 提取用户选择收藏的App
     */
    public void filterFavouriteAppChange() {
    	// Deletes favourites whose package is no longer in mApks; built-in names are kept. After a
    	// delete the list is re-read, the bound updated and i stepped back so the next name is not
    	// skipped.
    	ExtScreenHelper.ExtLog_Debug("MainActivity_filterFavouriteAppChange_in ");
        String appName = null;
        mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();
        for (int i = 0, j = mFavouriteAppNameList.size(); i < j; i++) {
            appName = mFavouriteAppNameList.get(i);
            if (appName.equals("Compatible Apps") ||appName.equals("Photos")
                    || appName.equals("Maps") || appName.equals("Contacts")
                    || appName.equals("Calendar")) {
            	continue;
            }
            getPackageManager();
            boolean exist = false;
            for (int k = 0, l = mApks.size(); k < l; k++) {
                Filter.PackageInfoWrap packageInfo2 = mApks.get(k);
                if (packageInfo2.packageInfo.packageName.equals(appName)) {
                    exist = true;
                    break;
                }
            }
            if (exist == false) {
                mFavAppUtils.deleteFavouriteItem(appName);
                mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();
                j = mFavouriteAppNameList.size();
                i--;
            }
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_filterFavouriteAppChange_out ");
        return;
    }


    public void flurrySubAppEvent(int position) {
    	// Logs a built-in launch from the list when analytics is on; the name serves as both name
    	// and id, and the position is the index in appsNames.
    	ExtScreenHelper.ExtLog_Debug("MainActivity_flurrySubAppEvent_in ");
	        if (AppRadiaoLauncherApp.isAppRadio() && mIsDataUploadOn) {
	            Map<String, String> appMap = new HashMap<String, String>();
	            appMap.put("Application_name", appsNames[position]);
	            appMap.put("Application_ID", appsNames[position]);
	            appMap.put("List_type", "List");
	            appMap.put("List_position", "" + position);
	            FlurryAgent.logEvent("App_launch", appMap);
	        }
	        ExtScreenHelper.ExtLog_Debug("MainActivity_flurrySubAppEvent_out ");

    }


    public void flurry3rdAppEvent(PackageInfo packageInfo, int position) {
    	// Third-party list launch: the id is the package and the name comes from appInfo.
    	ExtScreenHelper.ExtLog_Debug("MainActivity_flurry3rdAppEvent_in ");
        if (AppRadiaoLauncherApp.isAppRadio() && mIsDataUploadOn) {
            Map<String, String> appMap = new HashMap<String, String>();
            String appXXX = appInfo.get3rdAppDefaultName(packageInfo.packageName);
            appMap.put("Application_name",  appXXX);
            appMap.put("Application_ID", packageInfo.packageName);
            appMap.put("List_type", "List");
            appMap.put("List_position", "" + position);
            FlurryAgent.logEvent("App_launch", appMap);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_flurry3rdAppEvent_out ");

    }



    public void flurrySubAppEventForFav(String appName, int position) {
    	// Built-in launch from the favourite area, logged with list type Favorite and the
    	// favourite's slot index.
    	ExtScreenHelper.ExtLog_Debug("MainActivity_flurrySubAppEventForFav_in ");
        if (AppRadiaoLauncherApp.isAppRadio() && mIsDataUploadOn) {
            Map<String, String> appMap = new HashMap<String, String>();
            appMap.put("Application_name", appName);
            appMap.put("Application_ID", appName);
            appMap.put("List_type", "Favorite");
            appMap.put("List_position", "" + position);
            FlurryAgent.logEvent("App_launch", appMap);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_flurrySubAppEventForFav_out ");

    }

    
    public void flurry3rdAppEventForFav(String appName, int position) {
    	// Third-party launch from the favourite area; appName here is the package name.
    	ExtScreenHelper.ExtLog_Debug("MainActivity_flurry3rdAppEventForFav_in ");
        if (AppRadiaoLauncherApp.isAppRadio() && mIsDataUploadOn) {
            Map<String, String> appMap = new HashMap<String, String>();
            String appXXX = appInfo.get3rdAppDefaultName(appName);
            appMap.put("Application_name", appXXX);
            appMap.put("Application_ID", appName);
            appMap.put("List_type", "Favorite");
            appMap.put("List_position", "" + position);
            FlurryAgent.logEvent("App_launch", appMap);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_flurry3rdAppEventForFav_out ");

    }


    private boolean isLinePopUpDialogNeedShow() {
    	// True until the user ticks the checkbox in the line popup, since LINE_POP_UP defaults to
    	// false.
    	ExtScreenHelper.ExtLog_Debug("MainActivity_isLinePopUpDialogNeedShow_in ");
		boolean bLinePopUpDialog = false;
        SharedPreferences settingInfos = getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
        bLinePopUpDialog = settingInfos.getBoolean("LINE_POP_UP", false);
			bLinePopUpDialog = !bLinePopUpDialog;
		return bLinePopUpDialog;
	}


	// isVKCautionDialogNeedShow,the dialog will show if currently IME is not in the atok list.
	  private boolean isVKCautionDialogNeedShow() {
		  // Third-party builds never show it. Oversea builds accept only the car keyboard; others
		  // also accept the link keyboard and the listed packages that pass checkATOKList. The
		  // default input method is stored as a component name, so contains matches its package.
		  // Any other method shows the caution unless its checkbox turned it off.
		  ExtScreenHelper.ExtLog_Debug("MainActivity_isVKCautionDialogNeedShow_in ");
		  if(getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) == false ){
			if (getApplicationContext().getResources().getBoolean(R.bool.isForOverseaRelease)) {
				String defaultInputMethod = Settings.Secure.getString(this
						.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
				if (defaultInputMethod.contains("jp.selvedex.mbg.appradio.carkeyboard")){
				} else {
					SharedPreferences vkCaution = getSharedPreferences("jp.selvedex.mbg.appradio.AppRadioLauncher.screen.vkcaution",
							Context.MODE_PRIVATE);
					boolean vkCautionShow = vkCaution.getBoolean("vkcautionshow", true);
					if (vkCautionShow) {
						return true;
					}
				}
			} else {
		  String defaultInputMethod = Settings.Secure.getString(this
				  .getContentResolver(),
				  android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
		  if (defaultInputMethod.contains("jp.selvedex.linkwithkeyboard.pb.atok")||
				  defaultInputMethod.contains("jp.selvedex.mbg.appradio.carkeyboard")||
                  checkATOKList(defaultInputMethod,"com.justsystems.atokmobile.service") ||
                  checkATOKList(defaultInputMethod,"com.justsystems.atokmobile.tv.service") ||
                  checkATOKList(defaultInputMethod,"com.justsystems.atokmobile.pv.service") ||
                  checkATOKList(defaultInputMethod,"com.justsystems.atokmobile.mv.service") ||
                  checkATOKList(defaultInputMethod,"com.justsystems.atokmobile.mtv.service")){
		  } else {
			  SharedPreferences vkCaution = getSharedPreferences("jp.selvedex.mbg.appradio.AppRadioLauncher.screen.vkcaution",
					  Context.MODE_PRIVATE);
			  boolean vkCautionShow = vkCaution.getBoolean("vkcautionshow", true);
			  if (vkCautionShow) {
				  return true;
			  }
		  }
		  }
	      }
          ExtScreenHelper.ExtLog_Debug("MainActivity_isVKCautionDialogNeedShow_out ");
		  return false;
	  }


	public static Bitmap readBitMap(Context context, int resId){
        // Decodes a raw resource as RGB_565, two bytes per pixel instead of four and without
        // alpha; a raw stream carries no density, so no density scaling happens. The purgeable
        // flags are ignored on newer Android versions. The stream is closed in finally even if
        // decoding throws.
        ExtScreenHelper.ExtLog_Debug("MainActivity_readBitMap_in ");
           BitmapFactory.Options opt = new BitmapFactory.Options();
           opt.inPreferredConfig = Bitmap.Config.RGB_565; 
           opt.inPurgeable = true;
           opt.inInputShareable = true;
           InputStream is = context.getResources().openRawResource(resId);
           ExtScreenHelper.ExtLog_Debug("MainActivity_readBitMap_out ");
           try {
               return BitmapFactory.decodeStream(is,null,opt);
           } finally {
               try {
                   is.close();
               } catch (IOException e) {
               }
           }
       }


    private boolean isLaunchedThroughDialogNeedShow() {
    	// True until the launched-through dialog's OK has stored launchedthrough.
    	ExtScreenHelper.ExtLog_Debug("MainActivity_isLaunchedThroughDialogNeedShow_in ");
		  boolean bLaunchedthroughDialog = false;
	     SharedPreferences settingInfos = getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
	     bLaunchedthroughDialog = settingInfos.getBoolean("launchedthrough", false);
		  bLaunchedthroughDialog = !bLaunchedthroughDialog;
		  ExtScreenHelper.ExtLog_Debug("MainActivity_isLaunchedThroughDialogNeedShow_out ");
		  return bLaunchedthroughDialog;
    }


    private boolean isConfirmRegionNeedShow() {
    	// True only when no region has been chosen and the build is neither third-party nor in FH
    	// device mode.
    	ExtScreenHelper.ExtLog_Debug("MainActivity_isConfirmRegionNeedShow_in ");
		SharedPreferences settingInfos = getSharedPreferences("recommended",
                Context.MODE_PRIVATE);
        boolean regionSelected = settingInfos.getBoolean("region_flag", false);
        if(getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) || regionSelected || FunctionSupport.pIsFHDeviceMode()){
        	regionSelected = true;
        }
        if (!regionSelected) {
            return true;
        }
		ExtScreenHelper.ExtLog_Debug("MainActivity_isConfirmRegionNeedShow_out ");
        return false;
    }


    public void filterHistoryAppChange() {
    	// Same removal loop as filterFavouriteAppChange, applied to the history list.
    	ExtScreenHelper.ExtLog_Debug("MainActivity_filterHistoryAppChange_in ");
        String appName = null;
        mAppHistoryNameList = mAppHistoryUtils.getHistoryNameList();
        for (int i = 0, j = mAppHistoryNameList.size(); i < j; i++) {
            appName = mAppHistoryNameList.get(i);
            if (appName.equals("Compatible Apps") ||appName.equals("Photos")
                    || appName.equals("Maps") || appName.equals("Contacts")
                    || appName.equals("Calendar")) {
                continue;
            }
            getPackageManager();
            boolean exist = false;
            for (int k = 0, l = mApks.size(); k < l; k++) {
                Filter.PackageInfoWrap packageInfo2 = mApks.get(k);
                if (packageInfo2.packageInfo.packageName.equals(appName)) {
                    exist = true;
                    break;
                }
            }
            if (exist == false) {
                mAppHistoryUtils.deleteHistoryItem(appName);
                mAppHistoryNameList = mAppHistoryUtils.getHistoryNameList();
                j = mAppHistoryNameList.size();
                i--;
            }
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_filterHistoryAppChange_out ");
        return;
    }

 
    private void initMenuWindow() {
        // Builds a new bottom popup with edit, keyboard and position-post rows. Rows highlight on
        // touch down and act on touch up; returning false lets the normal click handling continue.
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        popView = inflater.inflate(R.layout.menulayout2, null);
        popView.setFocusable(true); // 这个很重要
        popView.setFocusableInTouchMode(true);
        popView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // onKey sees both the down and the up event of one MENU press; popupFirst lets the
                // first event pass and the second dismisses the popup.
                if ((keyCode == KeyEvent.KEYCODE_MENU)
                        && window.isShowing()) {
                    if (!popupFirst) {
                        window.dismiss();
                        popupFirst = true;
                    } else
                        popupFirst = false;
                } else if ((keyCode == KeyEvent.KEYCODE_MENU)
                        && !window.isShowing()) {
                    window.setAnimationStyle(R.style.mypopwindow_anim_style);
                    window.showAtLocation((View) findViewById(R.id.buttonMenu),
                            Gravity.BOTTOM, 0, 0);
                }
                return false;
            }
        });
        TextView textview1 = (TextView) popView.findViewById(R.id.textview1);
        textview1.setText(R.string.STR_01_01_01_ID_13);
        ImageView imageview1 = (ImageView) popView
                .findViewById(R.id.imageview1);
        imageview1.setBackgroundResource(R.drawable.icon_edit);
        TextView textview2= (TextView) popView.findViewById(R.id.textview2);
        textview2.setText(R.string.STR_01_01_01_ID_16);
        ImageView imageview2= (ImageView) popView
                .findViewById(R.id.imageview2);
        imageview2.setBackgroundResource(R.drawable.icon_keyboard);
        window = new PopupWindow(popView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true); // 这个也很重要
        ColorDrawable dw = new ColorDrawable(0xff000000);
        window.setBackgroundDrawable(dw);
        window.setAnimationStyle(R.style.mypopwindow_anim_style);// 设置动画
        window.getBackground().setAlpha(200);
        window.showAtLocation((View) findViewById(R.id.buttonMenu),
                Gravity.BOTTOM, 0, 0);

        window.setTouchable(true);
        window.setOutsideTouchable(true);

        linearLayout1 = (LinearLayout) popView.findViewById(R.id.linearLayout1);
        linearLayout1.setClickable(true);
        linearLayout1.setBackground(new ColorDrawable(0xff000000));
        linearLayout1.getBackground().setAlpha(200);
        linearLayout1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                if (paramMotionEvent.getAction() == paramMotionEvent.ACTION_UP) {
                    window.dismiss();
                    linearLayout1.setBackground(new ColorDrawable(0xff000000));
                    linearLayout1.getBackground().setAlpha(200);
                    if (scrollLayout != null) {
                        // Entering edit mode backs up the order and favourites before any change,
                        // so back or cancel can restore them.
                        if (mIsParking) {
                            showDialog(DIALOG_CONFIRM_DRIVING);
                        } else {
                            mHistoryButton.setVisibility(View.INVISIBLE);
                            mHistoryButtonMask.setVisibility(View.INVISIBLE);
                            mMenubutton.setVisibility(View.INVISIBLE);
                            mBtDone.setVisibility(View.VISIBLE);
                            scrollLayout.onEditStatus(true);
                            backupScrollAppOrder();
                            backupFavAppName();
                            onFavAreaEditStart();
                        }
                    }
                }
                if (paramMotionEvent.getAction() == paramMotionEvent.ACTION_DOWN) {
                    linearLayout1.setBackground(new ColorDrawable(0xff444444));
                    linearLayout1.getBackground().setAlpha(200);
                }
                return false;
            }
        });
        linearLayout2 = (LinearLayout) popView.findViewById(R.id.linearLayout2);
        linearLayout2.setClickable(true);
        linearLayout2.setBackground(new ColorDrawable(0xff000000));
        linearLayout2.getBackground().setAlpha(200);
        linearLayout2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                if (paramMotionEvent.getAction() == paramMotionEvent.ACTION_UP) {
                    window.dismiss();
                	linearLayout2.setBackground(new ColorDrawable(0xff000000));
                    linearLayout2.getBackground().setAlpha(200);
                    // The keyboard-change caution is refused while mIsParking is true.
                    if (mIsParking) {
                    	showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
					}else{
                    showDialog(DIALOG_VK_CHANGE_CAUTION);
					}
                }
                if (paramMotionEvent.getAction() == paramMotionEvent.ACTION_DOWN) {
                	linearLayout2.setBackground(new ColorDrawable(0xff444444));
                    linearLayout2.getBackground().setAlpha(200);
                }
                return false;
            }
        });
        popView.findViewById(R.id.linearLayout3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                onSNSButton();
            }
        });
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupFirst = true;
            }
        });
    }


    private void initDoneWindow() {
        // Done popup shown during editing. Any touch-up delivered to the popup dismisses it and
        // confirms the edit, the same as the Done button.
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        popView = inflater.inflate(R.layout.menulayout, null);
        popView.setFocusable(true); // 这个很重要
        popView.setFocusableInTouchMode(true);
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_MENU)
                        && window.isShowing()) {
                    if (!popupFirst) {
                        window.dismiss();
                        popupFirst = true;
                    } else
                        popupFirst = false;
                } else if ((keyCode == KeyEvent.KEYCODE_MENU)
                        && !window.isShowing()) {
                    window.setAnimationStyle(R.style.mypopwindow_anim_style);
                    window.showAtLocation((View) findViewById(R.id.buttonMenu),
                            Gravity.BOTTOM, 0, 0);
                }
                return false;
            }
        });
        TextView textview1 = (TextView) popView.findViewById(R.id.textview1);
        textview1.setText(R.string.STR_01_01_01_ID_14);
        ImageView imageview1 = (ImageView) popView
                .findViewById(R.id.imageview1);
        imageview1.setBackgroundResource(R.drawable.icon_done);
        linearLayout1 = (LinearLayout) popView.findViewById(R.id.linerlayout1);
        linearLayout1.setBackground(new ColorDrawable(0xff000000));
        linearLayout1.getBackground().setAlpha(200);
        window = new PopupWindow(popView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true); // 这个也很重要
        ColorDrawable dw = new ColorDrawable(0);
        window.setBackgroundDrawable(dw);
        window.setAnimationStyle(R.style.mypopwindow_anim_style);// 设置动画
        window.showAtLocation((View) findViewById(R.id.buttonMenu),
                Gravity.BOTTOM, 0, 0);

        window.setTouchable(true);
        window.setOutsideTouchable(true);

        window.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                if (paramMotionEvent.getAction() == paramMotionEvent.ACTION_DOWN) {
                    linearLayout1.setBackground(new ColorDrawable(0xff444444));
                    linearLayout1.getBackground().setAlpha(200);
                }
                if (paramMotionEvent.getAction() == paramMotionEvent.ACTION_UP) {
                    window.dismiss();
                    linearLayout1.setBackground(new ColorDrawable(0xff000000));
                    linearLayout1.getBackground().setAlpha(200);
                    mHistoryButton.setVisibility(View.VISIBLE);
                    mHistoryButtonMask.setVisibility(View.VISIBLE);
                    mBtDone.setVisibility(View.GONE);
                    mMenubutton.setVisibility(View.VISIBLE);
                    onConfirmEidt();
                    onFavAreaEditEnd();
                }
                return false;
            }
        });
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupFirst = true;
            }
        });
    }


    public static void setChangeViewEnable(boolean enable) {
    }


    private boolean checkPermissions(Context context, String[] permissions) {
        // Returns true when at least one permission is denied, telling the caller to stop. Below
        // API 23 permissions are granted at install, so it returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // check every permission
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }


    public void requestPermissionsResultDialog(){
        // Shows the permission message, which a Timer closes after 3 seconds; it does not request
        // the permissions itself.
        Dialog mPermissionDialog;
        AlertDialog.Builder dialog;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            dialog = new AlertDialog.Builder(this,R.style.AlertDialogTheme);}
        else{
            dialog = new AlertDialog.Builder(this);
        }
        mPermissionDialog = dialog.setMessage(getResources().getString(R.string.STR_01_01_01_ID_53))
                .setCancelable(true)
                .show();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mPermissionDialog.dismiss();
                timer.cancel();
            }
        }, 3 * 1000);
    }
}
