package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AAM2RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.SNS.Twitter.TwitterLogin;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.appradio.recommend.Recommend;
import jp.selvedex.mbg.pioneerkit.ExtLocation;
import jp.selvedex.mbg.pioneerkit.PioneerKit;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * The launcher's main screen. Handles activity creation and teardown, the
 * favourite-app and history buttons, GPS location requests with a timeout,
 * and the broadcast receivers for app changes.
 */
public class MainActivity extends BaseActivity {

	private class LatLonCls {
		public double lon;
		public double lat;
	}

	private static MainActivity mMainActivity;
	private boolean misCancel;
	private IntentFilter mPackageRemoveFilter;
	private BroadcastReceiver mPackageRemoveReceiver;
	public 	static boolean mIsParking = true;
	public  static boolean mIsXMLFileRefreshed = false;
	private static ApplicationInfomation appInfo = ApplicationInfomation.access();
	private ScrollLayoutlauncher scrollLayout;
	private ImageView overscrollGlow;
	private ImageView overscrollEdge;
	private ImageView underscrollGlow;
	private ImageView underscrollEdge;
	private boolean mIsDataUploadOn;
	private static AppHistoryUtils mAppHistoryUtils;
	private static int nNaviType;
	private boolean mbUsedSystemGps;
	private Button mBtDone;
	private LocationManager mLocationManager;
	private Handler mHandler;
	private boolean isFirstIn;
	private Rect rect;
	private RelativeLayout mLayout;
	private Drawable bgDrawable;
	public List<Bitmap> mBitmapList;
	TelephonyManager telManager;
	private List<ImageView> mIamgeViewList;
	private ProgressListener mProgressListener;
	public boolean misUsedInJP;
	private PageIndicatorView mPageView;
	private Bitmap mBackGroundBitmap;
	private boolean hasMeasured;
	private int backgroundWidth;
	private int backgroundHeight;
	private SharedPreferences setting;
	private WallPaperUtil bitmapUtil;
	private ImageView mBackgroundIamge;
	private ImageButton mHistoryButton;
	private ImageView mHistoryButtonMask;
	private boolean mIsHistoryButtonClicked;
	protected IntentFilter mFilter;
	protected BroadcastReceiver mReceiver;
	private Bitmap caleaderBitmap;
	private FavouriteAppUtils mFavAppUtils;
	private FavouriteRelativeLayout mFavAppIconArea;
	private ImageView mMenubutton;
	private HandlerThread mCheckTimeOutThread;
	private Handler mCheckTimeOutHandler;
	private Runnable mTimeOutCheckRunable;

	LocationListener locationListener;

	class ProgressListener implements TwitterLogin.ProgressListener{
		@Override
		public void onProgressCancel(int nStatus) {
			// Only status 1 counts as a cancel; any other status leaves the location request
			// running.
			boolean bRet = (1 == nStatus) ? true : false;

			if (bRet)
			{
				misCancel = true;
				// The timeout is cancelled first so it cannot fire after the GPS listener and the
				// required-listener registrations are released.
				resetCheckTimeOutRunable();
				unRequestLocationInfo();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		AppRadiaoLauncherApp app = ((AppRadiaoLauncherApp)getApplicationContext());
		// Any tracked activities are finished before this one is added, so this becomes the only
		// tracked activity.
		app.finishAll();
		app.add(this);
		
		RequiredListener.Instance().regMainActivity(this);
		AAM2RequiredListener.Instance().regMainActivity(this);


		// The flag is static, so the device info XML is refreshed once per process, not each time
		// the activity is recreated.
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
		// Zero means no device ID is reported, so the last known static value is kept.
		if (naviType != 0) {
			nNaviType = naviType;
		}

		SharedPreferences setting =
				getSharedPreferences("jp.appradio.extdevice.type",0);
		// A known type is saved. Otherwise the saved type is used, or the default model ID if none
		// was ever saved.
		if (nNaviType != 0) {
			SharedPreferences.Editor editor = setting.edit();
			editor.putInt("NaviType",nNaviType);
			editor.apply();
		} else {
			nNaviType = setting.getInt("NaviType", FunctionSupport.getDefaultModleID());
		}

		// The history helper is static and is reused by later instances, but the history is
		// reloaded on every create.
		if (mAppHistoryUtils == null) {
			mAppHistoryUtils = new AppHistoryUtils();
			mAppHistoryUtils.loadAppHistory();
		} else mAppHistoryUtils.loadAppHistory();

		if (mFavAppUtils == null) {
			mFavAppUtils = new FavouriteAppUtils();
		}
		// Defaults are applied before the saved favourites are loaded, and the public app index is
		// saved and restored after the load.
		mFavAppUtils.setDefaultFavouriteApp();
		mFavAppUtils.loadFavouriteApp();
		mFavAppUtils.saveAndRestorePublicAppIndex();

		getApps();

		//Set screen resolution ratio.
		DensityUtil D = new DensityUtil();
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
		mLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Runs before every draw, but the size is captured only once: on the first pass
				// while the width is still -1. Returning true lets that frame draw.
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
						// The wallpaper is posted to the handler rather than set inside onPreDraw,
						// so it is applied after this pass and not while the tree is being drawn.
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
		mBigView = false;
		isFirstIn = true;
		mHistoryButton = (ImageButton) this.findViewById(R.id.button_history);
		mHistoryButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Both the button and its mask start the history screen. The flag stops a second
				// tap from starting it again until the flag is cleared.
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

		// This copies the mask's touch state onto the history button. It returns false so the
		// mask's click listener still receives the click.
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
						mHistoryButton.setPressed(true);
					}
					break;

				default:
					mHistoryButton.setPressed(false);
					break;
				}
				return false;
			}
		});

		mMenubutton = (ImageView) findViewById(R.id.buttonMenu);
		mMenubutton.setVisibility(View.VISIBLE);
		mMenubutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// In edit mode the menu button opens the Done window, except while an icon is
				// being dragged. Outside edit mode it opens the normal menu.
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

		setCalendarIcon();		

		//Judge whether a dialog needs to be shown.
		initUI();
		// At most one dialog is shown per create, in this order of priority. The usage-stats
		// dialog is checked only above API 20. In FH device mode the region confirmation is never
		// offered.
		if(isVKCautionDialogNeedShow()){
			showDialog(4);
		}else if(isLinePopUpDialogNeedShow()){
			showDialog(5);
		}else if((Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) 
				&&(!FunctionSupport.isUsageStatsAllowed(this)) && FunctionSupport.isOption())
			showDialog(13); 
		else if(FunctionSupport.pIsFHDeviceMode()){
			if(isLaunchedThroughDialogNeedShow()){
				showDialog(12);
			}else{
				//Nothing to do.
			}
		}else if(isConfirmRegionNeedShow()){
			showDialog(3);
		}else if(isLaunchedThroughDialogNeedShow()){
			showDialog(12);
		}else{
			//Nothing to do.
		}


		/// アプリ一覧更新BroadCastReceiverを定義
		mFilter = new IntentFilter();
		// APP変化のブロードキャストを定義
		mFilter.addAction("com.pset.extscreenevent.app.AppsChanged");
		mFilter.addCategory("android.intent.category.AppsChanged");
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
		
		mPackageRemoveFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		mPackageRemoveFilter.addDataScheme("package");
		this.registerReceiver(mPackageRemoveReceiver, mPackageRemoveFilter);
		this.filterFavouriteAppChange();
		this.refreshFavouriteApp();
		// The favourite area and the scroll layout each hold a reference to the other.
		mFavAppIconArea.setScrollLayout(scrollLayout);
		scrollLayout.setFavLayout(mFavAppIconArea);
		
		mBtDone = (Button) findViewById(R.id.button_done);
		mBtDone.setVisibility(View.GONE);
		mBtDone.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// This confirms the edit and brings back the history and menu buttons that edit
				// mode replaces with Done.
				mHistoryButton.setVisibility(View.VISIBLE);
				mHistoryButtonMask.setVisibility(View.VISIBLE);
				mBtDone.setVisibility(View.GONE);	
				mMenubutton.setVisibility(View.VISIBLE);
				onConfirmEidt();
				onFavAreaEditEnd();
			}

		});
	}
	private void unRequestLocationInfo(){
		ExtScreenHelper.ExtLog_Debug("MainActivity_unRequestLocationInfo_in ");
		// The system GPS is released only if it was requested. The required-listener registrations
		// are always removed.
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

	private LatLonCls getCarMachineLocation() {

		ExtScreenHelper.ExtLog_Debug("MainActivity_getCarMachineLocation_in ");
		// Returns null when no location device is reported (0) or when no location is available
		// yet. It clears the system-GPS flag only when a location is found.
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

	private void requestLocation(){
		ExtScreenHelper.ExtLog_Debug("MainActivity_requestLocation_in ");
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		// With a 1000 ms minimum interval and 0 m minimum distance, every GPS fix is delivered,
		// about once per second.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);

		mProgressListener = new ProgressListener();

		misCancel = false;
		mbUsedSystemGps = true;
		TwitterLogin.showProgress(this, getResources().getString(R.string.STR_01_01_01_ID_27), mProgressListener);
		// The timeout runs on its own thread after 15000 ms (15 s). Any pending check is removed
		// first, so only one timeout is ever queued.
		mCheckTimeOutThread = new HandlerThread("CheckBTTimeout");
		mCheckTimeOutThread.start();
		mCheckTimeOutHandler = new Handler(mCheckTimeOutThread.getLooper());
		if (null != mCheckTimeOutHandler) {
			mCheckTimeOutHandler.removeCallbacks(mTimeOutCheckRunable);
			mCheckTimeOutHandler.postDelayed(mTimeOutCheckRunable, 15000);
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_requestLocation_out ");
	}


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
	
	public void resetCheckTimeOutRunable() {
		ExtScreenHelper.ExtLog_Debug("MainActivity_resetCheckTimeOutRunable_in ");
		if (null != mCheckTimeOutHandler) {
			mCheckTimeOutHandler.removeCallbacks(mTimeOutCheckRunable);
			// Clearing the handler makes later resets do nothing until requestLocation creates a
			// new one.
			mCheckTimeOutHandler = null;
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_resetCheckTimeOutRunable_out ");
	}
	@Override
	protected void onStart() {
		ExtScreenHelper.ExtLog_Debug("MainActivity_onStart_in ");
		super.onStart();
		if(AppRadiaoLauncherApp.isAppRadio()){
			// The preferences are loaded lazily on the first start and reused after that.
			if(null == setting){
				setting = getSharedPreferences("setting_infos", MODE_PRIVATE);
			}

			mIsDataUploadOn = setting.getBoolean("DATA_UPLOAD", false);
			if (mIsDataUploadOn) {
				FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
				Map<String, String> logdata = new HashMap<String, String>();   
				// %1$#06x writes the type as hex with a 0x prefix, zero-padded to six characters.
				// For example, 26 becomes "0x001a".
				logdata.put("Accessary_ID",String.format("%1$#06x", nNaviType));
				FlurryAgent.logEvent("Session_start",logdata);
			}
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_onStart_out ");
	}

	@Override
	protected void onStop() {
		ExtScreenHelper.ExtLog_Debug("MainActivity_onStop_in ");
		super.onStop();
		if(AppRadiaoLauncherApp.isAppRadio()){
			// The upload flag read in onStart decides this, so a session is ended only when one
			// was started.
			if (mIsDataUploadOn) {
				FlurryAgent.onEndSession(this);
			}
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_onStop_out ");
	}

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
			// The background drawable is detached before its bitmap is recycled, so no view is
			// left drawing a recycled bitmap.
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
		// This releases any GPS listener and the required-listener registrations that were made in
		// onCreate.
		unRequestLocationInfo();
		unregisterReceiver(mPackageRemoveReceiver);
		mPageView.recycleBitmap();
		ExtScreenHelper.ExtLog_Debug("MainActivity_onDestroy_out ");
	}
}
