/*
 * Shows a panel that slides up over a dark backdrop with up to five recently used apps, and
 * launches the one the user taps. The apps are either built-in screens (recommendations, photos,
 * maps, contacts, calendar) or installed packages. onCreate picks a layout and slide distance from
 * the screen resolution, starts the slide-in and registers a package-removal receiver. onResume
 * and that receiver rebuild the icon slots through AddAppIcon from the shared history list that
 * MainActivity supplies. Each click handler runs permission, driving and build-flag checks, starts
 * an activity and records the app as most recent, while mIsBtnClicked and mIsBackPressed block
 * repeated taps. The go-back animation closes the screen, and so does a parking report saying the
 * vehicle is moving.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.Filter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AAM2RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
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

public class AppHistoryActivity extends BaseActivity {

    /**
     * Alpha out of 255 for the black backdrop; 204/255 makes it about 80% opaque.
     */
    public static final int BACKGROUND_ALPHA = 204;

    /**
     * Preference key in "setting_infos". When true, AddAppIcon drops Photos, Contacts and Calendar
     * entries from the history and saves the result.
     */
    private static final String PUBLIC_MODE = "PUBLIC_MODE";

    /**
     * Preference key that defaults to true. In app list modes other than 1, the first tap on the
     * hard-coded package shows the sound-recognition dialog and then stores false, so later taps
     * launch at once.
     */
    private static final String SHOW_GPS_DIALOG = "SHOW_GPS_DIALOG";

    /**
     * Number of icon slots. initView builds three view-id arrays of this length, and AddAppIcon,
     * setIconVisiable and setIconInVisiable index them by slot.
     */
    public static final int MAX_APP_HISTORY = 5;

    /**
     * Length in ms of the slide-down that ends in finish().
     */
    public static final long ANIM_DURATION_TOTAL_GO_BACK = 260;

    /**
     * Length in ms of the slide-up played when the screen opens.
     */
    public static final long ANIM_DURATION_SECOND_TOTAL = 220;
    public static final long ANIM_DURATION_SECOND_IN = 135;
    public static final long ANIM_DURATION_SECOND_GO_BACK = 98;

    /**
     * Delay in ms after the slide-in starts before the history button is made visible.
     */
    public static final long ANIM_DURATION_FIRST_IN = 85;
    /**
     * Delay in ms after the slide-down starts before the history button is hidden again.
     */
    public static final long ANIM_DURATION_FIRST_GO_BACK = 80;

    // Confirm dialog
    public static final int DIALOG_CONFIRM_DRIVING_CAUTION = 1;
    /**
     * Shown for the hard-coded package when the location device reads 0 and the app list mode is
     * 1. Cancelling it or pressing its button clears mIsBtnClicked.
     */
    public static final int DIALOG_CONFIRM_NOGPS = 2;
    /**
     * Shown for the hard-coded package in list mode 1, or once in other modes. Its positive button
     * launches that package and records it in history.
     */
    public static final int DIALOG_CONFIRM_DDN_SOUND_RECOG = 3;

    /**
     * History stores these names in place of package names for built-in screens. AddAppIcon
     * compares each entry against them before treating it as a package name.
     */
    public static final String APP_NAME_RECOMMEND = "Compatible Apps";
    public static final String APP_NAME_PHOTO = "Photos";
    public static final String APP_NAME_MAP = "Maps";
    public static final String APP_NAME_CONTACT = "Contacts";
    public static final String APP_NAME_CALENDAR = "Calendar";

    /**
     * Preference key. When true on an AppRadio build, Flurry sessions are opened in onStart and
     * launch events are logged on icon taps.
     */
    private static final String DATA_UPLOAD = "DATA_UPLOAD";

    private ImageView mBackground = null;
    private ImageView mHideArea = null;

    /**
     * History store taken from MainActivity in onCreate. While it is null, AddAppIcon,
     * setIconVisiable and setIconInVisiable return without doing anything.
     */
    private AppHistoryUtils mAppHistoryUtils = null;
    /**
     * List returned by getHistoryNameList, read with the newest entry at the last index.
     * AddAppIcon removes entries from it and then calls saveAppHistory.
     */
    private ArrayList<String> mAppHistoryNameList = null;

    private RelativeLayout mAppIconArea = null;
    /**
     * View ids of the icons, badges and badge numbers, indexed by slot; slot 0 shows the newest
     * history entry.
     */
    private int[] mAppIconViewId;
    private int[] mAppUpdateMarkViewId;
    private int[] mAppUpdateMarkNumberViewId;
    /**
     * Bitmap of the calendar icon with today's day and weekday, taken from a view's drawing cache
     * by setCalendarIcon.
     */
    private Bitmap mCaleaderBitmap = null;
    /**
     * Calendar bitmaps handed to slots; recycleBitmap recycles and clears them before each rebuild
     * and on destroy.
     */
    private List<Bitmap> mBitmapList = new ArrayList<Bitmap>();

    private ApplicationInfomation appInfo = ApplicationInfomation.access();

    /**
     * Loads icon files by the file name that appInfo maps from a package name; recycleBitmap also
     * recycles its contents.
     */
    private jp.selvedex.mbg.appradio.recommend.AsyncImageLoader asyncImageLoader = new jp.selvedex.mbg.appradio.recommend.AsyncImageLoader();
    /**
     * Icon last returned by the loader. When it is null, AddAppIcon uses the package's own
     * launcher icon instead.
     */
    private Drawable imageGet = null;
    /**
     * Recomputed from SDKStateManager on each built-in icon tap and from parking reports.
     */
    private boolean mIsDriving = false;
    /**
     * Set once in onCreate from FunctionSupport.pIsDriverDistraction(). When true, built-in
     * screens are blocked and a caution dialog is shown while driving.
     */
    private boolean mIsUsedInJp = false;
    /**
     * Tap guard. The first click handler sets it, and later taps are ignored until onResume, a
     * dialog button or cancel, or an early-return path clears it.
     */
    private boolean mIsBtnClicked = false;
    private List<Filter.PackageInfoWrap> mApks;

    /**
     * Maps each slot's view id to the history entry shown in it, so thirdAppIconClicked can
     * recover the package name from the clicked view.
     */
    private HashMap<Integer, String> mIconViewIdHistoryAppNamePair= new HashMap<Integer, String>();

    private SharedPreferences mPreference;
    /**
     * Read from preferences only in onCreate, so a change made while this activity exists takes
     * effect only when it is created again.
     */
    private boolean mIsPublicModeOn = false;

    /**
     * Filled in onCreate with ACTION_PACKAGE_REMOVED and the "package" scheme. The broadcast
     * carries a package: data URI, so the filter matches it only if it names that scheme.
     */
    private IntentFilter mPackageRemoveFilter = new IntentFilter();


    /**
     * Rebuilds the slots when a package is uninstalled, without its history entry.
     */
    private BroadcastReceiver mPackageRemoveReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An uninstall that is part of an update carries EXTRA_REPLACING; the package comes
            // back, so its history entry is kept.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            // The data URI has the form package:name, so the scheme-specific part is the bare
            // package name, the same form history stores for installed apps.
            String data = intent.getData().getSchemeSpecificPart();
            mAppHistoryUtils.deleteHistoryItem(data);
            // Rebuilds the slots at once, so the removed app's icon disappears while the screen is
            // open.
            AddAppIcon();
        }
    };

    /**
     * mHistoryButton is the visible button; mButton is a mask view over it that takes the taps and
     * mirrors its pressed state onto mHistoryButton.
     */
    private ImageView mHistoryButton = null;
    private ImageView mButton = null;

    /**
     * The slide-in is built once in onCreate; the go-back animation is rebuilt on each call to
     * performGoBackAnim.
     */
    private Animation BackgroundAnimationIn = null;
    private Animation BackgroundAnimationGoBack = null;

    private TextView mSubTitle = null;

    /**
     * Set when the slide-in ends. Before that, AddAppIcon leaves icons and badges hidden, and
     * onAnimationEnd shows them through setIconVisiable.
     */
    private boolean mAnimPlayed= false;

    /**
     * Vertical slide distance in pixels, chosen per resolution in onCreate. The slide-in starts
     * this far below the final position, and the go-back ends there.
     */
    private float fromYDelta = 0.0F;

    /**
     * Lets the back key and the three tap targets start the go-back animation only once; onResume
     * resets it.
     */
    private boolean mIsBackPressed = false;

    /**
     * Shadow under the history button; it is given a background in onCreate and then set to GONE.
     */
    private ImageView mHistoryButtonShadow = null;

    private ImageView mHistoryIconBase = null;

    /**
     * Loaded lazily in onStart and kept for later starts.
     */
    private SharedPreferences setting = null;
    private boolean mIsDataUploadOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppRadiaoLauncherApp) getApplicationContext()).add(this);

        // Cleared on each create so that AddAppIcon, run from onResume during the slide-in, does
        // not show icons early.
        mAnimPlayed = false;

        // DensityUtil turns the display into a resolution code stored globally; both the switch
        // below and setCalendarIcon read it.
        ScreenInfo.SCREEN_RESOULUTION = new DensityUtil().getDefaultDisplay(this);

        // Each code picks a layout sized for that screen and a matching slide distance in pixels;
        // for example, code 3 gives app_history_1280 and 388 px. Any other code gets the 2560
        // layout with 194 dp converted to pixels for the current density.
        switch(ScreenInfo.SCREEN_RESOULUTION) {
            case 0:
                setContentView(R.layout.app_history_800);
                fromYDelta = 259.0f;
                break;
            case 1:
                setContentView(R.layout.app_history);
                fromYDelta = 259.0f;
                break;
            case 2:
                setContentView(R.layout.app_history_960);
                fromYDelta = 291.0f;
                break;
            case 3:
                setContentView(R.layout.app_history_1280);
                fromYDelta = 388.0f;
                break;
            case 4:
                setContentView(R.layout.app_history_1184);
                fromYDelta = 388.0f;
                break;
            case 5:
                setContentView(R.layout.app_history_1920);
                fromYDelta = 557.0f;
                break;
            case 6:
                setContentView(R.layout.app_history_1794);
                fromYDelta = 557.0f;
                break;
            default:
                setContentView(R.layout.app_history_2560);
                fromYDelta = DensityUtil.dip2px(this, 194.0f);
                break;
        }

        // Also stores the value in mIsUsedInJp inside getIsUsedInJp; the assignment here stores
        // the same value again.
        mIsUsedInJp = getIsUsedInJp();

        mPreference = getSharedPreferences("setting_infos", MODE_PRIVATE);
        mIsPublicModeOn = mPreference.getBoolean(PUBLIC_MODE, false);

        // Renders the calendar bitmap early so it exists when AddAppIcon reaches a Calendar entry.
        // getCalendarDrawableFromBitmap renders it again if it was recycled in the meantime.
        setCalendarIcon();

        mSubTitle = (TextView) findViewById(R.id.sub_title);
        // The subtitle stays hidden until the slide-in ends.
        mSubTitle.setVisibility(View.INVISIBLE);

        mBackground = (ImageView) findViewById(R.id.app_history_background);
        mBackground.setBackgroundColor(Color.BLACK);
        // The background set just above is a color drawable, and its alpha turns solid black into
        // the translucent backdrop.
        mBackground.getBackground().setAlpha(BACKGROUND_ALPHA);

        mHideArea = (ImageView) findViewById(R.id.app_history_hide_area);
        // A tap outside the panel closes it through the same guarded go-back path as the back key.
        mHideArea.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mIsBackPressed == true) {return;}
                mIsBackPressed = true;
                performGoBackAnim();
            }
        });

        mAppIconArea = (RelativeLayout) findViewById(R.id.app_icon_area);

        mHistoryIconBase = (ImageView) findViewById(R.id.app_history_icon_area_base);
        // readBitMap decodes at RGB_565. If decoding yields null or a recycled bitmap, the view
        // falls back to loading the resource directly.
        Bitmap bitmapTmp =readBitMap(getApplicationContext(), R.drawable.app_history_base);
        if(null == bitmapTmp || bitmapTmp.isRecycled()) {
            mHistoryIconBase.setBackgroundResource(R.drawable.app_history_base);
        } else {
            mHistoryIconBase.setBackgroundDrawable(bitmapToDrawable(bitmapTmp));
        }

        mHistoryButtonShadow = (ImageView) findViewById(R.id.app_history_icon_image_shadow);
        bitmapTmp = readBitMap(getApplicationContext(), R.drawable.app_history_icon);
        if(null == bitmapTmp || bitmapTmp.isRecycled()) {
            mHistoryButtonShadow.setBackgroundResource(R.drawable.app_history_icon);
        } else {
            mHistoryButtonShadow.setBackgroundDrawable(bitmapToDrawable(bitmapTmp));
        }
        mHistoryButtonShadow.setVisibility(View.GONE);

        mHistoryButton = (ImageView) findViewById(R.id.app_history_icon_image);
        // Kept invisible until the timer started in the slide-in's onAnimationStart shows it 85 ms
        // in.
        mHistoryButton.setVisibility(View.INVISIBLE);
        mHistoryButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mIsBackPressed == true) {return;}
                mIsBackPressed = true;
                performGoBackAnim();
            }
        });

        mButton = (ImageView) findViewById(R.id.app_history_icon_image_mask);
        mButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mIsBackPressed == true) {return;}
                mIsBackPressed = true;
                performGoBackAnim();
            }
        });

        // Mirrors the mask's press state onto the history button. It returns false so the mask's
        // click listener still receives the events.
        mButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                Point point = new Point(); // left top point of view
                Rect rect = new Rect(); // rect contain left top point and right bottom point of view
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mHistoryButton.setPressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The pointer is checked in raw screen coordinates against the mask's
                        // on-screen rectangle, and the pressed look is cleared once it leaves. The
                        // default branch covers UP and CANCEL.
                        v.getGlobalVisibleRect(rect, point);
                        if (!rect.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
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

        // Moves the icon area from fromYDelta pixels below its layout position up to it, over
        // ANIM_DURATION_SECOND_TOTAL (220 ms).
        BackgroundAnimationIn = new TranslateAnimation(
                0.0F,
                0.0F,
                fromYDelta,
                0.0F
        );
        final long animationDuration = ANIM_DURATION_SECOND_TOTAL;
        BackgroundAnimationIn.setDuration(animationDuration);
        BackgroundAnimationIn.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // A one-shot Timer shows the history button 85 ms into the slide. The task cancels
                // its own timer so the timer thread ends. The view change is posted to the UI
                // thread because TimerTask runs on the timer's thread.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                        public void run() {
                            timer.cancel();
                            AppHistoryActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    mHistoryButton.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                };
                final long duration = ANIM_DURATION_FIRST_IN;
                timer.schedule(task, duration);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Shows the icon area and subtitle once the slide is done, then makes the slots
                // visible for the history entries.
                mAppIconArea.setVisibility(View.VISIBLE);
                mSubTitle.setVisibility(View.VISIBLE);
                setIconVisiable();
                mAnimPlayed = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });

        mAppIconArea.startAnimation(BackgroundAnimationIn);

        // Fetched after the animation is started. It is still in place before onResume, which is
        // where AddAppIcon first runs.
        mAppHistoryUtils = MainActivity.getAppHistoryUtils();

        mPackageRemoveFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        mPackageRemoveFilter.addDataScheme("package");

        // Registered here and unregistered in onDestroy, so removals are tracked for the
        // activity's whole lifetime, even while it is paused or stopped.
        registerReceiver(mPackageRemoveReceiver, mPackageRemoveFilter);
    }

    @Override
    public void onResume() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onResume_in ");
        super.onResume();
        // Both guards are cleared on each resume, so the screen accepts taps again after returning
        // from a launched app.
        mIsBtnClicked = false;
        mIsBackPressed = false;
        // The two listeners hold this activity from each resume until onDestroy unregisters it.
        RequiredListener.Instance().reg(this);
        AAM2RequiredListener.Instance().reg(this);

        // Rebuilding on each resume picks up history changes and uninstalls made while this screen
        // was in the background.
        AddAppIcon();
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onResume_out ");
    }

    @Override
    protected void onStart() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onStart_in ");
        super.onStart();
        if (AppRadiaoLauncherApp.isAppRadio()) {
            // The upload switch is re-read on every start, so a change made elsewhere applies from
            // the next start.
            if( setting == null) {
                setting = getSharedPreferences("setting_infos", MODE_PRIVATE);
            }
            mIsDataUploadOn = setting.getBoolean(DATA_UPLOAD, false);

            if (mIsDataUploadOn){
                FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
            }
        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onStart_out ");
    }

    @Override
    protected void onStop() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onStop_in ");
        super.onStop();
        if (AppRadiaoLauncherApp.isAppRadio()) {
            // A session is ended only if onStart began one, since both checks use the flag that
            // onStart set.
            if (mIsDataUploadOn) {
                FlurryAgent.onEndSession(this);
            }

        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onStop_out ");
    }

    @Override
    public void onDestroy() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onDestroy_in ");
        ((AppRadiaoLauncherApp) getApplicationContext()).remove(this);
        // Frees icon bitmaps before the views go away; the receiver and listeners are released
        // after that.
        recycleBitmap();
        RequiredListener.Instance().unreg(this);
        AAM2RequiredListener.Instance().unreg(this);
        unregisterReceiver(mPackageRemoveReceiver);
        super.onDestroy();
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onDestroy_out ");
    }

    /**
     * Rebuilds every icon slot from the history list, newest entry (last index) in slot 0. An
     * empty history only hides the slots.
     * Entries that cannot be shown are removed from the list and saved: Photos, Contacts and
     * Calendar while public mode is on, and packages that can no longer be found.
     */
    private void AddAppIcon() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_AddAppIcon_in ");
        // A null history store leaves the slots as the layout defines them.
        if(mAppHistoryUtils == null) {
            return;
        }

        int historyAppCount = 0;
        mAppHistoryNameList = mAppHistoryUtils.getHistoryNameList();
        historyAppCount = mAppHistoryNameList.size();

        // An empty history only resets the slots; there are no icon bitmaps from this history to
        // recycle.
        if(historyAppCount == 0) {
            initView();
            return;
        }

        // Recycles the bitmaps from the previous build before the slots get new ones; initView
        // then clears listeners and hides every icon and badge.
        recycleBitmap();
        initView();

        int j = 0;

        // j is the icon slot; a removed history entry leaves its slot for the next one
        for(int i = historyAppCount-1; i >= 0; i--) {
            ImageView iconView = (ImageView) mAppIconArea.findViewById(mAppIconViewId[j]);
            ImageView updateMarkView = (ImageView) mAppIconArea.findViewById(mAppUpdateMarkViewId[j]);
            // The update-mark bitmap is decoded again for each slot, with the resource itself used
            // when decoding fails.
            Bitmap bitmapTemp = readBitMap(getApplicationContext(), R.drawable.app_history_update_mark);
            if(null == bitmapTemp || bitmapTemp.isRecycled()) {
                updateMarkView.setBackgroundResource(R.drawable.app_history_update_mark);
            } else {
                updateMarkView.setBackgroundDrawable(bitmapToDrawable(bitmapTemp));
            }
            final TextView updateNumberView = (TextView) mAppIconArea.findViewById(mAppUpdateMarkNumberViewId[j]);
            final String app_name = mAppHistoryNameList.get(i);
            // Recorded before the branches run; the branches that drop an entry remove this
            // mapping again.
            mIconViewIdHistoryAppNamePair.put(mAppIconViewId[j], app_name);
            // Icons become visible here only after the slide-in; before that, setIconVisiable in
            // onAnimationEnd shows them.
            if(mAnimPlayed) {
                iconView.setVisibility(View.VISIBLE);
            }
            // Dims and restores the icon through processTouch and returns false so the click
            // listener still fires.
            iconView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    processTouch(v, event);
                    return false;
                }
            });
            if(app_name.equals(APP_NAME_RECOMMEND)) {
                // The badge count is filled in only after the slide-in; a count of 0 hides the
                // badge and its number.
                if(mAnimPlayed) {
                    if(appInfo.getAppsCount(this) == 0) {
                        updateMarkView.setVisibility(View.INVISIBLE);
                        updateNumberView.setVisibility(View.INVISIBLE);
                    }else{
                        updateNumberView.setText(String.valueOf(appInfo.getAppsCount(this)));
                        updateMarkView.setVisibility(View.VISIBLE);
                        updateNumberView.setVisibility(View.VISIBLE);
                    }
                }

                iconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.recommend));
                // index_of_app is the history index i, not the slot. For example, with three
                // entries the newest one sits in slot 0 and logs position 2.
                final int index_of_app = i;

                iconView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        flurrySubAppEventForRecent(app_name, index_of_app);
                        recommendAppIconClicked();
                    }
                });
            } else if(app_name.equals(APP_NAME_PHOTO)) {
                // The loop counts i down, so removing index i does not shift the entries still to
                // be visited, which all sit at lower indices.
                if(mIsPublicModeOn){
                    mIconViewIdHistoryAppNamePair.remove(mAppIconViewId[j]);
                    iconView.setVisibility(View.INVISIBLE);
                    mAppHistoryNameList.remove(i);
                    mAppHistoryUtils.saveAppHistory();
                    // Only bookkeeping; the loop is bounded by i, which is not affected by this
                    // count.
                    historyAppCount = mAppHistoryNameList.size();
                    j--;
                }else{
                    iconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.photo));
                    final int index_of_app = i;
                    iconView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            flurrySubAppEventForRecent(app_name, index_of_app);
                            photoAppIconClicked();
                        }
                    });
                }
            } else if(app_name.equals(APP_NAME_MAP)) {
                iconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.map1));
                final int index_of_app = i;
                iconView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        flurrySubAppEventForRecent(app_name, index_of_app);
                        mapAppIconClicked();
                    }
                });
            } else if(app_name.equals(APP_NAME_CONTACT)) {
                if(mIsPublicModeOn){
                    mIconViewIdHistoryAppNamePair.remove(mAppIconViewId[j]);
                    iconView.setVisibility(View.INVISIBLE);
                    mAppHistoryNameList.remove(i);
                    mAppHistoryUtils.saveAppHistory();
                    historyAppCount = mAppHistoryNameList.size();
                    j--;
                }else{
                    iconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.contacts));
                    final int index_of_app = i;
                    iconView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            flurrySubAppEventForRecent(app_name, index_of_app);
                            contactAppIconClicked();
                        }
                    });
                }
            } else if(app_name.equals(APP_NAME_CALENDAR)) {
                if(mIsPublicModeOn){
                    mIconViewIdHistoryAppNamePair.remove(mAppIconViewId[j]);
                    iconView.setVisibility(View.INVISIBLE);
                    mAppHistoryNameList.remove(i);
                    mAppHistoryUtils.saveAppHistory();
                    historyAppCount = mAppHistoryNameList.size();
                    j--;
                }else{
                    iconView.setBackgroundDrawable(getCalendarDrawableFromBitmap());
                    final int index_of_app = i;
                    iconView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            flurrySubAppEventForRecent(app_name, index_of_app);
                            calendarAppIconClicked();
                        }
                    });
                }
            } else {
                PackageManager pm = getPackageManager();
                PackageInfo info = null;

                // Looks in MainActivity's package list first. The loop does not stop at a match,
                // so with duplicates the last match wins; AppManager is asked only if nothing
                // matched.
                mApks = MainActivity.mApks;
                boolean isPackageExists = false;
                int iSize = mApks.size();
                for (int k = 0; k < iSize; k++) {
                    if (mApks.get(k).packageInfo.packageName.equals(app_name)) {
                        info = mApks.get(k).packageInfo;
                        isPackageExists = true;
                    }
                }
                if (!isPackageExists) {
                    info = AppManager.getPackageInfoByPackageName(this, app_name);
                }
                // If the package is found nowhere, its entry is dropped and saved. The continue
                // skips the j++ at the loop end, which reuses the slot the same way j-- does in
                // the branches above.
                if(info == null) {
                    mIconViewIdHistoryAppNamePair.remove(mAppIconViewId[j]);
                    iconView.setVisibility(View.INVISIBLE);
                    mAppHistoryNameList.remove(i);
                    mAppHistoryUtils.saveAppHistory();
                    historyAppCount = mAppHistoryNameList.size();
                    continue;
                }
                final String pkgName = info.applicationInfo.packageName;

                // Prefers an icon file that appInfo names for this package. Otherwise the
                // package's own icon is converted to a bitmap and back through the history utils;
                // nothing is set if that bitmap is null or recycled.
                String appFileName = appInfo.findFileNameByAppPGName(pkgName);
                imageGet = asyncImageLoader.getLocalOrAssetsFile(this, appFileName);
                if(imageGet == null) {
                    Bitmap icontempYuki =  mAppHistoryUtils.drawableToBitmap(pm.getApplicationIcon(info.applicationInfo));
                    if(null != icontempYuki && !icontempYuki.isRecycled()) {
                        iconView.setBackgroundDrawable(mAppHistoryUtils.bitmapToDrawable(icontempYuki));
                    }

                } else {
                    iconView.setBackgroundDrawable(imageGet);
                }

                final int index_of_app = i;
                iconView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Uses flurry3rdAppEventForRecent so the logged name comes from appInfo
                        // rather than being the package name.
                        flurry3rdAppEventForRecent(pkgName, index_of_app);
                        thirdAppIconClicked(v);
                    }
                });

            }
            j++;
        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_AddAppIcon_out ");
    }

    /**
     * Renders the calendar again if recycleBitmap freed it since the last render. The bitmap is
     * added to mBitmapList so the next recycleBitmap frees it.
     */
    private Drawable getCalendarDrawableFromBitmap() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_getCalendarDrawableFromBitmap_in ");
        if(null == mCaleaderBitmap || mCaleaderBitmap.isRecycled()) {
            setCalendarIcon();
        }
        Bitmap mCaleaderBitmapTemp = mCaleaderBitmap;
        mBitmapList.add(mCaleaderBitmapTemp);
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_getCalendarDrawableFromBitmap_out ");
        return mAppHistoryUtils.bitmapToDrawable(mCaleaderBitmapTemp);
    }

    /**
     * Frees the bitmaps from the history utils, the listed calendar bitmaps, the current calendar
     * bitmap and the loader's contents. It is called before each slot rebuild and in onDestroy;
     * because it nulls mCaleaderBitmap, the next Calendar slot renders it again.
     */
    private void recycleBitmap() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_recycleBitmap_in ");
        if(mAppHistoryUtils != null) {
            mAppHistoryUtils.recycleBitmap();
        }
        if(mBitmapList != null) {

            for(int i = 0; i < mBitmapList.size(); i++) {
                if(null != mBitmapList.get(i) && !mBitmapList.get(i).isRecycled()){
                    mBitmapList.get(i).recycle();
                }
            }

            mBitmapList.clear();
        }
        if(null != mCaleaderBitmap && !mCaleaderBitmap.isRecycled()) {
            mCaleaderBitmap.recycle();
            mCaleaderBitmap = null;
        }
        if(asyncImageLoader != null) {
            asyncImageLoader.recycle();
        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_recycleBitmap_out ");
    }

    /**
     * Inflates a calendar view for the resolution code, fills in today's day number and a weekday
     * name cut to three characters, lays it out off-screen at its natural size and keeps its
     * drawing cache as mCaleaderBitmap. Codes 1, 5, 6 and any others use the plain calendaricon
     * layout.
     */
    private void setCalendarIcon() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_setCalendarIcon_in ");
        View calendar = null;

        switch(ScreenInfo.SCREEN_RESOULUTION) {
            case 0:
                calendar = LayoutInflater.from(this).inflate(R.layout.calendaricon800, null);
                break;
            case 1:
                calendar = LayoutInflater.from(this).inflate(R.layout.calendaricon, null);
                break;
            case 2:
                calendar = LayoutInflater.from(this).inflate(R.layout.calendaricon960, null);
                break;
            case 3:
                calendar = LayoutInflater.from(this).inflate(R.layout.calendaricon1280, null);
                break;
            case 4:
                calendar = LayoutInflater.from(this).inflate(R.layout.calendaricon1184, null);
                break;
            default:
                calendar = LayoutInflater.from(this).inflate(R.layout.calendaricon, null);
                break;
        }
        TextView textDay = (TextView) calendar.findViewById(R.id.calendar_Day);
        TextView textWeekday = (TextView) calendar.findViewById(R.id.calendar_WeekDay);
        RelativeLayout calendar_bg = (RelativeLayout) calendar.findViewById(R.id.calendar_bg);

        Calendar cal = Calendar.getInstance();
        Date currentDate = cal.getTime();

        // Either text view may be missing from a layout, so each one is filled only if found.
        if(textDay != null){
            textDay.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        }

        // formatDateRange with equal start and end times and FORMAT_SHOW_WEEKDAY gives the current
        // weekday name in the device locale.
        cal.setTime(currentDate);
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY;

        String text = DateUtils.formatDateRange( this, cal.getTimeInMillis(), cal.getTimeInMillis(),
                flags);

        if(textWeekday != null){
            // A name longer than three characters is cut, so "Wednesday" shows as "Wed"; shorter
            // text is kept whole.
            if(text.length() > 3){
                textWeekday.setText(text.substring(0, 3));
            }else{
                textWeekday.setText(text);
            }

        }

        calendar_bg.setBackgroundResource(R.drawable.calender);
        calendar.setDrawingCacheEnabled(true);
        // UNSPECIFIED specs let the parentless view take its natural size. It must be measured and
        // laid out at that size before buildDrawingCache can draw it.
        calendar.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        calendar.layout(0, 0, calendar.getMeasuredWidth(),
                        calendar.getMeasuredHeight());
        calendar.buildDrawingCache();

        // Any earlier bitmap is recycled before the reference is replaced.
        if(null != mCaleaderBitmap && !mCaleaderBitmap.isRecycled()) {
            mCaleaderBitmap.recycle();
            mCaleaderBitmap = null;
        }
        mCaleaderBitmap =  calendar.getDrawingCache();
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_setCalendarIcon_out ");
    }


    /**
     * Also stores the result in mIsUsedInJp as a side effect.
     */
    public boolean getIsUsedInJp() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_getIsUsedInJp_in ");
        mIsUsedInJp = FunctionSupport.pIsDriverDistraction();
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_getIsUsedInJp_out ");
        return mIsUsedInJp;
    }


    /**
     * Shows a caution dialog and clears the guard when the vehicle is moving and mIsUsedInJp is
     * set. Builds flagged isForThirdParty return without launching and leave the guard set until
     * the next onResume.
     */
    public void recommendAppIconClicked() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_recommendAppIconClicked_in ");
        if(false == mIsBtnClicked) {
            mIsBtnClicked = true;
            mIsDriving = !(SDKStateManager.pIsDriveStopping());
            if(mIsDriving && mIsUsedInJp) {
                showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
                mIsBtnClicked = false;
                return;
            }

            if(getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)){
                return;
            }
        } else {
            return;
        }

        // Once region_flag is stored, CategoryList opens directly. Otherwise the SIM country code,
        // for example "jp", is stored uppercased as "JP" and region_flag is set. first_flag ends
        // up true on that path either way, and CategoryList starts without startApps.
        boolean isKeyFlag = Recommend.getKeyFlag(AppHistoryActivity.this,"region_flag");
        Intent intent = new Intent();
        if (isKeyFlag) {
            Recommend.setKeyFlag(AppHistoryActivity.this,"first_flag",false);
            intent.setClass(getApplicationContext(),CategoryList.class);
            startApps(intent,false);
        } else {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String temp=manager.getSimCountryIso();
            if(!temp.equals("")){
                Recommend.setKeyValue(AppHistoryActivity.this,"region_value", temp.toUpperCase());
                Recommend.setKeyFlag(AppHistoryActivity.this,"first_flag",false);
                Recommend.setKeyFlag(AppHistoryActivity.this,"region_flag",true);

                appInfo.setRegion(temp.toUpperCase());
            }
            Recommend.setKeyFlag(AppHistoryActivity.this,"first_flag",true);
            Intent tempintent = new Intent();
            tempintent.setClass(getApplicationContext(),CategoryList.class);
            startActivity(tempintent);
        }
        // Recorded as the most recent app after its screen is started.
        mAppHistoryUtils.addHistroyItem(APP_NAME_RECOMMEND);
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_recommendAppIconClicked_out ");
    }


    /**
     * On Android M and later, a missing WRITE_EXTERNAL_STORAGE grant shows the timed permission
     * notice and clears the guard. Builds flagged isForThirdParty or isForCES return with the
     * guard still set.
     */
    public void photoAppIconClicked() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_photoAppIconClicked_in ");
        if(false == mIsBtnClicked) {
            mIsBtnClicked = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkPermissions(this, WRITE_EXTERNAL_STORAGE)) {
                    requestPermissionsResultDialog();
                    mIsBtnClicked = false;
                    return;
                }
            }
            mIsDriving = !(SDKStateManager.pIsDriveStopping());
            if(mIsDriving && mIsUsedInJp) {
                showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
                mIsBtnClicked = false;
                return;
            }
            if(getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)
                    || getApplicationContext().getResources().getBoolean(R.bool.isForCES)){
                return;
            }
        } else {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), PhotoGroupActivity.class);
        startApps(intent, false);
        mAppHistoryUtils.addHistroyItem(APP_NAME_PHOTO);
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_photoAppIconClicked_out ");
    }


    public void mapAppIconClicked() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_mapAppIconClicked_in ");
        if(false == mIsBtnClicked) {
            mIsBtnClicked = true;
            // Needs ACCESS_FINE_LOCATION; checkPermissions returns true when a grant is missing.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkPermissions(this, ACCESS_FINE_LOCATION)) {
                    requestPermissionsResultDialog();
                    mIsBtnClicked = false;
                    return;
                }
            }
            mIsDriving = !(SDKStateManager.pIsDriveStopping());
            if(mIsDriving && mIsUsedInJp) {
                showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
                mIsBtnClicked = false;
                return;
            }

            if(getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)) {
                return;
            }
        } else {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), AndroidStyleMainMapActivity.class);
        startApps(intent, false);
        mAppHistoryUtils.addHistroyItem(APP_NAME_MAP);
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_mapAppIconClicked_out ");
    }


    public void contactAppIconClicked() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_contactAppIconClicked_in ");
        if(false == mIsBtnClicked) {
            mIsBtnClicked = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // All four grants are needed; if any one is denied, the notice is shown.
                if (checkPermissions(this, READ_CONTACTS, CALL_PHONE, RECORD_AUDIO, ACCESS_FINE_LOCATION)) {
                    requestPermissionsResultDialog();
                    mIsBtnClicked = false;
                    return;
                }
            }
            mIsDriving = !(SDKStateManager.pIsDriveStopping());
            if(mIsDriving && mIsUsedInJp) {
                showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
                mIsBtnClicked = false;
                return;
            }
            if(getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)){
                return;
            }
        } else {
            return;
        }

        Intent intent = new Intent();
        // Opens the group list when ContactsListActivity reports groups, otherwise the flat
        // contact list.
        if(ContactsListActivity.haveGroup()) {
            intent.setClass(getApplicationContext(), GroupListActivity.class);
        }else {
            intent.setClass(getApplicationContext(), ContactsListActivity.class);
        }

        startApps(intent, false);
        mAppHistoryUtils.addHistroyItem(APP_NAME_CONTACT);
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_contactAppIconClicked_out ");
    }


    public void calendarAppIconClicked() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_calendarAppIconClicked_in ");
        if(false == mIsBtnClicked) {
            mIsBtnClicked = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Needs READ_CALENDAR. The launch is then blocked for builds flagged
                // isForThirdParty or isForCES.
                if (checkPermissions(this, READ_CALENDAR)) {
                    requestPermissionsResultDialog();
                    mIsBtnClicked = false;
                    return;
                }
            }
            mIsDriving = !(SDKStateManager.pIsDriveStopping());
            if(mIsDriving && mIsUsedInJp) {
                showDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
                mIsBtnClicked = false;
                return;
            }
            if(getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)
                    || getApplicationContext().getResources().getBoolean(R.bool.isForCES)){
                return;
            }
        } else {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), Days.class);
        startApps(intent, false);
        mAppHistoryUtils.addHistroyItem(APP_NAME_CALENDAR);
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_calendarAppIconClicked_out ");
    }


    /**
     * Reads the package name from the slot map by the clicked view's id. An unknown id or an empty
     * name returns with the guard still set, and a package no longer found does nothing.
     */
    public void thirdAppIconClicked(View v) {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_thirdAppIconClicked_in ");
        if(false == mIsBtnClicked) { //3rd-party Button
            mIsBtnClicked =true;
        } else {
            return;
        }

        String intentAction = null;
        String thirdAppName = null;
        if(mIconViewIdHistoryAppNamePair.containsKey(v.getId())) {
            thirdAppName = mIconViewIdHistoryAppNamePair.get(v.getId());
        }

        if(thirdAppName == null || thirdAppName.equals("")) {
            return;
        }
        PackageInfo info = null;
        info = AppManager.getPackageInfoByPackageName(this, thirdAppName);
        PackageManager packageManager = getPackageManager();
        if(info != null) {
            // The one hard-coded package passes through dialogs first. A location device of 0 in
            // list mode 1 shows the no-GPS dialog; list mode 1 otherwise shows the
            // sound-recognition dialog on each tap. In other modes that dialog appears only while
            // SHOW_GPS_DIALOG is true, then the package launches directly.
            if(info.packageName.equals("jp.docomoDriveNet.navi")) {
                int locationdevice = 0;
                locationdevice = SDKStateManager.getLocationDevice();
                if((locationdevice==0)&&(appInfo.getmAppListMode()==1)){
                    showDialog(DIALOG_CONFIRM_NOGPS);
                }else if(appInfo.getmAppListMode()==1){
                    showDialog(DIALOG_CONFIRM_DDN_SOUND_RECOG);
                }else {
                    SharedPreferences preferences = getSharedPreferences("setting_infos", MODE_PRIVATE);
                    boolean isGPSDialogOn = preferences.getBoolean(SHOW_GPS_DIALOG, true);

                    if(isGPSDialogOn) {
                        showDialog(DIALOG_CONFIRM_DDN_SOUND_RECOG);
                        Editor editor = preferences.edit();
                        editor.putBoolean(SHOW_GPS_DIALOG, false);
                        editor.apply();
                    } else {
                        // The guard is cleared before launching so the screen takes taps again if
                        // it stays visible.
                        mIsBtnClicked = false;
                        Intent i = packageManager.getLaunchIntentForPackage("jp.docomoDriveNet.navi");
                        mAppHistoryUtils.addHistroyItem("jp.docomoDriveNet.navi");
                        startApps(i, true);
                    }
                }
            } else {
                // Any other package launches through its launcher intent on a new task, then is
                // recorded in history.
                intentAction = info.packageName;
                startApps(packageManager.getLaunchIntentForPackage(intentAction), true);
                mAppHistoryUtils.addHistroyItem(thirdAppName);
            }
        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_thirdAppIconClicked_out ");
    }

    /**
     * When addNewTask is true, it adds REORDER_TO_FRONT, NEW_TASK, CLEAR_TOP and SINGLE_TOP; this
     * is used for other packages' launch intents, while built-in screens start plainly. A null
     * intent, as getLaunchIntentForPackage gives for a package without a launcher activity, is
     * ignored.
     */
    private void startApps(Intent intent, boolean addNewTask) {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_startApps_in ");
        if(addNewTask){
            if(intent!=null){
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }else{
            if(intent!=null){
                startActivity(intent);
            }
        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_startApps_out ");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onCreateDialog_in ");
        Dialog returnDialog;
        switch (id) {
            case DIALOG_CONFIRM_DRIVING_CAUTION:
            returnDialog = createConfirmDialog(DIALOG_CONFIRM_DRIVING_CAUTION);
                break;
            case DIALOG_CONFIRM_NOGPS:
                returnDialog = createConfirmDialog(DIALOG_CONFIRM_NOGPS);
                returnDialog.setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mIsBtnClicked = false;
                    }
                });
                break;
            case DIALOG_CONFIRM_DDN_SOUND_RECOG:
                returnDialog = createConfirmDialog(DIALOG_CONFIRM_DDN_SOUND_RECOG);
                returnDialog.setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mIsBtnClicked = false;
                    }
                });
                break;
            default: returnDialog = createConfirmDialog(id);
        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onCreateDialog_out ");
        return returnDialog;
    }


    /**
     * Uses the themed builder on Android P and later. An unknown id falls through to default and
     * yields an empty AlertDialog.
     */
    protected Dialog createConfirmDialog(int id) {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_createConfirmDialog_in ");
        AlertDialog.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        AlertDialog alert;
        switch (id) {
            case DIALOG_CONFIRM_DRIVING_CAUTION:
                builder.setMessage(R.string.STR_01_01_01_ID_15);
                builder.setTitle(R.string.STR_01_01_01_ID_10);//Driving_Confirm
                builder.setIcon(R.drawable.message_icon_check);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_06,

                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
                break;

            case DIALOG_CONFIRM_NOGPS:
                // isDOP chooses a different message string; the title, button and icon are the
                // same in both branches.
                if(AppRadiaoLauncherApp.isDOP()){
                    builder.setTitle(R.string.STR_01_01_01_ID_34);
                    builder.setMessage(R.string.STR_01_01_01_ID_35_01);
                    builder.setPositiveButton(R.string.STR_01_01_01_ID_36,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mIsBtnClicked = false;
                                }
                            });
                    builder.setIcon(R.drawable.message_icon_check);
                    break;
                }else{
                    builder.setTitle(R.string.STR_01_01_01_ID_34);
                    builder.setMessage(R.string.STR_01_01_01_ID_35);
                    builder.setPositiveButton(R.string.STR_01_01_01_ID_36,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mIsBtnClicked = false;
                                }
                            });
                    builder.setIcon(R.drawable.message_icon_check);
                    break;
                }
            case DIALOG_CONFIRM_DDN_SOUND_RECOG:
                if(AppRadiaoLauncherApp.isDOP()) {
                    builder.setTitle(R.string.STR_01_01_01_ID_37);
                    builder.setMessage(R.string.STR_01_01_01_ID_38_01);
                    builder.setPositiveButton(R.string.STR_01_01_01_ID_39,
                            new DialogInterface.OnClickListener() {

                                // Closing the dialog clears the guard, launches the hard-coded
                                // package on a new task and records it in history.
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mIsBtnClicked = false;
                                    Intent i = getPackageManager().getLaunchIntentForPackage("jp.docomoDriveNet.navi");
                                    mAppHistoryUtils.addHistroyItem("jp.docomoDriveNet.navi");
                                    startApps(i, true);
                                }
                            });
                    builder.setIcon(R.drawable.message_icon_check);
                    break;
                }else{
                    builder.setTitle(R.string.STR_01_01_01_ID_37);
                    builder.setMessage(R.string.STR_01_01_01_ID_38);
                    builder.setPositiveButton(R.string.STR_01_01_01_ID_39,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mIsBtnClicked = false;
                                    Intent i = getPackageManager().getLaunchIntentForPackage("jp.docomoDriveNet.navi");
                                    mAppHistoryUtils.addHistroyItem("jp.docomoDriveNet.navi");
                                    startApps(i, true);
                                }
                            });
                    builder.setIcon(R.drawable.message_icon_check);
                    break;
                }
            default:
              break;
        }

        alert = builder.create();
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_createConfirmDialog_out ");
        return alert;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onStopAdvancedAppMode() {
        super.onStopAdvancedAppMode();
    }

    @Override
    public void onBackPressed() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onBackPressed_in ");
        // Only the first back press starts the slide-down; later presses are ignored until
        // onResume.
        if(mIsBackPressed == true) {return;}
        mIsBackPressed = true;
        performGoBackAnim();
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onBackPressed_out ");
    }

    @Override
    public void onReceiveParkingInfo(boolean pIsParking) {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onReceiveParkingInfo_in ");
        // A report that the vehicle is not parked closes the screen at once with the exit
        // animation, skipping the slide-down.
        mIsDriving = !pIsParking;
        if(mIsDriving) {
            finish();
            overridePendingTransition(0,R.anim.app_history_exit_anim);
        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_onReceiveParkingInfo_out ");
    }

    /**
     * Rebuilds the three view-id arrays, then clears every slot's click listener and hides its
     * icon. Badges are set to GONE rather than INVISIBLE, so they take no space until AddAppIcon
     * or setIconVisiable shows them.
     */
    private void initView() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_initView_in ");
        int j = 0;
        mAppIconViewId = new int[MAX_APP_HISTORY];
        mAppIconViewId[j++] = R.id.app_history_icon1;
        mAppIconViewId[j++] = R.id.app_history_icon2;
        mAppIconViewId[j++] = R.id.app_history_icon3;
        mAppIconViewId[j++] = R.id.app_history_icon4;
        mAppIconViewId[j++] = R.id.app_history_icon5;

        j = 0;
        mAppUpdateMarkViewId = new int[MAX_APP_HISTORY];
        mAppUpdateMarkViewId[j++] = R.id.app_history_update_mark1;
        mAppUpdateMarkViewId[j++] = R.id.app_history_update_mark2;
        mAppUpdateMarkViewId[j++] = R.id.app_history_update_mark3;
        mAppUpdateMarkViewId[j++] = R.id.app_history_update_mark4;
        mAppUpdateMarkViewId[j++] = R.id.app_history_update_mark5;

        j = 0;
        mAppUpdateMarkNumberViewId = new int[MAX_APP_HISTORY];
        mAppUpdateMarkNumberViewId[j++] = R.id.app_history_update_number1;
        mAppUpdateMarkNumberViewId[j++] = R.id.app_history_update_number2;
        mAppUpdateMarkNumberViewId[j++] = R.id.app_history_update_number3;
        mAppUpdateMarkNumberViewId[j++] = R.id.app_history_update_number4;
        mAppUpdateMarkNumberViewId[j++] = R.id.app_history_update_number5;

        for(int i=0; i < MAX_APP_HISTORY; i++) {
            ImageView iconView = (ImageView) mAppIconArea.findViewById(mAppIconViewId[i]);
            iconView.setOnClickListener(null);
            iconView.setVisibility(View.INVISIBLE);

            ImageView updateMarkView = (ImageView) mAppIconArea.findViewById(mAppUpdateMarkViewId[i]);
            updateMarkView.setVisibility(View.GONE);

            TextView updateNumberView = (TextView) mAppIconArea.findViewById(mAppUpdateMarkNumberViewId[i]);
            updateNumberView.setVisibility(View.GONE);
        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_initView_out ");
    }

    /**
     * Dims the touched icon's background to alpha 150 on press and again when the pointer leaves
     * the icon's screen rectangle. UP and CANCEL restore full alpha 255.
     */
    private void processTouch(View v, MotionEvent event) {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_processTouch_in ");
        Point point = new Point();
        Rect rect = new Rect();
        switch(event.getAction()){
        case MotionEvent.ACTION_DOWN:
            v.getBackground().setAlpha(150);
            v.invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            v.getGlobalVisibleRect(rect, point);
            if(!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                v.getBackground().setAlpha(150);
                v.invalidate();
            }
            break;
        default:
            v.getBackground().setAlpha(255);
            v.invalidate();
            break;
        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_processTouch_out ");
    }

    /**
     * Called when the slide-in ends. It shows slot j for history index count-1-j; for example,
     * with 2 entries, slot 0 gets index 1 and slot 1 gets index 0. A Recommend entry also gets its
     * badge count or has the badge hidden when the count is 0.
     */
    private void setIconVisiable() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_setIconVisiable_in ");
        if(mAppHistoryUtils == null) {
            return;
        }
        int historyAppCount = 0;
        mAppHistoryNameList = mAppHistoryUtils.getHistoryNameList();
        historyAppCount = mAppHistoryNameList.size();

        if(historyAppCount == 0) {
            return;
        }

        int j = 0;
        for(int i = historyAppCount-1; i >= 0; i--, j++) {
            ImageView iconView = (ImageView) mAppIconArea.findViewById(mAppIconViewId[j]);
            ImageView updateMarkView = (ImageView) mAppIconArea.findViewById(mAppUpdateMarkViewId[j]);
            TextView updateNumberView = (TextView) mAppIconArea.findViewById(mAppUpdateMarkNumberViewId[j]);
            String app_name = mAppHistoryNameList.get(i);
            iconView.setVisibility(View.VISIBLE);
            if(app_name.equals(APP_NAME_RECOMMEND)) {
                if(appInfo.getAppsCount(this) == 0) {
                    updateMarkView.setVisibility(View.INVISIBLE);
                    updateNumberView.setVisibility(View.INVISIBLE);
                }else{
                    updateNumberView.setText(String.valueOf(appInfo.getAppsCount(this)));
                    updateMarkView.setVisibility(View.VISIBLE);
                    updateNumberView.setVisibility(View.VISIBLE);
                }
            }
        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_setIconVisiable_out ");
    }

    /**
     * Called as the slide-down starts; it hides the same slots setIconVisiable shows, plus the
     * Recommend badge.
     */
    private void setIconInVisiable() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_setIconInVisiable_in ");
        if(mAppHistoryUtils == null) {
            return;
        }
        int historyAppCount = 0;
        mAppHistoryNameList = mAppHistoryUtils.getHistoryNameList();
        historyAppCount = mAppHistoryNameList.size();

        if(historyAppCount == 0) {
            return;
        }

        int j = 0;
        for(int i = historyAppCount-1; i >= 0; i--, j++) {
            ImageView iconView = (ImageView) mAppIconArea.findViewById(mAppIconViewId[j]);
            ImageView updateMarkView = (ImageView) mAppIconArea.findViewById(mAppUpdateMarkViewId[j]);
            TextView updateNumberView = (TextView) mAppIconArea.findViewById(mAppUpdateMarkNumberViewId[j]);
            String app_name = mAppHistoryNameList.get(i);
            iconView.setVisibility(View.INVISIBLE);
            if(app_name.equals(APP_NAME_RECOMMEND)) {
                updateMarkView.setVisibility(View.INVISIBLE);
                updateNumberView.setVisibility(View.INVISIBLE);
            }
        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_setIconInVisiable_out ");
    }

    /**
     * Slides the icon area from its layout position down by fromYDelta over 260 ms, hides the
     * subtitle and icons at the start and hides the history button 80 ms in. The area and backdrop
     * are made invisible at the end because a TranslateAnimation without fillAfter redraws the
     * view at its layout position once it ends. finish then runs with no transition.
     */
    private void performGoBackAnim() {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_performGoBackAnim_in ");
        BackgroundAnimationGoBack = new TranslateAnimation(
                0.0F, //fromXDelta
                0.0F, //toXDelta
                0.0F, // fromYDelta
                fromYDelta// toYDelta
        );
        final long animationDuration = ANIM_DURATION_TOTAL_GO_BACK;
        BackgroundAnimationGoBack.setDuration(animationDuration);

        BackgroundAnimationGoBack.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mSubTitle.setVisibility(View.INVISIBLE);
                setIconInVisiable();
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    public void run() {
                        timer.cancel();
                        AppHistoryActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mHistoryButton.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                };
                final long duration = ANIM_DURATION_FIRST_GO_BACK;
                timer.schedule(task, duration);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAppIconArea.setVisibility(View.INVISIBLE);
                mBackground.setVisibility(View.INVISIBLE);
                finish();
                overridePendingTransition(0,0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        mAppIconArea.startAnimation(BackgroundAnimationGoBack);
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_performGoBackAnim_out ");
    }

    /**
     * Decodes a raw resource at RGB_565, two bytes per pixel and no alpha, with the purgeable
     * options set. The stream is closed in finally even if decoding throws, and the result is null
     * when the data cannot be decoded.
     */
    public static Bitmap readBitMap(Context context, int resId) {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_readBitMap_in ");
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(resId);
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_readBitMap_out ");
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Wraps the bitmap with this activity's resources, so its density is used when the drawable is
     * scaled.
     */
    public Drawable bitmapToDrawable(Bitmap bp) {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_bitmapToDrawable_in ");
        BitmapDrawable bd = new BitmapDrawable(getResources(), bp);
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_bitmapToDrawable_out ");
        return bd;
    }

    /**
     * Logs only on AppRadio builds with data upload on. A built-in screen's name is used as both
     * name and ID, and position is the history index, not the slot.
     */
    public void flurrySubAppEventForRecent(String app_name, int position) {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_flurrySubAppEventForRecent_in ");
        if (AppRadiaoLauncherApp.isAppRadio()) {
            if (mIsDataUploadOn) {
                Map<String, String> map = new HashMap<String, String>();
                map.put( "Application_name", app_name );
                map.put( "Application_ID", app_name );
                map.put( "List_type", "Recent" );
                map.put( "List_position", "" + position );

                FlurryAgent.logEvent( "App_launch", map );
            }
        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_flurrySubAppEventForRecent_out ");
    }

    public void flurry3rdAppEventForRecent(String app_name, int position) {
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_flurry3rdAppEventForRecent_in ");
        if (AppRadiaoLauncherApp.isAppRadio()) {
            if (mIsDataUploadOn) {
                // The display name comes from appInfo, while the ID stays the package name.
                String appNameTemp = appInfo.get3rdAppDefaultName(app_name);
                Map<String, String> map = new HashMap<String, String>();
                map.put("Application_name", appNameTemp);
                map.put("Application_ID", app_name);
                map.put("List_type", "Recent");
                map.put("List_position", "" + position);

                FlurryAgent.logEvent("App_launch", map);
            }
        }
        ExtScreenHelper.ExtLog_Debug("AppHistoryActivity_flurry3rdAppEventForRecent_out ");
    }

    /**
     * Returns true as soon as any listed permission is denied. It returns false below Android M or
     * when all are granted; for example, with READ_CONTACTS granted and CALL_PHONE denied, it
     * returns true at the second one.
     */
    private boolean checkPermissions(Context ctx, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        for(String permission: permissions) {
            if(ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the permission notice, and a one-shot timer dismisses it after 3000 ms and cancels
     * itself; the user can also cancel it earlier.
     */
    public void requestPermissionsResultDialog() {
        AlertDialog.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        final AlertDialog mPermissionDialog = builder.setMessage(R.string.STR_01_01_01_ID_53).setCancelable(true).show();
        final Timer timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mPermissionDialog.dismiss();
                timer.cancel();
            }
        };
        timer.schedule(task, 3000);
    }
}
