/*
 * Runs a foreground service that keeps a Bluetooth SPP link to an external head unit and relays
 * its events to client apps that bind through the IIRemoteServiceWrapper stub. Link callbacks
 * (handleConnected, handleReset and others) and protocol callbacks (the onRemote* methods) update
 * vehicle, HDMI, certification and mode flags held in the wrapper, then broadcast them to the
 * registered IExtEventControl callbacks. Input from the unit goes through a PEventInputManager
 * installed by the wrapper, which injects it locally or sends it to the foreground client's
 * Messenger. Outgoing protocol frames are mostly posted to mSerializeThread so they leave in call
 * order, and many static helpers reach the wrapper through the static mService field. App icons
 * are sent to the unit in 512-byte chunks, driven by the unit's acknowledgements.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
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
import jp.selvedex.mbg.appradio.AppRadioService.bt.BluetoothCommunication;
import jp.selvedex.mbg.appradio.AppRadioService.bt.BtHandler;
import jp.selvedex.mbg.appradio.AppRadioService.event.BtPFDataReceiver;
import jp.selvedex.mbg.appradio.AppRadioService.event.LocalDefine;
import jp.selvedex.mbg.appradio.AppRadioService.event.Server_Data_Receiver;
import jp.selvedex.mbg.appradio.AppRadioService.event.SmartPhonePFEventSender;
import jp.selvedex.mbg.appradio.AppRadioService.protocol.CertificationProtocolMachine;
import jp.selvedex.mbg.appradio.AppRadioService.protocol.SACProtocolMachine;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.appradio.recommend.ImageAndText;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtDeviceSpecInfoIner;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtLocationInfo;
import jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl;
import jp.selvedex.mbg.pioneerkit.common.aidl.ISppControl;
import jp.selvedex.mbg.pioneerkit.common.aidl.MessageCreator;
import jp.selvedex.mbg.pioneerkit.common.event.EventDeliver;
import jp.selvedex.mbg.pioneerkit.common.event.EventProcessThread;
import jp.selvedex.mbg.pioneerkit.common.event.PEventInputManager;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements both listener interfaces, so BtHandler and the SAC protocol machine call straight
 * into this instance. Outbound state changes always pass through the wrapper's flags before any
 * broadcast.
 */
public class ExtBaseService extends Service
													implements BtHandler.BTListener, SACProtocolMachine.SACProtocolCallBack.OnRemoteListener{
	/**
	 * Name of the handler thread behind mSerializeThread, which runs every posted send to the head
	 * unit in order.
	 */
	static final String SERIALIZE_THREAD="Serialize Request";
	//bind Filter
	private static final String mBindFilterAction = "jp.selvedex.mbg.appradio.AppRadioLauncher.BindFilter";
	private static final String mBindFilterCategory = "android.intent.category.BindFilter";
	/**
	 * Preferences file and key that hold the external device ID; onRemoteProductSpecInfo writes
	 * them and getDeviceSpecInfo reads them back when the in-memory ID is still 0.
	 */
	public final static String SharedPreferenceDeviceType="jp.appradio.extdevice.type";
	public final static String NaviType="NaviType";
	/**
	 * Shared wrapper instance; each static helper below returns a default (0, null or nothing)
	 * while it is null.
	 */
	static IIRemoteServiceWrapper mService;
	/**
	 * When true, onCreate returns right after super.onCreate and skips every listener, receiver
	 * and foreground setup step.
	 */
	protected static boolean mbFirstCreated = false;
	private WindowManager mWindowManager;
	private TouchAlertView mTAView;
	private FullScreenView mFSView;
	private WindowManager.LayoutParams mTAWmlp;
	private WindowManager.LayoutParams mFSWmlp;
	private Intent mSettingIntent;
	private PendingIntent mPendingIntent;
	final static int DLG_BT_EXCEPTION = 0;
	final static int DLG_APP_EXIT = 1;
	/**
	 * Preference key for the status notification switch; readers default to NOTIFICATION_ON when
	 * it has never been written.
	 */
	final static String NOTIFICATION_ON_OFF = "NOTIFICATION_ON_OFF";
	final static int NOTIFICATION_OFF = 0;
	final static int NOTIFICATION_ON = 1;
	final static int MENU_GROUP_SETTING = 0;
	final static int MENU_GROUP_BT_SETTING = 1;
	/**
	 * Character budget for the debugLog buffer; once logBufferSize passes it, each new line evicts
	 * the oldest one.
	 */
	static final int BufferSizeMax = 10240;
	/**
	 * Status ids passed to notifyStatus and remembered in mId; each maps to one icon, text and SPP
	 * state value in notifyStatus.
	 */
	public final static int STATUSBAR_CONNECTING=1;
	public final static int STATUSBAR_DISCONNECT = 0;
	public final static int STATUSBAR_CONNECTED=2;
	public final static int STATUSBAR_ACCEPT = 3;
	public final static int STATUSBAR_BT_DISABLE =4;
	public final static int STATUSBAR_SERVICE_EXIT = 5;
	/**
	 * Notification id used for every startForeground call, so each new status replaces the
	 * previous notification instead of stacking.
	 */
	static final  int STATUSBAR_BT_STATE = 0xF001;
	static final String launcherhome="MainActivity";
	/**
	 * Package names that isKeyboardApp accepts, which lets these packages receive advanced mode
	 * without holding the permission or metadata flag.
	 */
	private final static String CarKeyboard_ATOK="jp.selvedex.mbg.appradio.carkeyboard";
	private final static String LinkWith_ATOK="jp.selvedex.linkwithkeyboard.pb.atok";
	private final static String MediaPlayerName="jp.selvedex.mbg.appradio.mediaplayerapp";
	private final static String JustSystem_ATOK="com.justsystems.atokmobile.service";
	private final static String JustSystem_ATOK_TV="com.justsystems.atokmobile.tv.service";
	private final static String JustSystem_ATOK_PV="com.justsystems.atokmobile.pv.service";
	private final static String JustSystem_ATOK_MV="com.justsystems.atokmobile.mv.service";
	private final static String JustSystem_ATOK_MTV="com.justsystems.atokmobile.mtv.service";
	public static boolean isFor3rd = false; 
	/**
	 * Each mode can be granted either by holding the permission or by a true boolean under the
	 * metadata key; checkAppModePermission accepts either one.
	 */
	public final static String AppMode_ADVANCEDMODE_METADATA = "pioneer_supported_aam";
	public final static String AppMode_ADVANCEDMODE_PERMISSION = "pioneer.permission.appradio.ADVANCED_APPMODE";
	public final static String AppMode_AVAPPCONTROLMODE_METADATA = "pioneer_supported_aacm";
	public final static String AppMode_AVAPPCONTROLMODE_PERMISSION = "pioneer.permission.appradio.AV_APP_CTRL_MODE";
	/**
	 * Screen-dim wake lock, created lazily; it is acquired only while a mode is active and a
	 * third-party app is in front, and released when the mode drops or the service is destroyed.
	 */
	private PowerManager.WakeLock mWL = null;
	protected IntentFilter mPackageFilter;
	protected BroadcastReceiver mPackageReceiver;
	protected BroadcastReceiver mLocaleChangedReceiver;
	protected FrontAplMonitor mFrontAplMonitor = new FrontAplMonitor();
	/**
	 * Single ordered worker for outbound frames; posting here keeps sends in call order even when
	 * the calls arrive on different binder threads.
	 */
	protected EventProcessThread mSerializeThread = new EventProcessThread(SERIALIZE_THREAD);
	protected BtPFDataReceiver dataReceiver = null;
	/**
	 * Retry timeout in ms used with RunableRetry ids 9 and 10 during the image chunk transfer.
	 */
	public static final int IMAGE_Data_Common_Timer=3000;
	/**
	 * Upper bounds on requested icon size; a larger request is refused with a reply code before
	 * any rendering happens.
	 */
	private static final int image_width_max=4096;
	private static final int image_height_max=4096;
	/**
	 * Timeout in ms for RunableRetry id 8, armed after a successful acquisition reply and stopped
	 * when the transfer start arrives.
	 */
	public static final int IMAGE_Data_Acquisition_Start_Reply_Timer=5000;
	/**
	 * When true, isNeedShowHDMICertify returns false; sendAdvancedMode resets it whenever the
	 * HDMI, SPP and CMK precondition changes.
	 */
	static boolean isMatchingCancel = false;
	/**
	 * Not read by any method in this class.
	 */
	private static boolean bfirstShowNotification = true;
	/**
	 * Zero-length arrays used only as monitors. mCallBackLock guards callback broadcasts and
	 * mHashMapCallback, mMessangerLock guards mMessengers, mRemoteCtlCallBackLock guards the
	 * remote-control pair lists and currentRemoteControl, mAppTokenListLock guards appTokenList,
	 * and mAppImageDataLock guards mImageData.
	 */
	static byte[] mCallBackLock=new byte[0];
	static byte[] mMessangerLock=new byte[0];
	static byte[] mSppDataLock=new byte[0];
	static byte[] mRemoteCtlCallBackLock=new byte[0];
	static byte[] mHDMIMatchingHandler = new byte[0];
	static byte[] mLogToBufferLock = new byte[0];
	static byte[] mAppTokenListLock = new byte[0];
	static byte[] mVersionListLock = new byte[0];
	static byte[] mMetaDataStsLock = new byte[0];
	static byte[] mAppImageDataLock = new byte[0];
	/**
	 * Running total of characters passed to debugLog; it is never decreased, so after the budget
	 * is first passed every new line evicts exactly one old line.
	 */
	static int logBufferSize = 0;
	static List<String> logBuffer = new ArrayList<String>();
	protected boolean mBtConnected = false;
	/**
	 * Set by setupBtService once accepting has started, so later calls do not restart the
	 * listener.
	 */
	protected boolean mBtStarted = false;
	private boolean bShowTA = false;
	private boolean mis3rdTask = false;
	private boolean mGoogleVRXmlSupport = false;
	private boolean mGoogleVRTestMode = false;
	/**
	 * Set by clients through setNotHandleKey; while it is true and the touchball activity is on
	 * top, pointer and key injection return false.
	 */
	boolean mNotHandleKey = false;
	/**
	 * Last value of the HDMI, SPP and CMK precondition seen by sendAdvancedMode, so screen
	 * switching and matching start run only when it changes.
	 */
	boolean mLastPreAdvModeStatus = false;
	boolean mShowedMatching = false;

	/**
	 * Bluetooth message handler bound to the main looper; onCreate hands it to
	 * BluetoothCommunication and onDestroy detaches it.
	 */
	static final BtHandler s_btHanlder=new BtHandler(Looper.getMainLooper());
	static Server_Data_Receiver s_btDataReceiver = new Server_Data_Receiver();
	
	/**
	 * Last status id given to notifyStatus, kept even when notifications are off so the locale
	 * receiver can rebuild the same status text.
	 */
	private int mId = STATUSBAR_ACCEPT;

	/**
	 * Binder stub handed to client apps. It keeps per-package registries (broadcast callbacks, a
	 * callback map, remote-control and focus pairs, messengers, app tokens, SDK versions and
	 * metadata support) along with the vehicle and link flags that the outer service's callbacks
	 * update.
	 */
	public class IIRemoteServiceWrapper extends ISppControl.Stub {
	    /**
	     * Each callback is registered with its package name as cookie, so broadcasts can test the
	     * permission or front status of each receiver.
	     */
	    final RemoteCallbackList<IExtEventControl> mServiceCallBack = new RemoteCallbackList<IExtEventControl>();
	    final HashMap<String, IExtEventControl> mHashMapCallback = new HashMap<String, IExtEventControl>();
	    /**
	     * Remote-control pairs in order; changeCallbackPairOrder moves the newly focused package
	     * to the end.
	     */
	    ArrayList<callBackPair> callBackList = new ArrayList<callBackPair>();
	    /**
	     * At most one pair per package; registerRemoteCallBack keeps the first callback a package
	     * registered here.
	     */
	    ArrayList<callBackPair> callBack_RemoteCtrl = new ArrayList<callBackPair>();
	    /**
	     * Packages that asked for focus notifications; onStartFocus is only sent from
	     * registerRemoteCallBack to a package listed here.
	     */
	    ArrayList<callBackPair> callBack_AppFocus = new ArrayList<callBackPair>();
	    /**
	     * The pair that receives remote-control, track-info and focus events. lastRemoteControl
	     * remembers the previous holder so re-registration can restore focus, and the 60 s remote
	     * listener runnable clears it after advanced mode is lost.
	     */
	    callBackPair currentRemoteControl = null;
	    callBackPair lastRemoteControl = null;
	    /**
	     * Package-to-token records. Deleted packages are only marked invalid, so their ids stay
	     * taken until refreshAppTokenList purges them.
	     */
	    ArrayList<AppTokenRec> appTokenList = new ArrayList<AppTokenRec>();
	    ArrayList<MetaDataStatusRec> mMetaDataStsList = new ArrayList<MetaDataStatusRec>();
	    ArrayList<AppSDKVersionRec> appSDKVerList = new ArrayList<AppSDKVersionRec>();
	    final HashMap<String, Messenger> mMessengers = new HashMap<String, Messenger>();
	    private Context mContext;
	    /**
	     * Token ids run from 1 to 1023; getMinAppTokenId returns this value itself when none is
	     * free.
	     */
	    private final static int MaxAppTokenRecNum = 1024;
	    /**
	     * Both default to true, so before the unit reports anything the parking queries answer
	     * true.
	     */
	    private boolean mBooleanParkingInfo=true;
	    private boolean mBooleanParkingBrake=true;
	    /**
	     * Set while advanced or AV control mode is off; it forces requestParkingInfo,
	     * isDriveStopping and isParkingSwitch to return true.
	     */
	    public boolean mbParkingProtect = false;
	    /**
	     * Each valid flag stays false until the first report, so the first report always counts as
	     * a change and gets broadcast.
	     */
	    private boolean mbValidParkingInfo=false;
	    private boolean mbValidParkingBrakeInfo = false;
	    private boolean mBooleanHDMIState=false;
	    private boolean mbValidHDMIState=false;
	    private boolean mbAdvancedMode = false;
	    private boolean mbAvAppControlMode = false;
	    private boolean mbSppState = false;
	    public boolean mBooleanVRState=false;
	    private boolean mbValidVRStateInfo = false;
	    /**
	     * Serial reported by the head unit; showHDMICertified and notifyHDMICertifiedStatus
	     * compare or store it as the accepted HMISerial_Key preference.
	     */
	    private String mCMKString = null;
	    /**
	     * When false, sendAdvancedMode does not start the matching thread, and a running matching
	     * loop stops at its next tick.
	     */
	    public boolean mbNeedHDMIMatchingStatus = true;
	    /**
	     * Shared spec object; an external device ID of 0 means the ID has not yet been loaded from
	     * preferences.
	     */
	    private ExtDeviceSpecInfoIner mDeviceSpecInfo=new ExtDeviceSpecInfoIner();
	    private HandlerThread mThread = null;
	    private boolean mIsStartVR = false;
	    private KeyguardManager mKm;
		private String xmlFile = "DeviceInfo.xml";
	    /**
	     * Caller pid and uid captured at registerCallback, looked up by getPidByPackageName.
	     */
	    final HashMap<String, AppInfo>mHashMapAppInfo = new HashMap<String, AppInfo>();
	    /**
	     * Installs a PEventInputManager into EventDeliver, so pointer, key and trackball events
	     * from the unit arrive in the three methods below. These methods return false when an
	     * event is dropped.
	     */
	    public IIRemoteServiceWrapper(Context context){
	    	mContext = context;
	    	mKm= (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
	    	EventDeliver.setPEventInputManager(new PEventInputManager(){
	    	    // Trackball events are only injected locally, and only while this app's own
	    	    // package is in front.
	    	    public boolean injectTrackballEvent(MotionEvent event, boolean sync){
	    	    	boolean ret = false;

	    	    	if(mFrontAplMonitor.isFrontApl(getPackageName())){
	    	    		LocalPEventInputManager.Instance().injectTrackballEvent(event, sync);
	    	    		ret = true;
	    	    	}	    	    	
	    	    	return ret;
	    	    }
	    	    // Routing order: throttle moves, drop while OpeningMessage is on top, mirror
	    	    // coordinates to callbacks when touchball is on top, copy to registered
	    	    // input-method messengers, then inject locally or send to the front client's
	    	    // messenger.
	    	    public boolean injectPointerEvent(MotionEvent event, boolean sync){
	    	    	boolean processByTouchball = false;
	    	    	boolean ret = false;
	    	    	boolean hasVK = false;

	    	    	// A DOWN event restarts the move counter so each new gesture gets its first
	    	    	// moves through unthrottled.
	    	    	if(event.getActionMasked()==MotionEvent.ACTION_DOWN)
	    	    	{
	    	    		firstMoveCount=0;
	    	    	}else if(event.getActionMasked()==MotionEvent.ACTION_MOVE){
	    	    		// throttle move events after the first few
	    	    		if(firstMoveCount<5||(event.getEventTime()-lastRecordTime)>MOTIONEVENT_MAX_INTERVAL)
	    	    		{
	    	    			lastRecordTime = event.getEventTime();
	    	    			firstMoveCount++;
	    	    		}else
	    	    			return false;
	    	    	}

	    	    	RunningTaskInfo topTaskInfo = FrontAplMonitor.getTopTaskInfo(ExtBaseService.this);
	    	    	// Touches arriving while the OpeningMessage activity is on top are discarded.
	    	    	boolean isOpeningMessage = (topTaskInfo != null)?topTaskInfo.topActivity.getClassName().equals(OpeningMessage.class.getName()):false;

	    	    	if (isOpeningMessage)
	    	    		return false;

	    	    	if(topTaskInfo!=null)
	    	    		processByTouchball = topTaskInfo.topActivity.getClassName().equals(touchball.class.getName());

	    	    	if (processByTouchball && mNotHandleKey)
	    	    		return false;

	    	    	// With touchball on top, every registered callback gets the raw coordinates
	    	    	// through onTouchCoordinates; the event then continues down the normal
	    	    	// routing.
	    	    	if(processByTouchball){
	    	    		synchronized(mCallBackLock){
	    	    		  // beginBroadcast and finishBroadcast must always pair, and
	    	    		  // RemoteCallbackList allows only one broadcast at a time, so every
	    	    		  // broadcast in this class runs under mCallBackLock.
	    	    		  final int N = mServiceCallBack.beginBroadcast();
	    	    		  for (int i=0; i<N; i++) {
	    	    			try {
	    	    				mServiceCallBack.getBroadcastItem(i).onTouchCoordinates(event);
	    	    			} catch (RemoteException e) {
	    	    				e.printStackTrace();
							}
	    	    		  }
	    	    		  mServiceCallBack.finishBroadcast();	    	    			
	    	    		}
	    	    	}

	    	    	// Every enabled input method whose package has registered a Messenger gets a
	    	    	// copy; the event is recorded once as a soft-keyboard event before the first
	    	    	// copy goes out.
	    	    	InputMethodManager inputManager = (InputMethodManager)ExtBaseService.this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    			if(inputManager!=null){
	    				List<InputMethodInfo> imes = inputManager.getEnabledInputMethodList();
	    				for(int i=0;i<imes.size();i++){
	    					InputMethodInfo ime = imes.get(i);
	    					String packageName;
	    					if(ime!=null){
	    						packageName = ime.getPackageName();
	    						if(mMessengers.get(packageName)!=null){
	    							try {
	    								if(!hasVK){
	    									addMotionEventInfo(event, true);
	    									hasVK = true;
	    								}
	    								mMessengers.get(packageName).send(MessageCreator.obtainMessage(MSG_DELIVER_EVENT, event));				
	    							} catch (RemoteException e) {
	    								e.printStackTrace();
	    							}
	    						}
	    					}
	    				}
	    			}

	    			// With this app in front, the event is injected locally only when touchball is
	    			// on top or advanced mode is active; otherwise the method returns false.
	    			if(mFrontAplMonitor.isFrontApl(getPackageName())){
	    				if(processByTouchball||advancedMode()){
	    					if(!hasVK)
	    						addMotionEventInfo(event, false);
	    					LocalPEventInputManager.Instance().injectPointerEvent(event, sync);
	    				}else
	    					return ret;
	    			}else{
	    				// With another app in front, the event is recorded and handed to
	    				// injectPointerEvent2Messenger, which itself sends nothing outside
	    				// advanced mode.
	    				if(!hasVK)
	    					addMotionEventInfo(event, false);
	    				injectPointerEvent2Messenger(event, sync);
	    			}
	    	    	
	    	    	// Reaching this point returns true whether or not a front client's messenger
	    	    	// was found.
	    	    	ret = true;
	    	    	return ret;
	    	    }
	    	    // Throttle state belongs to this one anonymous manager, so it is shared across all
	    	    // pointer gestures.
	    	    private long lastRecordTime = 0l;
	    	    private long firstMoveCount = 0l;
	    	    private final long MOTIONEVENT_MAX_INTERVAL = 50;
	    	    // Mirrors injectPointerEvent for keys, with extra gates: OpeningActivity also
	    	    // blocks input, HOME and MENU get special treatment, and all other keys require
	    	    // advanced mode.
	    	    public boolean injectKeyEvent(KeyEvent event, boolean sync){
	    	    	boolean processByTouchball = false;
	    	    	boolean ret = false;
	    	    	boolean hasVK = false;
	    	    	
	    	    	RunningTaskInfo topTaskInfo = FrontAplMonitor.getTopTaskInfo(ExtBaseService.this);
	    	    	processByTouchball = (topTaskInfo!=null)?topTaskInfo.topActivity.getClassName().equals(touchball.class.getName()):false;
	    	    	boolean isOpeningMessage = (topTaskInfo != null)?topTaskInfo.topActivity.getClassName().equals(OpeningMessage.class.getName()):false;
	    	    	boolean isOpeningActivity = (topTaskInfo != null)?topTaskInfo.topActivity.getClassName().equals(OpeningActivity.class.getName()):false;

	    	    	if (processByTouchball && mNotHandleKey)
	    	    		return false;

	    	    	if(isOpeningMessage||isOpeningActivity)
	    	    		return false;

	    	    	// With touchball on top, processSpecialKey consumes any HOME event, so only
	    	    	// MENU reaches the local injection, and only when this app is in front; either
	    	    	// way the key counts as handled.
	    	    	if(processByTouchball&&(KeyEvent.KEYCODE_HOME == event.getKeyCode() || KeyEvent.KEYCODE_MENU == event.getKeyCode())){
	    	    		if (processSpecialKey(event))
	    	    			return true;

	    	    		if(mFrontAplMonitor.isFrontApl(getPackageName()))
	    	    			LocalPEventInputManager.Instance().injectKeyEvent(event, sync);

	    	    		return true;
	    	    	}

					boolean isOwnTaskOnForeground = topTaskInfo != null
							? topTaskInfo.topActivity.getPackageName().equals(getPackageName()) : false;

					// Before HDMI certification, HOME while HDMI is connected brings this app's
					// running task to front, or launches it; if this app is already in front the
					// key is left unhandled.
					if (!SmartPhonePFEventSender.instance().getHDMICertified() && (
							mService.HDMIState() && KeyEvent.KEYCODE_HOME == event.getKeyCode())) {
							if (isOwnTaskOnForeground)
								return false;
						if (!RunningTaskToForground(ExtBaseService.this, getPackageName()))
							mService.startApl(getPackageName(), null);
						return true;
					}

	    	    	// Apart from the cases above, key events are dropped outside advanced mode.
	    	    	if(!advancedMode())
	    	    		return false;

					// HOME is consumed here with its own home logic and never reaches client
					// messengers.
					if (processSpecialKey(event))
						return true;

	    	    	InputMethodManager inputManager = (InputMethodManager)ExtBaseService.this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    			if(inputManager!=null){
	    				List<InputMethodInfo> imes = inputManager.getEnabledInputMethodList();
	    				for(int i=0;i<imes.size();i++){
	    					InputMethodInfo ime = imes.get(i);
	    					String packageName;
	    					if(ime!=null){
	    						packageName = ime.getPackageName();
	    						if(mMessengers.get(packageName)!=null){
	    							try {
	    								if(!hasVK){
	    									addKeyEventInfo(event, true);
	    									hasVK = true;
	    								}
	    								mMessengers.get(packageName).send(MessageCreator.obtainMessage(MSG_DELIVER_EVENT, event));				
	    							} catch (RemoteException e) {
	    								e.printStackTrace();
	    							}
	    						}
	    					}
	    				}
	    			}

	    			// Same final split as pointer events: local injection when this app is in
	    			// front, otherwise the first front client messenger.
	    			if(mFrontAplMonitor.isFrontApl(getPackageName())){
	    				if(!hasVK)
	    					addKeyEventInfo(event, false);
	    				LocalPEventInputManager.Instance().injectKeyEvent(event, sync);
	    			}else{
	    				if(!hasVK)
	    					addKeyEventInfo(event, false);
	    				injectKeyEvent2Messenger(event, sync);
	    			}
	    	    	
	    	    	ret = true;
	    	    	return ret;
	    	    }
	    	    
	    	    // Reports no initialization and performs none.
	    	    public boolean init(Context context){
	    	    	boolean ret = false;
	    	    	return ret;
	    	    }
	    	});
	    }

	    /**
	     * Event time mapped to injection bookkeeping; two events with the same event time share
	     * one entry, the later put replacing the earlier.
	     */
	    private HashMap<Long, EventInfo>eventList = new HashMap<Long, EventInfo>();
	    /**
	     * withVK marks an event also copied to an input method; firstTime is cleared on the first
	     * failed injection of such an event.
	     */
	    public class EventInfo{
	    	private boolean withVK, firstTime;
	    	public EventInfo(boolean withVK){
	    		this.withVK = withVK;
	    		this.firstTime = true;
	    	}

	    	public EventInfo(){
	    		this.withVK = false;
	    		this.firstTime = true;
	    	}
	    }

	    private void addMotionEventInfo(MotionEvent event, boolean isSoftKey){
	    	eventList.put(event.getEventTime(),new EventInfo(isSoftKey));
	    }
	    
	    private void addKeyEventInfo(KeyEvent event, boolean isSoftKey){
	    	eventList.put(event.getEventTime(), new EventInfo(isSoftKey));
	    }
	    
	    private void removeEventInfo(long time){
	    	eventList.remove(time);
	    }

	    /**
	     * Posts the touch alert onto the main looper rather than showing it on the calling thread.
	     */
	    private void showInjectionError(){
	    	new Handler(Looper.getMainLooper()).post(new Runnable(){

				@Override
				public void run() {
					showTouchAlert(true);
				}
	    	});
	    }

	    /**
	     * A successful injection drops the record. A failure only clears firstTime for
	     * keyboard-copied events and leaves the record in place.
	     */
	    @Override
	    public void onInjectPEventEnd(long eventTime, boolean isSuccess){
	    	if(isSuccess)
	    		removeEventInfo(eventTime);
	    	else{
	    		EventInfo info = eventList.get(eventTime);
	    		if(info!=null&&info.withVK&&info.firstTime){
	    			info.firstTime = false;
	    		}
	    	}
	    }

	    @Override
	    public void onInjectKEventEnd(long eventTime, boolean isSuccess){
	    	if(isSuccess)
	    		removeEventInfo(eventTime);
	    	else{
	    		EventInfo info = eventList.get(eventTime);
	    		if(info!=null&&info.withVK&&info.firstTime){
	    			info.firstTime = false;
	    		}
	    	}
	    }

	    /**
	     * Returns true for HOME on both DOWN and UP, so HOME never reaches later routing, but acts
	     * only on UP. If this app's process is in error state, or it is in front with MainActivity
	     * or touchball on top, the unit is sent home; otherwise launchAppHome runs. Other keys
	     * return false.
	     */
	    private boolean processSpecialKey(KeyEvent event){
 			int keyCode = event.getKeyCode();
			int action = event.getAction();
			if(KeyEvent.KEYCODE_HOME == keyCode){
				if(KeyEvent.ACTION_UP == action){
					try {
						ActivityManager am = (ActivityManager)ExtBaseService.this.getSystemService(Context.ACTIVITY_SERVICE);
						// getProcessesInErrorState returns null when no process is in error state,
						// hence the null check.
						List<ActivityManager.ProcessErrorStateInfo> errors = am.getProcessesInErrorState();
						if(errors!=null){
							for(int index=0;index<errors.size();index++){
								ActivityManager.ProcessErrorStateInfo errorInfo = errors.get(index);
								if(errorInfo!=null&&errorInfo.processName.contentEquals(getPackageName())){
									try {
										backHomeOnExtDevice();
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}
						}
						boolean processByTouchball = false;
						RunningTaskInfo topTaskInfo = FrontAplMonitor.getTopTaskInfo(ExtBaseService.this);
						String topName = FrontAplMonitor.getForegroundTaskInfo();
						boolean isTopPackageName = (topName!="")?topName.equals(getPackageName()):false;
						// Flag stored under TopIsMain in the MainActivity.TopIsMain preferences
						// file; it defaults to false when it was never written.
						boolean isTopMain = getSharedPreferences("MainActivity.TopIsMain", Context.MODE_PRIVATE).getBoolean("TopIsMain", false);
				    	processByTouchball = (topTaskInfo!=null)?topTaskInfo.topActivity.getClassName().equals(touchball.class.getName()):false;
				    	
				    	if((isTopPackageName&&isTopMain)||(isTopPackageName&&processByTouchball)){
				    		try {
				    			backHomeOnExtDevice();
				    		} catch (RemoteException e) {
				    			e.printStackTrace();
				    		}
				    	}else{
				    		launchAppHome();
				    	}
					}catch(SecurityException e){
						e.printStackTrace();
					}
					return true;
				}
				return true;
			}
			return false;
	    }

	    /**
	     * Message code used by MessageCreator for every event sent to client messengers.
	     */
	    private final static int MSG_DELIVER_EVENT=0xFF08;
	    /**
	     * Returns false for a missing context, a blank name or a package without a launch intent.
	     * It returns true even when startActivity throws ActivityNotFoundException, since that
	     * exception is caught and only printed. The flags reuse an existing task and bring it to
	     * front.
	     */
	    private boolean startApl(String pkgName,String activity){
	    	if(mContext==null)
	    		return false;
	    	
	    	if(pkgName==null||pkgName.trim().length()==0)
	    		return false;

			Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(pkgName);
			if(intent==null)
				return false;
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP
					|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

	    	return true;
	    }

	    /**
	     * Only callbacks whose cookie package is the front app receive the event, and only in
	     * advanced mode; a RemoteException skips that receiver.
	     */
	    @SuppressWarnings("unused")
		private void injectPointerEvent2CallBack(MotionEvent event, boolean sync){


	    	if(!advancedMode())
	    		return;

	    	synchronized(mCallBackLock){
	    	  final int N = mServiceCallBack.beginBroadcast();
	    	  ExtScreenHelper.ExtLog_Debug("deliverMotionEvent: N:"+N+"\tPID: "+android.os.Process.myPid()+"\tUID: "+android.os.Process.myUid()+"\t"+Thread.currentThread().getName());
	    	  for (int i=0; i<N; i++) {
	    		try {
	    			if(mFrontAplMonitor!=null&&mFrontAplMonitor.isFrontApl((String)mServiceCallBack.getBroadcastCookie(i)))
	    				mServiceCallBack.getBroadcastItem(i).deliverMotionEvent(event, sync);
	    		} catch (RemoteException e) {
	    		}
	    	  }
	    	  mServiceCallBack.finishBroadcast();	    	    			
	    	}

	    }
	    
	    @SuppressWarnings("unused")
		private void injectKeyEvent2CallBack(KeyEvent event, boolean sync){

	    	if(!advancedMode())
	    		return;

	    	synchronized(mCallBackLock){
	    	  final int N = mServiceCallBack.beginBroadcast();
	    	  for (int i=0; i<N; i++) {
	    		try {
	    			if(mFrontAplMonitor!=null&&mFrontAplMonitor.isFrontApl((String)mServiceCallBack.getBroadcastCookie(i)))
	    				mServiceCallBack.getBroadcastItem(i).deliverKeyEvent(event, sync);
	    		} catch (RemoteException e) {
	    		}
	    	  }
	    	  mServiceCallBack.finishBroadcast();	    	    			
	    	}

	    }
	    
	    /**
	     * Sends to the first messenger whose package is front and whose send succeeds; a
	     * RemoteException moves on to the next package. The keyguard check only logs and does not
	     * block the send.
	     */
	    private void injectPointerEvent2Messenger(MotionEvent event, boolean sync){

	    	if(!advancedMode())
	    		return;

	    	if(mKm.inKeyguardRestrictedInputMode())
	    		ExtScreenHelper.ExtLog_Debug("inKeyguardRestrictedInputMode");

	    	synchronized (mMessangerLock) {
		    	Set<String> keys = mMessengers.keySet();
		    	for (Iterator<String> it = keys.iterator(); it.hasNext();) {
		    		String key = it.next();
		    		if(mFrontAplMonitor!=null&&mFrontAplMonitor.isFrontApl(key)){
		    	    	try {
							mMessengers.get(key).send(MessageCreator.obtainMessage(MSG_DELIVER_EVENT, event));
						} catch (RemoteException e) {
							e.printStackTrace();
							continue;
						}
		    			break;
		    		}
		    	}
	    	}
	    }
	    
	    private void injectKeyEvent2Messenger(KeyEvent event, boolean sync){

	    	if(!advancedMode())
	    		return;

	    	if(mKm.inKeyguardRestrictedInputMode())
	    		ExtScreenHelper.ExtLog_Debug("inKeyguardRestrictedInputMode");

	    	synchronized (mMessangerLock) {
		    	Set<String> keys = mMessengers.keySet();
		    	for (Iterator<String> it = keys.iterator(); it.hasNext();) {
		    		String key = it.next();
		    		if(mFrontAplMonitor!=null&&mFrontAplMonitor.isFrontApl(key)){
		    	    	try {
							mMessengers.get(key).send(MessageCreator.obtainMessage(MSG_DELIVER_EVENT, event));
						} catch (RemoteException e) {
							e.printStackTrace();
							continue;
						}
		    			break;
		    		}
		    	}
	    	}
	    }
	    
		/**
		 * The same preferences file also stores the notification switch read by notifyStatus and
		 * getServiceNotification.
		 */
		@Override
		public void setServiceAutoBoot(boolean bPreference) throws RemoteException {
			SharedPreferences preferences = getSharedPreferences("jp.appradio.extdevice.service",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("AUTOSTART_BOOT", bPreference);
			editor.apply();
		}

		@Override
		public boolean isServiceAutoBoot() throws RemoteException {
	        SharedPreferences preferences = getSharedPreferences("jp.appradio.extdevice.service",Context.MODE_PRIVATE);
	        return  preferences.getBoolean("AUTOSTART_BOOT", false);
		}

		/**
		 * Order matters here. When turning off, the exit status is posted before OFF is saved,
		 * because notifyStatus returns early once OFF is stored. When turning on, ON is saved
		 * first so the refreshed status matching the current SPP state is not suppressed.
		 */
		@Override
		public void setServiceNotification(int mode) throws RemoteException {
			SharedPreferences preferences = getSharedPreferences("jp.appradio.extdevice.service",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			if(mode==NOTIFICATION_OFF){
				//disabled
				notifyStatus(STATUSBAR_SERVICE_EXIT);
	    		editor.putInt(NOTIFICATION_ON_OFF, mode);
	    		editor.apply();
			}else{
				//enabled
	    		editor.putInt(NOTIFICATION_ON_OFF, mode);
	    		editor.apply();
	    		switch(getSppState()){
	    		case BluetoothCommunication.STATE_ACCEPT:notifyStatus(STATUSBAR_ACCEPT);break;
	    		case BluetoothCommunication.STATE_CONNECTING:notifyStatus(STATUSBAR_CONNECTING);break;
	    		case BluetoothCommunication.STATE_CONNECTED:notifyStatus(STATUSBAR_CONNECTED);break;
	    		default:notifyStatus(STATUSBAR_DISCONNECT);
	    		}
			}
		}

		@Override
		public int getServiceNotification() throws RemoteException {
			SharedPreferences preferences = getSharedPreferences("jp.appradio.extdevice.service",Context.MODE_PRIVATE);
			return preferences.getInt(NOTIFICATION_ON_OFF, NOTIFICATION_ON);
		}

        /**
         * Launches run under the wrapper's own monitor, so concurrent binder calls start
         * activities one at a time.
         */
        @Override
        public boolean start3rdApl(String pkgName, String activity) throws RemoteException {
    		synchronized(IIRemoteServiceWrapper.this){
        		return startApl(pkgName,activity);
       		}
        }

		@Override
		public String getConnectedDevice() throws RemoteException {
			synchronized(mSppDataLock){
				return BluetoothCommunication.instance().getConnectedDevice();
			}
		}

		/**
		 * Returns the live list; the lock covers only this read, so callers still take
		 * mCallBackLock around their own broadcast.
		 */
		public RemoteCallbackList<IExtEventControl> getCallBack(){
			synchronized(mCallBackLock){
				return mServiceCallBack;
			}
		}

		public ArrayList<callBackPair> getRemoteCallBack(){
			synchronized(mRemoteCtlCallBackLock){
				return callBackList;
			}
		}

		/**
		 * isBTAvialable also posts the BT-disabled status when the adapter is missing or off, and
		 * then this returns false.
		 */
		@Override
		public boolean startSppAccept() throws RemoteException {
    		synchronized(mSppDataLock){
    			if(isBTAvialable()){
    				return BluetoothCommunication.instance().startToAccept();
    			}
        		return false;
       		}
		}

		@Override
		public void stopSppAccept() throws RemoteException {
    		synchronized(mSppDataLock){
    			if(isBTAvialable()){
    				BluetoothCommunication.instance().stop();    				
    			}
       		}
		}

		/**
		 * Uses the check that posts no notification, because setServiceNotification calls this
		 * while it is itself updating the notification.
		 */
		@Override
		public int getSppState() throws RemoteException {
    		synchronized(mSppDataLock){
    			if(isBTAvialableForgetSppState()){
    				return BluetoothCommunication.instance().getState();
    			}
        		return BluetoothCommunication.STATE_NONE;
       		}
		}

		/**
		 * Registers with the package name as cookie and adds the callback to BtHandler. If a mode
		 * is already active, a qualifying client gets onStartAdvancedAppMode at once: accessory
		 * type 3 with the AV permission gets connected mode 1, and type 2 with the advanced
		 * permission or a listed keyboard gets mode 0. Parking and brake state are then replayed
		 * to all callbacks; those calls re-enter mCallBackLock, which Java monitors allow.
		 */
		@Override
		public void registerCallback(IExtEventControl callback,String pkgName)
				throws RemoteException {

			int pid=Binder.getCallingPid();
			int uid=Binder.getCallingUid();
			ExtScreenHelper.ExtLog_Debug("registerCallback: pid "+pid+" uid "+uid);

			synchronized(mCallBackLock){
				mServiceCallBack.register(callback, pkgName);
				BtHandler.addServiceCallBack(callback, pkgName);

				if(advancedMode()){
					ExtDeviceSpecInfoIner info = getDeviceSpecInfo();

					if (SmartPhonePFEventSender.getAccessorytype() == 3 && checkAppModePermission(pkgName, AppMode_AVAPPCONTROLMODE_PERMISSION, AppMode_AVAPPCONTROLMODE_METADATA)) {
						info.setConnectedMode(1);
						callback.onStartAdvancedAppMode(info);
					}else if (SmartPhonePFEventSender.getAccessorytype() == 2 && (checkAppModePermission(pkgName, AppMode_ADVANCEDMODE_PERMISSION, AppMode_ADVANCEDMODE_METADATA) || isKeyboardApp(pkgName))) {
						info.setConnectedMode(0);
						callback.onStartAdvancedAppMode(info);
					}

					SendParkingChange(mService.mBooleanParkingInfo);
					SendParkingBrakeChange(mService.mBooleanParkingBrake);
				}
				
				mHashMapCallback.put(pkgName, callback);
				mHashMapAppInfo.put(pkgName, new AppInfo(pid, uid));
			}
		}

		/**
		 * Clears every per-package record (certification, BtHandler, callback map, remote-control
		 * pairs, SDK version, pid and uid); unlike removeCallbackofExitProcess it keeps the
		 * messenger and play status.
		 */
		@Override
		public void unregisterCallback(IExtEventControl callback,String pkgName)
				throws RemoteException {
			synchronized(mCallBackLock){
				mServiceCallBack.unregister(callback);
				CertificationProtocolMachine.instance().takeOffApl(pkgName);
				BtHandler.removeServiceCallBack(callback);
				mHashMapCallback.remove(pkgName);
				removeCallbackPair(pkgName);
				removeVersionRec(pkgName);
				mHashMapAppInfo.remove(pkgName);
			}
		}
		
		public class AppInfo{
			private int mPid, mUid;
			
			public AppInfo(int pid, int uid){
				this.mPid = pid;
				this.mUid = uid;
			}
			
			public int GetPid(){
				return mPid;
			}

			public int GetUid(){
				return mUid;
			}
		}
		/**
		 * Returns 0 for a package that never registered a callback.
		 */
		public int getPidByPackageName(String pkgName){
			int ret = 0;
			AppInfo info = mHashMapAppInfo.get(pkgName);
			if(info!=null){
				ret = info.GetPid();
			}
			return ret;
		}

		/**
		 * removeCallbackPair runs before SetPlayStatus, so if the exiting package held focus,
		 * getFocusAppName no longer names it and no media status is sent for it. The package's
		 * messenger is dropped under its own lock.
		 */
		public void removeCallbackofExitProcess(String pkgName)throws RemoteException{
			if(pkgName==null)
				return;
			String exitPkgName = pkgName;
			synchronized(mCallBackLock){
				IExtEventControl callBack = mHashMapCallback.get(exitPkgName);
				if (null != callBack)
				{
					mServiceCallBack.unregister(callBack);
					CertificationProtocolMachine.instance().takeOffApl(exitPkgName);
					BtHandler.removeServiceCallBack(callBack);
					mHashMapCallback.remove(exitPkgName);
					removeCallbackPair(exitPkgName);
					SetPlayStatus(exitPkgName, 0);
					ExtScreenHelper.ExtLog_Debug("removeCallbackofExitProcess exitPkgName:"+exitPkgName);
				}
			}
			
			synchronized (mMessangerLock) {	
				mMessengers.remove(pkgName);
			}
		}
		
		/**
		 * Removes the package from callBackList and callBack_RemoteCtrl and drops it as current
		 * holder, but leaves lastRemoteControl so a later registerRemoteCallBack can restore focus
		 * to it.
		 */
		public void removeCallbackPair(String pkgName){

			synchronized (mRemoteCtlCallBackLock) {
				for(int index=0;index<callBackList.size();index++){
					if(callBackList.get(index).pkgName.contentEquals(pkgName)){
						callBackList.remove(index);
					}
				}
				
				for(Iterator<callBackPair>iterator=callBack_RemoteCtrl.iterator();iterator.hasNext();){
					callBackPair pair=iterator.next();
					if(pair!=null&&pair.pkgName.contentEquals(pkgName))
						iterator.remove();
				}
				
				if(currentRemoteControl!=null&&currentRemoteControl.pkgName!=null&&
						currentRemoteControl.pkgName.contentEquals(pkgName)){
					currentRemoteControl=null;
					ExtScreenHelper.ExtLog_Debug("RML removeCallbackPair currentRemoteControl = null");
				}
			}

		}
		
		public void removeVersionRec(String pkgName){
			synchronized (mVersionListLock) {
				for(int index=0;index<appSDKVerList.size();index++){
					if(appSDKVerList.get(index).pkgName.contentEquals(pkgName)){
						appSDKVerList.remove(index);
					}
				}
			}
		}

		/**
		 * Gates: accessory type 3 needs the AV permission and type 2 needs the advanced
		 * permission; other types pass. If the package is not already current and it is found in
		 * callBackList, its pair moves to the end, the old holder gets onStopFocus, the new one
		 * gets onStartFocus, and the pending track-error timer is cancelled.
		 */
		public void changeCallbackPairOrder(String topPkgName){

			if(topPkgName==null)
				return;

			boolean isMetadataSupport = checkAppModePermission(topPkgName, AppMode_AVAPPCONTROLMODE_PERMISSION, AppMode_AVAPPCONTROLMODE_METADATA);

			if( SmartPhonePFEventSender.getAccessorytype() == 3  && !isMetadataSupport)
				return;

			isMetadataSupport = checkAppModePermission(topPkgName, AppMode_ADVANCEDMODE_PERMISSION, AppMode_ADVANCEDMODE_METADATA);

			if( SmartPhonePFEventSender.getAccessorytype() == 2  && !isMetadataSupport)
				return;
			
			synchronized (mRemoteCtlCallBackLock) {
				
				if(currentRemoteControl!=null&&currentRemoteControl.pkgName!=null){					
					if(currentRemoteControl.pkgName.contentEquals(topPkgName)){
						return;
					}
				}
				
				int index = 0;
				boolean isMatch = false;
				callBackPair pair = null;
				for(index=0; index < callBackList.size();index++){
					pair = callBackList.get(index);
					if(pair.pkgName.contentEquals(topPkgName)){
						isMatch=true;
						break;
					}
				}

				if(pair!=null&&isMatch){
					callBackList.remove(index);
					callBackList.add(pair);
					
					if(currentRemoteControl!=null&&currentRemoteControl.callBack!=null)
						try {
							currentRemoteControl.callBack.onStopFocus();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					currentRemoteControl = pair;
					lastRemoteControl = pair;
					if(currentRemoteControl!=null&&currentRemoteControl.callBack!=null)
					try {
						currentRemoteControl.callBack.onStartFocus();
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					stopTrackErrorCheckHandle();
					ExtScreenHelper.ExtLog_Debug("RML changeCallbackPairOrder renew currentRemoteControl,topName:"+topPkgName);
				}
			}
		}
		
		public String getFocusAppName(){
			synchronized (mRemoteCtlCallBackLock) {
				if(currentRemoteControl!=null)
					return currentRemoteControl.pkgName;
			}
			return null;
		}
		
		/**
		 * Purging invalid records frees their ids for getMinAppTokenIdFromList.
		 */
		public void refreshAppTokenList(){
			synchronized (mAppTokenListLock) {
				for(Iterator<AppTokenRec>iterator=appTokenList.iterator();iterator.hasNext();){
					AppTokenRec rec=iterator.next();
					if(!rec.mIsValid)
						iterator.remove();
				}
			}
		}
		/**
		 * Finds the smallest id from 1 to 1023 not held by any record, valid or not. Example: ids
		 * {1, 2, 4} give 3; all 1023 taken gives -1.
		 */
		public int getMinAppTokenIdFromList(){
			int ret=-1;
			synchronized (mAppTokenListLock) {
				int minId=0;
				int index=1;
				for(;index<MaxAppTokenRecNum;index++){
					minId=index;
					boolean isExist=false;
					for(int jndex=0;jndex<appTokenList.size();jndex++){
						if(appTokenList.get(jndex).appTokenId==minId){
							isExist=true;
							break;
						}
					}
					if(!isExist)
						break;
				}
				
				if(index<MaxAppTokenRecNum)
					ret=minId;
			}
			return ret;
		}
		/**
		 * The scan never returns 0, so a value of 0 or less means the list was full. In that case
		 * invalid records are purged and the scan retried, and if it is still full the result
		 * falls back to MaxAppTokenRecNum.
		 */
		public int getMinAppTokenId(){
			int ret=getMinAppTokenIdFromList();
			if(ret<=0){
				refreshAppTokenList();
				ret=getMinAppTokenIdFromList();
				if(ret<0)
					ret=MaxAppTokenRecNum;
			}
			return ret;
		}
		/**
		 * An existing record returns its id. An invalid record is revived if the package is
		 * installed again, and returns 0 if not. A new package gets the smallest free id. Example:
		 * a package deleted while holding id 3 and then reinstalled gets 3 back. getMinAppTokenId
		 * re-enters mAppTokenListLock.
		 */
		public int AddRecToAppTokenList(String pkgName){
			int ret=0;
			synchronized(mAppTokenListLock){
				boolean isNeed=true;
				int appTokenId=0;
				
				for(int i=0;i<appTokenList.size();i++){
					AppTokenRec token=appTokenList.get(i);
					if(token.pkgName.contentEquals(pkgName)){
						isNeed=false;
						appTokenId=token.appTokenId;
						
						if(!token.mIsValid){
							if(checkApkExist(pkgName))
								token.mIsValid=true;
							else
								appTokenId=0;
						}
						break;
					}
				}
				if(isNeed){
					int tokenId=getMinAppTokenId();
					AppTokenRec rec=new AppTokenRec(pkgName, tokenId);
					appTokenList.add(rec);
					ret=tokenId;
				}else{
					ret=appTokenId;
				}
			}
			return ret;
		}
		public boolean checkApkExist(String packageName){
			PackageInfo info=null;
			try {
				info=getPackageManager().getPackageInfo(packageName,0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			if(info==null)
				return false;
			else
				return true;
		} 
		/**
		 * Matches only valid records; getAppPackageNameByAppToken also matches invalid ones.
		 */
		public String getAppPkgName(int appToken){
			String ret=null;
			synchronized(mAppTokenListLock){
				for(int i=0;i<appTokenList.size();i++){
					AppTokenRec token=appTokenList.get(i);
					if(token.appTokenId==appToken&&token.mIsValid){
						ret=token.pkgName;
						break;
					}
				}
			}
			return ret;
		}
		/**
		 * Unknown packages are ignored. Only a real change of status calls sendPlayStatus, and
		 * that call still sends nothing unless the package holds remote-control focus.
		 */
		public void SetPlayStatus(String packagename,int val){
			synchronized (mAppTokenListLock) {
				boolean isUpdataStatus=false;
				for(int i=0;i<appTokenList.size();i++){
					AppTokenRec rec=appTokenList.get(i);
					if(rec.pkgName.contentEquals(packagename)){
						if(val!=rec.playStatus)
							isUpdataStatus=true;
						rec.playStatus = val;
						break;
					}
				}
				if(isUpdataStatus){
					sendPlayStatus(packagename,val);
				}
			}
		}

		/**
		 * Sends only for the focus app. The posted task fetches the token again and sends nothing
		 * when it is 0, which happens for an uninstalled package.
		 */
		public void sendPlayStatus(final String packagename,final int playstatus){
			boolean isDetailFocus=false;
			String focusName=getFocusAppName();
			if(packagename !=null&&focusName!=null){
				isDetailFocus=packagename.contentEquals(focusName);
				if(isDetailFocus){
					mSerializeThread.getHandler().post(new Runnable(){
						@Override
						public void run(){
							int token=AddRecToAppTokenList(focusName);
							if(token>0){
								SmartPhonePFEventSender.instance().setmAppToken(token);
								SmartPhonePFEventSender.instance().setmMediaPlayStatus(playstatus);
								SmartPhonePFEventSender.instance().sendMeidaSmartPhoneStatus();
							}
						}
					});
				}
			}
		}

		/**
		 * Returns 0 when the package has no token record.
		 */
		public int GetPlayStatus(String pkgName){
			int ret=0;
			synchronized (mAppTokenListLock) {
				for(int i=0;i<appTokenList.size();i++){
					AppTokenRec rec=appTokenList.get(i);
					if(rec.pkgName.contentEquals(pkgName)){
						ret = rec.playStatus;
						break;
					}
				}
			}
			return ret;
		}
		
		/**
		 * Marks the record invalid instead of removing it, so its id is not handed out again until
		 * a refresh; returns whether a record was found.
		 */
		public boolean DeleteRecFromAppTokenList(String pkgName){
			boolean ret=false;
			synchronized(mAppTokenListLock){
				for(int i=0;i<appTokenList.size();i++){
					AppTokenRec rec=appTokenList.get(i);
					if(rec.pkgName.contentEquals(pkgName)){
						rec.mIsValid=false;
						ret=true;
						break;
					}
				}
			}
			return ret;
		}

		/**
		 * Returns 0 for unknown packages; invalid records still report their id.
		 */
		public int GetAppTokenId(String PkgName){
			int ret=0;
			synchronized(mAppTokenListLock){
				for(int i=0;i<appTokenList.size();i++){
					AppTokenRec rec=appTokenList.get(i);
					if(rec.pkgName.contentEquals(PkgName)){
						ret=rec.appTokenId;
						break;
					}
				}
			}
			return ret;
		}
		public String getAppPackageNameByAppToken(int appToken){
			String ret=null;
			synchronized(mAppTokenListLock){
				for(int i=0;i<appTokenList.size();i++){
					AppTokenRec rec=appTokenList.get(i);
					if(rec.appTokenId==appToken){
						ret=rec.pkgName;
						break;
					}
				}
			}
			return ret;
		}
		
	    private class AppTokenRec{
	    	private String pkgName;
	    	private int appTokenId;
	    	private boolean mIsValid=true;
	    	private int playStatus=0;
	    	public AppTokenRec(String pkgName,int appToken){
		    	this.pkgName=pkgName;
		    	this.appTokenId=appToken;
	    	}
	    	
	    }

	    private class AppSDKVersionRec{
	    	private String pkgName;
	    	private String PioneerKitVersion;
	    	public AppSDKVersionRec(String pkgName,String PioneerKitVersion) {
	    		this.pkgName=pkgName;
	    		this.PioneerKitVersion=PioneerKitVersion;
			}

	    }
	    
	    private class MetaDataStatusRec{
	    	private String mPkgName;
	    	private boolean mIsMetaDataSupport=false;
	    	
	    	public MetaDataStatusRec(String pkg, boolean metaDataStatus){
	    		mPkgName = pkg;
	    		mIsMetaDataSupport = metaDataStatus;
	    	}

	    }
	    
	    /**
	     * Returns the value last stored by setMetaDataSurpportSts, and false for null or unknown
	     * packages.
	     */
	    public boolean isMetadataSurpport(String pkg){
	    	if(pkg==null)
	    		return false;
	    	boolean ret=false;
	    	synchronized(mMetaDataStsLock){
	    	    for(int i=0;i<mMetaDataStsList.size();i++){
	    	    	MetaDataStatusRec rec=mMetaDataStsList.get(i);
	    	    	if(rec.mPkgName.contentEquals(pkg)){
	    	    		ret=rec.mIsMetaDataSupport;
	    	    		break;
	    	    	}
	    	    }
	    	}
	    	return ret;
	    }
	    private class callBackPair{
	    	String pkgName;
	    	IExtEventControl callBack;
	    	
	    	public callBackPair(String pkgName,IExtEventControl iCallBack) {
	    		this.pkgName=pkgName;
	    		this.callBack=iCallBack;
			}
	    }

		/**
		 * A package keeps one messenger; registering again replaces the previous one.
		 */
		@Override
		public void registerMessanger(IBinder localService, String pkgName)
				throws RemoteException {
			synchronized (mMessangerLock) {	
				if(mMessengers.containsKey(pkgName))
					mMessengers.remove(pkgName);
				mMessengers.put(pkgName, new Messenger(localService));
			}
		}

		/**
		 * Matches by binder identity and removes only the first match. The loop must break after
		 * removing, because changing the map directly would make the iterator throw
		 * ConcurrentModificationException on its next step.
		 */
		@Override
		public void unregisterMessanger(IBinder localService)
				throws RemoteException {
			synchronized (mMessangerLock) {	
				Iterator<Map.Entry<String, Messenger>> it = mMessengers.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<String, Messenger>entry = it.next();
					if(localService==entry.getValue().getBinder()){
						mMessengers.remove(entry.getKey());
						break;
					}
				}
			}
		}

		/**
		 * Posted to the serialize thread so source changes reach the unit in call order with the
		 * other frames.
		 */
		@Override
		public void sendSourceChange(final int source) throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
				    SmartPhonePFEventSender.instance().sendSourceEvent(source);
	    		}
	    	});
		}

		@Override
		public void sendKeyboardChange(final int type) throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
			    	SmartPhonePFEventSender.instance().sendKeyboardEvent(type);
	    		}
	    	});
		}
		@Override
		public boolean requestParkingInfo() throws RemoteException {
			// While parking protection is on, the answer is forced to true whatever the unit last
			// reported.
			if(mbParkingProtect)
				return true;
			else
				return mBooleanParkingInfo;
		}
		
		public void setBooleanParkingInfo(boolean ParkingInfo){
			mBooleanParkingInfo=ParkingInfo;
			mbValidParkingInfo=true;
		}

		/**
		 * Example: before any report this returns true for either value; after true is stored,
		 * true returns false and false returns true.
		 */
		public boolean isParkingInfoChange(boolean ParkingInfo){
			boolean ret=false;
			if(!mbValidParkingInfo){
				ret=true;
			}else{
				if(ParkingInfo!=mBooleanParkingInfo)
					ret=true;
			}
			return ret;
		}

		public boolean isParkingBrakeInfoChange(boolean parkingBrakeInfo){
			boolean ret=false;
			if(!mbValidParkingBrakeInfo){
				ret=true;
			}else{
				if(parkingBrakeInfo!=mBooleanParkingBrake)
					ret=true;
			}
			return ret;
		}

		public boolean isVRStateInfoChange(boolean VRStateInfo){
			boolean ret=false;
			if(!mbValidVRStateInfo){
				ret=true;
			}else{
				if(VRStateInfo!=mBooleanVRState)
					ret=true;
			}
			return ret;
		}
		
		/**
		 * Loads the device ID from preferences only while it is 0, defaulting to FunctionSupport's
		 * model ID. It returns the shared instance, which callers modify in place (for example
		 * setConnectedMode).
		 */
		public ExtDeviceSpecInfoIner getDeviceSpecInfo(){
			SharedPreferences preferences = getSharedPreferences(SharedPreferenceDeviceType,Context.MODE_PRIVATE);
		    if(mDeviceSpecInfo.getExtDeviceID()==0)
		    {
		    	int type=preferences.getInt(NaviType, FunctionSupport.getDefaultModleID());
			    mDeviceSpecInfo.setExtDeviceID(type);
		    }
			return mDeviceSpecInfo;
		}

		@Override
		public void requestLocationInfo() throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().sendRequestInfo();
	    		}
	    	});
		}

		@Override
		public boolean requestHDMIInfo() throws RemoteException {
			return mBooleanHDMIState;
		}

		/**
		 * HDMI off also clears the CMK flag, so setAdvancedMode cannot turn true again until a new
		 * serial arrives.
		 */
		public void setBooleanHDMIState(boolean HDMIState)
		{
			if (!HDMIState)
				SmartPhonePFEventSender.instance().setmHasCmkInfo(false);
			mBooleanHDMIState=HDMIState;
			mbValidHDMIState=true;
		}

		public boolean isHDMIStateChange(boolean HDMIState){
			boolean ret=false;
			if(!mbValidHDMIState){
				ret=true;
			}else{
				if(HDMIState!=mBooleanHDMIState)
					ret=true;
			}
			return ret;
		}

		public boolean HDMIState(){
			return mBooleanHDMIState;
		}

		/**
		 * Sends remote-control event 2 to every pair in callBackList; sendAdvancedMode calls this
		 * when advanced mode turns off.
		 */
		public void changeRemoteControlListenerToPause(){
			synchronized (mRemoteCtlCallBackLock) {
				for(int i=0;i<callBackList.size();i++){
					try {
						callBackList.get(i).callBack.onReceiveRemoteCtrl(2);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Accessory type 3 reads the AV control flag; every other type reads the advanced flag.
		 */
		public boolean advancedMode() {
			if ( SmartPhonePFEventSender.getAccessorytype() == 3 )
			return mbAvAppControlMode;

			return mbAdvancedMode;
		}

		/**
		 * The requested value is ANDed with the CMK flag. Example: setAdvancedMode(true) before
		 * any serial arrives stores false.
		 */
		public void setAdvancedMode(boolean mode){
			mbAdvancedMode = mode;
			mbAdvancedMode &= SmartPhonePFEventSender.instance().ismHasCmkInfo();
		}

		public boolean getAvAppControlMode(){
			return mbAvAppControlMode;
		}

		public void setAvAppControlMode(boolean mode){
			mbAvAppControlMode = mode;
		}

		public boolean sppState(){
			return mbSppState;
		}

		/**
		 * Losing SPP clears HDMI state. Type 3 also drops certification and AV mode and broadcasts
		 * that, while other types drop the CMK flag. Image transfer state, image timers and
		 * several sender flags are reset as well.
		 */
		public void setSppState(boolean mode){
			mbSppState = mode;
			if (!mbSppState){
				mBooleanHDMIState = false;
				if ( SmartPhonePFEventSender.getAccessorytype() == 3 ) {
					SmartPhonePFEventSender.instance().setHDMICertified(false);
					mService.setAvAppControlMode(false);
					sendAvAppControlMode(mService.getAvAppControlMode(),false);
				}else {
					SmartPhonePFEventSender.instance().setmHasCmkInfo(false);
				}
				resetSendingStatus();
				stopAppImageTimer();
				SmartPhonePFEventSender.instance().setNeedSendNowPlaying(false);
				SmartPhonePFEventSender.instance().setIsCarlibtationTouchDefault();
				SmartPhonePFEventSender.instance().setTrackInfoDefaultLen();
			}
		}

		public void setCMKString(String str){
			mCMKString = str;
		}

		public String getCMKString(){
 			return mCMKString;
 		}

		@Override
		public void backHomeOnExtDevice()throws RemoteException{
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().backHomeOnExtDevice();
	    		}
	    	});
		}

		@Override
		public void sendGuideSound(final boolean start) throws RemoteException{
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().sendGuideSound(start?1:0);
	    		}});
		}
		
		@Override
		public boolean setCertifiedPriority(String cert, String pkg,
				String passWord) throws RemoteException {

			return CertificationProtocolMachine.instance().processCertifcate(cert,pkg,passWord);
		}

		@Override
		public boolean setUnCertifiedPriority(String identify, String pkg,
				String passWord) throws RemoteException {
			return CertificationProtocolMachine.instance().processUnCertifcateApl(identify, pkg, passWord);
		}

		@Override
		public void sendCustomRequest(final byte[] requestBody) throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
					SmartPhonePFEventSender.instance().sendCustomData(requestBody);
	    		}});
		}

		@Override
		public void setBTLogSwitch(boolean turn)throws RemoteException {
			BluetoothCommunication.instance().setWriteLogsToFileEnable(turn);
		}

		/**
		 * On success the current serial is committed synchronously as the accepted key and a
		 * positive CMK reply is sent. Certification and advanced mode are then recomputed, and
		 * after 500 ms the foreground type is sent to the unit if it changed. Finally
		 * sendAdvancedMode runs with false, so a screen switch opens MainActivity rather than
		 * OpeningActivity.
		 */
		@Override
		public void notifyHDMICertifiedStatus(final boolean bStatus) throws RemoteException{
			
			mShowedMatching = bStatus;

			if ( bStatus ) {
				SharedPreferences preferences = getSharedPreferences("jp.appradio.extdevice.service.cmk", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("HMISerial_Key", getCMKString());
				editor.commit();
			}

			if (bStatus) {
				SmartPhonePFEventSender.instance().sendCMKRespondResult(true);
			}

			SmartPhonePFEventSender.instance().setHDMICertified(bStatus);
			mService.setAdvancedMode((!mService.HDMIState() || !mService.sppState() || !bStatus) ? false : true);
			mSerializeThread.getHandler().postDelayed(new Runnable(){
	    		@Override
	    		public void run(){
					if(bStatus){
						byte topAppType = 0;
						int appToken = 0;
						boolean isLockedState = false;
						String topPkgName = FrontAplMonitor.getForegroundTaskInfo();

						isLockedState = ((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
				    	
						boolean isTopPackageName = topPkgName!=""?topPkgName.equals(getPackageName()):false;
						// Foreground types as coded: 6 while the keyguard restricts input, 1 for
						// this app, 2 for a package CertificationProtocolMachine gives priority,
						// and 3 for any other package.
						if(isLockedState)
			        		topAppType = 6;
						else if(isTopPackageName)
							topAppType = 1;
						else{
							boolean ret = CertificationProtocolMachine.instance().isAplPriority(topPkgName);
							if(ret)
								topAppType = 2;
							else
								topAppType = 3;							
						}

						// Only types 1 to 3 carry a token; the locked state sends token 0.
						if(topAppType==1||topAppType==2||topAppType==3)
							appToken = ExtBaseService.AddRecToAppTokenList(topPkgName);

						// The status is sent only when the type or the token differs from what the
						// sender already holds.
						if(SmartPhonePFEventSender.instance().getForegroundInfo()!=topAppType || SmartPhonePFEventSender.instance().getApplicationToken() != appToken){
							SmartPhonePFEventSender.instance().setApplicationToken(appToken);
							SmartPhonePFEventSender.instance().setForegroundInfo(topAppType);
							SmartPhonePFEventSender.instance().sendSmartPhoneStatus();
						}
					}
	    		}
	    	}, 500);

			if (bStatus) {
				sendAdvancedMode(mService.advancedMode(),false);
			}
		}
		
		@Override
		public void setLocationNeedStatus(final boolean bStatus) throws RemoteException{
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().setLocationNeed(bStatus);
	    		}
	    	});
		}

		@Override
		public void setHDMIMatchingStatus(final boolean bStatus) throws RemoteException{
			mbNeedHDMIMatchingStatus = bStatus;
			SmartPhonePFEventSender.instance().setNeedHDMICertified(bStatus);
		}

		/**
		 * After clearing certification, the recomputed advanced mode is always false.
		 */
		@Override
		public void delServiceCmkStatus() throws RemoteException{
			SmartPhonePFEventSender.instance().setHDMICertified(false);
			boolean ret = SmartPhonePFEventSender.instance().getHDMICertified();
			mService.setAdvancedMode((mService.HDMIState()&&mService.sppState()&&ret));
		}

		/**
		 * Ensures a token, then re-adds the package's pair at the end of callBackList and keeps
		 * its first callback in callBack_RemoteCtrl. If the package was the last holder, it
		 * becomes current again, with onStartFocus when it registered for focus. A main-looper
		 * post then reorders toward the foreground app.
		 */
		@Override
		public void registerRemoteCallBack(IExtEventControl callBack,
				String pkgName) throws RemoteException {
			AddRecToAppTokenList(pkgName);
			synchronized (mRemoteCtlCallBackLock) {
				int index = 0;
				boolean isExist=false;
				boolean isFocus = false;

				for (index = 0; index < callBackList.size(); index++) {
					if (callBackList.get(index).pkgName.contentEquals(pkgName)){
						callBackList.remove(index);
						break;
					}
				}

				for(index=0;index<callBack_RemoteCtrl.size();index++){
					if(callBack_RemoteCtrl.get(index).pkgName.contentEquals(pkgName)){
						isExist=true;
						break;
					}
				}

				if(!isExist){
					callBackPair pair=new callBackPair(pkgName, callBack);
					callBack_RemoteCtrl.add(pair);
				}

				for(index=0;index<callBack_AppFocus.size();index++){
					if(callBack_AppFocus.get(index).pkgName.contentEquals(pkgName)){
						isFocus=true;
						break;
					}
				}

				callBackPair pair = new callBackPair(pkgName, callBack);
				callBackList.add(pair);

				if(lastRemoteControl!=null&&lastRemoteControl.pkgName.contentEquals(pkgName)){
					lastRemoteControl = pair;
					currentRemoteControl = pair;
					if(isFocus)
						currentRemoteControl.callBack.onStartFocus();
					ExtScreenHelper.ExtLog_Debug("RML registerRemoteCallBack renew currentRemoteControl");
				}
				
			}
			
			new Handler(Looper.getMainLooper()).post(new Runnable(){

				@Override
				public void run() {
					String topName = FrontAplMonitor.getForegroundTaskInfo();
					if(topName!="")
					changeCallbackPairOrder(topName);
				}
	    	});
		}

		@Override
		public void unregisterRemoteCallBack(String packageName)
				throws RemoteException {
			removeCallbackPair(packageName);
		}

		/**
		 * The line is stored on the serialize thread. Past the budget, each add removes the oldest
		 * line first, so the list length then stays fixed.
		 */
		@Override
		public void debugLog(final String tag,final String className,final String msg) throws RemoteException {
				String log = tag+","+className+","+msg+"\n";
				mSerializeThread.getHandler().post(new Runnable(){
		    		@Override
		    		public void run(){
		    			synchronized (mLogToBufferLock) {
		    				if(logBufferSize>BufferSizeMax){
		    					logBuffer.remove(0);
		    					logBuffer.add(log);
		    					logBufferSize+=log.length();
		    				}else{
		    					logBuffer.add(log);
		    					logBufferSize+=log.length();
		    				}
		    			}
		    		}});
		}

		/**
		 * Returns a copy so callers never iterate the live buffer; returns null if nothing was
		 * ever logged.
		 */
		@Override
		public List<String> getLogBuffer() throws RemoteException {
			synchronized (mLogToBufferLock) {
				if(logBufferSize>0){
					List<String> wrapper = new ArrayList<String>(logBuffer);
					return wrapper;
				}else
					return null;
			}
		}
		
		@Override
		public void setHdmiMatchingCancel(boolean cancel) throws RemoteException{
			isMatchingCancel = cancel;
		}
		
		@Override
		public void setNotHandleKey(boolean status) throws RemoteException{
			mNotHandleKey = status;
		}

		@Override
		public void setTouchcoordinatesCall(boolean isFrontApl) throws RemoteException{

		}

		/**
		 * Reports the advanced flag itself, not the AV control flag that advancedMode() uses for
		 * accessory type 3.
		 */
		@Override
		public boolean isAdvancedAppMode() throws RemoteException {
			return mbAdvancedMode;
		}

		/**
		 * Packages without the advanced permission or metadata, and not listed keyboards, always
		 * get false.
		 */
		@Override
		public boolean isAdvancedAppModeByPackageName(String pkgName) throws RemoteException {
			boolean isMetadataSupport = checkAppModePermission(pkgName, AppMode_ADVANCEDMODE_PERMISSION, AppMode_ADVANCEDMODE_METADATA);

			boolean ret = isMetadataSupport || isKeyboardApp(pkgName);

			if (ret) return mbAdvancedMode;

			return false;
		}

		@Override
		public boolean isVRStateAvailable() throws RemoteException {
			return mBooleanVRState;
		}

		/**
		 * Runs on the serialize thread; the name is sent only when the label resolves and the
		 * token is positive.
		 */
		@Override
		public void sendAppName(final String packageName) throws RemoteException {
			final PackageManager pm = getPackageManager();
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){

	    			int appToken =AddRecToAppTokenList(packageName);

					String appName = null;
					ApplicationInfo appInfo = null;
					try {
						if(pm!=null){
							appInfo = pm.getApplicationInfo(packageName, 0);
							appName = pm.getApplicationLabel(appInfo).toString();
						}
		    		} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if(appName!=null&&appToken>0)
						SmartPhonePFEventSender.instance().sendAppName(appName,appToken);
	    		}
	    	});
		}

		/**
		 * An unknown or invalid token, or an unresolvable label, makes the reply carry null and
		 * 65535 instead of a name.
		 */
		public void sendAppNameByToken(final int appToken) throws RemoteException {
			final PackageManager pm = getPackageManager();
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
					String appName = null;
					ApplicationInfo appInfo = null;
					String pkgName = getAppPkgName(appToken);
					try {
						if(pm!=null&&pkgName!=null){
							appInfo = pm.getApplicationInfo(pkgName, 0);
							if(appInfo!=null)
								appName = pm.getApplicationLabel(appInfo).toString();
						}
		    		} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if(appName!=null)
						SmartPhonePFEventSender.instance().sendAppName(appName,appToken);
					else
						SmartPhonePFEventSender.instance().sendAppName(null,65535);
	    		}
	    	});
		}

		/**
		 * Same fallback as sendAppNameByToken: null and 65535 when the token maps to no valid
		 * record.
		 */
		public void sendPackageNameByToken(final int appToken) throws RemoteException {
			getPackageManager();
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
					String pkgName = getAppPkgName(appToken);
					if(pkgName!=null)
						SmartPhonePFEventSender.instance().sendPackageName(pkgName,appToken);
					else
						SmartPhonePFEventSender.instance().sendPackageName(null,65535);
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
		 * RunableRetry id 7 is pushed and started only for the first end reply; the static flag
		 * blocks repeats.
		 */
		public void sendInitialEndApplicationinfoReply(final int result) throws RemoteException{
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendInitialEndApplicationinfoReply(result);
					if (!RunableRetry.isDealEndApplicationinfoReply) {
						RunableRetry.PushRunable(7);
						RunableRetry.StartRunable(7);
						RunableRetry.isDealEndApplicationinfoReply = true;
					}
				}
			});
		}

		/**
		 * Sends track info id 1, then restarts the 5 s track-error timer, which only fires if no
		 * track info with id 2 or focus change cancels it.
		 */
		@Override
		public void sendTrackInfoSetting(final byte[] sendData) throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().sendTrackInfo((byte)1,sendData);
	    			stopTrackErrorCheckHandle();
	    			startTrackErrorCheckHandle();
	    		}
	    	});
		}

		private HandlerThread mTrackErrorCheckThread = null;
		private Handler mTrackErrorCheckHandler = null;
		/**
		 * Fires 5 s after a track info setting if nothing cancelled it, and reports track error
		 * (2, -1) to the unit.
		 */
		private Runnable mTrackErrorCheckRunnable =new Runnable() {

			@Override
			public void run() {
				SmartPhonePFEventSender.instance().sendGetTrackErrorNotification(2, -1);
			}
		};
		/**
		 * The thread is created once and kept. A handler that exists is rescheduled; a handler
		 * that stop set to null is rebuilt on the same thread.
		 */
		public void startTrackErrorCheckHandle(){

			if (mTrackErrorCheckThread == null){
				mTrackErrorCheckThread=new HandlerThread("TrackErrorCheck");
	    		mTrackErrorCheckThread.start();
			}

			if (mTrackErrorCheckHandler == null){
				mTrackErrorCheckHandler = new Handler(mTrackErrorCheckThread.getLooper());
				mTrackErrorCheckHandler.postDelayed(mTrackErrorCheckRunnable,  5*1000L);
			}else{
				mTrackErrorCheckHandler.removeCallbacks(mTrackErrorCheckRunnable);
				mTrackErrorCheckHandler.postDelayed(mTrackErrorCheckRunnable,  5*1000L);
			}
		}

		/**
		 * Drops pending firings and the handler but keeps the thread for the next start.
		 */
		public void stopTrackErrorCheckHandle(){
			if(mTrackErrorCheckHandler!=null){
				mTrackErrorCheckHandler.removeCallbacks(mTrackErrorCheckRunnable);
				mTrackErrorCheckHandler=null;
				ExtScreenHelper.ExtLog_Debug("stopTrackErrorCheckHandle end");
			}
		}

		/**
		 * Id 6 is sent only after the unit asked for elapsed time; id 2 cancels the track-error
		 * timer before it is sent.
		 */
		@Override
		public void sendTrackInfo(final byte infoId,final byte[] sendData) throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			if(infoId==(byte)6){
	    				if(!SmartPhonePFEventSender.instance().ismIsElapsedTimeRequest()){
	    					return;
	    				}
	    			}
	    			if(infoId==(byte)2)
	    				stopTrackErrorCheckHandle();
	    			SmartPhonePFEventSender.instance().sendTrackInfo(infoId,sendData);
	    		}
	    	});
		}

		@Override
		public void setMediaPlayerStatus(String packagename, int status)
				throws RemoteException {
			SetPlayStatus(packagename, status);
		}

		/**
		 * Adds a focus pair once per package; if the package is registered for remote control and
		 * already holds focus, it gets onStartFocus immediately.
		 */
		@Override
		public void registerAppFocusCallBack(IExtEventControl callBack,
				String packageName) throws RemoteException {
			synchronized (mRemoteCtlCallBackLock) {
				int index = 0;
				boolean isExist=false;
				boolean isRemoteCtl = false;

				for(index=0;index<callBack_AppFocus.size();index++){
					if(callBack_AppFocus.get(index).pkgName.contentEquals(packageName)){
						isExist=true;
						break;
					}
				}

				if(!isExist){
					callBackPair pair=new callBackPair(packageName, callBack);
					callBack_AppFocus.add(pair);
				}

				for(index=0;index<callBack_RemoteCtrl.size();index++){
					if(callBack_RemoteCtrl.get(index).pkgName.contentEquals(packageName)){
						isRemoteCtl=true;
						break;
					}
				}

				if(isRemoteCtl){
					if(currentRemoteControl!=null){
						if(currentRemoteControl.pkgName.contentEquals(packageName)){
							if(currentRemoteControl.callBack!=null)
							currentRemoteControl.callBack.onStartFocus();
						}
					}
				}
			}
		}

		@Override
		public void unregisterAppFocusCallBack(String packageName)
				throws RemoteException {
			ExtScreenHelper.ExtLog_Debug("unregisterAppFocusCallBack packageName:"+packageName);
			synchronized (mRemoteCtlCallBackLock) {
				for(Iterator<callBackPair>iterator=callBack_AppFocus.iterator();iterator.hasNext();){
					callBackPair pair=iterator.next();
					if(pair!=null&&pair.pkgName.contentEquals(packageName)){
						iterator.remove();
					}
				}
			}
		}
		
		@Override
		public boolean getAvAppControlMode(String packageName) throws RemoteException{
			boolean isMetadataSupport = checkAppModePermission(packageName, AppMode_AVAPPCONTROLMODE_PERMISSION, AppMode_AVAPPCONTROLMODE_METADATA);

			if(isMetadataSupport)
				return mbAvAppControlMode;

			return false;
		}

		/**
		 * Runs on a lazily started thread. The local XML is loaded first, with its errors only
		 * printed, then device parameters are applied from the XML name read before the reload.
		 */
		@Override
		public void refreshServiceDeviceInfoXMLFile() throws RemoteException {
			if(mThread==null){
				mThread = new HandlerThread("Runable");
				mThread.start();
			}
			new Handler(mThread.getLooper()).post(new Runnable(){

				@Override
				public void run() {
					String model = android.os.Build.MODEL;
					String currentXML = ScreenInfo.instance().getXmlFile();
					try {
						try {
							ScreenInfo.instance().setScreenPramaByLocFile(ExtBaseService.this, xmlFile, model);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						}
						ScreenInfo.instance().setScreenPramaByDevice(currentXML, model, ExtBaseService.this);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
				}
	    	});
		}
		

		private HandlerThread mVRRequestCheckThread = null;
		private Handler mVRRequestCheckHandler = null;
		private int mCmdRequst = 0;
		private int mCntRequest = 0;
		private int mCntRequestCheck = 1;
		/**
		 * Fires every 5 s after a VR request. Example: for stop (0) the limit is 3, so ticks 1 and
		 * 2 resend and tick 3 broadcasts onReceiveVRReply(0, 0) and clears mIsStartVR. For start
		 * (1), tick 1 gives up silently. onRemoteVRReply cancels the loop.
		 */
		private Runnable mVRRequestCheckRunnable =new Runnable() {
			
			@Override
			public void run() {
				if (++mCntRequest>=mCntRequestCheck){
					if (mCmdRequst == 0){
						RemoteCallbackList<IExtEventControl> callback = mService.getCallBack();
						synchronized (ExtBaseService.mCallBackLock) {
							final int N = callback.beginBroadcast();
							for (int i = 0; i < N; i++) {
								try {
									callback.getBroadcastItem(i).onReceiveVRReply(mCmdRequst,0);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
							callback.finishBroadcast();
						}
					}

					mIsStartVR = false;
					return;
				}
				SmartPhonePFEventSender.instance().sendVoiceRecognitionRequest(mCmdRequst);
				mVRRequestCheckHandler.postDelayed(mVRRequestCheckRunnable,  5*1000L);
			}
		};

		/**
		 * Schedules only when no handler exists, so a restart needs stopVRRequestCheckHandle
		 * first, as startVRRecognition does.
		 */
		public void startVRRequestCheckHandle(){
			if(mVRRequestCheckThread==null){
				mVRRequestCheckThread=new HandlerThread("VRRequestCheck");
				mVRRequestCheckThread.start();
			}

			if (mVRRequestCheckHandler == null){
				mVRRequestCheckHandler = new Handler(mVRRequestCheckThread.getLooper());
				mVRRequestCheckHandler.postDelayed(mVRRequestCheckRunnable,  5*1000L);
			}
		}

		public void stopVRRequestCheckHandle(){			
			if(mVRRequestCheckHandler!=null){
				mVRRequestCheckHandler.removeCallbacks(mVRRequestCheckRunnable);
				mVRRequestCheckHandler=null;
			}
		}			
		
		/**
		 * The command is stored on the binder thread and read by the posted task and the retry
		 * timer. The task resets the retry counter before restarting the timer. Returns true
		 * without waiting for the unit.
		 */
		@Override
		public boolean startVRRecognition(final int requst) throws RemoteException {
			mCmdRequst = requst;
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {

					if (mCmdRequst == 1) {
						mIsStartVR = true;
						mCntRequestCheck = 1;
					}else if(mCmdRequst == 0){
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
		public boolean sendVRTerminateReply(final int result) throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendTerminateVRReply(result);
				}
			});

			return true;
		}
		
		/**
		 * Same answer as requestParkingInfo: forced true while parking protection is on.
		 */
		@Override
		public boolean isDriveStopping() throws RemoteException {
			if(mbParkingProtect)
				return true;
			else
				return mBooleanParkingInfo;
		}
		
		@Override
		public boolean isParkingSwitch() throws RemoteException {
			if(mbParkingProtect)
				return true;
			else
				return mBooleanParkingBrake;
		}
		
		@Override
		public boolean requestSpecificData(final boolean needData) throws RemoteException {
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().requestCanBusAccessory(needData);
				}
			});
			
			return true;
		}
		
		
		/**
		 * The first version reported for a package is kept, and later reports for the same package
		 * are ignored; the method always returns true.
		 */
		@Override
		public boolean setPioneerKitVersion(String packagename, String PioneerKitVersion) throws RemoteException{
			boolean ret=true;
			synchronized (mVersionListLock) {
				boolean isExist=false;
				for(int index=0;index<appSDKVerList.size();index++){
					if(appSDKVerList.get(index).pkgName.contentEquals(packagename)){
						isExist=true;
						break;
					}
				}
				if(!isExist){
					AppSDKVersionRec rec=new AppSDKVersionRec(packagename, PioneerKitVersion);
					appSDKVerList.add(rec);
				}
			}
			return ret;
		}

		@Override
		public void SetGoogleVRXmlSupport(boolean flag)
				throws RemoteException {
			mGoogleVRXmlSupport=flag;
		}

		/**
		 * Reports ScreenInfo's device support, not the flag stored by the setter above.
		 */
		@Override
		public boolean isGoogleVRXmlSupport() throws RemoteException {
			return ScreenInfo.getDeviceSupport();
		}

		@Override
		public void SetGoogleVRTestMode(boolean flag)
				throws RemoteException {
			mGoogleVRTestMode=flag;
		}

		@Override
		public boolean isGoogleVRTestMode() throws RemoteException {
			return mGoogleVRTestMode;
		}
		
		@Override
		public boolean isFocused(String packageName) throws RemoteException{
			boolean ret = false;
			String focused = getFocusAppName();
			ret = focused!=null&&packageName!=null&&focused.contentEquals(packageName);
			return ret;
		}

		/**
		 * Returns a snapshot of registered package names taken under mCallBackLock.
		 */
		@Override
		public List<String> getBindedAppList() throws RemoteException{
			List<String> ret = new ArrayList<String>();
			synchronized(mCallBackLock){
				Set<Map.Entry<String, IExtEventControl>> keys = mHashMapCallback.entrySet();
				for(Iterator<Map.Entry<String, IExtEventControl>> it = keys.iterator();it.hasNext();){
					Map.Entry<String, IExtEventControl> entry = it.next();
					ret.add(entry.getKey());
				}
			}
			return ret;
		}

		@Override
		public String getBindedAppSDKVersion(String packageName) throws RemoteException{
			String ret=null;
			synchronized (mVersionListLock) {
				for(int index=0;index<appSDKVerList.size();index++){
					AppSDKVersionRec rec=appSDKVerList.get(index);
					if(rec.pkgName.contentEquals(packageName)){
						ret=rec.PioneerKitVersion;
						break;
					}
				}
			}
			return ret;
		}

		/**
		 * Updates the package's record, or adds one if none exists.
		 */
		@Override
		public void setMetaDataSurpportSts(String pkg, boolean metaDataStatus) throws RemoteException{
			synchronized(mMetaDataStsLock){
				boolean isMatch = false;
				for(int index = 0;	index < mMetaDataStsList.size();	index++ ){
					MetaDataStatusRec rec = mMetaDataStsList.get(index);

					if(rec.mPkgName.contentEquals(pkg)){
						rec.mIsMetaDataSupport = metaDataStatus;
						isMatch = true;
						break;
					}
				}
				if(!isMatch){
					MetaDataStatusRec rec = new MetaDataStatusRec(pkg, metaDataStatus);
					mMetaDataStsList.add(rec);
				}
			}
		}
		
	}

	protected void showAlertDialog() {
	}

	protected void notifyDialogResult() {
	}

	/**
	 * Setup order: Bluetooth handler and a sole data listener, local input manager, overlay views,
	 * a package-removal receiver that invalidates tokens, a locale receiver that rebuilds the
	 * status text, the bind broadcast, then the foreground notification.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		if (mbFirstCreated) {
			return;
		}
		BtHandler.addListener(ExtBaseService.this);
		BluetoothCommunication.instance().setHanlder(s_btHanlder);
		dataReceiver = new BtPFDataReceiver();
		dataReceiver.init(true, this);
		// Clearing first leaves dataReceiver as the only listener on BluetoothCommunication.
		BluetoothCommunication.instance().clearListener();
		BluetoothCommunication.instance().addListener(dataReceiver);
		
		LocalPEventInputManager.Instance().init(this);
		((LocalPEventInputManager)LocalPEventInputManager.Instance()).setService(this);
	    mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);  
		initFSView();
		initTAView();
	    
	    mPackageFilter = new IntentFilter();
	    mPackageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
	    mPackageFilter.addDataScheme("package");
	    mPackageReceiver = new BroadcastReceiver() {
	    	@Override
	    	public void onReceive(Context context, Intent intent) {
	    		// The package name is the scheme-specific part of the package: data URI.
	    		String categoryPkgName = intent.getData().getSchemeSpecificPart();
	    		ExtBaseService.DeleteRecFromAppTokenList(categoryPkgName);
	    	}
	    };
		this.registerReceiver(mPackageReceiver, mPackageFilter);
		
	    IntentFilter localeChangedFilter = new IntentFilter();
	    localeChangedFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
	    mLocaleChangedReceiver = new BroadcastReceiver() {
	    	@Override
	    	public void onReceive(Context context, Intent intent) {
	    		// Reposting the last status re-reads the notification strings in the new locale.
	    		int id = GetNotifyStatus();
	    		notifyStatus(id);
	    	}
	    };
		this.registerReceiver(mLocaleChangedReceiver, localeChangedFilter);

		Intent intent = new Intent();
		intent.setAction(mBindFilterAction);
		intent.addCategory(mBindFilterCategory);
		this.sendBroadcast(intent);
		// Android O and later require a notification channel before startForeground; older
		// versions post a bare Notification.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			final String CHANNELID = "AppRadio (Bluetooth)";
			NotificationManager nms = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			nms.createNotificationChannel(new NotificationChannel(CHANNELID, CHANNELID, NotificationManager.IMPORTANCE_LOW));
			startForeground(STATUSBAR_BT_STATE, new Notification.Builder(this, CHANNELID).setSmallIcon(R.drawable.bt_accept)
					.setContentTitle(getString(R.string.STR_01_01_00_ID_02)).build());
		}else
			startForeground(STATUSBAR_BT_STATE, new Notification());
	}

	/**
	 * Full-screen, non-focusable, translucent overlay. TYPE_APPLICATION_OVERLAY replaces
	 * TYPE_SYSTEM_ALERT from Android O for app overlays, hence the version switch.
	 */
	private void initFSView(){
		mFSView = new FullScreenView(this);
		mFSView.setService(this);
        mFSWmlp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT  
        );  
        mFSWmlp.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ) {
            mFSWmlp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }else {
        	mFSWmlp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}

        mFSWmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
    	mFSWmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
    	mFSWmlp.gravity = Gravity.LEFT | Gravity.TOP;   
    	mFSWmlp.format = PixelFormat.TRANSLUCENT;
    	mFSWmlp.token = null;
    	mFSWmlp.x = 0;  
    	mFSWmlp.y = 0;  
	}
	
	/**
	 * Centered, wrap-content alert view that shows above the full-screen overlay.
	 */
	private void initTAView(){
		mTAView = new TouchAlertView(this);
        mTAWmlp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT  
        );  
        mTAWmlp.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        
        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ) {
            mTAWmlp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }else {
        	mTAWmlp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}


    	mTAWmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
    	mTAWmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    	mTAWmlp.gravity = Gravity.CENTER;   
    	mTAWmlp.format = PixelFormat.TRANSLUCENT;
    	mTAWmlp.token = null;
    	mTAWmlp.x = 0;  
    	mTAWmlp.y = 0;  
	}
	
	/**
	 * bShowTA tracks whether both views are attached. Showing adds both views and removes them
	 * after 2 s on a one-shot HandlerThread that quits itself; on Android M and later the alert is
	 * never shown.
	 */
	public void showTouchAlert(boolean flag){
		if(bShowTA){
			if(!flag){
				mWindowManager.removeView(mFSView);
				mWindowManager.removeView(mTAView);
				bShowTA = false;
			}
		}else{
			if(flag){
                if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
                    return;
                }
                ((TextView)mTAView.findViewById(R.id.inject_alert_text)).setText(R.string.STR_01_01_00_ID_01);
				mWindowManager.addView(mFSView, mFSWmlp);  
				mWindowManager.addView(mTAView, mTAWmlp);  
				bShowTA = true;

				final HandlerThread closeAlert = new HandlerThread("closeAlert");
				closeAlert.start();
				new Handler(closeAlert.getLooper()).postDelayed(new Runnable(){

					@Override
					public void run() {
						ExtBaseService.this.showTouchAlert(false);
						closeAlert.quit();
					}
		    	}, 2000);
			}
		}
	}
	
	/**
	 * Detaches the Bluetooth handler and listeners, unregisters both receivers, stops the status
	 * timer and foreground state, and releases the wake lock if held.
	 */
	@Override
	public void onDestroy() {
		BluetoothCommunication.instance().setHanlder(null);
		BtHandler.removeListener(ExtBaseService.this);
		BluetoothCommunication.instance().removeListener(dataReceiver);
		unregisterReceiver(mPackageReceiver);
		unregisterReceiver(mLocaleChangedReceiver);
		stopSendSmartPhoneStatus();
		stopForeground(true);
		if ( mWL == null ) {
			PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
			mWL = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		}
		if ( mWL != null && mWL.isHeld() ) {
			mWL.release();
		}
		super.onDestroy();
		ExtScreenHelper.ExtLog_Debug("service: onDestroy");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	/**
	 * Cancels the notification before System.exit ends the whole process.
	 */
	protected void exitApl(){
		notifyStatus(STATUSBAR_SERVICE_EXIT);
        System.exit(0);	
	}
	
	/**
	 * Starts accepting only once; if accepting fails, mBtStarted stays false so a later call
	 * retries.
	 */
	protected void setupBtService(){

		if(!mBtStarted){
			if(isBTAvialable()){
				if(BluetoothCommunication.instance().startToAccept())
					mBtStarted = true;
			}
		}
	}

	/**
	 * Besides answering, posts the BT-disabled status when the adapter is missing or off.
	 */
	protected boolean isBTAvialable(){
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter==null||!btAdapter.isEnabled()){
        	notifyStatus(STATUSBAR_BT_DISABLE);
        	return false;
        }else
        	return true;
    }
	
	protected boolean isBTAvialableForgetSppState(){
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter==null||!btAdapter.isEnabled()){
        	return false;
        }else
        	return true;
    }

	@Override
	public IBinder onBind(Intent arg0) {
		// Returns null, so binding to this class through onBind yields no binder.
		return null;
	}
	
	public int GetNotifyStatus(){
		return mId;
	}
	/**
	 * Stores the id first, then returns when notifications are off. A disconnect while Bluetooth
	 * is off is shown as BT-disabled. For visible states, every callback gets the matching SPP
	 * state through valueChanged, and the notification replaces the foreground one under the same
	 * id. Service exit cancels the notification and leaves foreground.
	 */
	protected void notifyStatus(int id){
		mId= id;

        SharedPreferences preferences = getSharedPreferences("jp.appradio.extdevice.service",Context.MODE_PRIVATE);
        // True here means notifications were switched off.
        boolean bPreference = preferences.getInt(NOTIFICATION_ON_OFF, NOTIFICATION_ON)==NOTIFICATION_OFF?true:false;
    	if(bPreference){
        	return;
        }
		String tips = getString(R.string.STR_01_01_00_ID_02); 
		Notification notification = null;
		String text = null;
		int iconId = 0;
		int rid = BluetoothCommunication.STATE_NONE;
		// Example: notifyStatus(STATUSBAR_DISCONNECT) with the adapter off shows the BT-disabled
		// icon, while mId keeps STATUSBAR_DISCONNECT.
		if(id==STATUSBAR_DISCONNECT){
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	        if(btAdapter==null||!btAdapter.isEnabled()){
	        	id = STATUSBAR_BT_DISABLE;
	        }
		}

		switch(id){
		case STATUSBAR_CONNECTING:
			notification = new Notification();
			text = getResources().getString(R.string.STR_01_01_00_ID_05);
			iconId = R.drawable.bt_connecting; 
			rid = BluetoothCommunication.STATE_CONNECTING;
			break;
		case STATUSBAR_CONNECTED:
			notification = new Notification();
			text = getResources().getString(R.string.STR_01_01_00_ID_06);
			iconId = R.drawable.bt_connected;
			rid = BluetoothCommunication.STATE_CONNECTED;
			break;
		case STATUSBAR_DISCONNECT:
			notification = new Notification();
			text = getResources().getString(R.string.STR_01_01_00_ID_03);
			iconId = R.drawable.bt_disconnect; 
			rid = BluetoothCommunication.STATE_NONE;
			break;
		case STATUSBAR_ACCEPT:
			notification = new Notification();
			text = getResources().getString(R.string.STR_01_01_00_ID_04);
			iconId = R.drawable.bt_accept;
			rid = BluetoothCommunication.STATE_ACCEPT;
			break;
		case STATUSBAR_BT_DISABLE:
			notification = new Notification();
			text = getResources().getString(R.string.STR_01_01_00_ID_03);
			iconId = R.drawable.bt_disable; 
			rid = BluetoothCommunication.STATE_NONE;
			break;
		case STATUSBAR_SERVICE_EXIT:
	        try{    
	        	NotificationManager nm = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
	        	nm.cancel(this.getPackageName(),STATUSBAR_BT_STATE);
		        stopForeground(true);
	        	ExtScreenHelper.ExtLog_Debug("Nitification Disconnect");
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
			// No notification object is built for exit, so the broadcast and posting below are
			// skipped.
			text=null;
			iconId=0;
			break;
		default:
			text=null;
			iconId=0;
			break;
		}
		
		if(notification!=null){
			try{
				RemoteCallbackList<IExtEventControl> callback = mService.getCallBack();
		        synchronized(mCallBackLock){
		        	final int N = callback.beginBroadcast();
					for(int i=0;i<N;i++){
						try {
							callback.getBroadcastItem(i).valueChanged(rid);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					callback.finishBroadcast();
		        }

		        ExtScreenHelper.ExtLog_Debug("Notification "+text);
		        Notification mNoti;
		        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
		        	final String CHANNELID = "AppRadio (Bluetooth)";
		        	NotificationManager nms = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
				    NotificationChannel channel = new NotificationChannel(CHANNELID, CHANNELID, NotificationManager.IMPORTANCE_LOW);
				    nms.createNotificationChannel(channel);
				    
				    mNoti = new Notification.Builder(this, CHANNELID).setSmallIcon(iconId)
					            .setContentTitle(tips)
					            .setContentText(text).setAutoCancel(false).build();
		        }else{
		    		mNoti = new Notification.Builder(this).setSmallIcon(iconId)
		    	            .setContentTitle(tips)
		    	            .setContentText(text)
		    	            .setAutoCancel(false)
		    	            .build();
		        }

		        // Overwrites the builder's flags so the notification is ongoing and alerts only
		        // once.
		        mNoti.flags = Notification.FLAG_ONGOING_EVENT|Notification.FLAG_ONLY_ALERT_ONCE;
		        
		        // Tapping the notification opens the SettingReceiver activity.
		        Intent intent = new Intent(this,SettingReceiver.class);
		        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		        mNoti.contentIntent = contentIntent;
		        startForeground(STATUSBAR_BT_STATE, mNoti);		
			}catch(Exception e){
				e.printStackTrace();
			}

		}

	}

	private PendingIntent getPendingIntent(){
		if(mPendingIntent==null)
			mPendingIntent = PendingIntent.getBroadcast(this, 0, getSettingIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		return mPendingIntent;
	}

	private Intent getSettingIntent(){
		if(mSettingIntent==null){
			mSettingIntent = new Intent();
			mSettingIntent.setAction(Intent.ACTION_VIEW);
			mSettingIntent.addCategory("android.intent.category.SPP_SETTING");
		}
		return mSettingIntent;
	}

	/**
	 * Teardown order: stop periodic status, mark SPP down (which clears HDMI and sender flags),
	 * recompute advanced mode (false once SPP is down), broadcast it with a screen switch, reset
	 * authentication, then show disconnected.
	 */
	@Override
	public void handleException() {
		stopSendSmartPhoneStatus();
		mService.setSppState(false);
		boolean ret = SmartPhonePFEventSender.instance().getHDMICertified();
		mService.setAdvancedMode((mService.HDMIState()&&mService.sppState()&&ret));
		sendAdvancedMode(mService.advancedMode(),true);
		AccessoryAuthor.reset();
		notifyStatus(STATUSBAR_DISCONNECT);
	}

	@Override
	public void handleConnected() {
		// Authentication starts 1 s later on the main looper; onRemoteAuthBegin checks the
		// connection again, so a link lost within that second skips authentication.
		Handler delayer=new Handler(Looper.getMainLooper());

		delayer.postDelayed(new Runnable(){

			@Override
			public void run() {
				onRemoteAuthBegin();
			}
    	}, 1*1000);
	}

	@Override
	public void handleConnecting() {
		notifyStatus(STATUSBAR_CONNECTING);
	}

	@Override
	public void handleAccept() {
		notifyStatus(STATUSBAR_ACCEPT);
	}
	
	/**
	 * Same teardown sequence as handleException.
	 */
	@Override
	public void handleReset() {
		stopSendSmartPhoneStatus();
		mService.setSppState(false);
		boolean ret = SmartPhonePFEventSender.instance().getHDMICertified();
		mService.setAdvancedMode((mService.HDMIState()&&mService.sppState()&&ret));
		sendAdvancedMode(mService.advancedMode(),true);
		AccessoryAuthor.reset();
		notifyStatus(STATUSBAR_DISCONNECT);
	}

	/**
	 * Clients receive authentication status 2 when authentication begins, 3 on success and 4 on
	 * failure.
	 */
	@Override
	public void onRemoteAuthBegin() {
		if(!BluetoothCommunication.instance().isConnected())
			return ;
		try {
			AccessoryAuthor.startAuth();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		sendAuthenMsg(2);
		notifyStatus(STATUSBAR_CONNECTING);
	}

	private  HandlerThread mSendStatusThread=null;
	private  Handler mSendStatusEventHandler=null;
	/**
	 * Sends status every 5 s. It reads the handler field on each run, so once stop sets it to null
	 * the chain ends.
	 */
	private  Runnable mSendStautsRunnable=new Runnable(){
		@Override
		public void run(){
			SmartPhonePFEventSender.instance().sendSmartPhoneStatus();
			Handler handler = mSendStatusEventHandler;
			if(handler!=null)
				handler.postDelayed(mSendStautsRunnable,5*1000);
		}
	};
	/**
	 * Does nothing if a schedule already exists; the first send comes 5 s after start.
	 */
	public void startSendSmartPhoneStatus(){
		if(mSendStatusThread==null){
			mSendStatusThread=new HandlerThread("SendSmartPhoneStatus");
			mSendStatusThread.start();
		}
		if(mSendStatusEventHandler==null){
			mSendStatusEventHandler=new Handler(mSendStatusThread.getLooper());
			mSendStatusEventHandler.postDelayed(mSendStautsRunnable,5*1000);
		}
	}
	/**
	 * Quits the thread too, so the next start creates a fresh one.
	 */
	private void stopSendSmartPhoneStatus(){
		if(mSendStatusEventHandler!=null){
			mSendStatusEventHandler.removeCallbacks(mSendStautsRunnable);
			mSendStatusEventHandler=null;
		}
		if(mSendStatusThread!=null){
			mSendStatusThread.quit();
			mSendStatusThread=null;
		}
	}
	/**
	 * On success: save the device address, show connected, and queue RunableRetry steps by
	 * accessory type. Type 2 with a newer accessory runs step 4; an older one queues 2, 1, 3,
	 * starts 2 and begins periodic status. Type 3 runs step 2. SPP is set before the recompute at
	 * the end, because advanced mode requires it.
	 */
	@Override
	public void onRemoteAuthEnd(boolean result) {

		try {
			AccessoryAuthor.stopAuth(result);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if(result){
			BluetoothCommunication.instance().SaveDeviceAddressToHistory();
			notifyStatus(STATUSBAR_CONNECTED);
			if ( SmartPhonePFEventSender.getAccessorytype() == 2 ) {
				RunableRetry.resetSymbol();
				if (SmartPhonePFEventSender.isAccesoryVerNewer()) {
					ExtScreenHelper.ExtLog_Debug("onRemoteAuthEnd isAccesoryVerNewer true");
					RunableRetry.PushRunable(4);
					RunableRetry.StartRunable(4);
				}else {
					ExtScreenHelper.ExtLog_Debug("onRemoteAuthEnd isAccesoryVerNewer false");
					RunableRetry.PushRunable(2);
					RunableRetry.PushRunable(1);
					RunableRetry.PushRunable(3);
					RunableRetry.StartRunable(2);
					SmartPhonePFEventSender.instance().setNeedSend(true);
					startSendSmartPhoneStatus();
				}
			} else if ( SmartPhonePFEventSender.getAccessorytype() == 3 ) {
				RunableRetry.PushRunable(2);
				RunableRetry.StartRunable(2);
			}
			sendAuthenMsg(3);
			mService.setSppState(true);
		}else{
			notifyStatus(STATUSBAR_ACCEPT);
			sendAuthenMsg(4);

			mService.setSppState(false);
		}
		boolean ret = SmartPhonePFEventSender.instance().getHDMICertified();
		mService.setAdvancedMode((mService.HDMIState()&&mService.sppState()&&ret));
		sendAdvancedMode(mService.advancedMode(),true);
	}

	/**
	 * Marks the accessory channel down and readies Bluetooth again before recomputing the mode,
	 * which is false once SPP is down.
	 */
	@Override
	public void onRemoteTerminate() {
		stopSendSmartPhoneStatus();
		LocalDefine.localAccessoryChanelEstablished(false);
		BluetoothCommunication.instance().StartBTToReady();
		mService.setSppState(false);
		boolean ret = SmartPhonePFEventSender.instance().getHDMICertified();
		mService.setAdvancedMode((mService.HDMIState()&&mService.sppState()&&ret));
		sendAdvancedMode(mService.advancedMode(),true);
	}
	
	/**
	 * Closes the soft keyboard by broadcast first. If this app or a listed third-party app is in
	 * front, an already running own process gets MainActivity brought to front; otherwise the
	 * launcher flag is stored and GateWayConnect or the launcher broadcast is used. Any other
	 * front app leads to OpeningActivity in advanced mode or a plain launch.
	 */
	protected void launchAppHome(){
		Intent intent = new Intent();
		intent.setAction("close.vk.anysoftkeyboard");
		sendBroadcast(intent);
		
		if(TopTaskis3rdApp()){
			
			boolean foregroundProcess = false;
			try{
				ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses(); 
		    	if(processes!=null){
		    		
		    		Iterator<RunningAppProcessInfo> it = processes.iterator();
		    		while(it.hasNext()){
		    			RunningAppProcessInfo processInfo = it.next();
		    			String pkgName = processInfo.processName;
		    			// Matches the process named after this package, which is the app's default
		    			// process.
		    			if(pkgName.equals(getPackageName())){
		    				intent = new Intent();
		    				intent.setAction(getPackageName());
		    				intent.setClassName(getPackageName(),MainActivity.class.getName());
		    				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP
		    						|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    				startActivity(intent);
		    				foregroundProcess = true;
		    				break;
		    			}
		    		}
		    	}					
			}catch(SecurityException e){
				e.printStackTrace();
			}
			if(!foregroundProcess){
	            SharedPreferences preferences = getSharedPreferences("setting_infos",Context.MODE_PRIVATE);
				SharedPreferences.Editor editer = preferences.edit();
				editer.putBoolean("Launcher", true);
				editer.apply();
				
				if(mService.advancedMode()){
					intent = new Intent(this,GateWayConnect.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("IsAdVancedMode", true);
					startActivity(intent);
				}else{
					intent = new Intent();
					intent.setAction("android.intent.action.AppRadioLauncher");
					intent.addCategory("android.intent.category.AppRadio");
					sendBroadcast(intent);
				}
			}
			
		}else{

            SharedPreferences preferences = getSharedPreferences("setting_infos",Context.MODE_PRIVATE);
			SharedPreferences.Editor editer = preferences.edit();
			editer.putBoolean("onRemoteApps", true);
			editer.apply();
			if(mService.advancedMode()){
				Intent opening = new Intent(this, OpeningActivity.class);
				opening.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP
						|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(opening);
			}else{
				mService.startApl(getPackageName(), null);
			}
		}
	}
	
	/**
	 * Only changes are handled. The value is stored even outside advanced mode, so
	 * registerCallback and sendAdvancedMode can replay it later, but it is broadcast only in
	 * advanced mode, as both a parking and a drive-stopping event.
	 */
	@Override
	public void onRemoteBooleanParkingInfo(boolean bParkingInfo) {
		
		if(!mService.isParkingInfoChange(bParkingInfo))
			return;
		mService.setBooleanParkingInfo(bParkingInfo);

		if(!mService.advancedMode())
			return;

		RemoteCallbackList<IExtEventControl> callback =mService.getCallBack();
		synchronized (mCallBackLock) {
			final int N = callback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callback.getBroadcastItem(i).onBooleanReceiveParkingInfo(bParkingInfo);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callback.finishBroadcast();	
		}

		{
			RemoteCallbackList<IExtEventControl> callback2 =mService.getCallBack();
			synchronized (mCallBackLock) {
				final int N2 = callback2.beginBroadcast();
				for (int i=0; i<N2; i++) {
					try {
						callback2.getBroadcastItem(i).onReceiveDriveStopping(bParkingInfo);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				callback2.finishBroadcast();
			}
		}

		ExtScreenHelper.ExtLog_Debug("BaseService:onRemoteBooleanParkingInfo:ParkingInfo:"+bParkingInfo);
	}

	/**
	 * Broadcasts with no mode check; used to force true on mode loss and to replay real values on
	 * mode gain.
	 */
	public void SendParkingChange (boolean bStatus){
		RemoteCallbackList<IExtEventControl> callback =mService.getCallBack();
		synchronized (mCallBackLock) {
			final int N = callback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callback.getBroadcastItem(i).onBooleanReceiveParkingInfo(bStatus);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callback.finishBroadcast();	
		}

		RemoteCallbackList<IExtEventControl> callback2 =mService.getCallBack();
		synchronized (mCallBackLock) {
			final int N2 = callback2.beginBroadcast();
			for (int i = 0; i < N2; i++) {
				try {
					callback2.getBroadcastItem(i).onReceiveDriveStopping(bStatus);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callback2.finishBroadcast();
		}
	}
	
	public void SendParkingBrakeChange (boolean bStatus){
		RemoteCallbackList<IExtEventControl> callback =mService.getCallBack();
		synchronized (mCallBackLock) {
			final int N = callback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callback.getBroadcastItem(i).onReceiveParkingSwitch(bStatus);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callback.finishBroadcast();
		}
	}

	@Override
	public void onRemoteLocationInfo(ExtLocationInfo extLoactionInfo) {
		RemoteCallbackList<IExtEventControl> callback =mService.getCallBack();
		synchronized (mCallBackLock) {
			final int N = callback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callback.getBroadcastItem(i).onReceiveLocationInfo(extLoactionInfo);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callback.finishBroadcast();	
		}
	}
	
	/**
	 * HDMI changes are broadcast whatever the mode; the mode is then recomputed because it depends
	 * on HDMI.
	 */
	@Override
	public void onRemoteBooleanHDMIInfo(boolean bHDMIInfo) {
		if(!mService.isHDMIStateChange(bHDMIInfo))
			return;
		mService.setBooleanHDMIState(bHDMIInfo);
		
		{
			RemoteCallbackList<IExtEventControl> callback =mService.getCallBack();
			synchronized (mCallBackLock) {
				final int N = callback.beginBroadcast();
				for (int i = 0; i < N; i++) {
					try {
						callback.getBroadcastItem(i).onBooleanReceiveHDMIInfo(bHDMIInfo);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				callback.finishBroadcast();	
			}
		}

		ExtScreenHelper.ExtLog_Debug("BaseService:onRemoteBooleanHDMIInfo:HDMIInfo:"+bHDMIInfo);

		boolean ret = SmartPhonePFEventSender.instance().getHDMICertified();
		mService.setAdvancedMode((mService.HDMIState()&&mService.sppState()&&ret));
		sendAdvancedMode(mService.advancedMode(),true);
	}

	public void sendAuthenMsg(int status)
	{
		RemoteCallbackList<IExtEventControl> callback =mService.getCallBack();
		synchronized (mCallBackLock) {
			final int N = callback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callback.getBroadcastItem(i).onReceiveAuthenInfo(status);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callback.finishBroadcast();	
		}
	}

	/**
	 * Exact match against the seven keyboard package constants.
	 */
	private boolean isKeyboardApp(String pkgName) {
		if ((pkgName.contentEquals(JustSystem_ATOK) ||
				pkgName.contentEquals(JustSystem_ATOK_TV) ||
				pkgName.contentEquals(JustSystem_ATOK_PV) ||
				pkgName.contentEquals(JustSystem_ATOK_MV) ||
				pkgName.contentEquals(JustSystem_ATOK_MTV) ||
				pkgName.contentEquals(CarKeyboard_ATOK) ||
				pkgName.contentEquals(LinkWith_ATOK) ))
			return true;
		
		return false;
	}

	/**
	 * Decides whether the matching screen should show: false after a cancel or when touchball is
	 * already on top, true when this app is in front, and true when CertificationProtocolMachine
	 * calls the front app third-party.
	 */
	private boolean isNeedShowHDMICertify() {
		if (isMatchingCancel)
			return false;

		ActivityManager.RunningTaskInfo topTaskInfo = FrontAplMonitor.getTopTaskInfo(ExtBaseService.this);
		String topName = FrontAplMonitor.getForegroundTaskInfo();
		boolean isTopPackageName = topTaskInfo != null ? topName.equals(getPackageName()) : false;
		boolean isTopTouchball = topTaskInfo != null
				? topTaskInfo.topActivity.getClassName().equals(touchball.class.getName()) : false;

		if (isTopTouchball)
			return false;

		if (isTopPackageName && !isTopTouchball)
			 return true;

		boolean is3rd = topTaskInfo != null ? CertificationProtocolMachine.instance().is3rdpart(topName) : false;

		if (is3rd && !isTopPackageName)
			return true;

		return false;
	}

	/**
	 * Acts only when one of this app's own activities is on top; a null top task counts as not on
	 * top.
	 */
	public void changeScreenByAdvanceState(boolean advanced, boolean showOpening) {

		ActivityManager.RunningTaskInfo topTaskInfo = FrontAplMonitor.getTopTaskInfo(ExtBaseService.this);
		boolean isNotInAppTop = topTaskInfo != null
				? !topTaskInfo.topActivity.getPackageName().equals(getPackageName()) : true;

		if(isNotInAppTop)
			return;

		if(advanced) {
			if (showOpening) {
				Intent intent=new Intent(this,OpeningActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP|
						Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TOP|
						Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}else {
			Intent intent = new Intent(this, GateWayConnect.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TOP|
					Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

	}

	/**
	 * Last mode values broadcast, so the send methods below act only on changes.
	 */
	boolean mbParkingShow = false;
	boolean mLastAdvModeStatus = false;
	boolean mLastAvAppControlModeStatus = false;
	private  HandlerThread mRemoteListenerThread=null;
	private  Handler mRemoteListenerHandler=null;
	/**
	 * Runs 60 s after advanced mode turns off; if it is still off, lastRemoteControl is forgotten
	 * so a later re-registration does not restore old focus.
	 */
	private  Runnable mRemoteListenerRunnable=new Runnable(){
		@Override
		public void run(){
			ExtScreenHelper.ExtLog_Debug("RML mRemoteListenerRunnable step 1");
			if(mService!=null&&!mService.advancedMode()){
				synchronized(mRemoteCtlCallBackLock){
					if(mService.lastRemoteControl!=null){
						mService.lastRemoteControl = null;
						ExtScreenHelper.ExtLog_Debug("RML mRemoteListenerRunnable step 2");
					}
				}
			}
		}
	};

	/**
	 * Does nothing while a run is pending; the thread is created once and kept.
	 */
	public void startRemoteListenerHandle(){
		if (mRemoteListenerThread == null){
			mRemoteListenerThread=new HandlerThread("RemoteListener");
    		mRemoteListenerThread.start();
		}

		if (mRemoteListenerHandler == null){
		    mRemoteListenerHandler = new Handler(mRemoteListenerThread.getLooper());
		    mRemoteListenerHandler.postDelayed(mRemoteListenerRunnable,  60*1000L);
		}
	}

	public void stopRemoteListenerHandle(){
		if(mRemoteListenerHandler!=null){
			mRemoteListenerHandler.removeCallbacks(mRemoteListenerRunnable);
			mRemoteListenerHandler=null;
		}
	}

    /**
     * Type 3 returns at once. Stage one watches the HDMI, SPP and CMK precondition: on a change it
     * resets the cancel flag, then either starts the matching loop and returns (uncertified with
     * matching needed) or switches screens. Stage two acts only when param changes: parking
     * protection, start or stop broadcasts to qualifying clients, focus cleanup with the 60 s
     * timer, and the wake lock.
     */
    public void sendAdvancedMode(boolean param,boolean isChangScreen) {

    	ExtScreenHelper.ExtLog_Debug("sendAdvancedMode "+param);

		if ( SmartPhonePFEventSender.getAccessorytype() == 3 )
			return;

		boolean bStatus = (mService.HDMIState() && mService.sppState() && SmartPhonePFEventSender.instance().ismHasCmkInfo() ) ? true : false;
    	if (mLastPreAdvModeStatus != bStatus){
			isMatchingCancel = false;
			mLastPreAdvModeStatus = bStatus;

			boolean ret = SmartPhonePFEventSender.instance().getHDMICertified();
			// Example: SPP, HDMI and CMK are present but not certified, so the matching loop
			// starts and stage two is skipped. After notifyHDMICertifiedStatus(true) calls back
			// in, the precondition is unchanged, so only stage two runs, now with param true.
			if(!ret && mService.mbNeedHDMIMatchingStatus){
				// The same monitor guards the matching runnable setting these fields to null, so
				// at most one matching thread is started.
				synchronized (mHDMIMatchingHandler) {
					if(mHDMICertifyThread==null){
						mHDMICertifyThread=new HandlerThread("HDMICertify");
						mHDMICertifyThread.start();
						mHDMICertifyHandler = new Handler(mHDMICertifyThread.getLooper());
						mHDMICertifyHandler.post(mHDMICertifyRunable);
					}
				}
				return;
			}

			// Builds flagged as third-party never switch screens here.
			if(!getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)){
	    		changeScreenByAdvanceState(bStatus, isChangScreen);
			}
    	}

		if ( mLastAdvModeStatus == param )
			return;
		mLastAdvModeStatus = param;

		// On mode loss, apps are told the vehicle is parked and braked, and every remote-control
		// listener is paused.
		if ( !mLastAdvModeStatus ) {
			mService.mbParkingProtect = true;
			SendParkingChange(true);
			SendParkingBrakeChange(true);
		}else {
			mService.mbParkingProtect = false;
		}

		if ( !mLastAdvModeStatus ) {
			mService.changeRemoteControlListenerToPause();
		}

        final RemoteCallbackList<IExtEventControl> callback = mService.getCallBack();

        //send broadcast
        synchronized (mCallBackLock) {
  	      final int N = callback.beginBroadcast();
  	      for (int i=0; i<N; i++) {
  	    	try {
  	    		if ( mLastAdvModeStatus ) {
  	    			ExtDeviceSpecInfoIner info = mService.getDeviceSpecInfo();
  	    			String packageNameString = (String) callback.getBroadcastCookie(i);
  	    			// info is the shared spec object, so setting mode 0 changes what
  	    			// getDeviceSpecInfo returns in the same call.
  	    			if ( (SmartPhonePFEventSender.getAccessorytype() == 2) && (checkAppModePermission(packageNameString, AppMode_ADVANCEDMODE_PERMISSION, AppMode_ADVANCEDMODE_METADATA) || isKeyboardApp(packageNameString))) {
  						info.setConnectedMode(0);
  	    				callback.getBroadcastItem(i).onStartAdvancedAppMode(mService.getDeviceSpecInfo());
  	    			}
  				} else {
  					String packageNameString= (String) callback.getBroadcastCookie(i);
						if ( (SmartPhonePFEventSender.getAccessorytype() == 2) &&  (checkAppModePermission(packageNameString, AppMode_ADVANCEDMODE_PERMISSION, AppMode_ADVANCEDMODE_METADATA) || isKeyboardApp(packageNameString))) {
							callback.getBroadcastItem(i).onStopAdvancedAppMode();
						}
				}
	    	  } catch (RemoteException e) {
				e.printStackTrace();
			}
  	      }
  	      callback.finishBroadcast();
        }

		if ( mLastAdvModeStatus ) {
			SendParkingChange(mService.mBooleanParkingInfo);
			SendParkingBrakeChange(mService.mBooleanParkingBrake);
		}

        // Mode loss clears the focus holder and both pair lists but leaves callBackList intact.
        if (!mLastAdvModeStatus) {
    		synchronized (mRemoteCtlCallBackLock) {
    			if(mService!=null){
	    			mService.currentRemoteControl = null;
	    			mService.callBack_AppFocus.clear();
	    			mService.callBack_RemoteCtrl.clear();
	    		}
				ExtScreenHelper.ExtLog_Debug("RML sendavanced mode false delete currentRemoteControl");
			}
    		startRemoteListenerHandle();
        }else{
    		stopRemoteListenerHandle();
    		ExtScreenHelper.ExtLog_Debug("RML sendavanced mode true stopRemoteListenerHandle");
    	}

		// The wake lock is taken only when the front app is third-party, and it is released on any
		// mode loss.
		if ( mLastAdvModeStatus ) {
			boolean is3rd = false;
			String topName = FrontAplMonitor.getForegroundTaskInfo();
			if(topName!="")
				is3rd = CertificationProtocolMachine.instance().is3rdpart(topName);

			if ( mWL == null ) {
				PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
				mWL = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			}
			if ( is3rd ) {
				if ( !mWL.isHeld() ) {
					mWL.acquire();
				}
			}
		} else {
			if ( mWL == null ) {
				PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
				mWL = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			}
			if ( mWL != null && mWL.isHeld() ) {
				mWL.release();
			}
		}
    }

    /**
     * AV control counterpart for accessory type 3, acting only on changes. Unlike sendAdvancedMode
     * it forces only the parking value, gives the current holder onStopFocus before clearing it,
     * leaves the pair lists intact, and checks the top task's package for the wake lock.
     */
    public void sendAvAppControlMode(boolean param,boolean isChangScreen) {

    	ExtScreenHelper.ExtLog_Debug("sendAdvancedMode "+param);

		if ( mLastAvAppControlModeStatus == param )
			return;

		mLastAvAppControlModeStatus = param;

		if ( !mLastAvAppControlModeStatus ) {
			mService.mbParkingProtect = true;
			SendParkingChange(true);
		}else {
			mService.mbParkingProtect = false;
		}

		if ( !mLastAvAppControlModeStatus ) {
    		synchronized (mRemoteCtlCallBackLock) {
    			if(mService!=null){
	    			if ( mService.currentRemoteControl != null ) {
	    				if ( mService.currentRemoteControl.callBack != null ) {
	    					try {
	    						mService.currentRemoteControl.callBack.onStopFocus();
	    					} catch (RemoteException e) {
	    						e.printStackTrace();
	    					}
	    				}
	    			}
		    		mService.currentRemoteControl = null;
		    	}
				ExtScreenHelper.ExtLog_Debug("ZZZ RML sendavanced mode false delete currentRemoteControl");
			}
    		startRemoteListenerHandle();
        }else{
    		stopRemoteListenerHandle();
    		ExtScreenHelper.ExtLog_Debug("ZZZ RML sendavanced mode true stopRemoteListenerHandle");
    	}

        final RemoteCallbackList<IExtEventControl> callback = mService.getCallBack();

        //send broadcast
        synchronized (mCallBackLock) {
  	      final int N = callback.beginBroadcast();
  	      for (int i=0; i<N; i++) {
  	    	try {
  	    		if ( mLastAvAppControlModeStatus ) {
  	    			ExtDeviceSpecInfoIner info = mService.getDeviceSpecInfo();
  	    			String packageNameString = (String) callback.getBroadcastCookie(i);
  	    			if ( (SmartPhonePFEventSender.getAccessorytype() == 3) && checkAppModePermission(packageNameString, AppMode_AVAPPCONTROLMODE_PERMISSION, AppMode_AVAPPCONTROLMODE_METADATA)) {
						info.setConnectedMode(1);
  	    				callback.getBroadcastItem(i).onStartAdvancedAppMode(info);
  	    			}
  				} else {
  					String packageNameString= (String) callback.getBroadcastCookie(i);
					if ( 	(SmartPhonePFEventSender.getAccessorytype() == 3) && checkAppModePermission(packageNameString, AppMode_AVAPPCONTROLMODE_PERMISSION, AppMode_AVAPPCONTROLMODE_METADATA)) {
						callback.getBroadcastItem(i).onStopAdvancedAppMode();
					}
				}
	    	  } catch (RemoteException e) {
				e.printStackTrace();
			}
  	      }
  	      callback.finishBroadcast();
        }

		if ( mLastAvAppControlModeStatus ) {
			SendParkingChange(mService.mBooleanParkingInfo);
		}

		if ( mLastAvAppControlModeStatus ) {
			boolean is3rd = false;
			RunningTaskInfo topTaskInfo = FrontAplMonitor.getTopTaskInfo(ExtBaseService.this);
			if(topTaskInfo != null)
				is3rd = CertificationProtocolMachine.instance().is3rdpart(topTaskInfo.topActivity.getPackageName());

			if ( mWL == null ) {
				PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
				mWL = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			}
			if ( is3rd ) {
				if ( !mWL.isHeld() ) {
					mWL.acquire();
				}
			}
		} else {
			if ( mWL == null ) {
				PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
				mWL = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			}
			if ( mWL != null && mWL.isHeld() ) {
				mWL.release();
			}
		}
    }

    /**
     * On Lollipop and later only this app's own package is handled, since getRunningTasks then
     * lists only the caller's tasks. If the package's process runs, the top activity of its task
     * is relaunched with reorder flags. Returns false when the process or task is absent or a
     * SecurityException is caught.
     */
    public boolean RunningTaskToForground(Context context,String pkgName){
		boolean isStartSuccess=false;
		if(pkgName==null)
			return isStartSuccess;

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP&&!pkgName.contentEquals(getPackageName()))
			return isStartSuccess;

		try{
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses(); 
	    	if(processes!=null){
	    		
	    		Iterator<RunningAppProcessInfo> it = processes.iterator();
	    		while(it.hasNext()){
	    			RunningAppProcessInfo processInfo = it.next();
	    			String processName = processInfo.processName;
	    			if(processName.equals(pkgName)){
	    				List<RunningTaskInfo>tasks = am.getRunningTasks(1000); 
	    				if(tasks==null)
	    					return isStartSuccess;
	    				Iterator<RunningTaskInfo>iterator = tasks.iterator();
	    				while(iterator.hasNext()){
	    					RunningTaskInfo task = iterator.next();
	    					String topPkgName = task.topActivity.getPackageName(); 
	    					if(processName.contentEquals(topPkgName)){
								Intent intent = new Intent();
								intent.setAction(task.topActivity.getPackageName());
								intent.setClassName(task.topActivity.getPackageName(), task.topActivity.getClassName());
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP
										|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(intent);
								isStartSuccess=true;
								break;
	    					}
	    				}
	    				if(isStartSuccess)
	    					break;
	    			}
	    		}
	    	}					
		}catch(SecurityException e){
			e.printStackTrace();
		}
    	return isStartSuccess;
    }

	/**
	 * True when this app is in front. Otherwise, when the debug third-party list is on, any
	 * package AplContentFilter returns counts; when it is off, a package counts only if the
	 * recommended list has it and its entry lacks the current device model.
	 */
	public boolean TopTaskis3rdApp(){
		String foreGroundName = FrontAplMonitor.getForegroundTaskInfo();
		boolean isOwn =(foreGroundName!="")?foreGroundName.equals(getPackageName()):false;
		boolean isFound = false;
		if(foreGroundName!=""){
			if(App_Debug_MainMenu.IsThirdPartyShow()){
				AplContentFilter filter=new AplContentFilter();
				List<Filter.PackageInfoWrap> list = filter.getPackageInfos(ExtBaseService.this);
				if(list!=null){
					for(int i=0;i<list.size();i++){
						if(list.get(i).packageInfo.packageName.equals(foreGroundName)){
							isFound=true;
							break;
						}
					}
				}
			}else{
				List<ImageAndText> list = ApplicationInfomation.access().loadAppList();
				for(int i=0;i<list.size();i++){
					if(foreGroundName.equals(list.get(i).getPackageName())&&!list.get(i).hasModel(FunctionSupport.pGetDeviceModelID())){
						isFound = true;
						break;
					}
				}
			}
		}
		return isFound||isOwn;
	}

	private HandlerThread mHDMICertifyThread = null;
	/**
	 * Matching loop, repeating every 500 ms. It ends itself, by setting the fields to null, once
	 * certified or when matching is no longer needed. Otherwise it shows or hides touchball by
	 * HDMI and SPP state, or hides it when the link drops while it is on top.
	 */
	private Runnable mHDMICertifyRunable=new Runnable(){
		@Override
		public void run(){
			ExtScreenHelper.ExtLog_Debug("service run hdmi thread!!");
			boolean ret = SmartPhonePFEventSender.instance().getHDMICertified();
			if( ret || !mService.mbNeedHDMIMatchingStatus){
				synchronized (mHDMIMatchingHandler) {
					mHDMICertifyHandler = null;
					mHDMICertifyThread = null;
				}
				return;
			}

			if(isNeedShowHDMICertify()){
				ret = (mService.HDMIState()&&mService.sppState())? true:false;
				if(ret){
					showHDMICertified(true);
				}else{
					showHDMICertified(false);
				}
			}else{
				boolean processing_touchball = false;
				RunningTaskInfo topTaskInfo = FrontAplMonitor.getTopTaskInfo(ExtBaseService.this);
		    	processing_touchball = (topTaskInfo!=null)?topTaskInfo.topActivity.getClassName().equals(touchball.class.getName()):false;
				ret = (mService.HDMIState()&&mService.sppState())? true:false;
				if(processing_touchball&&!ret){
					showHDMICertified(false);
				}
			}

			synchronized (mHDMIMatchingHandler) {
				if(mHDMICertifyHandler!=null)
			        mHDMICertifyHandler.postDelayed(mHDMICertifyRunable,500);
			}
		}
    };
	private Handler mHDMICertifyHandler = null;
	/**
	 * Showing needs a serial. A serial equal to the stored key certifies without any screen.
	 * Touchball already on top returns true as is. Otherwise touchball starts with the serial and
	 * a third-party flag. Hiding broadcasts SHOW_STATE false and the last third-party flag.
	 */
	public boolean showHDMICertified(boolean param){
		if(param){
			SharedPreferences preferences = getSharedPreferences("jp.appradio.extdevice.service.cmk", Context.MODE_PRIVATE);
			String original = preferences.getString("HMISerial_Key", null);
			String serialNum = mService.getCMKString();

			if (serialNum == null)
				return false;

			if(original != null && original.equals(serialNum)){
				SmartPhonePFEventSender.instance().setHDMICertified(true);
			}else{
				RunningTaskInfo topTaskInfo = FrontAplMonitor.getTopTaskInfo(ExtBaseService.this);
				String processName = FrontAplMonitor.getForegroundTaskInfo();
				boolean processing_touchball = false;
				processing_touchball = (topTaskInfo!=null)?topTaskInfo.topActivity.getClassName().equals(touchball.class.getName()):false;
				if(processing_touchball)
					return true;
				
				boolean isPackageName = (processName!="")?processName.equals(getPackageName()):false;
				mis3rdTask = (processName!="")?CertificationProtocolMachine.instance().is3rdpart(processName):false;
				mis3rdTask = mis3rdTask&&!isPackageName;

				Intent intent = new Intent(this, touchball.class);
				intent.putExtra("HMISerial_Key", serialNum);
				intent.putExtra("TOPAPP_3RD", mis3rdTask);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
						Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

			return true;
		}else{
			Intent intent = new Intent();
			intent.setAction("jp.selvedex.mbg.appradio.AppRadioLauncher.app.touchball");
			intent.putExtra("SHOW_STATE", false);
			intent.putExtra("TOPAPP_3RD", mis3rdTask);
			sendBroadcast(intent);
			return false;
		}
	}
	/**
	 * Uses RGB_565 only for opaque drawables, since they need no alpha. The bitmap is cleared to
	 * transparent, then the drawable is scaled to fill the requested size.
	 */
	public Bitmap drawableToBitmap(Drawable drawable,int width,int height) 
	{ 
		Bitmap bitmap = Bitmap.createBitmap( 
		width, 
		height, 
		drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);
		bitmap.eraseColor(0);
		Canvas canvas = new Canvas(bitmap); 
		drawable.setBounds(0, 0, width, height); 
		drawable.draw(canvas); 
		return bitmap; 
	}

    public static void cleanExitAplCallback(String exitPkgName){
    	if(mService==null)
    		return;
    	try {
			mService.removeCallbackofExitProcess(exitPkgName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

    public static void changeCallbackOrder(String topRemoteControlApp){
    	if(mService==null)
    		return;
    	mService.changeCallbackPairOrder(topRemoteControlApp);
    }
    
    public static int AddRecToAppTokenList(String packagename){
    	if(mService==null)
    		return 0;
    	return mService.AddRecToAppTokenList(packagename);
    }
    public static int GetPlayStatus(String packagename){
    	if(mService==null)
    		return 0;
    	return mService.GetPlayStatus(packagename);
    }

    /**
     * While SPP is down the invalid record is purged at once. While connected it stays, so its id
     * is not reused.
     */
    public static void DeleteRecFromAppTokenList(String packagename){
    	if(mService==null)
    		return;
    	mService.DeleteRecFromAppTokenList(packagename);
    	if(!mService.sppState())
    		mService.refreshAppTokenList();
    }
 
    public static String getFocusAppName(){
    	if(mService==null)
    		return null;
    	return mService.getFocusAppName();
    }

    public static int getImageDataToken(){
    	synchronized(mAppImageDataLock){
    		return mImageData.mAppToken;
    	}
    }

    public static int getImageDataIndex(){
    	synchronized(mAppImageDataLock){
    		return mImageData.mDataIndex;
    	}
    }

    /**
     * Returns the chunk at the current index. Example: 1300 bytes give 512 bytes at index 0, 512
     * at 1, 276 at 2, and null at 3.
     */
    public static byte[] getImageDatabyte(){
    	synchronized(mAppImageDataLock){
    		byte [] sendbyte;
    		int leftsize = mImageData.mImageData.length > mImageData.mDataIndex * 512 ? (mImageData.mImageData.length - mImageData.mDataIndex * 512) : 0;
    		if (leftsize <= 0)
    			return null;

    		if (leftsize > 512)
    			leftsize = 512;

    		sendbyte = new byte[leftsize];
    		System.arraycopy(mImageData.mImageData, mImageData.mDataIndex*512, sendbyte, 0, leftsize);

    		return sendbyte;
    	}
    }

	/**
	 * Records that display info arrived, then recomputes advanced mode with a screen switch.
	 */
	@Override
	public void onRemoteDisplayInfo() {
		SmartPhonePFEventSender.instance().setDisplayInfoHas( true );
		boolean ret = SmartPhonePFEventSender.instance().getHDMICertified();
		mService.setAdvancedMode((mService.HDMIState()&&mService.sppState()&&ret));
		sendAdvancedMode(mService.advancedMode(),true);
	}

	@Override
	public void onRemoteAppNameInfo( int app_token) {
		try {
			mService.sendAppNameByToken(app_token);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRemotePackageNameInfo( int app_token) {
		try {
			mService.sendPackageNameByToken(app_token);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards only to the current focus holder, when it supports metadata or AV control mode is
	 * on; otherwise the unit gets error (1, 0). With no holder, nothing is sent.
	 */
	@Override
	public void onRemoteTrackInfoSettingRequest( byte[] trackInfo) {
    		if ( mService != null && mService.currentRemoteControl != null ) {
	    		if(mService.currentRemoteControl.callBack != null ){
		    		try {
	    				boolean isMetadataSupport = mService.isMetadataSurpport(mService.currentRemoteControl.pkgName);
		    			if (isMetadataSupport)
		    				mService.currentRemoteControl.callBack.onReceiveTrackInfoSettingRequest(trackInfo);
		    			else if (mService.getAvAppControlMode())
		    				mService.currentRemoteControl.callBack.onReceiveTrackInfoSettingRequest(trackInfo);	
		    			else
		    				SmartPhonePFEventSender.instance().sendGetTrackErrorNotification(1, 0);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
			    }
    		}
	}

	@Override
	public void onRemoteTrackInfoRequest( byte trackInfoId, byte[] trackInfo) {
	    	if ( mService != null && mService.currentRemoteControl != null ) {
	    		if(mService.currentRemoteControl.callBack != null ) {
		    		try {
	    				boolean isMetadataSupport = mService.isMetadataSurpport(mService.currentRemoteControl.pkgName);
		    			if (isMetadataSupport)
		    				mService.currentRemoteControl.callBack.onReceiveTrackInfoRequest(trackInfoId, trackInfo);
		    			else if (mService.getAvAppControlMode())
		    				mService.currentRemoteControl.callBack.onReceiveTrackInfoRequest(trackInfoId, trackInfo);	
		    			else
		    				SmartPhonePFEventSender.instance().sendGetTrackErrorNotification(trackInfoId, -1);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
	    		}
	    	}
	}
	
	/**
	 * Marks certification directly; AV control mode then needs only SPP and the spec info.
	 */
	@Override
	public void onRemoteAvAppControlMode() {
		SmartPhonePFEventSender.instance().setHDMICertified( true );
		mService.setAvAppControlMode( mService.sppState() && SmartPhonePFEventSender.instance().hasSpecInfo());
		sendAvAppControlMode( mService.getAvAppControlMode(), false );
	}

	@Override
	public void onRemoteInitialStartApplicationinfo(int result){
		if(mService!=null){
			try {
				mService.sendInitialStartApplicationinfoReply(result);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}
	
	@Override
	public void onRemoteInitialEndApplicationinfo(int result){
		if(mService!=null){
			try {
				mService.sendInitialEndApplicationinfoReply(result);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRemoteVRRecognition(boolean bVRRecognition) {

		// If VR becomes unavailable while a start is pending, a stop request is sent before the
		// state update.
		if(!bVRRecognition&&mService.mBooleanVRState){
			try {
				if (mService.mIsStartVR)
					mService.startVRRecognition(0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// Only changes are stored, and they are broadcast only in advanced mode.
		if(!mService.isVRStateInfoChange(bVRRecognition))
			return;

		mService.mBooleanVRState = bVRRecognition;
		mService.mbValidVRStateInfo=true;

		if(!mService.advancedMode())
			return;

		ExtScreenHelper.ExtLog_Debug("onRemoteVRRecognition bVRRecognition:"+bVRRecognition);
		
		RemoteCallbackList<IExtEventControl> callback =mService.getCallBack();
		synchronized (mCallBackLock) {
			final int N = callback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callback.getBroadcastItem(i).onBooleanReceiveVRStateInfo(bVRRecognition);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callback.finishBroadcast();	
		}
	}

	@Override
	public void onRemoteRequestSmartPhoneStatus(){
		startSendSmartPhoneStatus();
	}

	@Override
	public void onRemoteVRReply(int requstToken,int exeResult) {
		// The reply cancels the VR retry loop before it is forwarded to every callback.
		ExtScreenHelper.ExtLog_Debug("onRemoteVRReply result:"+exeResult);
		mService.stopVRRequestCheckHandle();
		RemoteCallbackList<IExtEventControl> callback =mService.getCallBack();
		synchronized (mCallBackLock) {
			final int N = callback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callback.getBroadcastItem(i).onReceiveVRReply(requstToken,exeResult);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callback.finishBroadcast();	
		}
	}

	@Override
	public void onReceiveVRTerminate(){
		ExtScreenHelper.ExtLog_Debug("onReceiveVRTerminate");
		RemoteCallbackList<IExtEventControl> callback =mService.getCallBack();
		synchronized (mCallBackLock) {
			final int N = callback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callback.getBroadcastItem(i).onReceiveVRTerminate();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callback.finishBroadcast();	
		}
	}

	/**
	 * Same change-only rule as parking: stored always, broadcast only in advanced mode.
	 */
	@Override
	public void onRemoteParkingBrakeInfo(boolean bParkingBrakeInfo){
		if(!mService.isParkingBrakeInfoChange(bParkingBrakeInfo))
			return;

		mService.mBooleanParkingBrake = bParkingBrakeInfo;
		mService.mbValidParkingBrakeInfo = true;

		if(!mService.advancedMode())
			return;

		RemoteCallbackList<IExtEventControl> callback =mService.getCallBack();
		synchronized (mCallBackLock) {
			final int N = callback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callback.getBroadcastItem(i).onReceiveParkingSwitch(bParkingBrakeInfo);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callback.finishBroadcast();	
		}
	}

	@Override
	public void onReceiveCanBusData(byte[] canBusData){

		RemoteCallbackList<IExtEventControl> callback = mService.getCallBack();
		synchronized (mCallBackLock) {
			final int N = callback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callback.getBroadcastItem(i).onReceiveSpecificData(canBusData);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callback.finishBroadcast();
		}
	}

	/**
	 * Type 2 needs HDMI and acts only when this app is not already in front: it brings this app's
	 * task forward or opens the launcher or OpeningActivity. Other types open the media player
	 * package, or reply error (0, 2) when it is not installed.
	 */
	@Override
	public void onRemoteApps() {
		if ( SmartPhonePFEventSender.getAccessorytype() == 2 ) {
			if(!mService.HDMIState())
				return;

			if(mFrontAplMonitor.isFrontApl(getPackageName()))
				return;

			if(TopTaskis3rdApp()){

				if(!RunningTaskToForground(ExtBaseService.this,getPackageName())){
					SharedPreferences preferences = getSharedPreferences("setting_infos",Context.MODE_PRIVATE);
					SharedPreferences.Editor editer = preferences.edit();
					editer.putBoolean("Launcher", true);
					editer.apply();

					if(mService.advancedMode()){
						Intent opening = new Intent(this, OpeningActivity.class);
						opening.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP
								|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(opening);
						
					}else{
						mService.startApl(getPackageName(), null);
					}								
				}
				
			}else{

		        SharedPreferences preferences = getSharedPreferences("setting_infos",Context.MODE_PRIVATE);
				SharedPreferences.Editor editer = preferences.edit();
				editer.putBoolean("onRemoteApps", true);
				editer.apply();
				if(mService.advancedMode()){
					Intent opening = new Intent(this, OpeningActivity.class);
					opening.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP
							|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(opening);
				}else{
					mService.startApl(getPackageName(), null);
				}

			}
		}else{
			
			if (!checkApkExist(MediaPlayerName)) {
				SmartPhonePFEventSender.instance().sendErrorReply(0,2);
				return;
			}
			if(!RunningTaskToForground(ExtBaseService.this,MediaPlayerName))
				mService.startApl(MediaPlayerName, null);
		}
	}

	public boolean checkApkExist(String packageName){
		PackageInfo info=null;
		try {
			info=getPackageManager().getPackageInfo(packageName,0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return info!=null;
	}

	/**
	 * The granted permission wins. Otherwise the metadata boolean decides, and an unknown package
	 * or missing metadata yields false.
	 */
	public boolean checkAppModePermission(String pkgName, String permission, String metaDataKey){
		PackageManager pm = getPackageManager();
		boolean ret;
		if(pm.checkPermission(permission, pkgName)==PackageManager.PERMISSION_GRANTED){
			ret = true;
		}else{
			ApplicationInfo appInfo;
			try {
				appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				appInfo = null;
			}
			ret = (appInfo!=null&&appInfo.metaData!=null)?appInfo.metaData.getBoolean(metaDataKey):false;
		}
		return ret;
	}

	/**
	 * An uninstalled package gets error reply (1, 2); otherwise a running task is brought forward
	 * or the package is launched.
	 */
	@Override
	public void onRemoteAppsPackageName (String pkgName) {
		if (pkgName == null)
			return;

		if (!checkApkExist(pkgName)) {
			SmartPhonePFEventSender.instance().sendErrorReply(1,2);
			return;
		}

		if (!RunningTaskToForground(ExtBaseService.this,pkgName))
			mService.startApl(pkgName, null);
	}

	@Override
	public void onRemoteAppsAppToken (int appToken) {

		// Tokens start at 1, so 0 and negative values are ignored. The lookup also matches invalid
		// records, and the install check then catches uninstalled packages with reply (2, 2).
		if(appToken<=0)
			return;

		String pkgName = mService.getAppPackageNameByAppToken(appToken);
		if(pkgName==null)
			return;

		if (!checkApkExist(pkgName)) {
			SmartPhonePFEventSender.instance().sendErrorReply(2,2);
			return;
		}

		if (!RunningTaskToForground(ExtBaseService.this,pkgName))
			mService.startApl(pkgName, null);
	}

	/**
	 * Remote-control events go only to the current focus holder and are dropped when none exists.
	 */
	@Override
	public void onRemoteCtrlInfo(int rcEvent) {
		try {
			if (mService != null) {
				if(mService.currentRemoteControl != null){
					if (mService.currentRemoteControl.callBack != null)
						mService.currentRemoteControl.callBack.onReceiveRemoteCtrl(
								rcEvent);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		ExtScreenHelper.ExtLog_Debug("onRemoteCtrlInfo:" + rcEvent);
	}

	@Override
	public void onReveiceInfo(byte[] info) {
		RemoteCallbackList<IExtEventControl> callback =mService.getCallBack();
		synchronized (mCallBackLock) {
			final int N = callback.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callback.getBroadcastItem(i).onReceiveInfo(info);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callback.finishBroadcast();
		}
	}

	/**
	 * Copies the unit's fields into the shared spec object (connected mode is not copied),
	 * persists the device ID, and recomputes the mode for this accessory type.
	 */
	@Override
	public void onRemoteProductSpecInfo(ExtDeviceSpecInfoIner mSpec3) {
		ExtDeviceSpecInfoIner mSpec2=mService.getDeviceSpecInfo();
		mSpec2.setExtDeviceID(mSpec3.getExtDeviceID());
		mSpec2.setLocationDevice(mSpec3.getLocationDevice());
		mSpec2.setPointerNum(mSpec3.getPointerNum());
		mSpec2.setRemoteController(mSpec3.getRemoteController());
		mSpec2.setCanBusController(mSpec3.getCanBusController());
		
		SharedPreferences.Editor editor = getSharedPreferences(SharedPreferenceDeviceType,Context.MODE_PRIVATE).edit();
		editor.putInt(NaviType, mSpec3.getExtDeviceID());
		editor.apply();

		SmartPhonePFEventSender.instance().setSpecInfoHas(true);
		
		if ( SmartPhonePFEventSender.getAccessorytype() == 3 ) {
			mService.setAvAppControlMode( mService.sppState() && SmartPhonePFEventSender.instance().hasSpecInfo() );
			sendAvAppControlMode( mService.getAvAppControlMode(), false );
		} else if ( SmartPhonePFEventSender.getAccessorytype() == 2 ) {
			boolean ret = SmartPhonePFEventSender.instance().getHDMICertified();
			mService.setAdvancedMode((mService.HDMIState()&&mService.sppState()&&ret));
			sendAdvancedMode(mService.advancedMode(),true);
		}
		ExtScreenHelper.ExtLog_Debug("getExtDeviceID:"+mSpec2.getExtDeviceID()+
				"getLocationDevice:"+mSpec2.getLocationDevice()+
				"getPointerNum:"+mSpec2.getPointerNum()+
				"getRemoteController:"+mSpec2.getRemoteController());
	}

	@Override
	public void onRemoteHDMISerialId(String HDMISerialId) {
		
		// An empty serial certifies directly and returns without setting the CMK flag or
		// recomputing the mode.
		if (HDMISerialId.equals("")){
			SmartPhonePFEventSender.instance().setHDMICertified( true );
			return;
		}
		
		// Serials arriving while advanced mode is already on are ignored.
		if (mService.advancedMode()) {
			return;
		}

		SmartPhonePFEventSender.instance().setmHasCmkInfo(true);
		mService.setCMKString(HDMISerialId);
        SharedPreferences preferences = getSharedPreferences("jp.appradio.extdevice.service.cmk", Context.MODE_PRIVATE);
		String original = preferences.getString("HMISerial_Key", null);

		// A serial matching the stored key certifies and answers true; any other serial answers
		// false and clears certification.
		if (HDMISerialId != null && original != null && original.equals(HDMISerialId)) {
			SmartPhonePFEventSender.instance().setHDMICertified(true);
			SmartPhonePFEventSender.instance().sendCMKRespondResult(true);
		}else {
			SmartPhonePFEventSender.instance().sendCMKRespondResult(false);
			SmartPhonePFEventSender.instance().setHDMICertified(false);
		}

		boolean ret = SmartPhonePFEventSender.instance().getHDMICertified();
		if (!mService.advancedMode()) {
			mService.setAdvancedMode((mService.HDMIState() && mService.sppState() && ret));
			sendAdvancedMode(mService.advancedMode(),true);
		}
	}

	/**
	 * Checks run in order, each answering with its own code: 2 unknown or uninstalled app, 4 color
	 * format other than 16, 3 picture format other than 18, 5 width too large, 6 height too large,
	 * 1 transfer busy. Then 255 if rendering failed, or 0 with the byte length, after which
	 * RunableRetry 8 waits 5 s for the transfer start.
	 */
	@Override
	public void onRemoteDataAcquision(final int app_token,int ColorFormat, final int pictureFormat, final int Width, final int Height) {
		ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataAcquision appToken:"+app_token+",width:"+Width+",height:"+Height);
		String packageName=mService.getAppPkgName(app_token);
		if(packageName==null||!checkApkExist(packageName)){
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(app_token,2,0);
	    		}
	    	});
			return;
		}

		if(ColorFormat != 16){
	    		mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(app_token,4,0);
	    		}
	    	});
			return;
		}

		if(pictureFormat != 18 /*PNG*/){
	    		mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(app_token,3,0);
	    		}
	    	});
			return;
		}

		if(Width>image_width_max){
	    		mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(app_token,5,0);
	    		}
	    	});
			return;
		}

		if(Height >image_height_max){
	    		mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(app_token,6,0);
	    		}
	    	});
			return;
		}

		synchronized (mAppImageDataLock) {
			if(mImageData.mIsSending){
	    		mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(app_token,1,0);
	    		}
	    	});
			return;
			}		

			// A fresh image restarts the chunk index at 0 and is tied to this token.
			mImageData.mImageData=getAppImage(packageName, pictureFormat, Width, Height);
			mImageData.mDataIndex=0;
			mImageData.mIsSending=false;
			mImageData.mAppToken= app_token;
		}

		if(mImageData.mImageData==null){
	    	mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(app_token,255,0);
	    		}
	    	});
		}else{
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(app_token,0,mImageData.mImageData.length);
	    		}
	    	});
			RunableRetry.PushRunable(8);
			RunableRetry.StartRunable(8,IMAGE_Data_Acquisition_Start_Reply_Timer);
		}
	}
	/**
	 * Stops the acquisition timer. Error paths answer end code 1, arm RunableRetry 10 and reset
	 * the index. Otherwise the chunk at the current index (0 after acquisition) is sent, the
	 * transfer is marked busy and RunableRetry 9 waits for the acknowledgement.
	 */
	@Override
	public void onRemoteDataTransferStart(final int app_token) {
		ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferStart appToken:"+app_token);
		RunableRetry.stopRunable(8,1);

		String packageName=mService.getAppPkgName(app_token);
		if(packageName==null||!checkApkExist(packageName)){
		mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataTransferEnd(app_token,1);
				}});
				RunableRetry.PushRunable(10);
				RunableRetry.StartRunable(10,IMAGE_Data_Common_Timer);
				resetSendingStatus();
			return;
		}
		int byteLen = 0;

		synchronized (mAppImageDataLock) {
			if(mImageData.mImageData==null||mImageData.mImageData.length==0){
				mSerializeThread.getHandler().post(new Runnable() {
					@Override
					public void run() {
						SmartPhonePFEventSender.instance().sendAppImageDataTransferEnd(app_token,1);
					}});
				RunableRetry.PushRunable(10);
				RunableRetry.StartRunable(10,IMAGE_Data_Common_Timer);
				
				mImageData.mDataIndex=0;
				mImageData.mIsSending=false;
				return;
			}
			byteLen = mImageData.mImageData.length > mImageData.mDataIndex * 512 ? (mImageData.mImageData.length - mImageData.mDataIndex * 512) : 0;
			if(byteLen<=0){
				ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferStart error leftsz:"+byteLen);
				mSerializeThread.getHandler().post(new Runnable() {
					@Override
					public void run() {
						SmartPhonePFEventSender.instance().sendAppImageDataTransferEnd(app_token,1);
					}});
				RunableRetry.PushRunable(10);
				RunableRetry.StartRunable(10,IMAGE_Data_Common_Timer);
				
				mImageData.mDataIndex=0;
				mImageData.mIsSending=false;
				return;
			}
			mImageData.mIsSending=true;

			if(byteLen>512)
				byteLen=512;

			final byte [] sendbyte=new byte[byteLen];
			System.arraycopy(mImageData.mImageData, mImageData.mDataIndex*512, sendbyte, 0, byteLen);
			
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataTransfer(app_token,mImageData.mDataIndex , sendbyte);
				}
			});
		}
		RunableRetry.PushRunable(9);
		RunableRetry.StartRunable(9,IMAGE_Data_Common_Timer);
	}

    /**
     * Keeps the image bytes and token; only the busy flag and chunk position are reset.
     */
    public static void resetSendingStatus(){
    ExtScreenHelper.ExtLog_Debug("AppImage resetSendingStatus");
		synchronized (mAppImageDataLock) {
			mImageData.mIsSending=false;
			mImageData.mDataIndex=0;
		}

    }

    /**
     * Stops all three image retry timers: acquisition (8), chunk (9) and end (10).
     */
    public static void stopAppImageTimer(){
    	ExtScreenHelper.ExtLog_Debug("AppImage stopAppImageTimer");
    	RunableRetry.stopRunable(8,1);
		RunableRetry.stopRunable(9,1);
		RunableRetry.stopRunable(10,1);
	}
 
	/**
	 * Each acknowledgement advances the service's own index by one chunk. Example with 1300 bytes:
	 * start sent chunk 0; reply one sends bytes 512 to 1023; reply two sends bytes 1024 to 1299;
	 * reply three finds 3 × 512 = 1536 ≥ 1300, so end code 0 is sent.
	 */
	@Override
	public void onRemoteDataTransferReply(final int app_token,int dataIndex) {
		ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferReply appToken:"+app_token+",dataindex:"+dataIndex);
		RunableRetry.stopRunable(9,1);
		String packageName=mService.getAppPkgName(app_token);
		if(packageName==null||!checkApkExist(packageName)){
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataTransferEnd(app_token,1);
				}});
				RunableRetry.PushRunable(10);
				RunableRetry.StartRunable(10,IMAGE_Data_Common_Timer);
				resetSendingStatus();
			return;
		}

		synchronized (mAppImageDataLock) {
			if(mImageData.mImageData==null||mImageData.mImageData.length==0){
				mSerializeThread.getHandler().post(new Runnable() {
					@Override
					public void run() {
						SmartPhonePFEventSender.instance().sendAppImageDataTransferEnd(app_token,1);
					}});
				RunableRetry.PushRunable(10);
				RunableRetry.StartRunable(10,IMAGE_Data_Common_Timer);
				mImageData.mDataIndex=0;
				mImageData.mIsSending=false;

				ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferReply mImageData error.");
				return;
			}

			mImageData.mDataIndex++;
			// all chunks have been sent
			if(mImageData.mDataIndex*512>=mImageData.mImageData.length){
				mImageData.mIsSending=false;
				mSerializeThread.getHandler().post(new Runnable() {
					@Override
					public void run() {
						SmartPhonePFEventSender.instance().sendAppImageDataTransferEnd(app_token,0);
					}});
				RunableRetry.PushRunable(9);
				RunableRetry.StartRunable(9,IMAGE_Data_Common_Timer);
				return;
			}

			int byteLen = mImageData.mImageData.length > mImageData.mDataIndex * 512 ? (mImageData.mImageData.length - mImageData.mDataIndex * 512) : 0;
			if(byteLen<=0){
				ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferReply error leftsz:"+byteLen);
				mImageData.mIsSending=false;
				return;
			}

			if(byteLen>512)
				byteLen=512;

			final byte [] sendbyte=new byte[byteLen];
			System.arraycopy(mImageData.mImageData, mImageData.mDataIndex*512, sendbyte, 0, byteLen);
			// The index is captured here so the posted send uses the chunk's own index, not a
			// later value.
			final int sendIndex=mImageData.mDataIndex;
			mSerializeThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					SmartPhonePFEventSender.instance().sendAppImageDataTransfer(app_token,sendIndex, sendbyte);
				}
			});
		}
		RunableRetry.PushRunable(9);
		RunableRetry.StartRunable(9,IMAGE_Data_Common_Timer);
	}

	/**
	 * The unit's final acknowledgement stops every image timer and frees the transfer slot.
	 */
	@Override
	public void onRemoteDataTransferEndReply(int app_token) {
		ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferEndReply appToken:"+app_token);

		stopAppImageTimer();
		resetSendingStatus();
	}
	/**
	 * The cancel reply is queued and the timers stopped under the image lock, so no chunk handler
	 * sees a half-reset state.
	 */
	@Override
	public void onRemoteDataTransferCancel(final int app_token) {
		ExtScreenHelper.ExtLog_Debug("AppImage onRemoteDataTransferCancel appToken:"+app_token);
		synchronized(mAppImageDataLock){
			mSerializeThread.getHandler().post(new Runnable(){
	    		@Override
	    		public void run(){
	    			SmartPhonePFEventSender.instance().sendAppImageDataTransferCancelReply(app_token);
	    		}});
			stopAppImageTimer();
			mImageData.mDataIndex=0;
			mImageData.mIsSending=false;
		}
	}

	/**
	 * One shared transfer state for the whole process, so only one icon is sent at a time;
	 * mIsSending refuses a second acquisition.
	 */
	private static class AppImageData
	{
		private byte[] mImageData=null;
		private int mDataIndex=0;
		private boolean mIsSending=false;
		private int mAppToken=0;
	}
	static AppImageData mImageData=new AppImageData();

	/**
	 * Renders the package icon at the requested size and compresses it as PNG (PNG ignores the
	 * quality value). Returns null for oversize requests, unknown packages or formats other than
	 * 18.
	 */
	public byte[] getAppImage(String name, int param, int param1, int param2){
		byte[] ret=null;

		final String packageName=name;
		final int pictureFormat= param;
		final int width= param1;
		final int height=param2;

		if(width>image_width_max||height>image_height_max)
			return ret;
		ExtScreenHelper.ExtLog_Debug("AppImage getAppImage packageName:"+packageName);

		 PackageManager pm = getPackageManager();  
		 ByteArrayOutputStream	baos = null;
		try {  
		
			Drawable icon = pm.getApplicationIcon(packageName);
			if (null == icon)
				return ret;

			Bitmap bitmap=drawableToBitmap(icon,width,height);
			baos = new ByteArrayOutputStream();  
			if(pictureFormat != 18/*PNG*/)
				return null;
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);    
			bitmap.recycle();    
			ret = baos.toByteArray();              
			ExtScreenHelper.ExtLog_Debug("AppImage getAppImage len:"+ret.length);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();  
		}finally{
			if(baos!=null){
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

}
