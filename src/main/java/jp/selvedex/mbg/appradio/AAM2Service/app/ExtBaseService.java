/*
 * Runs as a foreground Android service that bridges a USB-attached head unit and apps on the
 * phone. Link and protocol events arrive through the AOAUtilityHandler and SACProtocolMachine
 * callbacks implemented here. They update connection, HDMI, parking and voice-recognition state
 * held in the nested binder IIRemoteServiceWrapper, kept in the static mService, and are passed on
 * to registered app callbacks through its RemoteCallbackList. Apps call that binder's ISppControl
 * methods to register callbacks, claim focus, report media status and make requests, and most
 * outgoing messages are posted to mSerializeThread's handler and sent through
 * SmartPhonePFEventSender. Advanced mode gates most delivery; after each connection change it is
 * recomputed from HDMI, link and CMK state and announced by sendAdvancedMode. App icons are
 * streamed to the unit in 512-byte chunks under mAppImageDataLock, paced by RunableRetry timers.
 */
package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.app.ActivityManager;
import android.app.ActivityManager.ProcessErrorStateInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.selvedex.ce.aam2.AAM2Kit.common.ExtScreenHelper;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.AAM2DeviceSpecInfoIner;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.AAM2LocationIner;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.IExtEventControl;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.ISppControl;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.MessageCreator;
import jp.selvedex.ce.aam2.AAM2Kit.common.event.EventDeliver;
import jp.selvedex.ce.aam2.AAM2Kit.common.event.EventProcessThread;
import jp.selvedex.ce.aam2.AAM2Kit.common.event.PEventInputManager;
import jp.selvedex.mbg.appradio.AAM2Service.AOAUtility.AOAUtilityCommunication;
import jp.selvedex.mbg.appradio.AAM2Service.AOAUtility.AOAUtilityHandler;
import jp.selvedex.mbg.appradio.AAM2Service.AOAUtility.AOAUtilityManager;
import jp.selvedex.mbg.appradio.AAM2Service.event.AOAPFDataReceiver;
import jp.selvedex.mbg.appradio.AAM2Service.event.LocalDefine;
import jp.selvedex.mbg.appradio.AAM2Service.event.Server_Data_Receiver;
import jp.selvedex.mbg.appradio.AAM2Service.event.SmartPhonePFEventSender;
import jp.selvedex.mbg.appradio.AAM2Service.protocol.CertificationProtocolMachine;
import jp.selvedex.mbg.appradio.AAM2Service.protocol.SACProtocolMachine;
import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.AplContentFilter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.Filter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningMessage;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.SettingReceiver;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.touchball;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.appradio.recommend.ImageAndText;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.xmlpull.v1.XmlPullParserException;

public class ExtBaseService extends Service implements AOAUtilityHandler.AOAListener,
		SACProtocolMachine.SACProtocolCallBack.OnRemoteListener {
	/**
	 * SharedPreferences file that holds the notification on/off switch and the auto-boot flag; the
	 * CMK serial is kept in a separate file.
	 */
	static final String AOA_Notification_File = "aoa.notification.file";
	static final String AOA_NOTIFICATION_ON_OFF = "AOA_NOTIFICATION_ON_OFF";
	
	/**
	 * Character threshold for logBufferSize; debugLog compares the running total against it before
	 * each append.
	 */
	static final int BufferSizeMax = 10240;
	/**
	 * Running character total of every line debugLog has appended. Nothing ever subtracts from it,
	 * so once it passes BufferSizeMax every later append also evicts the oldest line and the entry
	 * count stops growing.
	 */
	static  int logBufferSize;
	
	static final int DLG_BT_EXCEPTION = 0;
	static final int DLG_APP_EXIT = 1;

	static final int MENU_GROUP_SETTING = 0;
	static final int MENU_GROUP_BT_SETTING = 1;

	public static final String SharedPreferenceDeviceType = "jp.appradio.extdevice.type";
	public static final String NaviType = "NaviType";

	/**
	 * Values stored under AOA_NOTIFICATION_ON_OFF; when the key was never written, readers fall
	 * back to NOTIFICATION_ON.
	 */
	static final int NOTIFICATION_ON = 1;

	static final int NOTIFICATION_OFF = 0;

	/**
	 * Status codes passed to notifyStatus and kept in mId. The first three each map to an icon, a
	 * text and an AOAUtilityCommunication state; SERVICE_EXIT removes the notification instead.
	 */
	public static final int STATUSBAR_ACCEPT = 3;
	public static final int STATUSBAR_CONNECTING = 1;
	public static final int STATUSBAR_CONNECTED = 2;
	public static final int STATUSBAR_SERVICE_EXIT = 5;

	/**
	 * The one notification id used by every startForeground call and by the cancel in
	 * notifyStatus, so each new status replaces the previous notification instead of adding
	 * another.
	 */
	static final int STATUSBAR_BT_STATE = 0xf002;
	
	static final String SERIALIZE_THREAD = "Serialize Request";
	
	private static final String INTENT_ACTION_BIND_PROTOCOL_DISPATCHER_SERVICE = "solrelio.intent.action.bindProtocolDispatcherPrivateService";
	
	public static boolean isFor3rd = false;
	/**
	 * Set by apps through setHdmiMatchingCancel; while it is true isNeedShowHDMICertify answers
	 * false. sendAdvancedMode clears it whenever the combined HDMI, link and CMK state changes.
	 */
	static boolean isMatchingCancel = false;
	private static boolean bfirstShowNotification = true;
	
	/**
	 * Guards the setup in onCreate, which runs only while this is false.
	 */
	protected static boolean mbFirstCreated = false;
	
	/**
	 * The binder instance shared by the service and the static helpers below. Each static helper
	 * returns a neutral value when it is null, while most instance callbacks dereference it
	 * directly and so need it set before accessory events arrive.
	 */
	public static IIRemoteServiceWrapper mService = null;

	/**
	 * Zero-length arrays used only as monitors. mCallBackLock wraps every
	 * beginBroadcast/finishBroadcast pair, because a RemoteCallbackList allows only one broadcast
	 * at a time. The others guard the messenger map, link queries, the remote-control lists, the
	 * HDMI matching thread, the log buffer, the token list, SDK versions, metadata flags and the
	 * icon transfer.
	 */
	static byte[] mCallBackLock = new byte[0]; // just for lock
	static byte[] mMessangerLock = new byte[0];
	static byte[] mSppDataLock = new byte[0]; // just for lock
	static byte[] mRemoteCtlCallBackLock = new byte[0]; // just for lock
	static byte[] mHDMIMatchingHandler = new byte[0];
	static byte[] mLogToBufferLock = new byte[0];
	static byte[] mAppTokenListLock = new byte[0];
	static byte[] mVersionListLock = new byte[0];
	static byte[] mMetaDataStsLock = new byte[0];
	static byte[] mAppImageDataLock = new byte[0];
	/**
	 * Lines appended by debugLog, oldest first; read under mLogToBufferLock.
	 */
	static  List<String> logBuffer = new ArrayList<String>();

	/**
	 * Action and category of the broadcast that onCreate sends once during setup.
	 */
	private static final String mBindFilterAction = "jp.selvedex.mbg.appradio.aam2Serivce.BindFilter";
	private static final String mBindFilterCategory = "android.intent.category.BindFilter";
	
	static final String launcherhome = "MainActivity";
	/**
	 * Upper bound in pixels for a requested icon; above it getAppImage returns null and
	 * onRemoteDataAcquision replies with code 5 for width or 6 for height.
	 */
	private static final int image_width_max = 4096;
	private static final int image_height_max = 4096;
	private WindowManager mWindowManager;
	private FullScreenView mFSView;
	private LayoutParams mFSWmlp;
	private TouchAlertView mTAView;
	private LayoutParams mTAWmlp;
	private PendingIntent mPendingIntent;
	private Intent mSettingIntent;
	/**
	 * Permission and manifest meta-data key checked by checkAppModePermission. Either one
	 * qualifies a package, and while accessory type 8 is attached changeCallbackPairOrder skips
	 * packages that have neither.
	 */
	public static final String AppMode_ADVANCEDMODE_METADATA = "pioneer_supported_aam2";
	public static final String AppMode_ADVANCEDMODE_PERMISSION = "pioneer.permission.appradio.AAM2";
	/**
	 * Timeouts in milliseconds passed to RunableRetry.StartRunable: 5000 for job 8 after the start
	 * reply, 3000 for jobs 9 and 10 during the transfer.
	 */
	public static final int IMAGE_Data_Acquisition_Start_Reply_Timer = 5000;
	public static final int IMAGE_Data_Common_Timer = 3000;
	boolean mbParkingShow = false;

	/**
	 * Last bMode handled by sendAdvancedMode; a call with an equal value returns right after the
	 * screen-switch step.
	 */
	boolean mLastAdvModeStatus = false;
	boolean mLastAvAppControlModeStatus = false;
	private boolean mis3rdTask = false;
	private boolean mGoogleVRXmlSupport = false;
	private boolean mGoogleVRTestMode = false;
	/**
	 * Set through setNotHandleKey; while it is true and touchball is on top, injected pointer and
	 * key events are refused.
	 */
	boolean mNotHandleKey = false;
	
	/**
	 * Returns no binder, so a client binding to this service gets no interface from it; the
	 * wrapper is handed out as mService instead.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Handler bound to the main looper; onCreate hands it to AOAUtilityCommunication and onDestroy
	 * clears it again.
	 */
	static final AOAUtilityHandler s_btHanlder = new AOAUtilityHandler(Looper.getMainLooper());

	static Server_Data_Receiver s_btDataReceiver = new Server_Data_Receiver();
	/**
	 * The single shared icon-transfer state; every access takes mAppImageDataLock.
	 */
	static AppImageData mImageData = new AppImageData();

	/**
	 * Icon currently offered to the head unit: its PNG bytes, the index of the 512-byte chunk in
	 * flight, whether a transfer is running and the token of the owning app.
	 */
	private static class AppImageData
	{
		private byte[] mImageData = null;
		private int mDataIndex = 0;
		private boolean mIsSending = false;
		private int mAppToken = 0;
		public AppImageData(){}
		  
	}

	/**
	 * Created by onRemoteHDMISerialId when a serial does not match and torn down by
	 * mHDMICertifyRunable itself; both are read and written under mHDMIMatchingHandler.
	 */
	private Handler mHDMICertifyHandler = null;
	private HandlerThread mHDMICertifyThread = null;
	// periodically shows or hides the HDMI matching screen while matching is needed
	private Runnable mHDMICertifyRunable = new Runnable() {
		@Override
		public void run() {
			ExtScreenHelper.ExtLog_Debug("service run hdmi thread!!");
			// The loop re-posts itself every 500 ms while mbNeedHDMIMatchingStatus stays true.
			// Once the flag turns false it quits its own thread and nulls both fields, so a later
			// onRemoteHDMISerialId can start a fresh loop.
			if (mService.mbNeedHDMIMatchingStatus) {
				// The prompt counts as connected only when HDMI and the accessory link are both
				// up.
				boolean bConnected = mService.HDMIState() && mService.sppState();
				if (isNeedShowHDMICertify()) {
					showHDMICertified(bConnected);
				} else {
					// When no prompt is needed but touchball is already on top and the link has
					// dropped, the hide broadcast is sent so that screen closes.
					ActivityManager.RunningTaskInfo rti = FrontAplMonitor.getTopTaskInfo(ExtBaseService.this);
					boolean istopIsTouchball = (rti != null) ? rti.topActivity.getClassName().equals(touchball.class.getName()) : false;
					if (istopIsTouchball && !bConnected) {
						showHDMICertified(false);
					}
				}
				// The handler is checked under the lock before re-posting, so a teardown that has
				// already nulled it ends the loop.
				synchronized (mHDMIMatchingHandler) {
					if (mHDMICertifyHandler != null) {
						mHDMICertifyHandler.postDelayed(mHDMICertifyRunable, 500);
					}
				}
			} else {
				synchronized (mHDMIMatchingHandler) {
					if (mHDMICertifyThread != null) mHDMICertifyThread.quit();
					mHDMICertifyHandler = null;
					mHDMICertifyThread = null;
				}
			}
		}
	};

	/**
	 * Decides whether the matching prompt should open now. It answers false after the user
	 * cancelled or while touchball is already on top. It answers true when this app, or a package
	 * that is3rdpart reports as certified, is in the foreground, and false otherwise. Example: a
	 * certified third-party package in front with touchball not on top gives true.
	 */
	private boolean isNeedShowHDMICertify(){
		boolean isNeed = false;

		if(isMatchingCancel) return false;

		ActivityManager.RunningTaskInfo rti = FrontAplMonitor.getTopTaskInfo(this);

		String task = FrontAplMonitor.getForegroundTaskInfo();
		boolean isSelfAPP = task != "" ? task.equals(getPackageName()) : false;

		boolean istopIsTouchball = (rti != null) ? rti.topActivity.getClassName().equals(touchball.class.getName()) : false;
		if(istopIsTouchball)
			return false;

		//already on self app
		if(isSelfAPP && !istopIsTouchball)
			return true;

		//3rd part task
		if(task != "" && CertificationProtocolMachine.instance().is3rdpart(task) && !isSelfAPP)
			return true;

		return isNeed;
	}

	/**
	 * One-time wiring guarded by mbFirstCreated. It registers this service as link listener,
	 * installs the main-thread handler and a fresh AOAPFDataReceiver as data listener, prepares
	 * both overlay views, registers the package-removed and locale receivers, starts the protocol
	 * dispatcher service (connecting to it only if the start found it) and enters the foreground.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		if(!mbFirstCreated)
		{
			AOAUtilityHandler.addListener(this);
			AOAUtilityCommunication.instance().setHanlder(s_btHanlder);
			dataReceiver = new AOAPFDataReceiver();
			dataReceiver.init(true,ExtBaseService.this);
			// Listeners are cleared first so this receiver is the only one attached to the link.
			AOAUtilityCommunication.instance().clearListener();
			AOAUtilityCommunication.instance().addListener(dataReceiver);
			LocalPEventInputManager.Instance().init(this);
			((LocalPEventInputManager)LocalPEventInputManager.Instance()).setService(this);
			mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			initFSView();
			initTAView();
			
			// Package removals mark the package's token record invalid. The data scheme is
			// required because ACTION_PACKAGE_REMOVED intents carry a package: URI and a filter
			// without a scheme would not match them.
			mPackageFilter = new IntentFilter();
		    mPackageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		    mPackageFilter.addDataScheme("package");
		    mPackageReceiver = new PackageReceiver();
		    this.registerReceiver(mPackageReceiver, mPackageFilter);
		    
		    IntentFilter localeFilter = new IntentFilter();
		    localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		    mLocaleChangedReceiver = new LocaleChangedReceiver();
		    this.registerReceiver(mLocaleChangedReceiver, localeFilter);
		    
		    Intent bindFilterIntent = new Intent();
	        bindFilterIntent.setAction(mBindFilterAction);
	        bindFilterIntent.addCategory(mBindFilterCategory);
	        sendBroadcast(bindFilterIntent);
	        
	        Intent intent = new Intent(INTENT_ACTION_BIND_PROTOCOL_DISPATCHER_SERVICE);
	        ComponentName cn = new ComponentName(getPackageName(),
	                "com.solrelio.protocoldispatcher.ProtocolDispatcherService");
	        intent.setComponent(cn);
	        // startService returns null when no matching service exists; in that case no
	        // connection to it is attempted.
	        if (startService(intent) != null)  {
	        	AOAUtilityManager.getInstance().ConnectPDPrivateService(this);
	        }
	        
            // Enters the foreground right away with an empty notification under
            // STATUSBAR_BT_STATE; notifyStatus later replaces it with a built one under the same
            // id.
            startForeground(STATUSBAR_BT_STATE, new Notification());
		}
		
	}
	
	/**
	 * Prepares the full-screen, translucent overlay placed behind the touch alert;
	 * FLAG_NOT_FOCUSABLE keeps key input with whatever window is underneath.
	 */
	private void initFSView() {
		mFSView = new FullScreenView(this);
		mFSView.setService(this);
		mFSWmlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mFSWmlp.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		mFSWmlp.flags |= LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		mFSWmlp.width = LayoutParams.MATCH_PARENT;
		mFSWmlp.height = LayoutParams.MATCH_PARENT;
		mFSWmlp.gravity = Gravity.TOP | Gravity.LEFT;
		mFSWmlp.format = PixelFormat.TRANSLUCENT;
		mFSWmlp.token = null;
		mFSWmlp.x = 0;
		mFSWmlp.y = 0;
	}
	
	/**
	 * Prepares the centred, wrap-content overlay that carries the alert text, with the same
	 * non-focusable, translucent flags.
	 */
	private void initTAView() {
		mTAView = new TouchAlertView(this);
		mTAWmlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mTAWmlp.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		mTAWmlp.flags |= LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		mTAWmlp.width = LayoutParams.WRAP_CONTENT;
		mTAWmlp.height = LayoutParams.WRAP_CONTENT;
		mTAWmlp.gravity = Gravity.CENTER;
		mTAWmlp.format = PixelFormat.TRANSLUCENT;
		mTAWmlp.token = null;
		mTAWmlp.x = 0;
		mTAWmlp.y = 0;
	}
	
	/**
	 * True while both overlay views are attached, so add and remove calls stay paired.
	 */
	private boolean bShowTA = false;
	/**
	 * Shows the touch alert for two seconds. It adds the full-screen view and the centred text
	 * view, then a one-shot HandlerThread hides both and quits. A call that matches the current
	 * state does nothing, and on Android M and later the show is skipped silently without overlay
	 * permission.
	 */
	public void showTouchAlert(final boolean show) {
		if(bShowTA) {
			if(!show) {
				mWindowManager.removeView(mFSView);
				mWindowManager.removeView(mTAView);
				bShowTA = false;
			}
		} else {
			if(show) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(this)) {
						return;
					}
				}
				((TextView)mTAView.findViewById(R.id.inject_alert_text)).setText(R.string.STR_01_01_00_ID_01);
				mWindowManager.addView(mFSView, mFSWmlp);
				mWindowManager.addView(mTAView, mTAWmlp);
				bShowTA = true;
				final HandlerThread ht = new HandlerThread("closeAlert");
				ht.start();
				Handler mHandler = new Handler(ht.getLooper());
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showTouchAlert(false);
						ht.quit();
					}
				}, 2000);
			}
		}
	}

	/**
	 * Undoes the setup in onCreate: detaches the handler and listeners, unregisters both
	 * receivers, stops the periodic status sender and the foreground state, releases the wake lock
	 * if held, then disconnects from and stops the protocol dispatcher service.
	 */
	@Override
	public void onDestroy() {
		AOAUtilityCommunication.instance().setHanlder(null);
		AOAUtilityHandler.removeListener(this);
		AOAUtilityCommunication.instance().removeListener(dataReceiver);

		this.unregisterReceiver(mPackageReceiver);
		this.unregisterReceiver(mLocaleChangedReceiver);
		stopSendSmartPhoneStatus();
		stopForeground(true);
		// The lock is created here when sendAdvancedMode never made one, only so isHeld can be
		// asked; a fresh lock is not held, so nothing is released in that case.
		if(mWL == null) mWL = ((PowerManager)this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		if(mWL != null && mWL.isHeld()) mWL.release();
		
		AOAUtilityManager.getInstance().disConnectPDPrivateService(this);
		Intent intent = new Intent(INTENT_ACTION_BIND_PROTOCOL_DISPATCHER_SERVICE);
        ComponentName cn = new ComponentName(getPackageName(),
                "com.solrelio.protocoldispatcher.ProtocolDispatcherService");
        intent.setComponent(cn);
        stopService(intent);
		super.onDestroy();
		ExtScreenHelper.ExtLog_Debug("service: onDestroy");
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
	}

	protected BroadcastReceiver		mPackageReceiver; 
	protected IntentFilter			mPackageFilter;
	protected BroadcastReceiver		mLocaleChangedReceiver;
	/**
	 * On a locale change, re-issues the current status so the notification text is rebuilt from
	 * the newly localized strings.
	 */
	private class LocaleChangedReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(final Context context, final Intent intent)
	    {
			int status = GetNotifyStatus();
			notifyStatus(status);
	    }
	}
	/**
	 * Takes the removed package name from the package: URI and marks that package's token record
	 * invalid.
	 */
	private class PackageReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(final Context context, final Intent intent)
	    {
	        DeleteRecFromAppTokenList(intent.getData().getSchemeSpecificPart());
	    }
	}
	
	/**
	 * Shows the exit status, which cancels the notification and leaves the foreground, then ends
	 * the process.
	 */
	protected void exitApl() {
		notifyStatus(STATUSBAR_SERVICE_EXIT);
		
		System.exit(0);
	}

	/**
	 * Last status passed to notifyStatus. It is set before the on/off check, so it follows the
	 * link state even while notifications are switched off; the locale receiver relies on that.
	 */
	private int mId = STATUSBAR_ACCEPT;
	public int GetNotifyStatus() {
		return mId;
	}
	
	/**
	 * Records the status and, unless notifications are switched off, maps ACCEPT, CONNECTING and
	 * CONNECTED to an icon, a text and a link state. That state is broadcast to every registered
	 * callback through valueChanged, then a new ongoing notification is built and passed to
	 * startForeground. SERVICE_EXIT cancels the notification and leaves the foreground with no
	 * broadcast; other codes do nothing. Example: STATUSBAR_CONNECTED broadcasts STATE_CONNECTED
	 * and shows the connected icon.
	 */
	protected void notifyStatus(int NotifId) {
		String info = null;
		mId = NotifId;
		Notification notification = null;
		String title = getString(R.string.STR_01_01_00_ID_07);
		NotificationManager notificationManager;
		int resIconId = 0;
		int nId = 0;
		
		SharedPreferences prefs = getSharedPreferences(AOA_Notification_File, Context.MODE_PRIVATE);
		
		// An unset preference counts as on.
		int onOff = prefs.getInt(AOA_NOTIFICATION_ON_OFF, NOTIFICATION_ON);
		if (onOff == NOTIFICATION_OFF) {
			return;
		} else {
			
			switch (NotifId) {
			case STATUSBAR_ACCEPT:
				notification = new Notification();
				nId = AOAUtilityCommunication.STATE_ACCEPT;
				resIconId = R.drawable.aoa_accept;
				info = getResources().getString(R.string.STR_01_01_00_ID_08);
				break;
			case STATUSBAR_CONNECTING:
				notification = new Notification();
				nId = AOAUtilityCommunication.STATE_CONNECTING;
				resIconId = R.drawable.aoa_connecting;
				info = getResources().getString(R.string.STR_01_01_00_ID_09);
				break;
			case STATUSBAR_CONNECTED:
				notification = new Notification();
				nId = AOAUtilityCommunication.STATE_CONNECTED;
				resIconId = R.drawable.aoa_connected;
				info = getResources().getString(R.string.STR_01_01_00_ID_10);
				break;
			case STATUSBAR_SERVICE_EXIT:
				try {
					notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				    notificationManager.cancel(this.getPackageName(), STATUSBAR_BT_STATE);
					stopForeground(true);
					
					ExtScreenHelper.ExtLog_Debug("Nitification Disconnect");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
			
				break;
			}
		}
		
		// Only the three connection statuses build a notification here; any exception during the
		// broadcast or the build is logged, and the previous notification then stays in place.
		if (notification != null) {
			try {
				
				RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
				
				synchronized (mCallBackLock){
					final int N = servicecallback.beginBroadcast();
					for (int i = 0; i < N; i++) {
						
						try {
							servicecallback.getBroadcastItem(i).valueChanged(nId);
							
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					servicecallback.finishBroadcast();
				}
				
				ExtScreenHelper.ExtLog_Debug("Notification " + info);
				// Android O and later require a channel; creating one whose id already exists does
				// not add a second channel, so repeating this for every status is harmless.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	                NotificationChannel channel = new NotificationChannel("AppRadio (USB)","AppRadio (USB)", NotificationManager.IMPORTANCE_LOW);
	                notificationManager.createNotificationChannel(channel);

	                Notification.Builder builder = new Notification.Builder(this, "AppRadio (USB)")
	                        .setSmallIcon(resIconId)
	                        .setContentTitle(title)
	                        .setContentText(info)
	                        .setAutoCancel(false);
	                
	                notification = builder.build();
	            } else {
	                Notification.Builder builder = new Notification.Builder(this)
	                        .setSmallIcon(resIconId)
	                        .setContentTitle(title)
	                        .setContentText(info)
	                        .setAutoCancel(false);
	                notification = builder.build();
	            }
				
				// Flags are overwritten after the build: ongoing so the user cannot swipe it away,
				// alert-once so later updates do not sound again. Tapping it opens SettingReceiver
				// through an activity PendingIntent.
				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
				notification.contentIntent  = PendingIntent.getActivity(this, 0, new Intent(this,SettingReceiver.class), 0);
				startForeground(STATUSBAR_BT_STATE, notification);

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Builds the settings broadcast PendingIntent on first use and caches it; FLAG_UPDATE_CURRENT
	 * makes an existing matching PendingIntent take the new intent's extras.
	 */
	private PendingIntent getPendingIntent() {
		if (mPendingIntent == null) {

			mPendingIntent = PendingIntent.getBroadcast(this, 0, getSettingIntent(),
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return mPendingIntent;
	}

	/**
	 * Builds the settings intent once: a VIEW action with the SPP_SETTING category.
	 */
	private Intent getSettingIntent() {
		if (mSettingIntent == null) {
			mSettingIntent = new Intent();
			mSettingIntent.setAction(Intent.ACTION_VIEW);
			mSettingIntent.addCategory("android.intent.category.SPP_SETTING");
		}
		
		
		return mSettingIntent;
	}

	/**
	 * Link failure: stops the periodic status sender, marks the link down (which also clears HDMI
	 * and CMK state inside setSppState), recomputes and announces advanced mode, resets accessory
	 * authentication and shows the waiting status.
	 */
	@Override
	public void handleException() {
		stopSendSmartPhoneStatus();
		mService.setSppState(false);
		// setSppState(false) has just cleared the HDMI flag, so this always evaluates to false
		// here.
		mService.setAdvancedMode(mService.HDMIState() && mService.sppState());
		sendAdvancedMode(mService.advancedMode(),true);			
		
		AccessoryAuthor.reset();
		notifyStatus(STATUSBAR_ACCEPT);
	}

	@Override
	public void handleConnected() {
		notifyStatus(STATUSBAR_CONNECTED);
	}

	/**
	 * Authentication starts one second later on the main thread; onRemoteAuthBegin checks again
	 * that the link is still connected when it runs.
	 */
	@Override
	public void handleConnecting() {
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				onRemoteAuthBegin();
			}
		}, 1000);
	}

	@Override
	public void handleAccept() {
		mService.setSppState(false);
		mService.setAdvancedMode(mService.HDMIState() && mService.sppState());
		sendAdvancedMode(mService.advancedMode(),true);	
		AccessoryAuthor.reset();
		notifyStatus(STATUSBAR_ACCEPT);
	}

	@Override
	public void handleReset() {
		stopSendSmartPhoneStatus();
		mService.setSppState(false);
		mService.setAdvancedMode(mService.HDMIState() && mService.sppState());
		sendAdvancedMode(mService.advancedMode(),true);	
		AccessoryAuthor.reset();
		notifyStatus(STATUSBAR_ACCEPT);
	}

	@Override
	public void onRemoteAuthBegin() {
		if(!AOAUtilityCommunication.instance().isConnected())  return;
		
		sendAuthenMsg(2);
		notifyStatus(STATUSBAR_CONNECTING);
		try {
			AccessoryAuthor.startAuth();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Thread and handler behind the periodic status send; both exist only between
	 * startSendSmartPhoneStatus and stopSendSmartPhoneStatus.
	 */
	private HandlerThread mSendStatusThread = null;
	private Handler mSendStatusEventHandler = null;
	/**
	 * Sends the phone status and re-arms itself every 5 s. The handler is read into a local, so a
	 * stop that nulls the field ends the chain after the current send.
	 */
	private Runnable mSendStautsRunnable = new Runnable() {
		@Override
		public void run() {
			SmartPhonePFEventSender.instance().sendSmartPhoneStatus();
			Handler handler = mSendStatusEventHandler;
			if (handler != null)
				handler.postDelayed(mSendStautsRunnable, 5000);
		}
	};
	
	/**
	 * Creates the thread and handler only when missing, so a second request while running does not
	 * start a second 5-second chain.
	 */
	public void startSendSmartPhoneStatus(){
		if (mSendStatusThread == null){
			mSendStatusThread = new HandlerThread("SendSmartPhoneStatus");
			mSendStatusThread.start();
		}
		if (mSendStatusEventHandler == null){
			mSendStatusEventHandler = new Handler(mSendStatusThread.getLooper());
			mSendStatusEventHandler.postDelayed(mSendStautsRunnable, 5000);
		}
	}

	/**
	 * Cancels the pending send and quits the thread; both fields are nulled so the next start
	 * builds fresh ones.
	 */
	private void stopSendSmartPhoneStatus() {
		if (mSendStatusEventHandler != null) {
			mSendStatusEventHandler.removeCallbacks(mSendStautsRunnable);
			mSendStatusEventHandler = null;
		}
		if (mSendStatusThread != null) {
			mSendStatusThread.quit();
			mSendStatusThread = null;
		}
	}

	/**
	 * Ends accessory authentication with the result. On acceptance it saves the device to history,
	 * marks the link connected, queues retry job 4 for accessory type 8, sends authentication
	 * status 3 and marks the link up. On rejection it shows the waiting status, sends 4 and marks
	 * the link down. Either way advanced mode is then recomputed and announced.
	 */
	@Override
	public void onRemoteAuthEnd(boolean isAccepted) {
		try {
			AccessoryAuthor.stopAuth(isAccepted);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (isAccepted) {

			AOAUtilityCommunication.instance().SaveDeviceAddressToHistory();
			AOAUtilityCommunication.instance().setState(AOAUtilityCommunication.STATE_CONNECTED);

			if(SmartPhonePFEventSender.getAccessorytype() == 8){
				RunableRetry.resetSymbol();
				ExtScreenHelper.ExtLog_Debug("onRemoteAuthEnd isAccesoryVerNewer true");
				RunableRetry.PushRunable(4);
				RunableRetry.StartRunable(4);
			}

			sendAuthenMsg(3);

			mService.setSppState(true);


		} else {
			notifyStatus(STATUSBAR_ACCEPT);
			sendAuthenMsg(4);

			mService.setSppState(false);

		}
		mService.setAdvancedMode(mService.HDMIState() && mService.sppState());
		sendAdvancedMode(mService.advancedMode(),true);
	}

	/**
	 * The head unit ended the session: status sends stop, the accessory channel is marked down,
	 * the link is closed and put back into its ready state, and link state and advanced mode are
	 * dropped.
	 */
	@Override
	public void onRemoteTerminate() {
		stopSendSmartPhoneStatus();
		
		LocalDefine.localAccessoryChanelEstablished(false);
		
		AOAUtilityCommunication.writeAOAlogfile("onRemoteTerminate StartAOAToReady", null, 0);
		AOAUtilityCommunication.instance().close();
		AOAUtilityCommunication.instance().StartAOAToReady();
		
		mService.setSppState(false);
		mService.setAdvancedMode(mService.HDMIState() && mService.sppState());
		sendAdvancedMode(mService.advancedMode(),true);			
	}

	protected void notifyDialogResult() {
		
		
	}

	protected void showAlertDialog() {
		
		
	}

	/**
	 * Brings this app's launcher side forward after a home request. It first broadcasts a close
	 * request to the on-screen keyboard. If neither this app nor a listed third-party app is in
	 * front, it records onRemoteApps and opens OpeningActivity in advanced mode, or sends the
	 * launcher broadcast otherwise. Otherwise it reorders MainActivity to front when a process
	 * named after this package is running; only when none is found does it set the Launcher flag
	 * and open GateWayConnect or send the broadcast.
	 */
	protected void launchAppHome() {
		
		Intent closeIntent = new Intent();
		closeIntent.setAction("close.vk.anysoftkeyboard");
		sendBroadcast(closeIntent);
		
		if(!TopTaskis3rdApp()){
			
			SharedPreferences sharedPreferences = this.getSharedPreferences("setting_infos",
					Context.MODE_PRIVATE);
			sharedPreferences.edit().putBoolean("onRemoteApps", true).apply();
			if (mService.advancedMode()) {
				
				Intent intent = new Intent(this,OpeningActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				this.startActivity(intent);

			} else {				
				Intent receiver = new Intent();
				receiver.setAction("android.intent.action.AppRadioLauncher");
				receiver.addCategory("android.intent.category.AppRadio");

				this.sendBroadcast(receiver);

			}
		}
		else{
			boolean foucusHome = false;
			try {
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

				List<RunningAppProcessInfo> list = am
						.getRunningAppProcesses();
				if (list != null) {
					for (RunningAppProcessInfo appProcess : list) {
						if (appProcess.processName.equals(getPackageName())) {
							Intent intent = new Intent();
							intent.setAction(getPackageName());
							intent.setClassName(getPackageName(),
									MainActivity.class.getName());
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
							foucusHome = true;
							break;
						}
					}
				}
			}catch (SecurityException exception)
			{
				exception.printStackTrace();
			}
			
			if(foucusHome == false)
			{
				SharedPreferences sharedPreferences = this.getSharedPreferences("setting_infos",
						Context.MODE_PRIVATE);
				sharedPreferences.edit().putBoolean("Launcher", true).apply();
				if (mService.advancedMode()) {
					Intent intent = new Intent(ExtBaseService.this, GateWayConnect.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("IsAdVancedMode", true);
					startActivity(intent);
				} else {				
					Intent receiver = new Intent();
					receiver.setAction("android.intent.action.AppRadioLauncher");
					receiver.addCategory("android.intent.category.AppRadio");
	
					sendBroadcast(receiver);
				}
			
			}
	
		}
	}

	/**
	 * Repeats of the stored value are ignored; the first value always counts as a change because
	 * no valid value exists yet. The value is stored, and only in advanced mode is it broadcast
	 * twice, as parking info and as drive-stopping. Outside advanced mode it is sent later by
	 * sendAdvancedMode or registerCallback.
	 */
	@Override
	public void onRemoteBooleanParkingInfo(boolean bParkingState) {
		
		if(!mService.isParkingInfoChange(bParkingState)) return;
		mService.setBooleanParkingInfo(bParkingState);

		if(!mService.advancedMode()) return;

		RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
		
		synchronized (mCallBackLock){
			final int N = servicecallback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				
				try {
					servicecallback.getBroadcastItem(i).onAAM2BooleanReceiveParkingInfo(bParkingState);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			servicecallback.finishBroadcast();
		}
		
		RemoteCallbackList<IExtEventControl> servicecallback1 = mService.getCallBack();
		
		synchronized (mCallBackLock){
			final int N1 = servicecallback1.beginBroadcast();
			for (int i = 0; i < N1; i++) {
				
				try {
					servicecallback1.getBroadcastItem(i).onAAM2ReceiveDriveStopping(bParkingState);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			servicecallback1.finishBroadcast();
		}
		ExtScreenHelper.ExtLog_Debug("BaseService:onRemoteBooleanParkingInfo:ParkingInfo:" + bParkingState);	
	}
	
	/**
	 * Broadcasts one value to both parking callbacks without checking the mode; callers decide
	 * when that is wanted.
	 */
	public void SendParkingChange(boolean bParkingState){
		RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
		synchronized (mCallBackLock){
			final int N = servicecallback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				
				try {
					servicecallback.getBroadcastItem(i).onAAM2BooleanReceiveParkingInfo(bParkingState);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			servicecallback.finishBroadcast();
		}
		
		RemoteCallbackList<IExtEventControl> servicecallback1 = mService.getCallBack();
		synchronized (mCallBackLock){
			final int N1 = servicecallback1.beginBroadcast();
			for (int i = 0; i < N1; i++) {
				
				try {
					servicecallback1.getBroadcastItem(i).onAAM2ReceiveDriveStopping(bParkingState);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			servicecallback1.finishBroadcast();
		}
	}
	
	/**
	 * Broadcasts the parking-brake value to every registered callback without checking the mode.
	 */
	public void SendParkingBrakeChange(boolean bParkingBreakState){
		RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
		synchronized (mCallBackLock){
			final int N = servicecallback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				
				try {
					servicecallback.getBroadcastItem(i).onAAM2ReceiveParkingSwitch(bParkingBreakState);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			servicecallback.finishBroadcast();
		}
	}
	
	/**
	 * Passes location info from the head unit unchanged to every registered callback, in any mode.
	 */
	@Override
	public void onRemoteLocationInfo(AAM2LocationIner mAAM2LocationInfo) {
		
		RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
		
		synchronized (mCallBackLock){
			final int N = servicecallback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				
				try {
					servicecallback.getBroadcastItem(i).onAAM2ReceiveLocationInfo(mAAM2LocationInfo);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			servicecallback.finishBroadcast();
		}
	}

	/**
	 * Sends an authentication status code to every registered callback; the service itself sends 2
	 * when authentication starts, 3 on acceptance and 4 on rejection.
	 */
	public void sendAuthenMsg(int status){
		RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
		
		synchronized (mCallBackLock){
			final int N = servicecallback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				
				try {
					servicecallback.getBroadcastItem(i).onAAM2ReceiveAuthenInfo(status);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			servicecallback.finishBroadcast();
		}
	}

	/**
	 * Last combined HDMI, link and CMK state seen by sendAdvancedMode; a change triggers the
	 * screen switch and clears the matching cancel.
	 */
	boolean mLastPreAdvModeStatus = false;
	/**
	 * Last value passed to notifyHDMICertifiedStatus.
	 */
	boolean mShowedMatching = false;
	
	
	/**
	 * Acts only while an activity of this package is on top. Entering advanced state opens
	 * OpeningActivity when bSendBroadCast is true and MainActivity otherwise; leaving it opens
	 * GateWayConnect.
	 */
	public void changeScreenByAdvanceState(boolean mbNeedOpenAdvanceClour,boolean bSendBroadCast){
		RunningTaskInfo rti = FrontAplMonitor.getTopTaskInfo(this);
		boolean CurrentTopisSelf =  (rti != null) ? rti.topActivity.getPackageName().equals(getPackageName()) : false;
		if (CurrentTopisSelf != true) return ;
		if(mbNeedOpenAdvanceClour){
			if (bSendBroadCast == true) {
				Intent AdvacneIntent = new Intent(this, OpeningActivity.class);
				AdvacneIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(AdvacneIntent);
			}
			else{
				Intent intent = new Intent(ExtBaseService.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
			}
		}
		else{
			Intent intent = new Intent(ExtBaseService.this, GateWayConnect.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
		}
	}
	/**
	 * Thread and handler for the delayed clearing of lastRemoteControl; the thread is kept across
	 * stop and start.
	 */
	private HandlerThread mRemoteListenerThread = null;
	private Handler mRemoteListenerHandler = null;
	/**
	 * Sixty seconds after advanced mode ends, forgets the last focused remote-control app if the
	 * mode is still off. Until then registerRemoteCallBack can give focus straight back to that
	 * app when it registers again.
	 */
	private Runnable mRemoteListenerRunnable = new Runnable() {
		@Override
		public void run() {
			ExtScreenHelper.ExtLog_Debug("RML mRemoteListenerRunnable step 1");
			
			if(mService != null && !mService.advancedMode()) {
				synchronized (mRemoteCtlCallBackLock) {
					if (mService.lastRemoteControl != null) {
						mService.lastRemoteControl = null;
						ExtScreenHelper.ExtLog_Debug("RML mRemoteListenerRunnable step 2");

					}
				}
			}
		}
	};	
	
	/**
	 * Creates the thread once and arms the 60-second check only when no handler exists;
	 * stopRemoteListenerHandle cancels the pending check but keeps the thread.
	 */
	public void startRemoteListenerHandle(){		
		if (mRemoteListenerThread == null){
			mRemoteListenerThread = new HandlerThread("RemoteListener");
			mRemoteListenerThread.start();
		}
		if (mRemoteListenerHandler == null){
			mRemoteListenerHandler = new Handler(mRemoteListenerThread.getLooper());
			mRemoteListenerHandler.postDelayed(mRemoteListenerRunnable, 60000);
		}
	}
	
	public void stopRemoteListenerHandle(){	
		if (mRemoteListenerHandler != null){
			mRemoteListenerHandler.removeCallbacks(mRemoteListenerRunnable);
			mRemoteListenerHandler = null;
		}
	}
	
	
	
	/**
	 * Announces advanced-mode changes in two independent steps. First, when the combined HDMI,
	 * link and CMK state changes, it clears the matching cancel, marks the front app active if
	 * that state turned on, and switches screens unless built for third parties. Second, when
	 * bMode differs from the last value, it sets parking protection, starts or stops advanced mode
	 * in callbacks for accessory type 8, resends parking values, clears or keeps focus and takes
	 * or releases the wake lock. Example: true after false turns protection off and stops the
	 * 60-second focus timer.
	 */
	public void sendAdvancedMode(boolean bMode,boolean bSendBroadCast) {
		ExtScreenHelper.ExtLog_Debug("sendAdvancedMode " + bMode);
		boolean bNeedAdvModeStatus =  mService.HDMIState() && mService.sppState() && SmartPhonePFEventSender.instance().ismHasCmkInfo();
		
		if (mLastPreAdvModeStatus != bNeedAdvModeStatus) {
			
			mLastPreAdvModeStatus = bNeedAdvModeStatus;
			isMatchingCancel = false;

			if(mLastPreAdvModeStatus){
				mFrontAplMonitor.setActiveApp();			
			}
			if (!getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) ) {
				changeScreenByAdvanceState(bNeedAdvModeStatus, bSendBroadCast);
			}
		}
		if (mLastAdvModeStatus == bMode) return;
		mLastAdvModeStatus = bMode;
		// Leaving advanced mode forces parking protection on, and apps are told both parked and
		// brake on; requestParkingInfo, isDriveStopping and isParkingSwitch also answer true while
		// protection is set.
		if(!bMode){
			mService.mbParkingProtect = true;
			SendParkingChange(mService.mbParkingProtect);
			SendParkingBrakeChange(mService.mbParkingProtect);
		}
		else
		{
			mService.mbParkingProtect = false;
		}
		
		// Every pair in callBackList receives remote-control code 2 before the focus lists are
		// cleared further down.
		if (!bMode) {
			mService.changeRemoteControlListenerToPause();
		}

		RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
		synchronized (mCallBackLock) {
			final int N = servicecallback.beginBroadcast();
			for (int i = 0; i < N; i++) {

				try {
					if(bMode)
					{

						
						AAM2DeviceSpecInfoIner deviceSpecInfo = mService.getDeviceSpecInfo();
						if(SmartPhonePFEventSender.getAccessorytype() == 8){
							// Connected mode is set to 0 on the shared spec object before it is
							// sent; getDeviceSpecInfo returns that same object, so the value
							// travels in the call.
							deviceSpecInfo.setConnectedMode(0);
							servicecallback.getBroadcastItem(i).onAAM2StartAdvancedAppMode(mService.getDeviceSpecInfo());
						}
						
					}
					else
					{
						if(SmartPhonePFEventSender.getAccessorytype() == 8){
							servicecallback.getBroadcastItem(i).onAAM2StopAdvancedAppMode();
						}
					}
				}
				catch (RemoteException e) 
				{
					// The RemoteCallbackList will take care of removing
					// the dead object for us.
					e.printStackTrace();
				}				
				
			}
			servicecallback.finishBroadcast();
		}
		// Resent after the start broadcast so apps just entering advanced mode get the values
		// stored while it was off.
		if (bMode) {
			SendParkingChange(mService.mBooleanParkingInfo);
			SendParkingBrakeChange(mService.mBooleanParkingBrake);
		}
		
		// The focus holder and both focus lists are cleared at once, but lastRemoteControl
		// survives until the 60-second runnable runs.
		if (!bMode) {
			synchronized (ExtBaseService.mRemoteCtlCallBackLock) {
				if(mService != null)
				{
					mService.currentRemoteControl = null;
					mService.callBack_AppFocus.clear();
					mService.callBack_RemoteCtrl.clear();
				}
				ExtScreenHelper.ExtLog_Debug("RML sendavanced mode false delete currentRemoteControl");

			}
			startRemoteListenerHandle();
		}
		else
		{
			stopRemoteListenerHandle();
			ExtScreenHelper.ExtLog_Debug("RML sendavanced mode true stopRemoteListenerHandle");

		}
		
		
		// The screen-dim wake lock is taken only when a certified third-party app is in front as
		// the mode starts; any switch out of the mode releases it.
		if (bMode) {
			String task = FrontAplMonitor.getForegroundTaskInfo();
			boolean isCertifiedTask = task != "" ? CertificationProtocolMachine.instance().is3rdpart(task) : false;
		
			if(mWL == null) mWL = ((PowerManager)this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			if (isCertifiedTask  && !mWL.isHeld())
				mWL.acquire();
			
		} else {
			if(mWL == null) mWL = ((PowerManager)this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			if(mWL != null && mWL.isHeld())
				mWL.release();
		}
		
	}

	/**
	 * Tries to bring an already running package forward by restarting the top activity of its task
	 * with reorder flags. It returns false for null and, on Lollipop and later, for any package
	 * but this one. Otherwise it returns true only when a process with that name and a task whose
	 * top activity belongs to it are both found.
	 */
	public boolean RunningTaskToForground(Context context, String packageName) {
		boolean bStarted = false;
		if (packageName == null) return false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !packageName.contentEquals(getPackageName())) return false;
		
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> processList = am.getRunningAppProcesses();
			if (processList != null) {
				for (RunningAppProcessInfo appProcess : processList) {
					if (appProcess.processName.equals(packageName)) {
						List<RunningTaskInfo> taskList = am.getRunningTasks(1000);
						if (taskList == null) return bStarted;
						
						for (RunningTaskInfo taskInfo : taskList) {
							String topPackageName = taskInfo.topActivity.getPackageName();
							// Tasks whose top activity belongs to another package are skipped.
							if (!appProcess.processName.contentEquals(topPackageName)) continue;
							
							Intent intent = new Intent();
							intent.setAction(taskInfo.topActivity.getPackageName());
							intent.setClassName(taskInfo.topActivity.getPackageName(), taskInfo.topActivity.getClassName());
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
							bStarted = true;
							break;
						}
						if (bStarted) return bStarted;
					}
				}
				return bStarted;
			}
		} catch (SecurityException exception) {
			exception.printStackTrace();
		}
		return bStarted;
	}

	/**
	 * True when the foreground package is this app, or, with the debug third-party setting on,
	 * appears in AplContentFilter's package list, or otherwise appears in the recommended list
	 * without the current device model. An empty foreground name gives false.
	 */
	public boolean TopTaskis3rdApp() {
		String task = FrontAplMonitor.getForegroundTaskInfo();
		boolean isSelfAPP = task != "" ? task.equals(getPackageName()) : false;
		boolean is3rdApp = false;
		
		if (task != "") {
			if (App_Debug_MainMenu.IsThirdPartyShow()) {
				List<Filter.PackageInfoWrap> packageInfos = new AplContentFilter().getPackageInfos(this);
				if (packageInfos != null) {
					for (int i = 0; i < packageInfos.size(); i++) {
						if (packageInfos.get(i).packageInfo.packageName.equals(task)) {
							is3rdApp = true;
							break;
						}
					}
				}
			} else {
				List<ImageAndText> appList = ApplicationInfomation.access().loadAppList();
				for (int i = 0; i < appList.size(); i++) {
					if (task.equals(appList.get(i).getPackageName())
							&& !appList.get(i).hasModel(FunctionSupport.pGetDeviceModelID())) {
						is3rdApp = true;
						break;
					}
				}
			}
		}
		return is3rdApp || isSelfAPP;
	}

	/**
	 * The head unit asked for this app. This runs only with accessory type 8, HDMI up and this app
	 * not already in front. If this app or a listed one is in front, this app's task is reordered
	 * forward; when none is running, OpeningActivity opens in advanced mode or the package is
	 * launched. In any other case it opens OpeningActivity in advanced mode or launches this
	 * package.
	 */
	@Override
	public void onRemoteApps() {
		if (SmartPhonePFEventSender.getAccessorytype() != 8) return;
		if (!mService.HDMIState()) return;
		if (mFrontAplMonitor.isFrontApl(getPackageName())) return;
		
		if (TopTaskis3rdApp()) {
			if (!RunningTaskToForground(this, getPackageName())) {
				if (mService.advancedMode()) {
					getSharedPreferences("setting_infos", Context.MODE_PRIVATE).edit().putBoolean("Launcher", true).apply();
					Intent intent = new Intent(this, OpeningActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent);
				} else {
					mService.startApl(getPackageName(), null);
				}
			}
		} else if (mService.advancedMode()) {
			getSharedPreferences("setting_infos", Context.MODE_PRIVATE).edit().putBoolean("onRemoteApps", true).apply();
			Intent intent = new Intent(this, OpeningActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
		} else {
			mService.startApl(getPackageName(), null);
		}
	}

	/**
	 * True when the package manager knows the package; a missing package is reported through the
	 * caught NameNotFoundException.
	 */
	public boolean checkApkExist(String packageName) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageInfo != null;
	}

	/**
	 * Grants when the package holds the permission. Otherwise it reads the boolean meta-data key
	 * from its manifest, which gives false when the package, its meta-data bundle or the key is
	 * missing.
	 */
	public boolean checkAppModePermission(String packageName, String permission, String metaDataKey) {
		PackageManager pm = getPackageManager();
		boolean bPermitted;
		if (pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) {
			bPermitted = true;
		} else {
			ApplicationInfo appInfo;
			try {
				appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				appInfo = null;
			}
			bPermitted = (appInfo != null && appInfo.metaData != null) ? appInfo.metaData.getBoolean(metaDataKey) : false;
		}
		return bPermitted;
	}

	/**
	 * Sends the remote-control code only to the current focus holder; with no holder it is just
	 * logged.
	 */
	@Override
	public void onRemoteCtrlInfo(int ctrlInfo) {
		try {
			if (mService != null && mService.currentRemoteControl != null) {
				IExtEventControl callBack = mService.currentRemoteControl.callBack;
				if (callBack != null) {
					callBack.onAAM2ReceiveRemoteCtrl(ctrlInfo);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		ExtScreenHelper.ExtLog_Debug("onRemoteCtrlInfo:" + ctrlInfo);
	}

	/**
	 * Created on first need by sendAdvancedMode or onDestroy and held only while advanced mode
	 * runs with a certified app in front.
	 */
	private   PowerManager.WakeLock mWL = null;
	protected boolean mBtConnected = false;
	/**
	 * Set once setupAOAService has started accepting, so later calls return early.
	 */
	protected boolean mBtStarted = false;
	/**
	 * Binder implementation of ISppControl that also holds the connection state: link, HDMI,
	 * parking, brake, voice recognition, advanced mode and the CMK string. It keeps the app
	 * registries as well: broadcast callbacks, remote-control focus lists, messengers, token
	 * records, SDK versions and metadata flags. Its constructor installs the input manager that
	 * routes injected touch and key events.
	 */
	public class IIRemoteServiceWrapper extends ISppControl.Stub {
		/**
		 * Injected events keyed by event time; an entry is dropped when injection reports success,
		 * and two events with the same timestamp share one entry.
		 */
		private HashMap<Long, EventInfo> eventList = new HashMap<Long, EventInfo>();
		private void addMotionEventInfo(MotionEvent e, boolean isWithVK) {
			eventList.put(e.getEventTime(), new EventInfo(isWithVK));
		}
		private void addKeyEventInfo(KeyEvent e, boolean isWithVK) {
			eventList.put(e.getEventTime(), new EventInfo(isWithVK));
		}
		private void removeEventInfo(long t) {
			eventList.remove(t);
		}
		/**
		 * Per-event routing record: withVK marks an event also sent to a keyboard messenger, and
		 * firstTime is cleared on its first failed injection.
		 */
		public class EventInfo {
			public EventInfo(boolean withVK) {
				this.withVK = withVK;
				this.firstTime = true;
			}
			public EventInfo() {
				this.withVK = false;
				this.firstTime = true;
			}
			private boolean withVK;
			private boolean firstTime;
		}
		
		private Context mContext;

		/**
		 * Values from the head unit, each paired with a valid flag; until a flag is set the
		 * matching is...Change check reports any value as a change. Parking and brake start as
		 * true.
		 */
		protected boolean mBooleanParkingInfo;
		protected boolean mBooleanParkingBrake;
		protected boolean mbValidParkingInfo;
		protected boolean mbValidParkingBrakeInfo;
		private boolean mBooleanHDMIState;
		private boolean mbValidHDMIState;
		private boolean mbAdvancedMode;
		private boolean mbAvAppControlMode;
		private boolean mbSppState;
		public  boolean mBooleanVRState;
		private boolean mbValidVRStateInfo;
		private String mCMKString;
		/**
		 * Polled by the HDMI matching loop, which runs only while this is true; apps set it
		 * through setHDMIMatchingStatus.
		 */
		public boolean mbNeedHDMIMatchingStatus;
		/**
		 * Set by sendAdvancedMode when the mode ends; while set, the parking queries answer true
		 * regardless of the stored values.
		 */
		public boolean mbParkingProtect;
		/**
		 * True between a VR start request and its check or reply; onRemoteVRRecognition uses it to
		 * send a stop when recognition becomes unavailable.
		 */
		private boolean mIsStartVR ;
		private AAM2DeviceSpecInfoIner mDeviceSpecInfo;
		/**
		 * Worker thread for refreshServiceDeviceInfoXMLFile, created on first use and then reused.
		 */
		private HandlerThread mThread = null;
		private String xmlFile = "DeviceInfo.xml";

		/**
		 * Package name paired with its callback; used in the focus lists and as the focus holder.
		 */
		private class callBackPair {
			String pkgName;
			IExtEventControl callBack;

			public callBackPair(String pkgName, IExtEventControl callBack) {
				this.pkgName = pkgName;
				this.callBack = callBack;
			}
		}

		/**
		 * Caller pid and uid captured in registerCallback, used by getPidByPackageName when the
		 * process list lacks the package.
		 */
		public class AppInfo {
			private int mPid;
			private int mUid;
			
			public AppInfo(int pid, int uid) {
				this.mPid = pid;
				this.mUid = uid;
				
			}
			
			public int GetPid() {
				return mPid;
			}

			public int GetUid() {
				return mUid;
			}

		}
		
		
		/**
		 * Sets default state (HDMI marked valid but off, parking and brake on but not yet valid,
		 * matching needed) and installs an anonymous PEventInputManager that decides where each
		 * injected event goes.
		 */
		public IIRemoteServiceWrapper(Context context) {
			mbValidParkingInfo = false;
			mbValidParkingBrakeInfo = false;
			mbValidHDMIState  = true;
			mBooleanVRState = false;
			mbValidVRStateInfo = false;
			mBooleanParkingInfo = true;
			mBooleanParkingBrake = true;
			mBooleanHDMIState = false;
			mbAdvancedMode  = false;
			mbAvAppControlMode = false;
			mbSppState = false;
			mCMKString  = null;
			mbNeedHDMIMatchingStatus = true;
			mbParkingProtect = false;
			mIsStartVR = false;
			mDeviceSpecInfo = new AAM2DeviceSpecInfoIner();
			
			mContext = context;
			mKm = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
			EventDeliver.setPEventInputManager(new PEventInputManager() {
				// Throttle state for move events within one gesture, reset on each ACTION_DOWN.
				private long lastRecordTime = 0;
				private long firstMoveCount = 0;
				private final long MOTIONEVENT_MAX_INTERVAL = 50;
				@Override
				public boolean init(Context context) {
					return false;
				}
				// Trackball events are injected only while this package is in front; otherwise
				// they are refused.
				@Override
				public boolean injectTrackballEvent(MotionEvent e, boolean sync) {
					if (mFrontAplMonitor.isFrontApl(getPackageName())) {
						LocalPEventInputManager.Instance().injectTrackballEvent(e, sync);
						return true;
					}else{
						return false;
					}
				}
				// Routing order: move throttling; refusal while OpeningMessage is on top, or
				// touchball with key handling off; coordinates to callbacks when touchball is on
				// top; the event to every enabled keyboard with a messenger; then local injection
				// when this app is in front (only with touchball on top or in advanced mode), or
				// the front app's messenger. Returns false only for a dropped or refused event.
				@Override
				public boolean injectPointerEvent(MotionEvent e, boolean sync) {
					if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
						firstMoveCount = 0;
					} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
						// The first five moves after a down pass whatever their spacing; after
						// that a move passes only more than 50 ms after the last passed one.
						// Example: a move 30 ms after the last returns false, one 60 ms after
						// passes.
						if ((firstMoveCount < 5) || (e.getEventTime() - lastRecordTime > MOTIONEVENT_MAX_INTERVAL)) {
							lastRecordTime = e.getEventTime();
							firstMoveCount++;
						} else {
							return false;
						}
					}

					ActivityManager.RunningTaskInfo rti = FrontAplMonitor.getTopTaskInfo(ExtBaseService.this);
					boolean isOpeningMessage =              (rti != null) ? rti.topActivity.getClassName().equals(OpeningMessage.class.getName()) : false;
					if(isOpeningMessage) return false;
					
					boolean istopIsTouchball = (rti != null) ? rti.topActivity.getClassName().equals(touchball.class.getName()) : false;
						
					if(istopIsTouchball && mNotHandleKey)
						return false;
					
					// With touchball on top the raw event also goes to every registered callback,
					// before the normal routing below.
					if(istopIsTouchball){
						synchronized (mCallBackLock){
							final int N = mServiceCallBack.beginBroadcast();
							for (int i = 0; i < N; i++) {
									
								try{
									mServiceCallBack.getBroadcastItem(i).onAAM2TouchCoordinates(e);
								}catch (RemoteException e1) {
									// The RemoteCallbackList will take care of removing
									// the dead object for us.
									e1.printStackTrace();
								}
							}
							mServiceCallBack.finishBroadcast();
						}
					}
					
					// Every enabled input method that registered a messenger receives the event;
					// the event-info entry is recorded once, marked as having gone to a keyboard.
					InputMethodManager imm = (InputMethodManager)ExtBaseService.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					List<InputMethodInfo> ims = null;  
					int sendTomessangertimes = 0;
					if (imm != null) {
						ims = imm.getEnabledInputMethodList();
						for (int i = 0; i < ims.size(); ++i) {
							InputMethodInfo imi = ims.get(i);
							if (imi != null) {
								String packageName = imi.getPackageName();
								if (mMessengers.get(packageName) != null) {
									try {
										if(sendTomessangertimes == 0) {
											addMotionEventInfo(e, true);
											sendTomessangertimes =1;
										}
										mMessengers.get(packageName).send(MessageCreator.obtainMessage(MSG_DELIVER_EVENT, e));
									} catch (RemoteException e1) {
										e1.printStackTrace();
									}
								}
							}
						}
					}
					
					// Local injection of this app's events needs touchball on top or advanced
					// mode; other apps' events go to their messenger, which itself requires
					// advanced mode.
					if (mFrontAplMonitor.isFrontApl(getPackageName())) {
						if(!istopIsTouchball && !advancedMode() )
							return false;
						
						if(sendTomessangertimes == 0) addMotionEventInfo(e, false);
						LocalPEventInputManager.Instance().injectPointerEvent(e, sync);
					}else{
						if(sendTomessangertimes == 0) addMotionEventInfo(e, false);
						injectPointerEvent2Messenger(e, sync);
					}
					
					return true;
				}
				// Refused while touchball is on top with key handling off, or while OpeningMessage
				// or OpeningActivity is on top. With touchball on top, HOME and MENU are handled
				// even outside advanced mode: special-key processing first, then local injection
				// if this app is in front. Other keys need advanced mode and then follow the
				// pointer routing: special keys, keyboard messengers, then local injection or the
				// front app's messenger.
				@Override
				public boolean injectKeyEvent(KeyEvent event, boolean sync) {
					ActivityManager.RunningTaskInfo rti = FrontAplMonitor.getTopTaskInfo(ExtBaseService.this);
					boolean istopIsTouchball = (rti != null) ? rti.topActivity.getClassName().equals(touchball.class.getName()):false;
					
					boolean CurForgroundIsMessage =               (rti != null) ? rti.topActivity.getClassName().equals(OpeningMessage.class.getName()) : false;
					boolean CurForgroundIsOpening = (rti != null) ? rti.topActivity.getClassName().equals(OpeningActivity.class.getName()):false;
		
					if(istopIsTouchball && mNotHandleKey) return false;
					
					if(CurForgroundIsMessage) return false;
					
					if(CurForgroundIsOpening) return false;
					if (istopIsTouchball && ((KeyEvent.KEYCODE_HOME == event.getKeyCode()) || (KeyEvent.KEYCODE_MENU == event.getKeyCode())))
					{
						if(processSpecialKey(event) == true) return true;
					
						if (mFrontAplMonitor.isFrontApl(getPackageName())) 
							LocalPEventInputManager.Instance().injectKeyEvent(event, sync);
						
						return true;
					}
					
					if(!advancedMode()) return false;
					
					if(processSpecialKey(event) == true) return true;
					
					InputMethodManager imm = (InputMethodManager)ExtBaseService.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					List<InputMethodInfo> ims = null;
					
					int sendTomessangertimes = 0;
					if (imm != null) {
						ims = imm.getEnabledInputMethodList();
						for (int i = 0; i < ims.size(); ++i) {
							InputMethodInfo imi = ims.get(i);
							if (imi != null) {
								String packageName = imi.getPackageName();
								if (mMessengers.get(packageName) != null) {
									try {
										if(sendTomessangertimes == 0) {
											addKeyEventInfo(event, true);
											sendTomessangertimes =1;
										}
										mMessengers.get(packageName).send(MessageCreator.obtainMessage(MSG_DELIVER_EVENT, event));
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					
					if (mFrontAplMonitor.isFrontApl(getPackageName())){
						if(sendTomessangertimes == 0)addKeyEventInfo(event, false);
						LocalPEventInputManager.Instance().injectKeyEvent(event, sync);
					}else{
						if(sendTomessangertimes == 0)addKeyEventInfo(event, false);
						injectKeyEvent2Messenger(event, sync);
					}
					return true;
				}
			});
		}

		/**
		 * Keyed by package name; registering the same package again overwrites its entries.
		 */
		final HashMap<String, IExtEventControl> mHashMapCallback = new HashMap<String, IExtEventControl>();
		final HashMap<String, AppInfo> mHashMapAppInfo = new HashMap<String, AppInfo>();
		/**
		 * callBackList holds remote-control candidates with the most recently focused last;
		 * callBack_RemoteCtrl and callBack_AppFocus record which packages registered each kind of
		 * callback. currentRemoteControl receives remote-control codes, and lastRemoteControl
		 * remembers it across a short advanced-mode drop.
		 */
		ArrayList<callBackPair> callBackList = new ArrayList<callBackPair>();
		ArrayList<callBackPair> callBack_RemoteCtrl = new ArrayList<callBackPair>();
		ArrayList<callBackPair> callBack_AppFocus = new ArrayList<callBackPair>();
		callBackPair currentRemoteControl = null;
		callBackPair lastRemoteControl = null;
		/**
		 * Message code for events delivered through messengers.
		 */
		private final static int MSG_DELIVER_EVENT = 0xFF08;
		final RemoteCallbackList<IExtEventControl> mServiceCallBack = new RemoteCallbackList<IExtEventControl>();
		
		/**
		 * Token assigned to a package. An invalid record keeps its id reserved until
		 * refreshAppTokenList purges it; playStatus starts at 0.
		 */
		private class AppTokenRec {
			private String pkgName;
			private int appTokenId;
			private int playStatus = 0;
			private boolean mIsValid = true;
			
			public AppTokenRec(String appName, int appToken) {
				pkgName = appName;
				appTokenId = appToken;
			}
		}
		
		private class MetaDataStatusRec {
			private String mPkgName;
			private boolean mIsMetaDataSupport = false;
			
			public MetaDataStatusRec(String pkgName, boolean metaDataSupport) {
				mPkgName = pkgName;
				mIsMetaDataSupport = metaDataSupport;
			}
		}
		
		private class AppSDKVersionRec {
			private String pkgName;
			private String PioneerKitVersion;
			private String WebLinksdkVersion;
			
			public AppSDKVersionRec(String appName, String pioneerKitVersion, String webLinkSdkVersion) {
				pkgName = appName;
				PioneerKitVersion = pioneerKitVersion;
				WebLinksdkVersion = webLinkSdkVersion;
			}
		}		
		
		ArrayList<AppTokenRec> appTokenList = new ArrayList<AppTokenRec>();
		ArrayList<MetaDataStatusRec> mMetaDataStsList = new ArrayList<MetaDataStatusRec>();
		ArrayList<AppSDKVersionRec> appSDKVerList = new ArrayList<AppSDKVersionRec>();
		final HashMap<String, Messenger> mMessengers = new HashMap<String, Messenger>();
		private KeyguardManager mKm;

		/**
		 * A successful injection forgets the event's entry. On failure, an entry that went to a
		 * keyboard has its firstTime flag cleared once; entries for failed events stay in the map.
		 */
		@Override
		public void onInjectPEventEnd(long time, boolean result) {
			if (result) {
				removeEventInfo(time);
			} else {
				EventInfo e = eventList.get(time);
				if( (e != null)) {
					if(e.withVK && e.firstTime) {
					        e.firstTime = false;
					}
				}
			}
		}

		/**
		 * Same bookkeeping as onInjectPEventEnd, for key events.
		 */
		@Override
		public void onInjectKEventEnd(long time, boolean result) {
			if (result) {
				removeEventInfo(time);
			} else {
				EventInfo e = eventList.get(time);
				if( (e != null)) {
					if(e.withVK && e.firstTime) {
					     e.firstTime = false;
					}
				}
			}
		}
		
		/**
		 * Returns the stored metadata flag for the package, or false for null or an unknown
		 * package.
		 */
		public boolean isMetadataSurpport(String pkgName)
		{
			if (pkgName == null) return false;
			
			boolean bSuppportFlag = false;
			
			synchronized(mMetaDataStsLock){
				for (int i = 0; i < mMetaDataStsList.size(); i++){
					MetaDataStatusRec rec = mMetaDataStsList.get(i);
					if (rec.mPkgName.contentEquals(pkgName)){
						bSuppportFlag = rec.mIsMetaDataSupport;
						break;
					}
				}
				
				return bSuppportFlag;
			}
		}
		
		
		/**
		 * Registers the callback with the package name as broadcast cookie and mirrors it to
		 * AOAUtilityHandler. If advanced mode is already on, the new app is brought up to date
		 * right away: a start call for accessory type 8, then parking and brake values to all
		 * callbacks. The caller's pid and uid are recorded for getPidByPackageName.
		 */
		@Override
		public void registerCallback(IExtEventControl cb, String pkgName) throws RemoteException {
			int pid = Binder.getCallingPid();
			int uid = Binder.getCallingUid();
			ExtScreenHelper.ExtLog_Debug("registerCallback: pid "  + pid + " uid " + uid);
			synchronized (mCallBackLock){
				mServiceCallBack.register(cb,pkgName);
				AOAUtilityHandler.addServiceCallBack(cb,pkgName);
				if(advancedMode()){
					AAM2DeviceSpecInfoIner deviceSpecInfo = getDeviceSpecInfo();
					if(SmartPhonePFEventSender.getAccessorytype() == 8){
						deviceSpecInfo.setConnectedMode(0);
						cb.onAAM2StartAdvancedAppMode(deviceSpecInfo);
					}
					
					// These take mCallBackLock again on the same thread; Java monitors are
					// reentrant, so the nested lock does not block.
					SendParkingChange(mService.mBooleanParkingInfo);
					SendParkingBrakeChange(mService.mBooleanParkingBrake);
					
				}
				mHashMapCallback.put(pkgName, cb);
				mHashMapAppInfo.put(pkgName,new AppInfo(pid,uid));
			}
		}

		/**
		 * Removes the package from every registry: broadcast list, certification,
		 * AOAUtilityHandler, callback and pid maps, focus pairs and SDK version record.
		 */
		@Override
		public void unregisterCallback(IExtEventControl cb, String pkgName) throws RemoteException {
			synchronized (mCallBackLock){
				mServiceCallBack.unregister(cb);
				CertificationProtocolMachine.instance().takeOffApl(pkgName);
				AOAUtilityHandler.removeServiceCallBack(cb);
				mHashMapCallback.remove(pkgName);
				removeCallbackPair(pkgName);
				removeVersionRec(pkgName);
				mHashMapAppInfo.remove(pkgName);
			}
		}
		
		/**
		 * Prefers the pid of a running process with the package's name, falls back to the pid
		 * recorded at registration, and returns 0 when neither exists.
		 */
		public int getPidByPackageName(String pkgName) {
			ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
			for(RunningAppProcessInfo info : appProcesses) {
				if(pkgName.contentEquals(info.processName)) {
					return info.pid;
				}
			}
			
			AppInfo appInfo = mHashMapAppInfo.get(pkgName);
			if(appInfo != null){
				return appInfo.GetPid();
			}
			return 0;	
		}
		
		/**
		 * Cleans up after a package's process exits. If it had a broadcast callback, that callback
		 * is unregistered everywhere, its focus pairs are dropped and its play status set to 0,
		 * which notifies the head unit when it was playing and focused. Its messenger is removed
		 * either way.
		 */
		public void removeCallbackofExitProcess(String pkgName) throws RemoteException{
			if (pkgName == null) return;
			
			synchronized (mCallBackLock){
				IExtEventControl callback = mHashMapCallback.get(pkgName);
				if(callback != null) {
					mServiceCallBack.unregister(callback);
					CertificationProtocolMachine.instance().takeOffApl(pkgName);
					AOAUtilityHandler.removeServiceCallBack(callback);
					mHashMapCallback.remove(pkgName);
					removeCallbackPair(pkgName);
					SetPlayStatus(pkgName, 0);							
					ExtScreenHelper.ExtLog_Debug("removeCallbackofExitProcess exitPkgName:" + pkgName);

				}
			}
				
			synchronized (mMessangerLock) {
				mMessengers.remove(pkgName);
			}	
		}
		
		/**
		 * Drops the package from callBackList and callBack_RemoteCtrl and clears focus if it held
		 * it; callBack_AppFocus and lastRemoteControl are left alone.
		 */
		public void removeCallbackPair(String packageName){
			synchronized (mRemoteCtlCallBackLock) {
				for (int i = 0; i < callBackList.size(); i++){
					callBackPair pair = callBackList.get(i);
					if (pair.pkgName.contentEquals(packageName)){
						callBackList.remove(i);
					}
				}
				
				for (Iterator<callBackPair> it = callBack_RemoteCtrl.iterator(); it.hasNext();) {
	            	callBackPair pair = it.next();
	            	if (pair == null) continue;
	            	if (pair.pkgName.contentEquals(packageName)) {
	                    it.remove();  
	                }  
	            }
				
				if ((currentRemoteControl != null) && (currentRemoteControl.pkgName != null)){
					if (currentRemoteControl.pkgName.contentEquals(packageName)){
						currentRemoteControl = null;
						ExtScreenHelper.ExtLog_Debug("RML removeCallbackPair currentRemoteControl = null");

					}
				}
			}
		}
		
		public void removeVersionRec(String packageName){
			synchronized (mVersionListLock) {
				for (int i = 0; i < appSDKVerList.size(); i++){
					AppSDKVersionRec rec = appSDKVerList.get(i);
					if (rec.pkgName.contentEquals(packageName)){
						appSDKVerList.remove(i);
					}
				}				
			}
		}
		
		/**
		 * Gives remote-control focus to the package now in front. It skips null, the package
		 * already holding focus, packages missing from callBackList and, with accessory type 8,
		 * packages lacking advanced-mode permission or meta-data. The pair moves to the end of the
		 * list, the old holder gets onAAM2StopFocus, the new one onAAM2StartFocus, and the pending
		 * track-error check is cancelled.
		 */
		public void changeCallbackPairOrder(String topName) {
			if (topName == null) return;
			
			boolean bIsAAM2 = ExtBaseService.this.checkAppModePermission(topName, AppMode_ADVANCEDMODE_PERMISSION, AppMode_ADVANCEDMODE_METADATA);
			if ((SmartPhonePFEventSender.getAccessorytype() == 8) && !bIsAAM2) return;

			synchronized (mRemoteCtlCallBackLock) {
				if ((currentRemoteControl != null) && (currentRemoteControl.pkgName != null) ) {
					if (currentRemoteControl.pkgName.contentEquals(topName)){
						return;
					}
				}
				callBackPair pair = null;
				boolean bFindFlag = false;
				for (int i = 0; i < callBackList.size(); i++) {
					pair = callBackList.get(i);
					if (pair.pkgName.contentEquals(topName)) {
						callBackList.remove(i);
						bFindFlag = true;
						break;
					}
				}
							
				if ((pair == null) || (!bFindFlag)) {
					return;
				}
				
				callBackList.add(pair);
				
				if ((currentRemoteControl != null) && (currentRemoteControl.callBack != null) ) {
					try {
						currentRemoteControl.callBack.onAAM2StopFocus();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				currentRemoteControl = pair;
				lastRemoteControl = pair;
				
				if ((currentRemoteControl != null) && (currentRemoteControl.callBack != null) ) {
					try {
						currentRemoteControl.callBack.onAAM2StartFocus();
					} catch (RemoteException e) {
						e.printStackTrace();
					}				
				}
				
				stopTrackErrorCheckHandle();
				ExtScreenHelper.ExtLog_Debug("RML changeCallbackPairOrder renew currentRemoteControl,topName:" + topName);
			}
		}
		
		public String getFocusAppName(){
			synchronized (mRemoteCtlCallBackLock){
				if (currentRemoteControl != null){
					return currentRemoteControl.pkgName;
				}
				else{
					return null;
				}
			}
		}
		
		/**
		 * Removes records marked invalid, which frees their token ids for reuse.
		 */
		public void refreshAppTokenList(){
			synchronized (mAppTokenListLock){
				Iterator<AppTokenRec> it = appTokenList.iterator();
				while (it.hasNext()){
					AppTokenRec rec = it.next();
					if (!rec.mIsValid){
						it.remove();
					}
				}
			}
		}
		/**
		 * Scans ids 1 to 1023 and returns the smallest one that no record uses, valid or not;
		 * example: ids 1, 2 and 4 in use give 3. When all 1023 are taken the loop ends at 1024 and
		 * 0xffffffff is returned, which as an int is -1.
		 */
		public int getMinAppTokenIdFromList(){
			int minTokenId = 1;
			synchronized (mAppTokenListLock) {
				int tmpTokenId = 1;
				for (; tmpTokenId < 1024; tmpTokenId ++){
					boolean bFlag = false;
					for (int j = 0; j < appTokenList.size(); j++){
						if (appTokenList.get(j).appTokenId == tmpTokenId){
							bFlag = true;
							break;
						}
					}
					if (!bFlag){
						minTokenId = tmpTokenId;
						break;
					}
				}
				
				if (tmpTokenId >= 1024){
					minTokenId = 0xffffffff;
					return minTokenId;
				}
			}
			return minTokenId;
		}
		
		/**
		 * On -1 it purges invalid records and scans again; if the list is still full it returns
		 * 1024.
		 */
		public int getMinAppTokenId(){
			int minTokenId = getMinAppTokenIdFromList();
			if (minTokenId <= 0){
				refreshAppTokenList();
				minTokenId = getMinAppTokenIdFromList();
				if (minTokenId < 0){ // the list is full
					minTokenId = 1024;
				}
			}
			return minTokenId;
		}
		
		/**
		 * Returns the package's existing token or assigns the smallest free one. An invalid record
		 * is made valid again if the package is installed; if it is still missing the method
		 * returns 0 and adds nothing, because the name matched. The nested getMinAppTokenId takes
		 * mAppTokenListLock again, which is allowed because this thread already holds it.
		 */
		public int AddRecToAppTokenList(String pkgName) {			
			boolean bFlag = false;
			int retId = 0;
			
			synchronized (mAppTokenListLock) {
				for (int i = 0; i < appTokenList.size(); i++){
					AppTokenRec rec = appTokenList.get(i);
					if (rec.pkgName.contentEquals(pkgName)){
						bFlag = true;
						if (!rec.mIsValid){
							boolean bValid = checkApkExist(pkgName);
							if (bValid){
								rec.mIsValid = true;
							}else{
								break;
							}
						}
						retId = rec.appTokenId;
						break;
					}
				}				
				
				if (!bFlag){
					int minTokenId = getMinAppTokenId();
					retId = minTokenId;
					AppTokenRec tokenRec = new AppTokenRec(pkgName, minTokenId);
					appTokenList.add(tokenRec);
					
				}
			}			
			return retId;
		}
		
		/**
		 * Same installed-package test as the service's checkApkExist, reached from inside the
		 * wrapper.
		 */
		public boolean checkApkExist(String packageName) {  
		    PackageInfo packageInfo = null;  
		    try {  
		        packageInfo = ExtBaseService.this.getPackageManager().getPackageInfo(packageName, 0);  
		    } catch (PackageManager.NameNotFoundException e) { 
		    	
		    }  
		    if (packageInfo == null) {  
		        return false;  
		    } else {  
		        return true;  
		    }  
		}  
		
		/**
		 * Finds the package for a token among valid records only; null when the token is unknown
		 * or its record is invalid.
		 */
		public String getAppPkgName(int appToken){	
			String packageName = null;
			
			synchronized (mAppTokenListLock) {
				for (int i = 0; i < appTokenList.size(); i++){
					AppTokenRec rec = appTokenList.get(i);
					if ((rec.appTokenId == appToken) && rec.mIsValid){
						packageName = rec.pkgName;
						break;
					}
				}
			}
			return packageName;
		}
		
		/**
		 * Stores the status on the package's token record and notifies only when the value
		 * changed; a package without a record is ignored.
		 */
		public void SetPlayStatus(String packageName, int status){
			
			boolean bChangeFlag = false;
			
			synchronized (mAppTokenListLock) {
				for (int i = 0; i < appTokenList.size(); i++) {
					AppTokenRec rec = appTokenList.get(i);
					if (rec.pkgName.contentEquals(packageName)) {
						if (status != rec.playStatus){
							bChangeFlag = true;
						}
						rec.playStatus = status;
						break;
					}
				}
				
				if (bChangeFlag) {
					sendPlayStatus(packageName, status);
				}
			}
		}
		
		/**
		 * Sends only for the package holding remote-control focus. The send is posted to the
		 * serialize thread, which ensures a token and sends the status when that token is
		 * positive.
		 */
		public void sendPlayStatus(String focusName, final int playStatus) {
			if ((focusName == null) || (getFocusAppName() == null)) return;
			
			if (focusName.contentEquals(getFocusAppName())) {
				mSerializeThread.getHandler().post(new Runnable() {
					@Override
					public void run() {
						int tmpToken = AddRecToAppTokenList(focusName);
						if (tmpToken > 0){
							SmartPhonePFEventSender.instance().setmAppToken(tmpToken);
							SmartPhonePFEventSender.instance().setmMediaPlayStatus(playStatus);
							SmartPhonePFEventSender.instance().sendMeidaSmartPhoneStatus();
						}
					}
				});
			}
		}
		
		/**
		 * Returns the stored play status, or 0 for a package without a record.
		 */
		public int GetPlayStatus(String packageName){
			int status = 0;
			
			synchronized(mAppTokenListLock) {
				for (int i = 0; i < appTokenList.size(); i++) {
					AppTokenRec rec = appTokenList.get(i);
					if (rec.pkgName.contentEquals(packageName)) {
						status = rec.playStatus;
						break;
					}
				}
			}
			
			return status;
		}
		
		/**
		 * Marks the record invalid instead of removing it, so the token id stays reserved; returns
		 * true when a record was found.
		 */
		public boolean DeleteRecFromAppTokenList(String pkgName) {
			boolean bRet = false;
			
			synchronized (mAppTokenListLock) {
				for (int i = 0; i < appTokenList.size(); i++) {
					AppTokenRec rec = appTokenList.get(i);
					if (rec.pkgName.contentEquals(pkgName)) {
						rec.mIsValid = false;
						bRet = true;
						break;
					}
				}				
			}
			return bRet;
		}
		
		/**
		 * Returns the token of the package's record, including an invalid one, or 0 when there is
		 * none.
		 */
		public int GetAppTokenId(String pkgName) {
			int appTokenId = 0;
			
			synchronized (mAppTokenListLock) {
				for (int i = 0; i < appTokenList.size(); i++) {
					AppTokenRec rec = appTokenList.get(i);
					if (rec.pkgName.contentEquals(pkgName)) {
						appTokenId = rec.appTokenId;
						break;
					}
				}				
			}
			return appTokenId;
		}
		
		/**
		 * Unlike getAppPkgName, this matches invalid records too.
		 */
		public String getAppPackageNameByAppToken(int tokenId){
			String pkgName = null;
			
			synchronized (mAppTokenListLock) {
				for (int i = 0; i < appTokenList.size(); i++){
					AppTokenRec rec = appTokenList.get(i);
					if (rec.appTokenId == tokenId){
						pkgName = rec.pkgName;
						break;
					}
				}
			}
			return pkgName;
		}

		/**
		 * Replaces any messenger already registered for the package.
		 */
		@Override
		public void registerMessanger(IBinder binder, String pkgName)
				throws RemoteException {
			synchronized (mMessangerLock) {
				if (mMessengers.containsKey(pkgName)) {
					mMessengers.remove(pkgName);
				}
				mMessengers.put(pkgName, new Messenger(binder));
			}
		}

		/**
		 * The loop stops right after removing an entry, because advancing the entry iterator after
		 * a direct map removal would throw ConcurrentModificationException.
		 */
		@Override
		public void unregisterMessanger(IBinder binder) throws RemoteException {
			synchronized (mMessangerLock) {
				
				Iterator<Map.Entry<String, Messenger>> it = mMessengers.entrySet().iterator();
				Map.Entry<String, Messenger> entry;
				while (it.hasNext()) {
					entry = (Map.Entry<String, Messenger>)it.next();
					Messenger messenger = entry.getValue();
					if (binder == messenger.getBinder()) {
						mMessengers.remove(entry.getKey());
						break;						
					}
				}
			}
		}

		/**
		 * Serialized on the wrapper object so concurrent launch requests run one after another.
		 */
		@Override
		public boolean start3rdApl(String packageName, String actionName)
				throws RemoteException {
			synchronized (this) {
				return startApl(packageName, actionName);
			}
		}

		@Override
		public String getConnectedDevice() throws RemoteException {
			synchronized (mSppDataLock) {
				return AOAUtilityCommunication.instance().getConnectedDevice();
			}
		}

		/**
		 * Returns the live list itself; the lock covers only the read, and callers take
		 * mCallBackLock again around their broadcast.
		 */
		public RemoteCallbackList<IExtEventControl> getCallBack() {
			synchronized (mCallBackLock){
				return mServiceCallBack;
			}
		}
		
		public ArrayList<callBackPair> getRemoteCallBack(){
			synchronized (mRemoteCtlCallBackLock){
				return callBackList;
			}
		}

		@Override
		public boolean startSppAccept() throws RemoteException {
			synchronized (mSppDataLock) {
				return AOAUtilityCommunication.instance().startToAccept();
			}
		}

		@Override
		public void stopSppAccept() throws RemoteException {
			synchronized (mSppDataLock) {
				AOAUtilityCommunication.instance().stop();
			}
		}

		@Override
		public int getSppState() throws RemoteException {
			synchronized (mSppDataLock) {
				return AOAUtilityCommunication.instance().getState();
			}
		}

		/**
		 * Consumes HOME on both down and up but acts only on up; other keys return false. On
		 * release, if this app's process is listed in an error state, the head unit is asked to go
		 * home. Then, when this app is in front with MainActivity flagged as top or touchball on
		 * top, home is requested on the head unit; otherwise launchAppHome brings the launcher
		 * forward.
		 */
		private boolean processSpecialKey(KeyEvent event) {
			boolean res = false;
			final int eventKeyCode = event.getKeyCode();
			final int actionType = event.getAction();

			switch (eventKeyCode) {
			case KeyEvent.KEYCODE_HOME:
			{
					res = true;
				
				if(actionType == KeyEvent.ACTION_UP)
				{				
					
					try {
						ActivityManager am = (ActivityManager) ExtBaseService.this.getSystemService(Context.ACTIVITY_SERVICE);
						List<ProcessErrorStateInfo> list = am.getProcessesInErrorState();
						if(list != null){
		    	        for(int index = 0; index < list.size();index++){
		    	        	ProcessErrorStateInfo processInfo = list.get(index);
		    				if(processInfo != null && processInfo.processName.contentEquals(getPackageName())){
		    					try {
		    						backHomeOnExtDevice();
		    					} catch (RemoteException e) {
		    						e.printStackTrace();
		    					}
		    				}
		    	        }
						}
					
					ActivityManager.RunningTaskInfo rti = FrontAplMonitor.getTopTaskInfo(ExtBaseService.this);
					String task = FrontAplMonitor.getForegroundTaskInfo();
					boolean isSelfAPP = task != ""?task.equals(getPackageName()):false;
					SharedPreferences sp = ExtBaseService.this.getSharedPreferences("MainActivity.TopIsMain", Context.MODE_PRIVATE);
					boolean istopIsMain = sp.getBoolean("TopIsMain", false);
					
					boolean istopIsTouchball = (rti != null) ? rti.topActivity.getClassName().equals(touchball.class.getName()):false;
					
					if((isSelfAPP && istopIsMain) || (isSelfAPP && istopIsTouchball)){
						try {
							backHomeOnExtDevice();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					else{
						launchAppHome();
					}
					}catch (SecurityException exception)
					{
						exception.printStackTrace();
					}
				}
			}
				break;

			}

			return res;
		}
		/**
		 * Launches the package's launcher intent, bringing an existing task to front. Returns
		 * false with no context, a blank name or no launcher intent, and true otherwise, even when
		 * the start threw ActivityNotFoundException.
		 */
		private boolean startApl(String packageName, String actionName) {
			if((mContext ==  null))
				return false;
	
			if (packageName == null || packageName.trim().length() == 0) {
				return false;
			} else {
				final PackageManager packageManager = mContext.getPackageManager();
				Intent cIntent = packageManager.getLaunchIntentForPackage(packageName);
				if (cIntent == null) {
					return false;
				}
				cIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				try {
					mContext.startActivity(cIntent);
				}
				catch (ActivityNotFoundException exception)
				{
					exception.printStackTrace();
				}
			}
			return true;
		}

		/**
		 * In advanced mode, delivers the event to each broadcast callback whose cookie package is
		 * in front; remote failures are ignored.
		 */
		private void injectPointerEvent2CallBack(MotionEvent event, boolean sync) {
			
			if(!advancedMode())	return;
			
			synchronized (mCallBackLock){
				final int N = mServiceCallBack.beginBroadcast();
				ExtScreenHelper.ExtLog_Debug("deliverMotionEvent: N:" + N + "\tPID: " 
							+ android.os.Process.myPid() + "\tUID: " 
							+ android.os.Process.myUid() + "\t" 
							+ Thread.currentThread().getName());			
			
				for (int i = 0; i < N; i++) {
					try{
						if (mFrontAplMonitor != null && mFrontAplMonitor.isFrontApl((String)mServiceCallBack.getBroadcastCookie(i))) {
							mServiceCallBack.getBroadcastItem(i).deliverMotionEvent(event, sync);
						}
					}catch (RemoteException e) {
					}				
				}
				mServiceCallBack.finishBroadcast();
			}
		}

		/**
		 * Key counterpart of injectPointerEvent2CallBack, with the same advanced-mode and
		 * front-app conditions.
		 */
		private void injectKeyEvent2CallBack(KeyEvent event, boolean sync) {
			if(!advancedMode())	return;
			
			synchronized (mCallBackLock){
				final int N = mServiceCallBack.beginBroadcast();
				for (int i = 0; i < N; i++) {
					try{
						if (mFrontAplMonitor != null && mFrontAplMonitor.isFrontApl((String)mServiceCallBack.getBroadcastCookie(i))) {
							mServiceCallBack.getBroadcastItem(i).deliverKeyEvent(event, sync);
						}
					}catch (RemoteException e) {
					}
				}
				mServiceCallBack.finishBroadcast();
			}
		}
		
		/**
		 * In advanced mode, sends the event to the first registered messenger whose package is in
		 * front and stops there; a failed send moves on to the next match. Keyguard state is only
		 * logged.
		 */
		private void injectPointerEvent2Messenger(MotionEvent event, boolean sync) {
			
			if(!advancedMode())	return;
			
			
			synchronized (mMessangerLock) {
				Set<String> keys = mMessengers.keySet();
				
				if (mKm.inKeyguardRestrictedInputMode()) {
					ExtScreenHelper.ExtLog_Debug("inKeyguardRestrictedInputMode");
				}
				for (String key : keys) {
					if (mFrontAplMonitor != null && mFrontAplMonitor.isFrontApl(key)) {
						try {
							mMessengers.get(key).send(MessageCreator.obtainMessage(MSG_DELIVER_EVENT, event));
							break;
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		/**
		 * Key counterpart of injectPointerEvent2Messenger, with the same first-match rule.
		 */
		private void injectKeyEvent2Messenger(KeyEvent event, boolean sync) {
			if(!advancedMode())	return;
			
			
			
			synchronized (mMessangerLock) {
				Set<String> keys = mMessengers.keySet();
				
				if (mKm.inKeyguardRestrictedInputMode()) {
					ExtScreenHelper.ExtLog_Debug("inKeyguardRestrictedInputMode");
				}
				for (String key : keys) {
					if (mFrontAplMonitor != null && mFrontAplMonitor.isFrontApl(key)) {
						try {
							mMessengers.get(key).send(MessageCreator.obtainMessage(MSG_DELIVER_EVENT, event));
							break;
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		/**
		 * Saves the auto-boot flag in the notification preference file; isServiceAutoBoot reads it
		 * back with false as default.
		 */
		@Override
		public void setServiceAutoBoot(boolean isAutoBoot) throws RemoteException {
			SharedPreferences prefs = ExtBaseService.this.getSharedPreferences(
					AOA_Notification_File, Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putBoolean("AUTOSTART_BOOT", isAutoBoot);
			editor.apply();
		}

		@Override
		public boolean isServiceAutoBoot() throws RemoteException {
			SharedPreferences prefs = ExtBaseService.this.getSharedPreferences(
					AOA_Notification_File, Context.MODE_PRIVATE);
			return prefs.getBoolean("AUTOSTART_BOOT", false);
		}
		/**
		 * Switching off shows the exit status before the off value is saved, because notifyStatus
		 * returns early once the preference reads off and would not cancel the notification.
		 * Switching on saves first, then shows the status for the current link state; ACCEPT and
		 * unknown states end with the waiting status.
		 */
		@Override
		public void setServiceNotification(int onOff) throws RemoteException {
			if(onOff == NOTIFICATION_OFF)
			{
				notifyStatus(STATUSBAR_SERVICE_EXIT);
				SharedPreferences prefs = ExtBaseService.this.getSharedPreferences(AOA_Notification_File, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putInt(AOA_NOTIFICATION_ON_OFF, onOff);
				editor.apply();
			}
			else
			{
				SharedPreferences prefs = ExtBaseService.this.getSharedPreferences(
						AOA_Notification_File, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putInt(AOA_NOTIFICATION_ON_OFF, onOff);
				editor.apply();
				int sppState = getSppState();
				switch (sppState) {
				case AOAUtilityCommunication.STATE_ACCEPT:
					notifyStatus(STATUSBAR_ACCEPT);
					break;
				case AOAUtilityCommunication.STATE_CONNECTING:
					notifyStatus(STATUSBAR_CONNECTING);
					return;	
				case AOAUtilityCommunication.STATE_CONNECTED:
					notifyStatus(STATUSBAR_CONNECTED);
					return;
				default:
					break;
				}
				
				notifyStatus(STATUSBAR_ACCEPT);
			}
		}

		@Override
		public int getServiceNotification() throws RemoteException {
			SharedPreferences prefs = ExtBaseService.this.getSharedPreferences(AOA_Notification_File, Context.MODE_PRIVATE);
			return prefs.getInt(AOA_NOTIFICATION_ON_OFF, NOTIFICATION_ON);
		}
		
		
		@Override
		public void sendSourceChange(final int sourceId) throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendSourceEvent(sourceId);
				}
			});
		}

		@Override
		public void sendKeyboardChange(final int status) throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendKeyboardEvent(status);
				}
			});
		}

		/**
		 * Answers parked whenever parking protection is set, otherwise the stored value, which
		 * starts as true.
		 */
		@Override
		public boolean requestParkingInfo() throws RemoteException {
			if (mbParkingProtect){
				return true;
			}
			else{
				return mBooleanParkingInfo;
			}
		}
		
		/**
		 * Stores the value and marks it valid, so later change checks compare against it.
		 */
		public void setBooleanParkingInfo(boolean paramBoolean) {
			this.mBooleanParkingInfo = paramBoolean;
			this.mbValidParkingInfo = true;
		}
		
		/**
		 * Returns true while no valid value exists, otherwise whether the value differs. Example:
		 * stored true and valid, incoming true gives false.
		 */
		public boolean isParkingInfoChange(boolean changedValue) {
			boolean bRet = true;
			
			if (!this.mbValidParkingInfo) return bRet;	
			bRet = (changedValue == this.mBooleanParkingInfo) ? false : true;
			
			return bRet;			
		}
		
		public boolean isParkingBrakeInfoChange(boolean changedValue) {
			boolean bRet = true;
			
			if (!this.mbValidParkingBrakeInfo) return bRet;	
			bRet = (changedValue == this.mBooleanParkingBrake) ? false : true;
			
			return bRet;			
		}
		
		public boolean isVRStateInfoChange(boolean changedValue) {
			boolean bRet = true;
			
			if (!this.mbValidVRStateInfo) return bRet;	
			bRet = (changedValue == this.mBooleanVRState) ? false : true;
			
			return bRet;			
		}
		
		/**
		 * Fills the device id from the NaviType preference only while it is 0, defaulting to
		 * FunctionSupport's model id; the same object is returned to every caller.
		 */
		public AAM2DeviceSpecInfoIner getDeviceSpecInfo() {

			SharedPreferences prefs = ExtBaseService.this.getSharedPreferences(SharedPreferenceDeviceType, Context.MODE_PRIVATE);
			
			if (mDeviceSpecInfo.getExtDeviceID()== 0) {
				int iEvent = prefs.getInt(NaviType, FunctionSupport.getDefaultModleID());
				mDeviceSpecInfo.setExtDeviceID(iEvent);
			}
			return mDeviceSpecInfo;
		}

		@Override
		public void requestLocationInfo() throws RemoteException {
			
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendRequestInfo();
				}
			});
		}

		@Override
		public boolean requestHDMIInfo() throws RemoteException {
			return mBooleanHDMIState;
		}
		
		/**
		 * Turning HDMI off also clears the CMK flag, so advanced mode cannot come back on until a
		 * new serial arrives.
		 */
		public void setBooleanHDMIState(boolean paramBoolean)
		{
			if(paramBoolean == false)
				SmartPhonePFEventSender.instance().setmHasCmkInfo(false);
			this.mBooleanHDMIState = paramBoolean;
			this.mbValidHDMIState = true;
		}
		
		public boolean isHDMIStateChange(boolean changedValue) {
			boolean bRet = true;
			
			if (!this.mbValidHDMIState) return bRet;	
			bRet = (changedValue == this.mBooleanHDMIState) ? false : true;
			
			return bRet;			
		}
		
		public boolean HDMIState(){
			return  mBooleanHDMIState;
		}

		/**
		 * Sends remote-control code 2 to every pair in callBackList.
		 */
		public void changeRemoteControlListenerToPause() {
			synchronized (mRemoteCtlCallBackLock) {
				for (int i = 0; i < callBackList.size(); i++) {
					try {
							callBackList.get(i).callBack.onAAM2ReceiveRemoteCtrl(2);
					}catch (RemoteException e) {
						e.printStackTrace();
					}				
				}
			}			
		}
		
		public boolean advancedMode(){
			return mbAdvancedMode;
		}
		
		/**
		 * The requested value is ANDed with the CMK flag. Example: HDMI and link up but no serial
		 * received gives false.
		 */
		public void setAdvancedMode(boolean bNeedModeStatus){
			mbAdvancedMode = bNeedModeStatus;
			mbAdvancedMode = mbAdvancedMode & SmartPhonePFEventSender.instance().ismHasCmkInfo();
		}
		
		public boolean getAvAppControlMode(){
			return mbAvAppControlMode;
		}		
		public void setAvAppControlMode(boolean bNeedModeStatus){
			mbAvAppControlMode = bNeedModeStatus;
		}

		public boolean sppState(){
			return mbSppState;
		}
		/**
		 * Taking the link down also clears HDMI, the CMK flag, icon transfer state and timers,
		 * several sender defaults, audio focus and the GPS dialog flag, so a new connection starts
		 * clean.
		 */
		public void setSppState(boolean bNeedModeStatus){
			mbSppState = bNeedModeStatus;
			// reset the connection related state when disconnected
			if( mbSppState ==  false )
			{
				mBooleanHDMIState = false;
				SmartPhonePFEventSender.instance().setmHasCmkInfo(false);
				resetSendingStatus();
				stopAppImageTimer();
				SmartPhonePFEventSender.instance().setNeedSendNowPlaying(false);
				SmartPhonePFEventSender.instance().setIsCarlibtationTouchDefault();
				SmartPhonePFEventSender.instance().setSpecInfoHas(false);
				SmartPhonePFEventSender.instance().setTrackInfoDefaultLen();
				ExtBaseService.this.OnAbandonAudioFocus();
				resetShowGPSDialogSettingInfo();
			}
		}
		
		/**
		 * Sets SHOW_GPS_DIALOG back to true in setting_infos.
		 */
		public void resetShowGPSDialogSettingInfo(){
			SharedPreferences sharedPreferences = ExtBaseService.this.getSharedPreferences("setting_infos",
					Context.MODE_PRIVATE);
			Editor editor = sharedPreferences.edit();
			editor.putBoolean("SHOW_GPS_DIALOG", true);
			editor.apply();
		}
		
		public void setCMKString(String strCMK){
		
			mCMKString = strCMK;
			
		}
		public String getCMKString(){
			
			return mCMKString ;
			
		}

		/**
		 * The home request is posted to the serialize thread rather than sent from the binder
		 * thread.
		 */
		@Override
		public void backHomeOnExtDevice() throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().backHomeOnExtDevice();
				}
			});
			
		}


		@Override
		public void sendGuideSound(final boolean  need) throws RemoteException {
			
			mSerializeThread.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendGuideSound(need?1:0);
				}
			});
		}


		@Override
		public boolean setCertifiedPriority(  String strTouchId
		                                    ,String strStatusId
		                                    ,String strArrivalTime) throws RemoteException {
			return CertificationProtocolMachine.instance().processCertifcate(strTouchId,strStatusId,strArrivalTime);
		}


		@Override
		public boolean setUnCertifiedPriority(String strTouchId
				                             ,String strStatusId
                                             ,String strArrivalTime)throws RemoteException {
			return CertificationProtocolMachine.instance().processUnCertifcateApl(strTouchId,strStatusId,strArrivalTime);
		}


		@Override
		public void sendCustomRequest(final byte[] arg1) throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendCustomData(arg1);
				}
			});	
		}


		@Override
		public void setBTLogSwitch(boolean arg0) throws RemoteException {
			AOAUtilityCommunication.instance().setWriteLogsToFileEnable(arg0);
		}

		/**
		 * Result of the matching screen. On success the CMK string is saved and a positive CMK
		 * reply is sent. Advanced mode is recomputed with the result, and after 500 ms the
		 * foreground priority and token are reported. Finally sendAdvancedMode runs with
		 * bSendBroadCast false, so changeScreenByAdvanceState opens MainActivity rather than
		 * OpeningActivity.
		 */
		@Override
		public void notifyHDMICertifiedStatus(final boolean bStatus) throws RemoteException {
			mShowedMatching = bStatus;
			if(bStatus)
			{
				// Saved with commit, which writes synchronously, so a following
				// onRemoteHDMISerialId can already compare against it.
				SharedPreferences sp = ExtBaseService.this.getSharedPreferences("jp.appradio.extdevice.service.cmk", Context.MODE_PRIVATE);
				Editor ed = sp.edit();
				ed.putString("HMISerial_Key", getCMKString());
				ed.commit();
			}

			if(bStatus)
				SmartPhonePFEventSender.instance().sendCMKRespondResult(true);	  
			
			mService.setAdvancedMode(mService.HDMIState() && mService.sppState() && bStatus);								  		
			// Priority: 6 when the keyguard is locked, 1 when this app is in front, 2 when
			// isAplPriority accepts the front package, 3 otherwise. A token is requested only for
			// 1 to 3, and the status is sent only when priority or token differ from what the
			// sender holds.
			mSerializeThread.getHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(bStatus){
					String task = FrontAplMonitor.getForegroundTaskInfo();
					
					KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);	
					boolean Flag = km.inKeyguardRestrictedInputMode();// lock screen state
					
					int aplPriotiry = 0;
					
					if(Flag == true){
						aplPriotiry = 6;
					}
					else
					{
						boolean isSelfAPP = task != ""?task.equals(getPackageName()):false;
						if(isSelfAPP){
							aplPriotiry = 1;
						}
						else{
							boolean bIsInCharge = CertificationProtocolMachine.instance().isAplPriority(task); 
							if(bIsInCharge){
								aplPriotiry = 2;
							}
							else{
								aplPriotiry = 3;
							}
						}
					}
					
					
					int AppToken = 0;
					if(aplPriotiry == 1 || aplPriotiry == 2 || aplPriotiry == 3){
						AppToken = ExtBaseService.AddRecToAppTokenList(task);
					}
					
					int OldAppToken = SmartPhonePFEventSender.instance().getApplicationToken();
					int OldaplPriotiry = SmartPhonePFEventSender.instance().getForegroundInfo();
					if((OldaplPriotiry != aplPriotiry) ||(OldAppToken != AppToken)){
						SmartPhonePFEventSender.instance().setApplicationToken(AppToken);
						SmartPhonePFEventSender.instance().setForegroundInfo((byte)aplPriotiry);	
						SmartPhonePFEventSender.instance().sendSmartPhoneStatus();						
					}
				}
				}
			}, 500);


			if(bStatus)
				sendAdvancedMode(mService.advancedMode(),false);			
			
		}


		@Override
		public void setLocationNeedStatus(final boolean bStatus) throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().setLocationNeed(bStatus);
				}
			});
		}


		@Override
		public void setHDMIMatchingStatus(boolean bStatus) throws RemoteException {
			mbNeedHDMIMatchingStatus = bStatus;
		} 


		@Override
		public void delServiceCmkStatus() throws RemoteException {
			mService.setAdvancedMode(mService.HDMIState() && mService.sppState());
		}
		


		/**
		 * Ensures a token for the package, then replaces its pair in callBackList, records it in
		 * callBack_RemoteCtrl once and appends a new pair. If it was the last focus holder it
		 * takes focus again, with onAAM2StartFocus when it also registered for app focus.
		 */
		@Override
		public void registerRemoteCallBack(final IExtEventControl callBack,String packageName) throws RemoteException {
			
			AddRecToAppTokenList(packageName);
			
			synchronized (mRemoteCtlCallBackLock) {

				for (int i = 0; i < callBackList.size(); i++) {
					callBackPair pair = callBackList.get(i);
					if (pair.pkgName.contentEquals(packageName)) {
						callBackList.remove(i);
						break;
					}
				}
				
				boolean bFlag_RemoteCtrl = false;
				for (int i = 0; i < callBack_RemoteCtrl.size(); i++){
					if (callBack_RemoteCtrl.get(i).pkgName.contentEquals(packageName)){
						bFlag_RemoteCtrl = true;
						break;
					}
				}
				
				if (!bFlag_RemoteCtrl){
					callBackPair pair = new callBackPair(packageName, callBack);
					callBack_RemoteCtrl.add(pair);
				}
				
				boolean bFlag_AppFocus = false;
				for (int i = 0; i < callBack_AppFocus.size(); i++){
					if (callBack_AppFocus.get(i).pkgName.contentEquals(packageName)){
						bFlag_AppFocus = true;
						break;
					}
				}					

				callBackPair pair = null;								
				pair = new callBackPair(packageName, callBack);
				callBackList.add(pair);
				if((lastRemoteControl !=null)&&(lastRemoteControl.pkgName.contentEquals(packageName))){
					lastRemoteControl = pair;
					currentRemoteControl = pair;
					if (bFlag_AppFocus) {
						currentRemoteControl.callBack.onAAM2StartFocus();
					}
					ExtScreenHelper.ExtLog_Debug("RML registerRemoteCallBack renew currentRemoteControl");
				}
			}
			
			
			
			// Focus is re-evaluated afterwards on the main thread for whatever package is then in
			// front.
			new Handler(Looper.getMainLooper()).post(
				new Runnable() {
					@Override
					public void run() {
						String top = FrontAplMonitor.getForegroundTaskInfo();
						if (top != "") changeCallbackPairOrder(top);
					}
				}
			);
		}


		/**
		 * Removes the package's remote-control pairs and clears focus if it held it.
		 */
		@Override
		public void unregisterRemoteCallBack(String packageName)throws RemoteException {
			
			removeCallbackPair(packageName);
		}
		

		/**
		 * Formats the line on the caller's thread and appends it on the serialize thread under
		 * mLogToBufferLock.
		 */
		@Override
		public void debugLog(String file, String function, String line) throws RemoteException {
			final String log = file + "," + function + "," + line + "\n";
			mSerializeThread.getHandler().post(new Runnable() {
			@Override
			public void run() {
				synchronized (mLogToBufferLock)
				{
					if (logBufferSize > BufferSizeMax)
					{
						logBuffer.remove(0);
						logBuffer.add(log);
						logBufferSize += log.length();
					}
					else
					{
						logBuffer.add(log);
						logBufferSize += log.length();
					}
					
				}
			}
		});
			
		}


		/**
		 * Returns a copy of the buffer, or null when nothing has been logged since the process
		 * started.
		 */
		@Override
		public List<String> getLogBuffer() throws RemoteException {
			synchronized (mLogToBufferLock)
			{
				if (logBufferSize > 0)
					return new ArrayList<String>(logBuffer);
				else
					return null;
			}
		}


		@Override
		public void setHdmiMatchingCancel(boolean hdmiMatchingCancel) throws RemoteException {
			isMatchingCancel = hdmiMatchingCancel;			
		}


		@Override
		public void setNotHandleKey(boolean HandleKey) throws RemoteException {
			mNotHandleKey = HandleKey;
		}

		@Override
		public boolean isAdvancedAppMode() throws RemoteException {
			return mbAdvancedMode;
		}

		@Override
		public boolean isAdvancedAppModeByPackageName(String pkgName)
				throws RemoteException {
			return mbAdvancedMode;
		}

		@Override
		public boolean isVRStateAvailable() throws RemoteException {
			return mBooleanVRState;
		}

		/**
		 * Ensures a token for the package, then sends its label with that token; nothing is sent
		 * when the label cannot be read or the token is not positive.
		 */
		@Override
		public void sendAppName(final String pkgName) throws RemoteException {
		
			final PackageManager pm = ExtBaseService.this.getPackageManager();	
			mSerializeThread.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					
					int tmpToken = AddRecToAppTokenList(pkgName);
					String appName = null;
					ApplicationInfo appInfo;
					try {
						if (pm != null) {
							appInfo = pm.getApplicationInfo(pkgName, 0);
							appName = pm.getApplicationLabel(appInfo).toString();
						}
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
					
					if ((appName != null) && (tmpToken > 0)) {
						SmartPhonePFEventSender.instance().sendAppName(appName, tmpToken);
					}
				}
			});			
		}
		
		/**
		 * Resolves the token to a valid package and sends its label; an unknown token or
		 * unreadable label sends null with token 0xffff.
		 */
		public void sendAppNameByToken(final int appToken) throws RemoteException{
			
			final PackageManager pm = ExtBaseService.this.getPackageManager();	
			mSerializeThread.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					String pkgName = getAppPkgName(appToken);
					String appName = null;
					ApplicationInfo appInfo;
					try {
						if ((pm != null) && (pkgName != null)) {
							appInfo = pm.getApplicationInfo(pkgName, 0);
							if (appInfo != null){
								appName = pm.getApplicationLabel(appInfo).toString();
							}
						}
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
					
					if (appName != null) {
						SmartPhonePFEventSender.instance().sendAppName(appName, appToken);
					}else{
						SmartPhonePFEventSender.instance().sendAppName(null, 0xffff);
					}
				}
			});					
		}
		
		/**
		 * Resolves the token to a valid package and sends its name; an unknown token sends null
		 * with token 0xffff.
		 */
		public void sendPackageNameByToken(final int appToken) throws RemoteException{
			
			ExtBaseService.this.getPackageManager();	
			mSerializeThread.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					String pkgName = getAppPkgName(appToken);
					if (pkgName != null) {
						SmartPhonePFEventSender.instance().sendPackageName(pkgName, appToken);
					}else{
						SmartPhonePFEventSender.instance().sendPackageName(null, 0xffff);
					}
				}
			});				
		}
		
		public void sendInitialStartApplicationinfoReply(final int result) throws RemoteException{
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {					
					SmartPhonePFEventSender.instance().sendInitialStartApplicationinfoReply(result);
				}
			});
		}
		
		/**
		 * Retry job 7 starts only while RunableRetry.isDealEndApplicationinfoReply is false, and
		 * the flag is then set so later replies skip it.
		 */
		public void sendInitialEndApplicationinfoReply(final int result) throws RemoteException{
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {					
					SmartPhonePFEventSender.instance().sendInitialEndApplicationinfoReply(result);
					if(!RunableRetry.isDealEndApplicationinfoReply){
						RunableRetry.PushRunable(7);
						RunableRetry.StartRunable(7);
						RunableRetry.isDealEndApplicationinfoReply = true;
					}
					
				}
			});
		}

		/**
		 * Sends the setting with type 1 and restarts the 5-second track-error check.
		 */
		@Override
		public void sendTrackInfoSetting(final byte[] pkgData)
				throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {					
					SmartPhonePFEventSender.instance().sendTrackInfo((byte) 1, pkgData);
				
					stopTrackErrorCheckHandle();
					startTrackErrorCheckHandle();
				}
			});
		}
		
		/**
		 * Re-arms the 5-second check, replacing any pending one; the thread is created once and
		 * kept.
		 */
		public void startTrackErrorCheckHandle(){
			if (mTrackErrorCheckThread == null){
				mTrackErrorCheckThread = new HandlerThread("TrackErrorCheck");
				mTrackErrorCheckThread.start();
			}
			if (mTrackErrorCheckHandler == null){
				mTrackErrorCheckHandler = new Handler(mTrackErrorCheckThread.getLooper());				
				mTrackErrorCheckHandler.postDelayed(mTrackErrorCheckRunnable, 5000);
			} else {
				mTrackErrorCheckHandler.removeCallbacks(mTrackErrorCheckRunnable);
				mTrackErrorCheckHandler.postDelayed(mTrackErrorCheckRunnable, 5000);
			}
		}
		
		public void stopTrackErrorCheckHandle(){
			if (mTrackErrorCheckHandler != null){
				mTrackErrorCheckHandler.removeCallbacks(mTrackErrorCheckRunnable);
				mTrackErrorCheckHandler = null;
				ExtScreenHelper.ExtLog_Debug("stopTrackErrorCheckHandle end");
			}
		}
		
		private HandlerThread mTrackErrorCheckThread = null;
		private Handler mTrackErrorCheckHandler = null;

		/**
		 * Fires when no track info cancelled the check in time and reports error notification 2
		 * with -1.
		 */
		private Runnable mTrackErrorCheckRunnable = new Runnable() {
			@Override
			public void run() {				
				SmartPhonePFEventSender.instance().sendGetTrackErrorNotification(2, -1);
			}
		};
		
		/**
		 * Type 6 is dropped unless the sender has an elapsed-time request pending; type 2 cancels
		 * the pending track-error check before sending.
		 */
		@Override
		public void sendTrackInfo(final byte infoType, final byte[] targetBody) 
				throws RemoteException {
			
			
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
										
					if(infoType == 6){
						
						if(!SmartPhonePFEventSender.instance().ismIsElapsedTimeRequest()) return;
					}
					if(infoType == 2){
						stopTrackErrorCheckHandle();
					}
					
					SmartPhonePFEventSender.instance().sendTrackInfo(infoType, targetBody);
				}
			});
			
		}


		@Override
		public void setMediaPlayerStatus(String pkgName, int status)
				throws RemoteException {
			
			
			SetPlayStatus(pkgName, status);
		}
		

		/**
		 * Records the package for app focus once. If it also registered for remote control and
		 * currently holds focus, it gets onAAM2StartFocus right away.
		 */
		@Override
		public void registerAppFocusCallBack(final IExtEventControl callBack,String packageName) throws RemoteException {
			synchronized (mRemoteCtlCallBackLock) {
				boolean bFlag_AppFocus = false;
				for (int i = 0; i < callBack_AppFocus.size(); i++){
					if (callBack_AppFocus.get(i).pkgName.contentEquals(packageName)){
						bFlag_AppFocus = true;
						break;
					}
				}
				
				if (!bFlag_AppFocus){
					callBackPair pair = new callBackPair(packageName, callBack);
					callBack_AppFocus.add(pair);
				}
				
				boolean bFlag_RemoteCtrl = false;
				for (int i = 0; i < callBack_RemoteCtrl.size(); i++){
					if (callBack_RemoteCtrl.get(i).pkgName.contentEquals(packageName)){
						bFlag_RemoteCtrl = true;
						break;
					}
				}				

				// start focus only when the remote control callback is registered too
				if (bFlag_RemoteCtrl){
					if (currentRemoteControl != null){
						
						if (currentRemoteControl.pkgName.contentEquals(packageName)) {
							if(currentRemoteControl.callBack != null)
								currentRemoteControl.callBack.onAAM2StartFocus();
						}
					}
				}
			}
		}


		/**
		 * Removes the package from callBack_AppFocus only; its remote-control pairs and focus
		 * stay.
		 */
		@Override
		public void unregisterAppFocusCallBack(String packageName)throws RemoteException {
			ExtScreenHelper.ExtLog_Debug("unregisterAppFocusCallBack packageName:" + packageName);
			
			synchronized (mRemoteCtlCallBackLock) {
				for (Iterator<callBackPair> it = callBack_AppFocus.iterator(); it.hasNext();) {
	            	callBackPair pair = it.next();
	            	if (pair == null) continue;
	            	if (pair.pkgName.contentEquals(packageName)) {
	                    it.remove();  
	                }  
	            }
			}
		}


		/**
		 * On the worker thread, applies screen parameters from the local DeviceInfo.xml first,
		 * logging its IO or XML errors, then from the device-specific file named by ScreenInfo.
		 */
		@Override
		public void refreshServiceDeviceInfoXMLFile() throws RemoteException {
			
			if(mThread ==  null) {
				mThread = new HandlerThread("Runable");
				mThread.start();
			}
			Handler mHandler = new Handler(mThread.getLooper());
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					String model = android.os.Build.MODEL;
					String xmlFile = ScreenInfo.instance().getXmlFile();
					
					try {
						try {
							// IIRemoteServiceWrapper.this.xmlFile is the field holding
							// DeviceInfo.xml, distinct from the local xmlFile read from
							// ScreenInfo.
							ScreenInfo.instance().setScreenPramaByLocFile(ExtBaseService.this,IIRemoteServiceWrapper.this.xmlFile,model);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						}
						ScreenInfo.instance().setScreenPramaByDevice(xmlFile,model,ExtBaseService.this);
					}catch (IOException   e) {
						e.printStackTrace();
						

					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
				}
			});
			
		}
		
		/**
		 * Creates the thread once and arms a 5-second check only when no handler exists; callers
		 * stop first to restart it.
		 */
		public void startVRRequestCheckHandle(){
			if (mVRRequestCheckThread == null){
				mVRRequestCheckThread = new HandlerThread("VRRequestCheck");
				mVRRequestCheckThread.start();
			}
			if (mVRRequestCheckHandler == null){
				mVRRequestCheckHandler = new Handler(mVRRequestCheckThread.getLooper());				
				mVRRequestCheckHandler.postDelayed(mVRRequestCheckRunnable, 5000);
			}
		}
		
		public void stopVRRequestCheckHandle(){
			if (mVRRequestCheckHandler != null){
				mVRRequestCheckHandler.removeCallbacks(mVRRequestCheckRunnable);
				mVRRequestCheckHandler = null;
			}
		}
		
		private HandlerThread mVRRequestCheckThread = null;
		private Handler mVRRequestCheckHandler = null;
		/**
		 * Command of the last VR request, checks run so far and the count at which the check gives
		 * up.
		 */
		private int mCmdRequst = 0;
		private int mCntRequest = 0;
		private int mCntRequestCheck = 1;
		/**
		 * Counts each 5-second check. Example for a stop (command 0, limit 3): at 5 s and 10 s the
		 * request is resent, and at 15 s every callback gets onAAM2ReceiveVRReply(0, 0) and
		 * mIsStartVR clears. A start (limit 1) just clears mIsStartVR at 5 s. onRemoteVRReply
		 * cancels the check before that.
		 */
		private Runnable mVRRequestCheckRunnable = new Runnable() {
			@Override
			public void run() {	
				mCntRequest++;
				if (mCntRequest >= mCntRequestCheck){
					if (mCmdRequst == 0){
						RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
						
						synchronized (mCallBackLock){
							final int N = servicecallback.beginBroadcast();
							for (int i = 0; i < N; i++) {
								try {
									servicecallback.getBroadcastItem(i).onAAM2ReceiveVRReply(mCmdRequst, 0);
									
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
							servicecallback.finishBroadcast();
						}								
					}						
					mIsStartVR = false;
				}else{
					SmartPhonePFEventSender.instance().sendVoiceRecognitionRequest(mCmdRequst);
					
					mVRRequestCheckHandler.postDelayed(mVRRequestCheckRunnable, 5000);				
				}
				
			}
		};

		/**
		 * Stores the command at once, then on the serialize thread sets the check limit (1 for
		 * start, 3 for stop), sends the request, resets the count and restarts the check. Always
		 * returns true.
		 */
		@Override
		public boolean startVRRecognition(final int cmdRequst) throws RemoteException {
			mCmdRequst = cmdRequst;
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (mCmdRequst == 1){
						mIsStartVR = true;
						mCntRequestCheck = 1;
					}else if (mCmdRequst == 0){
						mIsStartVR = false;
						mCntRequestCheck = 3;
					}
					
					SmartPhonePFEventSender.instance().sendVoiceRecognitionRequest(mCmdRequst);
					
					mCntRequest = 0;
					stopVRRequestCheckHandle();
					startVRRequestCheckHandle();
				}
			});
			return true;
		}


		@Override
		public boolean sendVRTerminateReply(final int replyID) throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendTerminateVRReply(replyID);
				}
			});
			
			return true;
		}
		
		/**
		 * Answers true while parking protection is set, otherwise the stored parking value.
		 */
		@Override
		public boolean isDriveStopping() throws RemoteException{
			if (mbParkingProtect){
				return true;
			}
			else{
				return mBooleanParkingInfo;
			}
		}
		
		/**
		 * Answers true while parking protection is set, otherwise the stored brake value.
		 */
		@Override
		public boolean isParkingSwitch() throws RemoteException{
			if (mbParkingProtect){
				return true;
			}
			else{
				return mBooleanParkingBrake;
			}
		}

		/**
		 * Posts the CAN bus data request to the serialize thread and returns true.
		 */
		@Override
		public boolean requestSpecificData(final boolean isNeed) throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {					
					SmartPhonePFEventSender.instance().requestCanBusAccessory(isNeed);
				}
			});
			return true;
		}


		/**
		 * The first registration for a package wins; later calls return true without changing the
		 * stored versions.
		 */
		@Override
		public boolean setPioneerKitVersion(String packageName,
											String pioneerKitVersion,
											String webLinkSdkVersion)
				throws RemoteException {
			synchronized (mVersionListLock) {
				for (int i = 0; i < appSDKVerList.size(); i++){
					if (appSDKVerList.get(i).pkgName.contentEquals(packageName)){
						return true;
					}
				}
				
				AppSDKVersionRec versionRec = new AppSDKVersionRec(packageName, pioneerKitVersion, webLinkSdkVersion);
				appSDKVerList.add(versionRec);			
			}				
			return true;
		}


		@Override
		public void SetGoogleVRXmlSupport(boolean isSupport)
				throws RemoteException {
			
			mGoogleVRXmlSupport = isSupport;
			
		}


		@Override
		public boolean isGoogleVRXmlSupport() throws RemoteException {
			return ScreenInfo.getDeviceSupport();
		}


		@Override
		public void SetGoogleVRTestMode(boolean testMode) throws RemoteException {
			mGoogleVRTestMode = testMode;
		}


		@Override
		public boolean isGoogleVRTestMode() throws RemoteException {
			return mGoogleVRTestMode;
		}


		/**
		 * True only when both names are non-null and the package holds remote-control focus.
		 */
		@Override
		public boolean isFocused(String packageName) throws RemoteException {
			boolean bRet = false;
			
			String focusName = getFocusAppName();
			if ((focusName != null) && (packageName != null)){
				if (focusName.contentEquals(packageName)){
					bRet = true;
				}
			}
			
			return bRet;
		}


		/**
		 * Returns a new list of the packages in the callback map, copied under mCallBackLock.
		 */
		@Override
		public List<String> getBindedAppList() throws RemoteException {
			
			List<String> appList = new ArrayList<String>();
			
			synchronized(mCallBackLock) {
				for (Map.Entry<String, IExtEventControl> entry : mHashMapCallback.entrySet()) {
					String pkgName = entry.getKey();
					appList.add(pkgName);
				}
			}
			
			return appList;
		}


		/**
		 * Returns the first kit version recorded for the package, or null.
		 */
		@Override
		public String getBindedAppSDKVersion(String packageName)
				throws RemoteException {

			synchronized (mVersionListLock) {
				for (int i = 0; i < appSDKVerList.size(); i++){
					AppSDKVersionRec rec = appSDKVerList.get(i);
					if (rec.pkgName.contentEquals(packageName)){
						return rec.PioneerKitVersion;
					}
				}
			}
			
			return null;
		}


		/**
		 * Updates the package's flag or adds a record on first report.
		 */
		@Override
		public void setMetaDataSurpportSts(String packageName, boolean bStatus)
				throws RemoteException {
			boolean bFindFlag = false;
			
			synchronized (mMetaDataStsLock) {
				for (int i = 0; i < mMetaDataStsList.size(); i++) {
					MetaDataStatusRec rec = mMetaDataStsList.get(i);
					if (rec.mPkgName.contentEquals(packageName)) {
						bFindFlag = true;
						rec.mIsMetaDataSupport = bStatus;
						break;
					}
				}
				
				if (!bFindFlag) {
					MetaDataStatusRec rec = new MetaDataStatusRec(packageName, bStatus);
					mMetaDataStsList.add(rec);
				}		
			}
			
		}


		/**
		 * The interrupt flag is set on the calling thread so the status posted afterwards already
		 * includes it.
		 */
		@Override
		public void soundInterruptRequest(final boolean isInterrupt, String pkgName)
				throws RemoteException {
			
			SmartPhonePFEventSender.instance().setSoundInterrupt(isInterrupt);
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendSmartPhoneStatus();
				}
			});			
		}


		@Override
		public void changeDebugAOAService(boolean isDebug) throws RemoteException {
			AOAUtilityManager.getInstance().changeDebugAOAService(isDebug);		
		}


		@Override
		public void setLocmailNeedStatus(final boolean bStatus)
				throws RemoteException {
			
			mSerializeThread.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().setLocMailNeed(bStatus);
				}
			});
		}


		@Override
		public void setPDServiceLog(boolean isWriteLog) throws RemoteException {

			AOAUtilityManager.getInstance().setPDServiceLog(isWriteLog);
		}


		/**
		 * Returns the web link SDK version recorded for the package, or null.
		 */
		@Override
		public String getBindedAppWebLinkSDKVersion(String packageName)
				throws RemoteException {

			synchronized (mVersionListLock) {
				for (int i = 0; i < appSDKVerList.size(); i++){
					AppSDKVersionRec rec = appSDKVerList.get(i);
					if (rec.pkgName.contentEquals(packageName)){
						return rec.WebLinksdkVersion;
					}
				}
			}
			
			return null;
		}


		@Override
		public void onAccessoryAttached() throws RemoteException {
			AOAUtilityManager.getInstance().onAccessoryAttached();	
		}


		/**
		 * Asks the package's registered callback for its sound category, or returns 0 when it has
		 * none; the binder call is made while mCallBackLock is held.
		 */
		public int getSoundCategory(String pkgName) throws RemoteException {
			int soundCategory = 0;
			mService.getCallBack();
			synchronized (mCallBackLock) {
				IExtEventControl tmpEventControl = null;
				tmpEventControl = mHashMapCallback.get(pkgName);
				if (tmpEventControl != null) {
					soundCategory = tmpEventControl.getSoundCategory();
				}
			}
			return soundCategory;
		}

		@Override
		public boolean getAvAppControlMode(String pkgName) throws RemoteException {
			return false;
		}

		@Override
		public void setTouchcoordinatesCall(boolean isCall) throws RemoteException {}
	}
	
	
	/**
	 * Tracks which package is in front; used for event routing and focus decisions.
	 */
	protected FrontAplMonitor mFrontAplMonitor = new FrontAplMonitor();
	protected AOAPFDataReceiver dataReceiver = null;
	/**
	 * Handler thread that the binder methods and accessory callbacks post outgoing sends to.
	 */
	protected EventProcessThread mSerializeThread = new EventProcessThread(SERIALIZE_THREAD);

	/**
	 * Passes raw info from the head unit unchanged to every registered callback.
	 */
	@Override
	public void onReveiceInfo(byte[] inputData) {
		RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
		synchronized (mCallBackLock){
			final int N = servicecallback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					servicecallback.getBroadcastItem(i).onAAM2ReceiveInfo(inputData);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			servicecallback.finishBroadcast();
		}
	}

	/**
	 * Copies five fields from the head unit's spec into the shared spec object and saves the
	 * device id under NaviType, so getDeviceSpecInfo can restore it after a restart. It then marks
	 * the spec as received and, for accessory type 8, recomputes and announces advanced mode.
	 */
	@Override
	public void onRemoteProductSpecInfo(final AAM2DeviceSpecInfoIner specInfo) {
		
		AAM2DeviceSpecInfoIner deviceSpecInfo = mService.getDeviceSpecInfo();

		deviceSpecInfo.setExtDeviceID(specInfo.getExtDeviceID());
		deviceSpecInfo.setLocationDevice(specInfo.getLocationDevice());
		deviceSpecInfo.setPointerNum(specInfo.getPointerNum());
		deviceSpecInfo.setRemoteController(specInfo.getRemoteController());
		deviceSpecInfo.setCanBusController(specInfo.getCanBusController());
		
		SharedPreferences prefs = getSharedPreferences(SharedPreferenceDeviceType, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(NaviType, specInfo.getExtDeviceID());
		editor.apply();
		
		SmartPhonePFEventSender.instance().setSpecInfoHas(true);
		
		if(SmartPhonePFEventSender.getAccessorytype() == 8){
			mService.setAdvancedMode(mService.HDMIState() && mService.sppState());
			sendAdvancedMode(mService.advancedMode(),true);
		}
		ExtScreenHelper.ExtLog_Debug("getExtDeviceID:" + deviceSpecInfo.getExtDeviceID()
								   + "getLocationDevice:" + deviceSpecInfo.getLocationDevice()
								   + "getPointerNum:" + deviceSpecInfo.getPointerNum()
								   + "getRemoteController:" + deviceSpecInfo.getRemoteController());
	}

	/**
	 * Ignored when empty or when advanced mode is already on. It sets the CMK flag and stores the
	 * serial, then compares it with the saved one: a match gets a positive reply, anything else a
	 * negative reply plus the matching loop. Advanced mode is recomputed either way, and with HDMI
	 * and link up it can now turn on.
	 */
	@Override
	public void onRemoteHDMISerialId(String cmkInfo) {
		if(cmkInfo.equals("")) return;
		
		if(mService.advancedMode() == true) return;
		
		SmartPhonePFEventSender.instance().setmHasCmkInfo(true);
		mService.setCMKString(cmkInfo);
		
		boolean bMatchTwoSide = false;
		SharedPreferences sp = getSharedPreferences("jp.appradio.extdevice.service.cmk", MODE_PRIVATE);
		String strTech = null;
		strTech =  sp.getString("HMISerial_Key",null);
		if(cmkInfo != null && strTech != null )
			if(strTech.equals(cmkInfo)){
				bMatchTwoSide = true;
			}
		if(bMatchTwoSide){
			
			SmartPhonePFEventSender.instance().sendCMKRespondResult(true);
		}
		else{
			SmartPhonePFEventSender.instance().sendCMKRespondResult(false);
			// an unknown serial: the matching loop opens the touchball screen
			synchronized (mHDMIMatchingHandler) {
				// A loop starts only when none is running and matching is still wanted.
				if (mHDMICertifyThread == null && mService.mbNeedHDMIMatchingStatus) {
					mHDMICertifyThread = new HandlerThread("HDMICertify");
					mHDMICertifyThread.start();
					mHDMICertifyHandler = new Handler(mHDMICertifyThread.getLooper());
					mHDMICertifyHandler.post(mHDMICertifyRunable);
				}
			}
		}
		
		if(mService.advancedMode() != true){  
			mService.setAdvancedMode(mService.HDMIState() && mService.sppState());			
			sendAdvancedMode(mService.advancedMode(),true);
		}
		
	}
	
	/**
	 * With true, it returns false when no serial is known, and true without any screen when the
	 * saved serial matches or touchball is already on top. Otherwise it starts touchball with the
	 * serial and a flag telling whether a certified third-party app other than this one is in
	 * front. With false, it broadcasts a hide request carrying the last such flag and returns
	 * false.
	 */
	public boolean showHDMICertified(boolean bStatus){
		if(bStatus){
			SharedPreferences sp = getSharedPreferences("jp.appradio.extdevice.service.cmk", MODE_PRIVATE);
			String strTech =  sp.getString("HMISerial_Key",null);					
			String str = mService.getCMKString();
			
			if(str == null)
			{
				return false;
			}
			if(strTech == null || !strTech.equals(str))
			{
				ActivityManager.RunningTaskInfo rti = FrontAplMonitor.getTopTaskInfo(this);
				boolean istopIsTouchball = (rti != null) ? rti.topActivity.getClassName().equals(touchball.class.getName()):false;
				
				if(istopIsTouchball) {
					return true;
				}
					
				String task = FrontAplMonitor.getForegroundTaskInfo();
				boolean isSelfAPP = task != ""?task.equals(getPackageName()):false;
				
				boolean isCertifiedTask = task != ""?CertificationProtocolMachine.instance().is3rdpart(task):false;
				mis3rdTask = isCertifiedTask && !isSelfAPP;
				
				Intent intent = new Intent(this,touchball.class);
				intent.putExtra("HMISerial_Key", str);
				intent.putExtra("TOPAPP_3RD", mis3rdTask);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);		
				startActivity(intent);	
			}
		}
		else{
			Intent i = new Intent();
			i.setAction("jp.selvedex.mbg.appradio.AppRadioLauncher.app.touchball");
			i.putExtra("SHOW_STATE", false);
			i.putExtra("TOPAPP_3RD", mis3rdTask);
			
			sendBroadcast(i);
			return false;
		}
		
		return true;
	}
	/**
	 * Static entry for process-exit cleanup; does nothing before mService exists.
	 */
	public static void cleanExitAplCallback(String packageName){
		if(mService == null) return;
		
		try {
			mService.removeCallbackofExitProcess(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public static void changeCallbackOrder(String packageName) {
		if(mService == null) return;
		
		
		 mService.changeCallbackPairOrder(packageName);
	}	
	
	/**
	 * Returns 0 without creating a record for the three listed package names, and 0 before
	 * mService exists.
	 */
	public static int AddRecToAppTokenList(String packageName) {
		if(mService == null) return 0;
		
		if (packageName.equals("jp.selvedex.mbg.appradio.carkeyboard")
				|| packageName.equals("jp.selvedex.linkwithkeyboard.pb.atok") 
				|| packageName.equals("com.pioneer.keyboard")) {
			return 0;
		}else {
			return mService.AddRecToAppTokenList(packageName);
		}
	}
	
	public static int GetPlayStatus(String packageName){
		if(mService == null) return 0;
		
		
		return mService.GetPlayStatus(packageName);
	}
	
	/**
	 * After marking the record invalid, purges invalid records at once while the link is down.
	 */
	public static void DeleteRecFromAppTokenList(String packageName){
		if(mService == null) return;
		
		
		mService.DeleteRecFromAppTokenList(packageName);
		if(!mService.sppState()){
			mService.refreshAppTokenList();
		}
	}	
	
	public static String getFocusAppName(){
		if(mService == null) return null;
		
		
		return mService.getFocusAppName();
	}
	
	
	/**
	 * Marks display info as received and recomputes and announces advanced mode.
	 */
	@Override
	public void onRemoteDisplayInfo() {
		SmartPhonePFEventSender.instance().setDisplayInfoHas(true);
		mService.setAdvancedMode(mService.HDMIState() && mService.sppState());
		sendAdvancedMode(mService.advancedMode(),true);
	}

	@Override
	public void onRemoteAppNameInfo(int appToken) {
		try {
			mService.sendAppNameByToken(appToken);
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRemotePackageNameInfo(int appToken) {
		try {
			mService.sendPackageNameByToken(appToken);
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a focus holder with a callback. The request is forwarded when that holder supports
	 * metadata or AV app control mode is on; otherwise the head unit gets error notification 1
	 * with 0.
	 */
	@Override
	public void onRemoteTrackInfoSettingRequest(byte[] targetBody) {
		if ((mService == null) ||
			(mService.currentRemoteControl == null) || 
			(mService.currentRemoteControl.callBack == null)) return;
		
		try {
			boolean bIsAam2Mode = mService.isMetadataSurpport(mService.currentRemoteControl.pkgName);
			if (bIsAam2Mode){
				mService.currentRemoteControl.callBack.onAAM2ReceiveTrackInfoSettingRequest(targetBody);
			}else{
				boolean bAvAppCtrlMode = mService.getAvAppControlMode();
				if (bAvAppCtrlMode){
					mService.currentRemoteControl.callBack.onAAM2ReceiveTrackInfoSettingRequest(targetBody);
				}else{
					SmartPhonePFEventSender.instance().sendGetTrackErrorNotification(1, 0);
				}
			}
			
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same routing as the setting request; the fallback error carries the requested info type and
	 * -1.
	 */
	@Override
	public void onRemoteTrackInfoRequest(byte infoType, byte[] targetBody) {
		if ((mService == null) ||
				(mService.currentRemoteControl == null) || 
				(mService.currentRemoteControl.callBack == null)) return;
		
		try {
			boolean bIsAam2Mode = mService.isMetadataSurpport(mService.currentRemoteControl.pkgName);
			if (bIsAam2Mode){
				mService.currentRemoteControl.callBack.onAAM2ReceiveTrackInfoRequest(infoType, targetBody);
			}else{
				boolean bAvAppCtrlMode = mService.getAvAppControlMode();
				if (bAvAppCtrlMode){
					mService.currentRemoteControl.callBack.onAAM2ReceiveTrackInfoRequest(infoType, targetBody);
				}else{
					SmartPhonePFEventSender.instance().sendGetTrackErrorNotification(infoType, -1);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * AV app control mode needs the link up and the device spec received.
	 */
	@Override
	public void onRemoteAvAppControlMode(){
		boolean bAvAppCtrlModeStatus =  mService.sppState() && SmartPhonePFEventSender.instance().hasSpecInfo();
		
		mService.setAvAppControlMode(bAvAppCtrlModeStatus);
		
		sendAvAppControlMode(mService.getAvAppControlMode(), false);
	}
	
	public void sendAvAppControlMode(boolean bAvAppCtrlModeStatus, boolean bLaunchScreen){}
	
	@Override
	public void onRemoteInitialStartApplicationinfo(int mInitialMode) {
		if (mService != null){
			try {
				mService.sendInitialStartApplicationinfoReply(mInitialMode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public void onRemoteInitialEndApplicationinfo(int replyID) {
		if (mService != null){
			try {
				mService.sendInitialEndApplicationinfoReply(replyID);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When recognition becomes unavailable while a start is pending, a stop request is sent first.
	 * The state then updates only on a change, and callbacks hear about it only in advanced mode.
	 */
	@Override
	public void onRemoteVRRecognition(boolean bVRRecognition) {
		if (!bVRRecognition && mService.mBooleanVRState){
			try {
				if (mService.mIsStartVR){
					mService.startVRRecognition(0);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		if(mService.isVRStateInfoChange(bVRRecognition)){
			
			mService.mBooleanVRState = bVRRecognition;
			mService.mbValidVRStateInfo = true;
			if(!mService.advancedMode()) return;
			
			ExtScreenHelper.ExtLog_Debug("onRemoteVRRecognition bVRRecognition:" + bVRRecognition);
			RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
			synchronized (mCallBackLock){
				final int N = servicecallback.beginBroadcast();
				for (int i = 0; i < N; i++) {
					
					try {
						servicecallback.getBroadcastItem(i).onAAM2BooleanReceiveVRStateInfo(bVRRecognition);
						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				servicecallback.finishBroadcast();
			}
		}
	}

	@Override
	public void onRemoteRequestSmartPhoneStatus() {
		startSendSmartPhoneStatus();
	}

	/**
	 * A reply from the head unit cancels the pending VR check before the result is broadcast.
	 */
	@Override
	public void onRemoteVRReply(int isSendVoiceCommand, int tryCount) {
		ExtScreenHelper.ExtLog_Debug("onRemoteVRReply result:" + tryCount);
		
		mService.stopVRRequestCheckHandle();
		
		RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
		synchronized (mCallBackLock){
			final int N = servicecallback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				
				try {
					servicecallback.getBroadcastItem(i).onAAM2ReceiveVRReply(isSendVoiceCommand,tryCount);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			servicecallback.finishBroadcast();
		}
	}

	/**
	 * Passes the VR terminate notice to every registered callback.
	 */
	@Override
	public void onReceiveVRTerminate() {
		ExtScreenHelper.ExtLog_Debug("onReceiveVRTerminate");
		RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
		synchronized (mCallBackLock){
			final int N = servicecallback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				
				try {
					servicecallback.getBroadcastItem(i).onAAM2ReceiveVRTerminate();
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			servicecallback.finishBroadcast();
		}
		
	}

	/**
	 * Stores the brake value only on a change and broadcasts it only in advanced mode, like
	 * parking info.
	 */
	@Override
	public void onRemoteParkingBrakeInfo(boolean bParkingBreakState) {
		if (!mService.isParkingBrakeInfoChange(bParkingBreakState)) return;		
		mService.mBooleanParkingBrake = bParkingBreakState;
		mService.mbValidParkingBrakeInfo = true;		
		if (!mService.advancedMode()) return;
		
		RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
		synchronized (mCallBackLock){
			final int N = servicecallback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				
				try {
					servicecallback.getBroadcastItem(i).onAAM2ReceiveParkingSwitch(bParkingBreakState);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			servicecallback.finishBroadcast();
		}
	}

	/**
	 * Passes CAN bus data from the head unit unchanged to every registered callback.
	 */
	@Override
	public void onReceiveCanBusData(byte[] targetBody) {
		RemoteCallbackList<IExtEventControl> servicecallback = mService.getCallBack();
		synchronized (mCallBackLock){
			final int N = servicecallback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				
				try {
					servicecallback.getBroadcastItem(i).onAAM2ReceiveSpecificData(targetBody);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			servicecallback.finishBroadcast();
		}
		
	}
	
	/**
	 * An uninstalled package gets error reply 0x01, 0x02. Otherwise the running task is brought
	 * forward, or the package is launched; on Lollipop and later RunningTaskToForground accepts
	 * only this package, so other packages are always launched there.
	 */
	@Override
	public void onRemoteAppsPackageName(String pacName) {
		if(pacName == null) return;
		
		if(!checkApkExist(pacName)){
			SmartPhonePFEventSender.instance().sendErrorReply(0x01,0x02);
			return;
		}
		if(!RunningTaskToForground(this,pacName))
		{
			mService.startApl(pacName,null);
		}
	}

	/**
	 * Non-positive tokens and unknown tokens are ignored; a token whose package is gone gets error
	 * reply 0x02, 0x02.
	 */
	@Override
	public void onRemoteAppsAppToken(int appToken) {
		if (appToken <= 0) return;
		String pacName = mService.getAppPackageNameByAppToken(appToken);
		
		if(pacName == null) return;
		
		if(!checkApkExist(pacName)){
			SmartPhonePFEventSender.instance().sendErrorReply(0x02,0x02);
			return;
		}
		if(!RunningTaskToForground(this,pacName))
		{
			mService.startApl(pacName,null);
		}
	}
	
    /**
     * Draws the drawable scaled to the requested size onto a cleared bitmap, ARGB_8888 when the
     * drawable is not opaque and RGB_565 when it is.
     */
    public Bitmap drawableToBitmap(Drawable drawable, int Width, int Height){
    	Bitmap bitmap = Bitmap.createBitmap(Width, Height, drawable.getOpacity() != PixelFormat.OPAQUE? Config.ARGB_8888: Config.RGB_565);
    	bitmap.eraseColor(0);
    	Canvas canvas = new Canvas(bitmap);
    	drawable.setBounds(0, 0,Width, Height);
    	drawable.draw(canvas);
    	return bitmap;
    }
	
	/**
	 * Returns the package icon as PNG bytes at the requested size. It gives null for sizes above
	 * 4096, unknown packages and any colour value other than 18, and the bitmap is recycled after
	 * compression.
	 */
	public byte[] getAppImage(String packageName, int color, int Width, int Height) {
		byte[] res = null;
		if((Width > image_width_max) ||(Height >image_height_max))
			return null;
		
		ExtScreenHelper.ExtLog_Debug("AppImage getAppImage packageName:" + packageName);
		PackageManager pm = getPackageManager();
		ByteArrayOutputStream os = null;
		try { 
			Drawable d = pm.getApplicationIcon(packageName);
			if (d == null) return null;
			Bitmap bitmap = drawableToBitmap(d, Width, Height);
			os = new ByteArrayOutputStream();
			if (18 == color) {
				bitmap.compress(CompressFormat.PNG, 100, os);
				bitmap.recycle();
				res = os.toByteArray();
				ExtScreenHelper.ExtLog_Debug("AppImage getAppImage len:" + res.length);

				return res;
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Checks the request in order and replies on the serialize thread: unknown or uninstalled
	 * package 2, data type other than 16 gives 4, colour other than 18 gives 3, width above 4096
	 * gives 5, height above 4096 gives 6, transfer already running 1, encoding failure 0xff. On
	 * success it replies 0 with the byte length and arms retry job 8 for 5000 ms.
	 */
	@Override
	public void onRemoteDataAcquision(final int appToken, int dataType, int color, final int Width, final int Height) {
		
		
		
		ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataAcquision appToken:" + appToken
				                    + ",width:"+Width
				                    + ",height:"+Height);
		final String packageName = mService.getAppPkgName(appToken);
		if (  (packageName == null)
			|| !checkApkExist(packageName)) {
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(appToken,2,0);
				}
			});
			return;
		}

		if (dataType != 16) {
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(appToken,4,0);
				}
			});
			return;
		}

		if (color != 18) {
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(appToken,3,0);
				}
			});
			return;
		}
		
		if(Width>image_width_max)
		{
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(appToken,5,0);
				}
			});
			return;
		}
		
		if(Height>image_height_max)
		{
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(appToken,6,0);
				}
			});
			return;
		}
		synchronized (mAppImageDataLock) {
			if (mImageData.mIsSending == true) {
				mSerializeThread.getHandler().post(new Runnable() {
					@Override
					public void run() {
						SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(appToken,1,0);
					}
				});
				return;
			}
			// Sending stays false until the head unit confirms with onRemoteDataTransferStart.
			mImageData.mImageData = getAppImage(packageName,color,Width,Height);
			mImageData.mDataIndex = 0;
			mImageData.mIsSending = false;
			mImageData.mAppToken = appToken;
			
			if (mImageData.mImageData != null) {
				
				mSerializeThread.getHandler().post(new Runnable() {
					@Override
					public void run() {
						SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(appToken,0,mImageData.mImageData.length);
					}
				});
				RunableRetry.PushRunable(8);
				RunableRetry.StartRunable(8,IMAGE_Data_Acquisition_Start_Reply_Timer);
			}else{
				mSerializeThread.getHandler().post(new Runnable() {
					@Override
					public void run() {
						SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(appToken,0xff,0);
					}
				});
			}
		}
	}
	
	/**
	 * Token of the icon currently held, read under the image lock.
	 */
	public static int getImageDataToken(){
		synchronized (mAppImageDataLock) {
			return mImageData.mAppToken;
		}
	}
	
	/**
	 * Index of the chunk in flight, read under the image lock.
	 */
	public static int getImageDataIndex(){
		synchronized (mAppImageDataLock) {
			return mImageData.mDataIndex;
		}
	}
	
	/**
	 * Returns the chunk at the current index: at most 512 bytes starting at index times 512, or
	 * null past the end. Example: 1300 bytes at index 2 give the last 276 bytes.
	 */
	public static byte[] getImageDatabyte() {
		synchronized (mAppImageDataLock) {
			int leftsz = 0;
			if (mImageData.mImageData.length > mImageData.mDataIndex * 512) {
				leftsz = mImageData.mImageData.length - mImageData.mDataIndex * 512;
			}
			if (leftsz <= 0) {
				return null;
			} else {
				if (leftsz > 512) {
					leftsz = 512;
				}
			}

			byte[] send = new byte[leftsz];
			System.arraycopy(mImageData.mImageData, mImageData.mDataIndex * 512, send, 0, leftsz); 

			return send;
		}
	}
	
	/**
	 * Cancels job 8 and sends the chunk at the current index, 0 after a fresh acquisition, then
	 * arms job 9 for the reply. An unknown package or missing data sends transfer end 1, arms job
	 * 10 and resets the state instead.
	 */
	@Override
	public void onRemoteDataTransferStart(final int appToken) {
		ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferStart appToken:" + appToken);
		RunableRetry.stopRunable(8,1);
		final String packageName = mService.getAppPkgName(appToken);
		if (  (packageName == null)
				|| !checkApkExist(packageName)) {
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataTransferEnd(appToken,1);
				}
			});

			RunableRetry.PushRunable(10);
			RunableRetry.StartRunable(10,IMAGE_Data_Common_Timer);
			
			resetSendingStatus();	
			return;
		}

		synchronized (mAppImageDataLock) {
			if ((mImageData.mImageData == null) || (mImageData.mImageData.length == 0)) {
				mSerializeThread.getHandler().post(new Runnable() {
					@Override
					public void run() {
						SmartPhonePFEventSender.instance().sendAppImageDataTransferEnd(appToken,1);
					}

				});
				RunableRetry.PushRunable(10);
				RunableRetry.StartRunable(10,IMAGE_Data_Common_Timer);
				
				mImageData.mDataIndex = 0;
				mImageData.mIsSending = false;
				return;
			}

			int leftsz = 0;
			if (mImageData.mImageData.length > mImageData.mDataIndex * 512) {
				leftsz = mImageData.mImageData.length - mImageData.mDataIndex * 512;
			}
			if (leftsz <= 0) {
				ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferStart error leftsz:" + leftsz);
				mSerializeThread.getHandler().post(new Runnable() {
					@Override
					public void run() {
						SmartPhonePFEventSender.instance().sendAppImageDataTransferEnd(appToken,1);
					}

				});
				RunableRetry.PushRunable(10);
				RunableRetry.StartRunable(10,IMAGE_Data_Common_Timer);
				
				mImageData.mDataIndex = 0;
				mImageData.mIsSending = false;

				return;
			}
			
			mImageData.mIsSending = true;

			if (leftsz > 512) {
				leftsz = 512;
			}

			final byte[] send = new byte[leftsz];
			System.arraycopy(mImageData.mImageData, mImageData.mDataIndex * 512, send, 0, leftsz); 
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataTransfer(appToken, mImageData.mDataIndex,send);
				}
			});
			
			RunableRetry.PushRunable(9);
			RunableRetry.StartRunable(9,IMAGE_Data_Common_Timer);
		}
	}

	/**
	 * Clears the sending flag and rewinds to chunk 0; the encoded bytes and token are kept.
	 */
	public static void resetSendingStatus() {
		ExtScreenHelper.ExtLog_Debug("AppImage resetSendingStatus");
		synchronized (mAppImageDataLock) {
			mImageData.mIsSending = false;
			mImageData.mDataIndex = 0;
		}
	}
	
	/**
	 * Cancels all three icon-transfer retry jobs: start reply, chunk and end.
	 */
	public static void stopAppImageTimer(){
		ExtScreenHelper.ExtLog_Debug("AppImage stopAppImageTimer");
		RunableRetry.stopRunable(8,1);
		RunableRetry.stopRunable(9,1);
		RunableRetry.stopRunable(10,1);
	}
	
	/**
	 * Each acknowledgment cancels job 9, advances one chunk and sends it with job 9 re-armed.
	 * Example with 1300 bytes: index 1 sends bytes 512 to 1023, index 2 sends the last 276, and
	 * the reply after that reaches index 3 and sends transfer end 0.
	 */
	@Override
	public void onRemoteDataTransferReply(final int appToken, int dataIndex) {
		ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferReply appToken:" + appToken + ",dataindex:" + dataIndex);
		RunableRetry.stopRunable(9,1);
		
		
		final String packageName = mService.getAppPkgName(appToken);
		if (  (packageName == null)
				|| !checkApkExist(packageName)) {
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataTransferEnd(appToken,1);
				}

			});
			RunableRetry.PushRunable(10);
			RunableRetry.StartRunable(10,IMAGE_Data_Common_Timer);
			
			
			resetSendingStatus();
			return;
		}
		synchronized (mAppImageDataLock){
			if ((mImageData.mImageData == null) || (mImageData.mImageData.length == 0)) {
				mSerializeThread.getHandler().post(new Runnable() {
					@Override
					public void run() {
						SmartPhonePFEventSender.instance().sendAppImageDataTransferEnd(appToken,1);
					}

				});
				RunableRetry.PushRunable(10);
				RunableRetry.StartRunable(10,IMAGE_Data_Common_Timer);
				mImageData.mDataIndex = 0;
				mImageData.mIsSending = false;
				ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferReply mImageData error.");
				return;
			}
			
			// The chunk index always advances by one; the index reported by the head unit is only
			// logged.
			mImageData.mDataIndex++;
			
			// all chunks have been sent
			if (mImageData.mDataIndex * 512 >= mImageData.mImageData.length) {
				mImageData.mIsSending = false;
				mSerializeThread.getHandler().post(new Runnable() {
					@Override
					public void run() {
						SmartPhonePFEventSender.instance().sendAppImageDataTransferEnd(appToken,0);
					}

				});
				
				RunableRetry.PushRunable(9);
				RunableRetry.StartRunable(9,IMAGE_Data_Common_Timer); 
				
				
				
				return;
			}
			
			int leftsz = 0;
			if (mImageData.mImageData.length > mImageData.mDataIndex * 512) {
				leftsz = mImageData.mImageData.length - mImageData.mDataIndex * 512;
			}
			if (leftsz <= 0) {
				ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferReply error leftsz:" + leftsz);
				
				mImageData.mIsSending = false;
				return;
			} else {
				if (leftsz > 512) {
					leftsz = 512;
				}
			}

			final byte[] send = new byte[leftsz];
			System.arraycopy(mImageData.mImageData, mImageData.mDataIndex * 512, send, 0, leftsz);
			final int currentIndex = mImageData.mDataIndex;
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataTransfer(appToken,currentIndex,send);
				}
			});
		}
		RunableRetry.PushRunable(9);
		RunableRetry.StartRunable(9,IMAGE_Data_Common_Timer);
		
	}

	/**
	 * The transfer is complete: all timers stop and the sending state is reset.
	 */
	@Override
	public void onRemoteDataTransferEndReply(int appToken) {
		ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferEndReply appToken:" + appToken);
		stopAppImageTimer();
		resetSendingStatus();
	}

	/**
	 * Confirms the cancel to the head unit, stops all timers and resets the state under the image
	 * lock.
	 */
	@Override
	public void onRemoteDataTransferCancel(final int appToken){
		ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferCancel appToken:" + appToken);
		synchronized (mAppImageDataLock) {
			mSerializeThread.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataTransferCancelReply(appToken);
				}
			});
			stopAppImageTimer();						
			mImageData.mDataIndex = 0;
			mImageData.mIsSending = false;
		}
	}

	/**
	 * Requests audio focus for the application context and returns the manager's result code.
	 */
	public int OnRequestAudioFocus(){
		ExtScreenHelper.ExtLog_Debug("ExtHaseService OnRequestAudioFocus");
		return AudioFocusManager.getInstance().requestAudioFocus(getApplicationContext());
	}
	
	/**
	 * Gives up audio focus; setSppState calls it when the link goes down.
	 */
	public int OnAbandonAudioFocus(){
		ExtScreenHelper.ExtLog_Debug("ExtHaseService OnAbandonAudioFocus");
		return AudioFocusManager.getInstance().abandonAudioFocus(getApplicationContext());
	}
	
	/**
	 * Only command 0x01 is handled: focus is requested on the serialize thread and the result sent
	 * back; other commands are ignored.
	 */
	@Override
	public void onRemoteAudioFocus(final int command) {
		ExtScreenHelper.ExtLog_Debug("ExtHaseService onRemoteAudioFocus");
		synchronized (mAppImageDataLock) {
			mSerializeThread.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					if(command == 0x01) SmartPhonePFEventSender.instance().sendAudioFocusReplay(OnRequestAudioFocus());
				}
			});
		}
	}

	/**
	 * Starts accepting link connections once; mBtStarted is set only after a successful start, so
	 * a failed attempt can be repeated.
	 */
	protected void setupAOAService() {
		
		if(mBtStarted) return;

		if(AOAUtilityCommunication.instance().startToAccept()) {
			mBtStarted = true;
		}
	}

	/**
	 * Marks HDMI up, replies to the head unit and recomputes and announces advanced mode.
	 */
	@Override
	public void onRemoteVedioOutPut(){
		mService.setBooleanHDMIState(true);
		
		SmartPhonePFEventSender.instance().sendVedioOutPutReply();
		mService.setAdvancedMode(mService.HDMIState() && mService.sppState());
		sendAdvancedMode(mService.advancedMode(),true);
	}
	@Override
	public void onRemoteBooleanHDMIInfo(boolean hdmistatus) {}
	
}
