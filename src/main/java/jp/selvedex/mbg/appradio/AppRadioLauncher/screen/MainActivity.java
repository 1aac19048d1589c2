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

/**
 * The main activity for the launcher.
 */
public class MainActivity extends BaseActivity {
    /**
     * Preference key under which the external device type is stored; renaming it makes earlier
     * stored values unreachable.
     */
    public static final String SharedPreferenceDeviceType = "jp.appradio.extdevice.type";
    private static final String strContacts = "Contacts";
    private static final String strMap = "Maps";
    private static final String strCalender = "Calendar";
    private static final String strPhoto = "Photos";
    private static final String strRecommend = "Compatible Apps";

    /**
     * Preference keys for the saved scroll positions of the calendar, contacts and photo lists;
     * changing one loses the position already stored under it.
     */
    private static final String CALENDAR_INDEX_FOR_SCROLL_KEY = "Calendar_index_for_scroll";
    private static final String CONTACTS_INDEX_FOR_SCROLL_KEY = "Contacts_index_for_scroll";
    private static final String PHOTO_INDEX_FOR_SCROLL_KEY = "Photo_index_for_scroll";
    private static final String DATA_UPLOAD = "DATA_UPLOAD";
    private static final String PREFERENCES_NOGPS_CAUTION = "jp.selvedex.mbg.appradio.AppRadioLauncher.screen.NoGpscaution";
    private static final String PREFERENCES_VK_CAUTION = "jp.selvedex.mbg.appradio.AppRadioLauncher.screen.vkcaution";
    private static final String PREFERENCES_VK_CAUTION_INFOSHOW = "vkcautionshow";
    /**
     * -1 lies outside every list position, so it cannot be mistaken for a real app index.
     */
    private static final int PUBLIC_APP_DEFAULT_INDEX = -1;
    /**
     * Message code 1; Message_Refresh_CalenderIcon and MSG_DELEGATE_GET_DATA share the same value,
     * so a handler that receives both cannot tell them apart.
     */
    private static final int DONE = 1;
    private static final float MAX_EDGE_SIZE = 11.0F;
    private static final float MAX_GLOW_SIZE = 93.0F;
    public static final int MAX_FAV_APP_COUNT_EVEN = 2;
    public static final int MAX_FAV_APP_COUNT_ODD = 3;
    public static final int OK_RESULT = 0;
    public static final int CANCEL_RESULT = 1;

    /**
     * Static, so the package list is shared by every instance and outlives this activity.
     */
    public static List<Filter.PackageInfoWrap> mApks;
    public static boolean mIsXMLFileRefreshed;
    private static AppHistoryUtils mAppHistoryUtils;
    
    private String[] appsNames;
    private String[] appsNamesBackup;
    private final String PREFERENCES_NAME = "recommended";
    /**
     * Obtained once when the class is loaded and shared by every instance.
     */
    private static ApplicationInfomation appInfo = ApplicationInfomation.access();
    private static HashMap appInfoPos = new HashMap();
    private boolean mIsDataUploadOn = false; 

    private boolean isShowVkCaution = false;
    private boolean isShowRegion = false;
    private boolean isShowLauncherThrough = false;

    private boolean isShowVkChangeCaution = false;

    /**
     * Static flags are shared by every instance; mIsParking starts as true.
     */
    public static boolean mIsChangingView = false;
    public static boolean mIsParking = true;

    private boolean isSNSCancel = false;
    private static final String CarVKName = "jp.selvedex.mbg.appradio.carkeyboard";
    private static final String LinkWithVKName = "jp.selvedex.linkwithkeyboard.pb.atok";
    public static final int MENU_ADD_ITEM_RESULT = 0;
    public static final int MENU_DELET_ITEM_RESULT = 1;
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
    
    private static final String SHOW_GPS_DIALOG = "SHOW_GPS_DIALOG";
    
    private View popView;

    private static final String JustSystem_ATOK = "com.justsystems.atokmobile.service";
    private static final String JustSystem_ATOK_TV = "com.justsystems.atokmobile.tv.service";
    private static final String JustSystem_ATOK_MTV = "com.justsystems.atokmobile.mtv.service";
    private static final String JustSystem_ATOK_MV = "com.justsystems.atokmobile.mv.service";
    private static final String JustSystem_ATOK_PV = "com.justsystems.atokmobile.pv.service";
    private static final String JustSystem_BaseVer = "1.4.0";

    public static final String TopApp = "MainActivity.TopIsMain";
    private static final String LINE_POP_UP = "LINE_POP_UP";
    private static final String PUBLIC_MODE = "PUBLIC_MODE";
    public static final String PUBLIC_MODE_HAS_ON_FOR_SCROLL_KEY = "public_mode_has_on_for_scroll_key";
    public static final String TopIsMain = "TopIsMain";
    public static final String AddFlag = "ADDFLAG";
    public static final String AppSort = "AppSortIsChange";
    public static final String AppSortFile = "File.AppSortIsChange";
    /**
     * Upper limit on the number of apps counted by this screen.
     */
    public static final int MAX_APP_COUNT = 100;

    /********************************************************************************************** 
     * FLURRY PARAMETER NAME 
     **********************************************************************************************/
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    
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

    class ProgressListener implements TwitterLogin.ProgressListener {

        @Override
        public void onProgressCancel(int cancelType) {
            // Only CANCEL_RESULT stops the location request; any other cancel type leaves it
            // running.
            if (CANCEL_RESULT == cancelType) {
                // Setting the flag first makes any location fix or timeout that arrives later do
                // nothing.
                misCancel = true;
                resetCheckTimeOutRunable();
                unRequestLocationInfo();
            }

        }

    }

    private class LatLonCls {
        /**
         * Latitude and longitude in degrees, as returned by Location.
         */
        public double lat;
        public double lon;
    }

    private ProgressListener mProgressListener;
    private LatLonCls mSNSLocation;

    /**
     * Static reference to the activity; it stays reachable for as long as the class is loaded.
     */
    private static MainActivity mMainActivity;
    private Bitmap caleaderBitmap;
    private Button mBtDone;

    public boolean misUsedInJP = false;
    
    private AplContentFilter mContentFilter;

    public static AppHistoryUtils getAppHistoryUtils() {
        return mAppHistoryUtils;
    }

    private Bitmap mBackGroundBitmap = null;

    private static final int Message_Refresh_CalenderIcon = 1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Font scales above 1 are clamped to 1 before the base class applies the configuration, so
        // the screen keeps its layout at the standard text size; scales of 1 or less pass through
        // unchanged.
        if (newConfig.fontScale > 1) {
            newConfig.fontScale = 1f;
            this.getResources().updateConfiguration(newConfig, this.getResources().getDisplayMetrics());
        }
        super.onConfigurationChanged(newConfig);
    }

    private boolean misCancel = false;

    private LocationManager mLocationManager = null;

    // Opens the position post screen once a location has been received
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // The misCancel check makes this a one-shot: once a fix arrives, the timeout fires or
            // the user cancels, later location callbacks are ignored.
            if (location != null && !misCancel) {
                resetCheckTimeOutRunable();
                mSNSLocation = new LatLonCls();
                mSNSLocation.lat = location.getLatitude();
                mSNSLocation.lon = location.getLongitude();
                TwitterLogin.closeProgress();
                // The flag is set before updates are removed, so the timeout runnable that may
                // still run returns at once instead of showing the timeout toast.
                misCancel = true;
                unRequestLocationInfo();
                // The post screen is started through runOnUiThread so the activity launch happens
                // on the main thread whatever thread delivered the fix.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("jp.selvedex.mbg.appradio.SNS.Location_lat", mSNSLocation.lat);
                        intent.putExtra("jp.selvedex.mbg.appradio.SNS.Location_lon", mSNSLocation.lon);
                        intent.setClass(MainActivity.this, PostPositionActivity.class);
                        startActivity(intent);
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
    private Handler mCheckTimeOutHandler = null;
    private HandlerThread mCheckTimeOutThread = null;
    private Runnable mTimeOutCheckRunable = new Runnable() {

        @Override
        public void run() {
            // Returns if a fix or a user cancel already ended the request, so the progress is
            // closed and the toast is shown at most once per request.
            if (misCancel) {
                return;
            }
            misCancel = true;
            unRequestLocationInfo();
            TwitterLogin.closeProgress();
            Toast.makeText(MainActivity.this, R.string.STR_01_01_01_ID_22, Toast.LENGTH_SHORT).show();
        }
    };

    Handler mHandlerCheck = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only message 1 is handled. The screen is refreshed before the favourite area, and
            // edit mode is switched off afterwards; other message codes are ignored.
            if (msg.what == 1) {
                refreshScreen();
                refreshFavouriteApp();
                mFavAppIconArea.setEditStatus(false);
            }
        }
    };

    PopupWindow window = null;
    private boolean popupFirst = true;

    /**
     * Static, so the selected navigation type is shared by every instance.
     */
    private static int nNaviType = 0;

    private List<ImageView> mIamgeViewList = new ArrayList<ImageView>();

    private static boolean mbStartPioneerkit = false;

    private String mWeekDayString;
    private int mCalenderDate;
    private Handler mHandler;
    private HandlerThread mThread = null;

    /**
     * Static, so the current page index is kept when a new instance of the activity is created.
     */
    private static int mCurrentScreen;

    private LayoutInflater mInflater;
    private PageIndicatorView mPageView;
    private ScrollLayoutlauncher scrollLayout;
    private RotateAnimation shackAnimation;

    private int[] mFavAppIconAreaId;
    private int[] mFavAppIconMirrorViewId;
    private int[] mFavAppIconUpdateMarkViewId;
    private int[] mFavAppIconUpdateNumberViewId;
    private int[] mFavAppIconViewId;

    private String mLastRegion = null;
    private boolean mIsRegionChange = false;
    private final int PLUS_APP_COUNT = 5;

    private ScaleAnimation screenChangeAnim = null;
    public int mBackGroundNo = -1;
    private Drawable bgDrawable = null;

    protected BroadcastReceiver mReceiver;
    protected IntentFilter mFilter;
    
LinearLayout linearLayout1,linearLayout2;

    private boolean isFirstIn = true;

    private ArrayList<CharSequence> appList = new ArrayList<CharSequence>();
    private final HashMap appNamePos = new HashMap();
    private Rect rect = new Rect();
    private int mAddFlag = 0;
    private RelativeLayout mLayout = null;
    public List<Bitmap> mBitmapList = new ArrayList<Bitmap>();
    private boolean mIsBtnClicked = false;
    private TextView UninstallAppNoText = null;
    private ImageView UpdateMarkForUninstallApp = null;
    private Drawable imageGet = null;
    private String xmlFile = "DeviceInfo.xml";
    TelephonyManager telManager = null;
    private boolean hasMeasured = false;
    private int backgroundWidth = -1;
    private int backgroundHeight = -1;
    private SharedPreferences setting = null;

    private WallPaperUtil bitmapUtil = new WallPaperUtil();

    private ImageView mBackgroundIamge = null;
    private ImageButton mHistoryButton = null;
    private ImageView mHistoryButtonMask = null;
    private boolean mIsHistoryButtonClicked = false;
    private ArrayList<String> mAppHistoryNameList = null;
    /**
     * Filter for mPackageRemoveReceiver, which handles package removal broadcasts.
     */
    private IntentFilter mPackageRemoveFilter = new IntentFilter();

    // Drops a removed package from the history name list
    private BroadcastReceiver mPackageRemoveReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // For a package broadcast the intent data is a package: URI whose scheme-specific part
            // is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            mAppHistoryNameList = mAppHistoryUtils.getHistoryNameList();
            for (int i = 0; i < mAppHistoryNameList.size(); i++) {
                // An entry is matched when the removed package name contains it, not only on an
                // exact match.
                if (packageName.contains(mAppHistoryNameList.get(i))) {
                    mAppHistoryNameList.remove(i);
                }
            }
        }
    };

    private FavouriteAppUtils mFavAppUtils = null;
    private ArrayList<String> mFavouriteAppNameList = new ArrayList<String>();
    private ArrayList<String> mFavouriteAppNameBackupList = new ArrayList<String>();
    private FavouriteRelativeLayout mFavAppIconArea = null;
    private FavouriteRelativeLayout mFavAppIconAreaLast = null;
    private boolean mIsDriving = false;
    /**
     * Maps a favourite icon view id to the package name shown in that view.
     */
    private HashMap<Integer, String> mIconViewIdFavAppNamePair = new HashMap<Integer, String>();
    public List<Bitmap> mFavBitmapList = new ArrayList<Bitmap>();
    public List<Bitmap> mFetchIconBitmapList = new ArrayList<Bitmap>();
    /**
     * Maps a favourite package name to its bitmap id.
     */
    private HashMap<String, Integer> mFavAppNameToBitmapIdPair = new HashMap<String, Integer>();
    private TextView mFavouriteIconUpdateNumber = null;
    private ImageView mFavouriteIconUpdateMark = null;
    private SharedPreferences mPublicModePref = null;
    private SharedPreferences.Editor mPublicAppIndexPrefEditor = null;
    private ArrayList<CharSequence> destAppList = new ArrayList<CharSequence>();
    /**
     * Starts as true.
     */
    private boolean isPublicModeHasOn = true;
    private SharedPreferences spBudge = null;
    private ImageView mMenubutton = null;

    /**
     * Starts as false.
     */
    private boolean mbUsedSystemGps = false;

}
