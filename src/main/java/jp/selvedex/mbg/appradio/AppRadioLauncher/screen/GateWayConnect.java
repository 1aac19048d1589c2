/*
 * Serves as the launcher's start screen. In advanced mode it redirects to OpeningActivity;
 * otherwise it inflates a layout chosen by screen resolution, starts PioneerKit and AAM2Kit once
 * per process, restores the region and wires the Setting, CompatibleApps and hidden debug buttons.
 * It then runs a startup dialog chain in a fixed order: permissions, data upload, keyboard
 * install, keyboard enable, keyboard default, line pop-up, usage stats, launched-through,
 * Bluetooth info. onCreate shows only the first dialog that applies, and each dialog's button,
 * dismiss or cancel handler re-tests the later predicates to pick the next one. Static fields
 * (mGateWayConnect, misGateWayConect, bGotoMain, bShowMatchingMsg, mProgress) let static helpers
 * and setters reach the resumed instance and the shared progress dialog. Bluetooth broadcasts and
 * the SPP/AAM2 handle callbacks all end in setConnectStatus, which redraws the connection icon.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import java.util.Timer;
import java.util.TimerTask;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2Kit;
import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.AplContentFilter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AAM2RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.SNS.SNSSetting;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.appradio.recommend.CategoryListLocal;
import jp.selvedex.mbg.appradio.recommend.Recommend;
import jp.selvedex.mbg.pioneerkit.ExtDeviceServiceIF;
import jp.selvedex.mbg.pioneerkit.PioneerKit;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class GateWayConnect extends BaseActivity {

	/**
	 * Ids passed to showDialog. The Activity creates a managed dialog once per id and reuses it,
	 * so the listeners that onCreateDialog and createConfirmDialog attach are set only the first
	 * time each id is shown.
	 */
	public static final int DIALOG_CONFIRM_EXIT = 0;
	public static final int DIALOG_CONFIRM_BTConnect = 2;
	public static final int DIALOG_MATCHING_MSG = 3;
	public static final int DIALOG_VK_INSTALL = 4;
	public static final int DIALOG_VK_TOSETTING = 5;
	public static final int DIALOG_VK_DEFAULT_ENABLE = 6;
	public static final int DIALOG_DATA_UPLOAD_CAUTION = 8;
	public static final int DIALOG_LINE_POP_UP = 9;
	public static final int DIALOG_LAUNCHED_THROUGH = 10;
    public static final int DIALOG_USAGE_STATS_SETTING = 11;
    public static final int DIALOG_PERMISSION_REQUEST = 12;


	/**
	 * Request code for CategoryListLocal. When it returns, onActivityResult clears mIsShowedBTInfo
	 * and calls showBTInfo again.
	 */
	private static final int START_RECOMMAND = 3;

	/**
	 * Request code for BTDialog, started by showBTInfo. Its result only clears mIsShowedBTInfo so
	 * the Bluetooth info can be shown again later.
	 */
	private static final int START_BT_SETTING_DIALOG = 4;

	/**
	 * Request code for the system enable-Bluetooth prompt that showBTInfo starts when the adapter
	 * is off.
	 */
	private static final int REQUEST_ENABLE_BT = 0x00FF03;
	/**
	 * Request codes passed with the store search and input-method settings intents started from
	 * the keyboard dialogs.
	 */
	private static final int MOVE_TO_KEYBOARD_INSTALL_SEARCH = 1;
	private static final int MOVE_TO_KEYBOARD_SETTING = 2;
	/**
	 * Keyboard package names. checkATOKExist and checkATOKList accept them only at versionName
	 * JustSystem_BaseVer or later.
	 */
	private static final String JustSystem_ATOK = "com.justsystems.atokmobile.service";
	private static final String JustSystem_ATOK_MTV = "com.justsystems.atokmobile.mtv.service";
	private static final String JustSystem_ATOK_MV = "com.justsystems.atokmobile.mv.service";
	private static final String JustSystem_ATOK_PV = "com.justsystems.atokmobile.pv.service";
	private static final String JustSystem_ATOK_TV = "com.justsystems.atokmobile.tv.service";
	/**
	 * Minimum keyboard version. It is compared part by part through compareVersion, so "1.10.0"
	 * passes and "1.3.9" does not.
	 */
	private static final String JustSystem_BaseVer = "1.4.0";
	
	/**
	 * Keyboard package names. They are checked for installation with checkApkExist and matched as
	 * substrings of the ENABLED_INPUT_METHODS and DEFAULT_INPUT_METHOD secure settings strings.
	 */
	private static final String LinkWithVKName = "jp.selvedex.linkwithkeyboard.pb.atok";
	private static final String CarVKName = "jp.selvedex.mbg.appradio.carkeyboard";

	/**
	 * Request code whose result dismisses mCompatibleConfirmDialog (when mIsShowRegionDialog is
	 * set) and then calls showBTInfo.
	 */
	private static final int MOVE_TO_COMPATIBLE = 0;


	/**
	 * Key in the "setting_infos" preferences. onRequestPermissionsResult stores true there when
	 * the storage permission was denied and false when it was granted.
	 */
	private static final String WRITE_EXTERNAL_STORAGE_PERMISSION = "WRITE_EXTERNAL_STORAGE";

	/**
	 * Connection states matched against getSppState and getAAM2SppState in setConnectStatus. Any
	 * other value falls to that method's default icon.
	 */
	public static final int STATE_NONE = 65280;
	public static final int STATE_ACCEPT = 65281;
	public static final int STATE_CONNECTING = 65282;
	public static final int STATE_CONNECTED = 65283;
	public static final int STATE_EXCEPTION = 65284;
	/**
	 * Boolean intent extra. When it is true, onCreate forwards to OpeningActivity and finishes
	 * before any layout is set.
	 */
	public static final String IsAdVancedMode = "IsAdVancedMode";

	private AplContentFilter mContentFilter;
	protected IntentFilter mFilter;
	protected BroadcastReceiver mReceiver;
	String START_SETTING = "START_SETTING";

	private int mState = STATE_NONE;

	private TextView recommText = null;

	/**
	 * resultCode that the request code 23 result must carry before the discovery progress dialog
	 * is shown.
	 */
	private int BT_RESULT_OK = 120;

	/**
	 * Static guard so that startPioneerKit and stopPioneerKit each act once per start/stop cycle
	 * in the process, however many instances of this activity are created.
	 */
	private static boolean mbStartPioneerkit = false;

	/**
	 * Set only when onResume reaches its last branch, where no redirect happens. Until then the
	 * Bluetooth receiver ignores adapter on/off events apart from starting SPP.
	 */
	private boolean mIsInitialized = false;
	/**
	 * Progress through the hidden debug tap sequence. Btn_debug_01 moves it from an even count to
	 * the next, and Btn_debug_02 from an odd count. Any out-of-order tap resets it to 0.
	 */
	private int mDebugCount = 0;
	private boolean mIsShowedVerUp = false;
	private boolean mIsShowedBTInfo = false;
	/**
	 * Set true by the keyboard dialogs' show listeners and by showMessage, and set false by their
	 * dismiss listeners.
	 */
	private boolean mIsShowVKDialog = false;
	/**
	 * isNeedShowBTInfo returns the negation of this flag, and onActivityResult reads it before
	 * dismissing mCompatibleConfirmDialog.
	 */
	private boolean mIsShowRegionDialog = false;
	/**
	 * Tracks whether the line pop-up dialog is on screen; its show and dismiss listeners toggle
	 * it.
	 */
	private boolean mIsLinePopUpDialogShow = false;
	/**
	 * Results of the last showMessage scan: whether a supported keyboard is installed and whether
	 * it is in the enabled input-method list.
	 */
	private boolean mhasInstall = false;
	private boolean mIsVKEnable = false;

	/**
	 * The instance that the static checkPageShow acts on. onCreate and onResume set it and onPause
	 * clears it. misGateWayConect is true only from the normal end of onResume until onPause.
	 */
	private static GateWayConnect mGateWayConnect = null;
	private static boolean misGateWayConect = false;
	static final String PREFERENCES_FIRST_START = "firststart";
	/**
	 * Key in "setting_infos" written by the launched-through checkbox.
	 * isLaunchedThroughDialogNeedShow reads the same key through a literal string.
	 */
	static final String PREFERENCES_LAUNCHED_THOUGH = "launchedthrough";

	/**
	 * Set from outside through setbShowMatchingMsg. onResume shows the matching message once and
	 * clears the flag.
	 */
	private static boolean bShowMatchingMsg = false;

	/**
	 * Set through setbGotoMain. The next onResume forwards to OpeningActivity and resets the flag.
	 */
	private static boolean bGotoMain = false;

	/**
	 * Counted in onCreate and logged with the task id. Nothing else in this class reads them.
	 */
	private static int instance_count = 0;
	private static int taskid = 0;

	private static final String PREFERENCES_NAME = "recommended";

	/**
	 * Preference file and key for the default-keyboard caution. A missing key reads as true, which
	 * means the caution should be shown.
	 */
	private static final String PREFERENCES_VK_DEFAULT = "jp.selvedex.mbg.appradio.AppRadioLauncher.screen.vkdefault";
	private static final String PREFERENCES_VK_DEFAULT_INFOSHOW = "vkcautiondefaultshow";
	/**
	 * Preference file and key for the keyboard install prompt. The dialog's checkbox stores the
	 * inverse of its checked state, so ticking it writes false and stops the prompt.
	 */
	public static final String PREFERENCES_VK_INSTALL = "jp.selvedex.mbg.appradio.AppRadioLauncher.screen.vkinstall";
	public static final String PREFERENCES_VK_INSTALL_INFOSHOW = "vkinfoshow";
	private ImageView btConnectStatus;
	private ImageView GateWayTitle;
	private Button btnSetting;
	private Button btnCompatibleApps;

	private final int VERSION_UP_STATUS_POSITIVE = 1;
	private final int VERSION_UP_STATUS_NEUTRAL = 2;
	private final int VERSION_UP_STATUS_NEGATIVE = 3;
	private final int VERSION_UP_STATUS_INVALID = -1;

	/**
	 * Shared singleton from ApplicationInfomation.access() that holds the region and the
	 * recommended-app count used in onResume.
	 */
	ApplicationInfomation appInfo = ApplicationInfomation.access();

	TelephonyManager telManager = null;
	/**
	 * Single progress dialog shared by all callers of showProgress and closeProgress, because the
	 * field is static.
	 */
	private static ProgressDialog mProgress = null;
	private static final String DATA_UPLOAD = "DATA_UPLOAD";
	private static final String DATA_UPLOAD_SET = "DATA_UPLOAD_SET";
	private static final String LINE_POP_UP = "LINE_POP_UP";

	/**
	 * Preferences file "setting_infos", which holds the data-upload and line pop-up flags.
	 * isLinePopUpDialogNeedShow reassigns it to the same file.
	 */
	private SharedPreferences data_upload = null;

	/**
	 * Handle dismissed when the MOVE_TO_COMPATIBLE request returns while mIsShowRegionDialog is
	 * set.
	 */
	private DialogInterface mCompatibleConfirmDialog = null;
	private DialogInterface mKeyboardInstallDialog = null;
	private DialogInterface mKeyboardSettingDialog = null;

	private boolean mBackFromKeyboardInstall = false;
    private static final String ACCESS_FINE_LOCATION_PERMISSION = "ACCESS_FINE_LOCATION_PERMISSION";

	/**
	 * Uses the application context, so the kits are not bound to this activity's lifetime. Once
	 * mbStartPioneerkit is set, later calls do nothing until stopPioneerKit clears it.
	 */
	public static void startPioneerKit(Context context) {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_startPioneerKit_in ");
		if (!mbStartPioneerkit) {

			PioneerKit.pStartPioneerKit(context.getApplicationContext(),
					RequiredListener.Instance());
			AAM2Kit.pStartAAM2Kit(context.getApplicationContext(),
					AAM2RequiredListener.Instance());
			mbStartPioneerkit = true;
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_startPioneerKit_out ");
	}

	/**
	 * Mirror of startPioneerKit. It stops both kits only if they were started through
	 * startPioneerKit, then clears the guard.
	 */
	public static void stopPioneerKit(Context context) {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_stopPioneerKit_in ");
		if (mbStartPioneerkit) {
			PioneerKit.pStopPioneerKit(context.getApplicationContext(),
					RequiredListener.Instance());
			AAM2Kit.pStopAAM2Kit(context.getApplicationContext(),
					AAM2RequiredListener.Instance());
			mbStartPioneerkit = false;
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_stopPioneerKit_out ");
	}

	/**
	 * Returning early after finish() in the advanced-mode branches skips layout inflation, kit
	 * start-up and receiver registration. That is why onDestroy guards the unregister with
	 * mIsRegister.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		Bundle bundle = null;
		if (intent != null) {
			bundle = intent.getExtras();
		}
		if (bundle != null) {
			if (bundle.getBoolean(IsAdVancedMode)) {
				Intent openingActivityintent = new Intent();
				openingActivityintent.setClass(this, OpeningActivity.class);

				this.startActivity(openingActivityintent);
				GateWayConnect.this.finish();
				return;
			}
		}

		// Even without the intent extra, the SDK state can force the same redirect to
		// OpeningActivity.
		if (SDKStateManager.pIsAdvancedAppMode()) {
			Intent openingActivityintent = new Intent();
			openingActivityintent.setClass(this, OpeningActivity.class);

			startActivity(openingActivityintent);
			GateWayConnect.this.finish();
			return;
		}
		DensityUtil densityUtil = new DensityUtil();
		// The resolution index is stored in the static ScreenInfo for other screens. Indexes 0 to
		// 6 map to specific layouts and any other value falls to the 2560x1440 layout.
		ScreenInfo.SCREEN_RESOULUTION = densityUtil.getDefaultDisplay(this);

		switch (ScreenInfo.SCREEN_RESOULUTION) {
			case 0:
				setContentView(R.layout.gatewayconnect_800x480);
				break;
			case 1:
				setContentView(R.layout.gatewayconnect);
				break;
			case 2:
				setContentView(R.layout.gatewayconnect_960x540);
				break;
			case 3:
				setContentView(R.layout.gatewayconnect_1280x720);
				break;
			case 4:
				setContentView(R.layout.gatewayconnect_1184x720);
				break;
			case 5:
				setContentView(R.layout.gatewayconnect_1920x1080);
				break;
			case 6:
				setContentView(R.layout.gatewayconnect_1794x1080);
				break;
			default:
				setContentView(R.layout.gatewayconnect_2560x1440);
				break;
		}
		mGateWayConnect = this;
		mContentFilter = new AplContentFilter();
		AppRadiaoLauncherApp app = (AppRadiaoLauncherApp) this
				.getApplicationContext();
		// Finishing every activity the application tracks before adding this one leaves this as
		// the only tracked instance. onDestroy removes it again.
		app.finishAll();
		app.add(this);
		instance_count++;
		taskid = this.getTaskId();
		ExtScreenHelper.ExtLog_Debug("MainActivity onCreate "+instance_count+" taskid "+taskid);

		startPioneerKit(this);
		telManager = (TelephonyManager) GateWayConnect.this
				.getSystemService(Context.TELEPHONY_SERVICE);

		// The stored region, or the empty string, is copied into appInfo. When the isForCES
		// resource flag is set, the stored value is overwritten with "US" and region_flag is set
		// true before re-reading it.
		String strTmp = Recommend
				.getKeyValue(GateWayConnect.this, "region_value");
		if (!strTmp.equals("")) {
			appInfo.setRegion(strTmp);
		} else {
			appInfo.setRegion("");
		}
		if (getApplicationContext().getResources().getBoolean(R.bool.isForCES))
		{
			Recommend
					.setKeyValue(this, "region_value", "US");
			Recommend
					.setKeyFlag(this, "region_flag", true);
			strTmp = Recommend
					.getKeyValue(GateWayConnect.this, "region_value");
			appInfo.setRegion(strTmp);
		}
		// The XML download starts only after appInfo's region has been set above.
		appInfo.startXmlDownLoad();

		btConnectStatus = (ImageView)this.findViewById(R.id.BT_Connect_Status);
		GateWayTitle = (ImageView)this.findViewById(R.id.GateWay_Title);
		recommText = (TextView) this
				.findViewById(R.id.RecommendCountS_Setting);

		btnSetting = (Button) this.findViewById(R.id.Setting);
		// The Setting button does nothing when the isForCES resource flag is set; otherwise it
		// opens AppRadioSetting.
		btnSetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getApplicationContext().getResources()
						.getBoolean(R.bool.isForCES)) //CES release
				{
					return;
				}

				Intent i = new Intent();
				i.setClass(getApplicationContext(), AppRadioSetting.class);
				GateWayConnect.this.startActivity(i);
			}
		});

		btnCompatibleApps = (Button) this.findViewById(R.id.CompatibleApps);
		// A non-empty SIM country ISO is upper-cased and saved as the region; for example "us"
		// becomes "US" and region_flag is set true. first_flag is then written true whatever the
		// SIM returned. The activity result comes back as START_RECOMMAND.
		btnCompatibleApps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String strTmp = "";
				Intent i = new Intent();
				boolean IsFirst;
				IsFirst = Recommend.getKeyFlag(GateWayConnect.this, "region_flag");
					strTmp = telManager.getSimCountryIso();
					if (!strTmp.equals("")) {
						// Save Region in Shared Preference.
						Recommend.setKeyValue(GateWayConnect.this,
								"region_value", strTmp.toUpperCase());
						Recommend.setKeyFlag(GateWayConnect.this, "first_flag",
								false);
						Recommend.setKeyFlag(GateWayConnect.this, "region_flag",
								true);
						// Set region in ApplicationInformation class for later use through out the App.
						appInfo.setRegion(strTmp.toUpperCase());
					}
                Recommend.setKeyFlag(GateWayConnect.this, "first_flag", true);
				i.setClass(getApplicationContext(), CategoryListLocal.class);
				startActivityForResult(i, START_RECOMMAND);
			}
		});

		data_upload = getSharedPreferences("setting_infos", MODE_PRIVATE);
		boolean isUploadSet = data_upload.getBoolean(DATA_UPLOAD_SET, false);
        boolean isAppRadio = AppRadiaoLauncherApp.isAppRadio();

		// Only the first dialog whose condition holds is shown here. The rest of the sequence is
		// driven by that dialog's own button, dismiss and cancel handlers. checkPermissions
		// returns true when at least one of mPermissions is still denied.
		if (checkPermissions(this, mPermissions) ) {
            showDialog(DIALOG_PERMISSION_REQUEST);
        } else if (!isUploadSet && isAppRadio) {
			showDialog(DIALOG_DATA_UPLOAD_CAUTION);
		} else if(isVKInstallDialogNeedShow()) {
			showDialog(DIALOG_VK_INSTALL);
		}else if(isVKEnableDialogNeedShow()) {
			showDialog(DIALOG_VK_TOSETTING);
		} else if(isVKDefaultEnableDialogNeedShow()) {
			showDialog(DIALOG_VK_DEFAULT_ENABLE);
		} else if (isLinePopUpDialogNeedShow()) {
			showDialog(DIALOG_LINE_POP_UP);
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !FunctionSupport.isUsageStatsAllowed(this) && FunctionSupport.isOption()) {
		    showDialog(DIALOG_USAGE_STATS_SETTING);
        } else if (isLaunchedThroughDialogNeedShow()) {
			showDialog(DIALOG_LAUNCHED_THROUGH);
		} else if(isNeedShowBTInfo()) {
			showBTInfo();
		}

		// The receiver handles three Bluetooth broadcasts: adapter on/off, scan-mode changes and
		// bond-state changes. Each can close the shared progress dialog.
		mFilter = new IntentFilter();
		mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// Reaching SCAN_MODE_CONNECTABLE ends the discovery wait started by showProgress
				// for request code 23.
				if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
					int scanMode = intent.getIntExtra(
							BluetoothAdapter.EXTRA_SCAN_MODE, 0);
					if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
						closeProgress();
					}
				} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					// A missing EXTRA_STATE reads as 0, which matches neither STATE_ON nor
					// STATE_OFF, so such a broadcast changes nothing.
					int stateIntExtra = intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE,
							0);
					// SPP is started on every STATE_ON. showBTInfo runs only after onResume has
					// initialized the screen, and it returns early itself if the info was already
					// shown.
					if (stateIntExtra == BluetoothAdapter.STATE_ON) {
						ExtDeviceServiceIF.startSpp();
						if (mIsInitialized){
							showBTInfo();
						}
					} else if (stateIntExtra == BluetoothAdapter.STATE_OFF) {
						if (mIsInitialized) {
							closeProgress();
							showBTInfo();
							setConnectStatus();
						}
					}
				} else if (action
						.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
					// Bond State Change
					closeProgress();
				}

			}
		};
		// Hidden debug entry: twelve taps alternating Btn_debug_01 and Btn_debug_02, starting with
		// 01, open App_Debug_MainMenu on the final 02 tap. Sound effects are turned off for both
		// views.
		ImageView btn_debug_01 = (ImageView) this
				.findViewById(R.id.Btn_debug_01);
		btn_debug_01.setSoundEffectsEnabled(false);
		btn_debug_01.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mDebugCount) {
				case 0:
				case 2:
				case 4:
				case 6:
				case 8:
				case 10:
					mDebugCount++;
					break;
				default:
					mDebugCount = 0;
					break;
				}
			}
		});
		ImageView btn_debug_02 = (ImageView) this
				.findViewById(R.id.Btn_debug_02);
		btn_debug_02.setSoundEffectsEnabled(false);
		btn_debug_02.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mDebugCount) {
				case 1:
				case 3:
				case 5:
				case 7:
				case 9:
					mDebugCount++;
					break;
				case 11:
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							App_Debug_MainMenu.class);
					GateWayConnect.this.startActivity(intent);
					mDebugCount = 0;
					break;
				default:
					mDebugCount = 0;
					break;
				}
			}
		});
		// Registered here and unregistered in onDestroy. mIsRegister records that this step ran,
		// since the early-return paths skip it.
		this.registerReceiver(mReceiver, mFilter);
		mIsRegister = true;
		// Logs out of the social accounts each time the screen is created.
		logOutSNS();
	}

	/**
	 * Returns true when the configuration locale's country is US, GB, ES or FR. For example, a
	 * locale with country "GB" yields true and "JP" yields false.
	 */
	private boolean isInValidRegion() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_isInValidRegion_in ");
		boolean IsValidRegion = false;
		String str = this.getResources().getConfiguration().locale.getCountry();
		if (str.equals("US") || str.equals("GB") || str.equals("ES")
                || str.equals("FR")) {
			IsValidRegion = true;
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_isInValidRegion_out ");
		return IsValidRegion;
	}

	/**
	 * Returns true only when an active network exists and reports itself available. No active
	 * network yields false.
	 */
	private boolean isNetWorkOK() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_isNetWorkOK_in ");
		NetworkInfo activeNetworkInfo = ((ConnectivityManager) GateWayConnect.this.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		boolean bNetWorkOK = false;
		if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
			bNetWorkOK = true;
		}

		ExtScreenHelper.ExtLog_Debug("GateWayConnect_isNetWorkOK_out ");
		return bNetWorkOK;
	}

	/**
	 * With the isForOverseaRelease resource flag, only CarVKName counts as a supported keyboard.
	 * Otherwise LinkWithVKName, CarVKName and the version-gated keyboard packages all count. An
	 * installed keyboard missing from the enabled list triggers DIALOG_VK_TOSETTING. An enabled
	 * keyboard that is not the default triggers DIALOG_VK_DEFAULT_ENABLE, subject to its caution
	 * preference. When nothing is installed, the install prompt follows, subject to its own
	 * preference.
	 */
	private void showMessage() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_showMessage_in ");
		if (this.getApplicationContext().getResources().getBoolean(R.bool.isForOverseaRelease)) {
			String strKeyboard = "";
			strKeyboard = Settings.Secure.getString(
					this.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);

			if(!checkApkExist("jp.selvedex.mbg.appradio.carkeyboard")) {
				mhasInstall = false;
			}else {
				mhasInstall = true;
				if(strKeyboard.contains(CarVKName)) {
					mIsVKEnable = true;
					String strDefaultIME = Settings.Secure.getString(
							this.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
					// DEFAULT_INPUT_METHOD holds a component name, so a substring match on the
					// package name decides whether the keyboard is the default.
					if(!strDefaultIME.contains(CarVKName))
					{
						SharedPreferences vkDefaultSp = getSharedPreferences(PREFERENCES_VK_DEFAULT, MODE_PRIVATE);
						boolean infoShow = vkDefaultSp.getBoolean(PREFERENCES_VK_DEFAULT_INFOSHOW, true);
						if(infoShow)
						{
							showDialog(DIALOG_VK_DEFAULT_ENABLE);
							mIsShowVKDialog = true;
						}
					}
				}else {
					mIsVKEnable = false;
					showDialog(DIALOG_VK_TOSETTING);
					mIsShowVKDialog = true;
				}
			}
		}else {
		String strKeyboard = "";
		strKeyboard = Settings.Secure.getString(
				this.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);

		if(!checkApkExist(LinkWithVKName) && !checkApkExist(CarVKName) && !checkATOKExist(JustSystem_ATOK)
				&& !checkATOKExist(JustSystem_ATOK_TV)  && !checkATOKExist(JustSystem_ATOK_PV) && !checkATOKExist(JustSystem_ATOK_MV) && !checkATOKExist(JustSystem_ATOK_MTV)) {
			mhasInstall = false;
		}else {
			mhasInstall = true;
			if(strKeyboard.contains(LinkWithVKName) || strKeyboard.contains(CarVKName) || checkATOKList(strKeyboard,JustSystem_ATOK) || checkATOKList(strKeyboard,JustSystem_ATOK_TV)
					|| checkATOKList(strKeyboard,JustSystem_ATOK_PV) || checkATOKList(strKeyboard,JustSystem_ATOK_MV) || checkATOKList(strKeyboard,JustSystem_ATOK_MTV)) {
				mIsVKEnable = true;
				String strDefaultIME = Settings.Secure.getString(
						this.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
				if(!strDefaultIME.contains(LinkWithVKName) && !strDefaultIME.contains(CarVKName) && !checkATOKList(strDefaultIME,JustSystem_ATOK) && !checkATOKList(strDefaultIME,JustSystem_ATOK_TV)
						&& !checkATOKList(strDefaultIME,JustSystem_ATOK_PV) && !checkATOKList(strDefaultIME,JustSystem_ATOK_MV) && !checkATOKList(strDefaultIME,JustSystem_ATOK_MTV)) {
					SharedPreferences vkDefaultSp = getSharedPreferences(PREFERENCES_VK_DEFAULT, MODE_PRIVATE);
					boolean infoShow = vkDefaultSp.getBoolean(PREFERENCES_VK_DEFAULT_INFOSHOW, true);
					if(infoShow)
					{
						showDialog(DIALOG_VK_DEFAULT_ENABLE);
						mIsShowVKDialog = true;
					}
				}
			}else {
				mIsVKEnable = false;
				showDialog(DIALOG_VK_TOSETTING);
				mIsShowVKDialog = true;
			}
		}
		}

		// This check runs after either branch. Because mhasInstall is true whenever a keyboard was
		// found, the install prompt can only appear when nothing supported is installed.
		SharedPreferences vkInstallSp = getSharedPreferences(PREFERENCES_VK_INSTALL, MODE_PRIVATE);
		boolean vkInstallInfoShow = vkInstallSp.getBoolean(PREFERENCES_VK_INSTALL_INFOSHOW, true);
		if(vkInstallInfoShow) {
			if(mhasInstall) {
				//nothing to do
			} else {
				showDialog(DIALOG_VK_INSTALL);
				mIsShowVKDialog = true;
			}
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_showMessage_out ");
	}
	/**
	 * getPackageInfo throws NameNotFoundException for an absent package. packageInfo then stays
	 * null and the method returns false.
	 */
	public boolean checkApkExist(String PK_Name)
	{
		boolean bExisted = false;
			PackageInfo packageInfo = null;
			try{
				packageInfo = getPackageManager().getPackageInfo(PK_Name, 0);
			}catch(NameNotFoundException e){
				// pkg not found.
			}
			if(packageInfo == null){
				// pkg not found.
				bExisted = false;
			}else{
				// pkg found.
				bExisted = true;
			}
		return bExisted;
	}
	/**
	 * An installed ATOK package still counts as absent when its version is below
	 * JustSystem_BaseVer.
	 */
	public boolean checkATOKExist(String PK_Name)
	{
		boolean bExisted = false;
		if(!checkApkExist(PK_Name))
		{
			return false;
		}
		// The fallback "1.3.0" is below JustSystem_BaseVer, so a failed version lookup counts as
		// absent. For example, an installed "1.3.5" gives a part difference of 3 minus 4, so the
		// method returns false.
		String verName = "1.3.0";
		try {
			verName = getPackageManager().getPackageInfo(PK_Name, 0).versionName;
		} catch (NameNotFoundException e) {
			//Package Not find, wont be here normally
		}
		if(compareVersion(verName, JustSystem_BaseVer) >= 0)
		{
			bExisted = true;
		}else {
			bExisted = false;
		}
		return bExisted;
	}
	public boolean checkATOKList(String KeyMethod,String PK_Name)
	{
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_checkATOKList_in ");
		// The same version gate as checkATOKExist, without an install check. An uninstalled
		// package keeps the "1.3.0" fallback and returns false before the substring test.
		String verName = "1.3.0";
		try {
			verName = getPackageManager().getPackageInfo(PK_Name, 0).versionName;
		} catch (NameNotFoundException e) {
			//Package Not find, wont be here normally
		}
		if(compareVersion(verName, JustSystem_BaseVer) < 0)
		{
			return false;
		}
		if(KeyMethod.contains(PK_Name))
		{
			return true;
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_checkATOKList_out ");
		return false;
	}

	/** Compares dotted versions part by part as numbers ("1.10.0" is above "1.4.0"). */
	private static int compareVersion(String a, String b) {
		// Returns the first non-zero part difference rather than just its sign; callers only test
		// the sign. Missing parts count as 0, so "1.4" and "1.4.0" compare equal.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = versionPart(x, i) - versionPart(y, i);
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i) {
		// Everything from the first non-digit onward is dropped, so "2b" gives 2 and "beta" gives
		// 0. A digit run longer than the int range makes Integer.parseInt throw
		// NumberFormatException.
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}

	private boolean mIsRegister = false;
	/**
	 * Unregisters only if onCreate registered the receiver, removes this activity from the
	 * application's tracked list, and clears the icon drawable.
	 */
	@Override
	protected void onDestroy() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_onDestroy_in ");
		super.onDestroy();
		if (mIsRegister) {
			this.unregisterReceiver(mReceiver);
			mIsRegister = false;
		}
		AppRadiaoLauncherApp app = (AppRadiaoLauncherApp) this
				.getApplicationContext();
		app.remove(this);
		if(btConnectStatus != null) {
			btConnectStatus.setImageResource(0);
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_onDestroy_out ");
	}

	/**
	 * Clearing the static reference and flag makes checkPageShow a no-op while this screen is not
	 * in the foreground.
	 */
	@Override
	protected void onPause() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_onPause_in ");
		super.onPause();
		mGateWayConnect = null;
		misGateWayConect = false;
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_onPause_out ");
	}

	/**
	 * The connection icon and title image are refreshed every time the screen resumes. The title
	 * icon depends on AppRadiaoLauncherApp.isDOP() and on the locale country "JP".
	 */
	@Override
	protected void onResume() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_onResume_in ");
		super.onResume();

		setConnectStatus();
		String str = this.getResources().getConfiguration().locale.getCountry();
		boolean is_japan = false;
		if (str.equals("JP")) {
			is_japan = true;
		}
		if(AppRadiaoLauncherApp.isDOP())
		{
			//DOP Mode Indicator
			GateWayTitle.setImageResource(R.drawable.icon_linkwith);
		}else if(is_japan)
		{
			//JAPAN Mode Indicator
			GateWayTitle.setImageResource(R.drawable.icon_linkwith);
		}else {
			//Other regional Indicator
			GateWayTitle.setImageResource(R.drawable.icon_appradio);
		}

			if (recommText != null) {
				// A count of 0 hides the badge; any other count is shown as text.
				if (appInfo.getAppsCount(this) == 0) {
					recommText.setVisibility(View.INVISIBLE);
				} else {
					recommText
							.setText(String.valueOf(appInfo.getAppsCount(this)));
					recommText.setVisibility(View.VISIBLE);
				}
			}

		if(!mIsShowedBTInfo) {
			if (!mIsShowVKDialog) {
				if (!mIsShowRegionDialog) {

				}
			}
		}
		// Routing in order: the isForThirdParty flag, then the debug home flag, both reopen
		// MainActivity with CLEAR_TOP and REORDER_TO_FRONT. bGotoMain or advanced mode goes to
		// OpeningActivity. Only the final branch marks this screen as initialized and reachable
		// from checkPageShow.
		if (this.getApplicationContext().getResources()
				.getBoolean(R.bool.isForThirdParty)) {
			Intent mainAct = new Intent();
			mainAct.setClass(this, MainActivity.class);
			mainAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity(mainAct);
		} else if (App_Debug_MainMenu.isToLauncherHome()) {
			Intent mainAct = new Intent();
			mainAct.setClass(this, MainActivity.class);
			mainAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity(mainAct);
		} else if (bGotoMain || SDKStateManager.pIsAdvancedAppMode()) {
			Intent openingActivityintent = new Intent();
			openingActivityintent.setClass(this, OpeningActivity.class);

			this.startActivity(openingActivityintent);
			bGotoMain = false;
		} else {
			if (bShowMatchingMsg) {
				showMatchingMsg();
				bShowMatchingMsg = false;
			}

			mGateWayConnect = this;
			misGateWayConect = true;
			mIsInitialized = true;
			ExtScreenHelper.ExtLog_Debug("GateWayConnect_onResume_out ");
		}
	}

	/**
	 * Acts only when an instance is resumed, isForce is true and num is 0. It then brings
	 * OpeningActivity forward using the stored instance as context.
	 */
	public static void checkPageShow(boolean isForce, int num) {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_checkPageShow_in ");
		if (mGateWayConnect == null) {
			return;
		}
		if ((isForce) && misGateWayConect) {
			if (num == 0) {
				Intent openingActivityintent = new Intent();
				openingActivityintent.setClass(mGateWayConnect,
						OpeningActivity.class);
				openingActivityintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				mGateWayConnect.startActivity(openingActivityintent);
			}
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_checkPageShow_out ");
	}

	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Back is consumed and replaced by the exit confirmation. Other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_onKeyDown_in ");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(DIALOG_CONFIRM_EXIT);
			return true;
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_onKeyDown_out ");
		return super.onKeyDown(keyCode, event);
	}

	private void showMatchingMsg() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_showMatchingMsg_in ");
		showDialog(DIALOG_MATCHING_MSG);
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_showMatchingMsg_out ");
	}

	/**
	 * createConfirmDialog builds the content and buttons; this method adds show, dismiss and
	 * cancel listeners per id. For the keyboard prompts, the show listener casts to AlertDialog
	 * and pads the positive button, which exists only once the dialog is showing.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_onCreateDialog_in ");
        Dialog dialog = createConfirmDialog(id);

        switch (id) {
        case DIALOG_VK_INSTALL:
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                	mIsShowVKDialog = false;
                }
            });
            dialog.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                	mIsShowVKDialog = true;
                	((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setPadding(1, 10, 1, 10);
                }
            });
            break;
        case DIALOG_VK_TOSETTING:
        	dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                	mIsShowVKDialog = false;
                }
            });
        	dialog.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                	mIsShowVKDialog = true;
                	((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setPadding(1, 10, 1, 10);
                }
            });
        	break;
        case DIALOG_VK_DEFAULT_ENABLE:
        	dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                	mIsShowVKDialog = false;
                }
            });
        	dialog.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                	mIsShowVKDialog = true;
                }
            });
			// Cancelling the default-keyboard caution continues the chain from the line pop-up
			// onward, the same order its positive button uses.
			dialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
					if(isLinePopUpDialogNeedShow()) {
						showDialog(DIALOG_LINE_POP_UP);
					} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !FunctionSupport.isUsageStatsAllowed(GateWayConnect.this) && FunctionSupport.isOption()) {
                        showDialog(DIALOG_USAGE_STATS_SETTING);
                    } else if(isLaunchedThroughDialogNeedShow()) {
						showDialog(DIALOG_LAUNCHED_THROUGH);
					} else if(isNeedShowBTInfo()) {
						showBTInfo();
					}
				}
			});
        	break;
        case DIALOG_LAUNCHED_THROUGH:
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            dialog.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                }
            });
            break;
            // The usage-stats dialog cannot be cancelled, so its dismiss listener alone moves on
            // to the launched-through dialog or the Bluetooth info, unless the activity is
            // finishing.
            case DIALOG_USAGE_STATS_SETTING:
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(!GateWayConnect.this.isFinishing())
                        {
                            if(isLaunchedThroughDialogNeedShow()) {
                                try {
                                    showDialog(DIALOG_LAUNCHED_THROUGH);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if(isNeedShowBTInfo()) {
                                showBTInfo();
                            }
                        }
                    }
                });
                dialog.setOnShowListener(new OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                    }
                });
                break;
            // After the permission dialog closes, the full remaining chain is evaluated again,
            // starting with the data-upload caution.
            case DIALOG_PERMISSION_REQUEST:
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (GateWayConnect.this.isFinishing()) {
                        } else {
                            boolean isUploadSet = data_upload.getBoolean(
                                    DATA_UPLOAD_SET, false);
                            boolean isAppRadio = AppRadiaoLauncherApp.isAppRadio();
                            if (!isUploadSet && isAppRadio) {
                                showDialog(DIALOG_DATA_UPLOAD_CAUTION);
                            } else if (isVKInstallDialogNeedShow()) {
                                showDialog(DIALOG_VK_INSTALL);
                            } else if (isVKEnableDialogNeedShow()) {
                                showDialog(DIALOG_VK_TOSETTING);
                            } else if (isVKDefaultEnableDialogNeedShow()) {
                                showDialog(DIALOG_VK_DEFAULT_ENABLE);
                            } else if (isLinePopUpDialogNeedShow()) {
                                showDialog(DIALOG_LINE_POP_UP);
                            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !FunctionSupport.isUsageStatsAllowed(GateWayConnect.this) && FunctionSupport.isOption()) {
                                showDialog(DIALOG_USAGE_STATS_SETTING);
                            } else if (isLaunchedThroughDialogNeedShow()) {
                                showDialog(DIALOG_LAUNCHED_THROUGH);
                            } else if (isNeedShowBTInfo()) {
                                showBTInfo();
                            }
                        }
                    }
                });
                break;
        // Dismissal records DATA_UPLOAD_SET, so the caution is not asked again, then picks the
        // next dialog. The cancel listener below continues the chain without recording it.
        case DIALOG_DATA_UPLOAD_CAUTION:
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (GateWayConnect.this.isFinishing()) {

                    } else {
                        data_upload.edit().putBoolean(DATA_UPLOAD_SET, true)
                                .apply();

                        if (isVKInstallDialogNeedShow()) {
                            showDialog(DIALOG_VK_INSTALL);
                        } else if (isVKEnableDialogNeedShow()) {
                            showDialog(DIALOG_VK_TOSETTING);
                        } else if (isVKDefaultEnableDialogNeedShow()) {
                            showDialog(DIALOG_VK_DEFAULT_ENABLE);
                        } else if (isLinePopUpDialogNeedShow()) {
                            showDialog(DIALOG_LINE_POP_UP);
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !FunctionSupport.isUsageStatsAllowed(GateWayConnect.this) && FunctionSupport.isOption()) {
                            showDialog(DIALOG_USAGE_STATS_SETTING);
                        } else if (isLaunchedThroughDialogNeedShow()) {
                            showDialog(DIALOG_LAUNCHED_THROUGH);
                        } else if (isNeedShowBTInfo()) {
                            showBTInfo();
                        }
                    }
                }
            });
            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isVKInstallDialogNeedShow()) {
                        showDialog(DIALOG_VK_INSTALL);
                    } else if (isVKEnableDialogNeedShow()) {
                        showDialog(DIALOG_VK_TOSETTING);
                    } else if (isVKDefaultEnableDialogNeedShow()) {
                        showDialog(DIALOG_VK_DEFAULT_ENABLE);
                    } else if (isLinePopUpDialogNeedShow()) {
                        showDialog(DIALOG_LINE_POP_UP);
                    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !FunctionSupport.isUsageStatsAllowed(GateWayConnect.this) && FunctionSupport.isOption()) {
                        showDialog(DIALOG_USAGE_STATS_SETTING);
                    }else if (isLaunchedThroughDialogNeedShow()) {
                        showDialog(DIALOG_LAUNCHED_THROUGH);
                    } else if(isNeedShowBTInfo()) {
                        showBTInfo();
                    }
                }
            });
            break;
        // The dismiss listener moves on from the line pop-up to usage stats, launched-through or
        // the Bluetooth info, unless the activity is finishing.
        case DIALOG_LINE_POP_UP:
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mIsLinePopUpDialogShow = false;

                    if(GateWayConnect.this.isFinishing())
                    {
                    }else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !FunctionSupport.isUsageStatsAllowed(GateWayConnect.this) && FunctionSupport.isOption()) {
                            showDialog(DIALOG_USAGE_STATS_SETTING);
                        } else if(isLaunchedThroughDialogNeedShow()) {
                            showDialog(DIALOG_LAUNCHED_THROUGH);
                        } else if(isNeedShowBTInfo()) {
                            showBTInfo();
                        }
                    }
                }
            });
            dialog.setOnShowListener(new OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    mIsLinePopUpDialogShow = true;
                }
            });
            break;
        default:
            break;
        }
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_onCreateDialog_out ");
		return dialog;
	}

	/**
	 * The builder gets AlertDialogTheme from Android P onward. An id with no case here yields an
	 * empty AlertDialog.
	 */
	protected Dialog createConfirmDialog(int id) {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_createConfirmDialog_in ");
		AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        } else {
            dialog = new AlertDialog.Builder(this);
        }

        switch (id) {
	        // The positive button stops both kits directly, finishes every tracked activity and
	        // ends the process with System.exit(0). The static start guard is lost with the
	        // process.
	        case DIALOG_CONFIRM_EXIT: {
				dialog.setTitle(R.string.STR_01_01_04_ID_41);
				dialog.setIcon(R.drawable.message_icon_check);
				dialog.setMessage(R.string.STR_01_01_01_ID_11);
				dialog.setPositiveButton(R.string.STR_01_01_04_ID_03,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface unused,
									int which) {
								unused.dismiss();
								PioneerKit.pStopPioneerKit(getApplicationContext(),
										RequiredListener.Instance());
								AAM2Kit.pStopAAM2Kit(getApplicationContext(),
										AAM2RequiredListener.Instance());
								AppRadiaoLauncherApp app = (AppRadiaoLauncherApp) getApplicationContext();
								app.finishAll();
								System.exit(0);
							}
						});

				dialog.setNegativeButton(R.string.STR_01_01_04_ID_04,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface unused,
									int which) {
								unused.dismiss();
							}
						});
	        }
				break;
			// The positive button opens a store search. The query depends on the
			// isForOverseaRelease flag and, otherwise, on the locale country "JP". The negative
			// button and cancel both continue the chain from the keyboard-enable check onward.
			case DIALOG_VK_INSTALL: {

				dialog.setTitle(R.string.STR_01_01_04_ID_22);
				dialog.setPositiveButton(R.string.STR_01_01_04_ID_20,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface unused,
									int which) {
								mKeyboardInstallDialog = unused;
								unused.dismiss();
								Intent intent = new Intent(Intent.ACTION_VIEW);
								if(getApplicationContext().getResources().getBoolean(R.bool.isForOverseaRelease)) {
									intent.setData(Uri.parse("market://search?q=Pioneer,CarKeyboard"));
								}else {
									String str = getResources().getConfiguration().locale.getCountry();
									if (str.equals("JP")) {
										intent.setData(Uri.parse("market://search?q=Pioneer,ATOK"));
									}else {
										intent.setData(Uri.parse("market://search?q=Pioneer,CarKeyboard"));
									}
								}
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivityForResult(intent, MOVE_TO_KEYBOARD_INSTALL_SEARCH);
							}
						});
				dialog.setNegativeButton(R.string.STR_01_01_04_ID_04,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface unused,
									int which) {
								unused.dismiss();
								if (isVKEnableDialogNeedShow()) {
									showDialog(DIALOG_VK_TOSETTING);
								} else if(isVKDefaultEnableDialogNeedShow()) {
									showDialog(DIALOG_VK_DEFAULT_ENABLE);
								} else if(isLinePopUpDialogNeedShow()) {
									showDialog(DIALOG_LINE_POP_UP);
								} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !FunctionSupport.isUsageStatsAllowed(GateWayConnect.this) && FunctionSupport.isOption()) {
								    showDialog(DIALOG_USAGE_STATS_SETTING);
                                } else if(isLaunchedThroughDialogNeedShow()) {
									showDialog(DIALOG_LAUNCHED_THROUGH);
								} else if(isNeedShowBTInfo()) {
									showBTInfo();
								}
							}
						});

				dialog.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						if (isVKEnableDialogNeedShow()) {
							showDialog(DIALOG_VK_TOSETTING);
						} else if(isVKDefaultEnableDialogNeedShow()) {
							showDialog(DIALOG_VK_DEFAULT_ENABLE);
						} else if(isLinePopUpDialogNeedShow()) {
							showDialog(DIALOG_LINE_POP_UP);
						} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !FunctionSupport.isUsageStatsAllowed(GateWayConnect.this) && FunctionSupport.isOption()) {
                                showDialog(DIALOG_USAGE_STATS_SETTING);
                        } else if(isLaunchedThroughDialogNeedShow()) {
							showDialog(DIALOG_LAUNCHED_THROUGH);
						} else if(isNeedShowBTInfo()) {
							showBTInfo();
						}
					}
				});

				// The checkbox writes the inverse of its state, so a ticked box stores false and
				// isVKInstallDialogNeedShow then returns false.
				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.alertdialog, null);
				final CheckBox cBox = (CheckBox) view.findViewById(R.id.checkBox1);
				cBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES_VK_INSTALL, MODE_PRIVATE).edit();
						editor.putBoolean(PREFERENCES_VK_INSTALL_INFOSHOW, !cBox.isChecked());
						editor.apply();
					}
				});
				TextView textView = (TextView)view.findViewById(R.id.textView1);
				textView.setText(R.string.STR_01_01_04_ID_18);
				dialog.setIcon(R.drawable.message_icon_check);
				dialog.setView(view);

				}
				break;
			// The positive button opens the system input-method settings. Declining or cancelling
			// skips the default-keyboard step and continues from the line pop-up onward.
			case DIALOG_VK_TOSETTING: {
				dialog.setTitle(R.string.STR_01_01_04_ID_22);
				dialog.setMessage(R.string.STR_01_01_04_ID_23);
				dialog.setIcon(R.drawable.message_icon_check);
				dialog.setPositiveButton(R.string.STR_01_01_04_ID_25,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface unused,
									int which) {
								mKeyboardSettingDialog = unused;
								unused.dismiss();
	 							Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
	 							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 							startActivityForResult(intent,MOVE_TO_KEYBOARD_SETTING);

							}
						});
				dialog.setNegativeButton(R.string.STR_01_01_04_ID_24,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface unused,
									int which) {
								unused.dismiss();
								if(isLinePopUpDialogNeedShow()) {
									showDialog(DIALOG_LINE_POP_UP);
								}else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !FunctionSupport.isUsageStatsAllowed(GateWayConnect.this) && FunctionSupport.isOption()) {
                                    showDialog(DIALOG_USAGE_STATS_SETTING);
                                }else if(isLaunchedThroughDialogNeedShow()) {
									showDialog(DIALOG_LAUNCHED_THROUGH);
								} else if(isNeedShowBTInfo()) {
									showBTInfo();
								}
							}
						});
				dialog.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						if(isLinePopUpDialogNeedShow()) {
							showDialog(DIALOG_LINE_POP_UP);
						}else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !FunctionSupport.isUsageStatsAllowed(GateWayConnect.this) && FunctionSupport.isOption()) {
                            showDialog(DIALOG_USAGE_STATS_SETTING);
                        }else if(isLaunchedThroughDialogNeedShow()) {
							showDialog(DIALOG_LAUNCHED_THROUGH);
						} else if(isNeedShowBTInfo()) {
							showBTInfo();
						}
					}
				});
				}
				break;
		// Only a positive button is built here; the cancel path is attached in onCreateDialog.
		// Both continue the chain from the line pop-up.
		case DIALOG_VK_DEFAULT_ENABLE: {
			dialog.setTitle(R.string.STR_01_01_04_ID_26);
			dialog.setMessage(R.string.STR_01_01_04_ID_27);
			dialog.setIcon(R.drawable.message_icon_check);
			dialog.setPositiveButton(R.string.STR_01_01_04_ID_28,
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface unused,
								int which) {
							unused.dismiss();
							if(isLinePopUpDialogNeedShow()) {
								showDialog(DIALOG_LINE_POP_UP);
							} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !FunctionSupport.isUsageStatsAllowed(GateWayConnect.this) && FunctionSupport.isOption()) {
                                    showDialog(DIALOG_USAGE_STATS_SETTING);
                                } else if(isLaunchedThroughDialogNeedShow()) {
								showDialog(DIALOG_LAUNCHED_THROUGH);
							} else if(isNeedShowBTInfo()) {
								showBTInfo();
							}
						}
					});
}
			break;
		// Plain acknowledgement dialog, shown from onResume when bShowMatchingMsg was set.
		case DIALOG_MATCHING_MSG: {
			dialog.setMessage(R.string.STR_01_01_04_ID_12);
			dialog.setPositiveButton(R.string.STR_01_01_04_ID_03,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface unused, int which) {
							unused.dismiss();
						}
					});
			}
			break;
		// The only button opens LaunchThroughSetting; cancelling goes straight to the Bluetooth
		// info. The checkbox stores its checked state directly, so a ticked box suppresses the
		// dialog next time.
		case DIALOG_LAUNCHED_THROUGH: {
			dialog.setTitle(R.string.STR_01_01_04_ID_65);
			dialog.setIcon(R.drawable.message_icon_check);
			dialog.setNegativeButton(R.string.STR_01_01_04_ID_64,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface unused, int which) {
							unused.dismiss();
							Intent intent = new Intent();
							intent.setClass(GateWayConnect.this, LaunchThroughSetting.class);
							startActivity(intent);
						}
					});
			dialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					if(isNeedShowBTInfo()) {
						showBTInfo();
					}
				}
			});

			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.alertdialog, null);
			final CheckBox cBox1 = (CheckBox) view.findViewById(R.id.checkBox1);
			cBox1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = getSharedPreferences("setting_infos", MODE_PRIVATE).edit();
					editor.putBoolean(PREFERENCES_LAUNCHED_THOUGH, cBox1.isChecked());
					editor.apply();
				}
			});
			cBox1.setText(R.string.STR_01_01_04_ID_66);
			TextView textViewCont = (TextView)view.findViewById(R.id.textView1);
			textViewCont.setText(R.string.STR_01_01_04_ID_62);

			dialog.setView(view);
			}
			break;
			// Not cancelable, so the user must press the button, which opens the usage access
			// settings screen. The dismiss listener from onCreateDialog then continues the chain.
			case DIALOG_USAGE_STATS_SETTING: {
			    dialog.setTitle(R.string.STR_01_01_04_ID_67);
			    dialog.setMessage(R.string.STR_01_01_04_ID_68);
                dialog.setIcon(R.drawable.message_icon_check);
                dialog.setCancelable(false);
                dialog.setPositiveButton(R.string.STR_01_01_04_ID_69,
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface unused, int which) {
                                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                    startActivity(intent);
                                    unused.dismiss();
                            }
                        });
            }
            break;
            // The whole mPermissions array is requested under code 1024 as soon as any one of them
            // is found denied. onRequestPermissionsResult records the outcome.
            case DIALOG_PERMISSION_REQUEST: {
                dialog.setTitle(R.string.STR_01_01_04_ID_67);
                dialog.setIcon(R.drawable.message_icon_check);
                dialog.setMessage(R.string.STR_01_01_04_ID_73);
                dialog.setCancelable(false);
                dialog.setPositiveButton(R.string.STR_01_01_04_ID_69,
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface unused, int which) {
                               for (String permission : mPermissions) {
                                   if (ContextCompat.checkSelfPermission(GateWayConnect.this, permission) == PackageManager.PERMISSION_DENIED) {
                                       ActivityCompat.requestPermissions(GateWayConnect.this, mPermissions, 1024);
                                       break;
                                   }
                               }
                                unused.dismiss();
                            }
                        });
            }
            break;
			// The underlined privacy link opens a web page and changes colour while pressed
			// through mLinkTouchListener. Agreeing while fine location is denied shows the timed
			// notice instead of storing DATA_UPLOAD. Declining stores false.
			case DIALOG_DATA_UPLOAD_CAUTION: {
				dialog.setTitle(R.string.STR_01_01_04_ID_50);
				dialog.setIcon(R.drawable.message_icon_check);

				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(
						R.layout.alert_dialog_for_data_upload, null);
				TextView textView = (TextView) view
						.findViewById(R.id.privacy_policy);
				textView.setText(Html.fromHtml(
						"<u>" + getString(R.string.STR_01_01_04_ID_56)
								+ "</u>"));
				textView.setOnTouchListener(mLinkTouchListener);
				textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Uri uri = Uri
								.parse("http://www.vendor.example/license/Privacypolicy_index.html");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
				dialog.setView(view);

				dialog.setPositiveButton(R.string.STR_01_01_04_ID_49,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface unused,
									int which) {
								if(checkPermissions(GateWayConnect.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
									requestPermissionsResultDialog();
								} else {
									data_upload.edit().putBoolean(DATA_UPLOAD, true).apply();
									unused.dismiss();
								}
							}
						});
				dialog.setNegativeButton(R.string.STR_01_01_04_ID_48,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface unused,
									int which) {
								data_upload.edit().putBoolean(DATA_UPLOAD, false).apply();
								// The dismiss listener continues the chain.
								unused.dismiss();
							}
						});
			}
				break;
        // The checkbox stores its checked state under LINE_POP_UP. isLinePopUpDialogNeedShow
        // returns the negation, so a ticked box stops the pop-up.
        case DIALOG_LINE_POP_UP: {
            dialog.setTitle(R.string.STR_01_01_04_ID_50);
            dialog.setIcon(R.drawable.message_icon_check);

            dialog.setPositiveButton(R.string.STR_01_01_04_ID_28,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface unused,
                                int which) {
                            unused.dismiss();
                        }
                    });

            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(
                    R.layout.alert_dialog_for_line_pop_up, null);

            CheckBox check = (CheckBox) view.findViewById(R.id.checkbox_for_line_poup);
            check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    data_upload.edit().putBoolean(LINE_POP_UP, isChecked).apply();
                }
            });
            TextView textview = (TextView) view.findViewById(R.id.message_for_line_poup);
            textview.setText(R.string.STR_01_01_04_ID_58);
            CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox_for_line_poup);
            checkbox.setText(R.string.STR_01_01_04_ID_19);
            dialog.setView(view);
        }
            break;
		default:
			break;
		}

		AlertDialog alert = dialog.create();
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_createConfirmDialog_out ");
		return alert;
	}

	public void getApps() {}

	/**
	 * Static accessors for the one-shot flags that onResume consumes.
	 */
	public static boolean isbGotoMain() {
		return bGotoMain;
	}

	public static void setbGotoMain(boolean bGotoMain) {
		GateWayConnect.bGotoMain = bGotoMain;
	}

	public static void setbShowMatchingMsg(boolean bShowMatchingMsg) {
		GateWayConnect.bShowMatchingMsg = bShowMatchingMsg;
	}

	/**
	 * True unless mIsShowRegionDialog is set.
	 */
	private boolean isNeedShowBTInfo() {
		boolean isNeed = true;
		if (mIsShowRegionDialog) {
			isNeed = false;
		}
		return isNeed;
	}

	/**
	 * Runs at most once until onActivityResult clears mIsShowedBTInfo. A missing adapter counts as
	 * disabled. In DOP mode, a missing saved Bluetooth address opens BTDialog, and a saved address
	 * with Bluetooth off requests enabling. Otherwise app list mode 0 opens BTDialog and mode 1
	 * with Bluetooth off requests enabling.
	 */
	private void showBTInfo() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_showBTInfo_in ");
		if (mIsShowedBTInfo) {
			return;
		}
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		boolean isEnable = false;
		if (mBluetoothAdapter != null) {
			isEnable = mBluetoothAdapter.isEnabled();
		}

		if(AppRadiaoLauncherApp.isDOP()) {
			SharedPreferences sharedPref = getSharedPreferences("jp.selvedex.mbg.appradio.AppRadioService.bt.Address", MODE_PRIVATE);
			String mAddress = sharedPref.getString("jp.selvedex.mbg.appradio.AppRadioService.bt.Address",null);
			if (mAddress == null) {
				Intent intent = new Intent(GateWayConnect.this, BTDialog.class);
				startActivityForResult(intent, START_BT_SETTING_DIALOG);
			} else if(mAddress != null && !isEnable) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
			mIsShowedBTInfo = true;
		} else {
		ApplicationInfomation appinfo = ApplicationInfomation.access();
		if (appinfo.getmAppListMode() == 0) {
			Intent intent = new Intent(GateWayConnect.this, BTDialog.class);
			startActivityForResult(intent, START_BT_SETTING_DIALOG);
		} else if (appinfo.getmAppListMode() == 1 && !isEnable) {

			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
			mIsShowedBTInfo = true;
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_showBTInfo_out ");
	}

	/**
	 * In DOP mode, an absent or disabled adapter shows the error icon before any state is read.
	 * Otherwise each state gets its own icon. Outside DOP mode either link counts: an SPP state of
	 * STATE_ACCEPT with an AAM2 state of STATE_CONNECTED shows the finish icon.
	 */
	private void setConnectStatus() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_setBTConnectStatus_in ");
		if(btConnectStatus == null) {
			ExtScreenHelper.ExtLog_Debug("GateWayConnect_setBTConnectStatus_out ");
			return;
		}

		int state = getSppState();
		int aam2state = getAAM2SppState();

		if(AppRadiaoLauncherApp.isDOP()) {
			BluetoothAdapter mobile = BluetoothAdapter.getDefaultAdapter();
			if ((mobile != null) ? !mobile.isEnabled() : true) {
				if (btConnectStatus != null) {
					btConnectStatus.setImageResource(R.drawable.icon_dop_bt_error);
				}
				return;
			}
			if (btConnectStatus != null) {
				switch (state) {
					case STATE_NONE:
						btConnectStatus.setImageResource(R.drawable.icon_dop_bt_error);
						break;
					case STATE_ACCEPT:
						btConnectStatus.setImageResource(R.drawable.icon_dop_bt_waiting);
						break;
					case STATE_CONNECTING:
						btConnectStatus.setImageResource(R.drawable.icon_dop_bt_connecting);
						break;
					case STATE_CONNECTED:
						btConnectStatus.setImageResource(R.drawable.icon_dop_bt_finish);
						break;
					case STATE_EXCEPTION:
						btConnectStatus.setImageResource(R.drawable.icon_dop_bt_error);
						break;
					default:
						btConnectStatus.setImageResource(R.drawable.icon_bt_waiting);
						break;
				}
			}
		}else {
		if (state == STATE_CONNECTED || aam2state == STATE_CONNECTED) {
			btConnectStatus.setImageResource(R.drawable.icon_bt_finish);
		} else {
			btConnectStatus.setImageResource(R.drawable.icon_bt_waiting);
		}
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_setBTConnectStatus_out ");
	}

	/**
	 * Each AAM2 callback refreshes the icon and then delegates to the matching non-AAM2 handler of
	 * the base class. The connected callback also closes the shared progress dialog.
	 */
	@Override
	public void AAM2handleException() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_AAM2handleException_in ");
		super.handleException();
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_AAM2handleException_out ");
	}

	@Override
	public void AAM2handleReset() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_AAM2handleReset_in ");
		setConnectStatus();
		super.handleReset();
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_AAM2handleReset_out ");
	}

	@Override
	public void AAM2handleConnected() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_AAM2handleConnected_in ");
		setConnectStatus();
		closeProgress();
		super.handleConnected();
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_AAM2handleConnected_out ");
	}

	@Override
	public void AAM2handleConnecting() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_AAM2handleConnecting_in ");
		setConnectStatus();
		super.handleConnecting();
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_AAM2handleConnecting_out ");
	}

	@Override
	public void AAM2handleAccept() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_AAM2handleAccept_in ");
		setConnectStatus();
		super.handleAccept();
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_AAM2handleAccept_out ");
	}

	/**
	 * Each SPP callback refreshes the connection icon before passing on to the base class. The
	 * exception callback only passes on.
	 */
	@Override
	public void handleException() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_handleException_in ");
		super.handleException();
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_handleException_out ");
	}

	@Override
	public void handleReset() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_handleReset_in ");
		setConnectStatus();
		super.handleReset();
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_handleReset_out ");
	}

	@Override
	public void handleConnected() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_handleConnected_in ");
		setConnectStatus();
		super.handleConnected();
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_handleConnected_out ");
	}

	@Override
	public void handleConnecting() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_handleConnecting_in ");
		setConnectStatus();
		super.handleConnecting();
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_handleConnecting_out ");
	}

	@Override
	public void handleAccept() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_handleAccept_in ");
		setConnectStatus();
		super.handleAccept();
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_handleAccept_out ");
	}

	/**
	 * Any earlier progress dialog is dismissed first, so at most one is tracked. The new dialog is
	 * cancelable and is bound to the given context.
	 */
	public static void showProgress(Context context, CharSequence msg) {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_showProgress_in ");
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		mProgress = new ProgressDialog(context);
		mProgress.setMessage(msg);
		mProgress.setIndeterminate(false);
		mProgress.setCancelable(true);
		mProgress.show();
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_showProgress_out ");
	}

	/**
	 * Exceptions thrown by dismiss are printed and ignored, so the receiver and callbacks can call
	 * this whether or not a dialog is showing.
	 */
	public static void closeProgress() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_closeProgress_in ");
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_closeProgress_out ");
	}

	/**
	 * The Bluetooth and recommend results clear mIsShowedBTInfo; START_RECOMMAND and
	 * MOVE_TO_COMPATIBLE also call showBTInfo again. Request code 23 starts the discovery wait
	 * only when resultCode equals BT_RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_onActivityResult_in ");
		switch (requestCode) {
			case START_RECOMMAND:
				mIsShowedBTInfo = false;
				showBTInfo();
				break;
			case START_BT_SETTING_DIALOG:
				mIsShowedBTInfo = false;
				break;
			case REQUEST_ENABLE_BT:
				mIsShowedBTInfo = false;
				break;
			case 23:

				if (resultCode == BT_RESULT_OK) {
					showProgress(GateWayConnect.this,
							getString(R.string.btconnect_discovery_wait));
				}
				break;
			case MOVE_TO_KEYBOARD_SETTING:
				break;
			case MOVE_TO_COMPATIBLE:
				if (mIsShowRegionDialog && mCompatibleConfirmDialog != null) {
					mCompatibleConfirmDialog.dismiss();
					mCompatibleConfirmDialog = null;
				}
				showBTInfo();
				break;
		}

		ExtScreenHelper.ExtLog_Debug("GateWayConnect_onActivityResult_out ");
	}

	/**
	 * Refreshes the connection icon whatever isOK is.
	 */
	@Override
	public void onCertifiedResult(boolean isOK) {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_onCertifiedResult_in ");
		this.setConnectStatus();
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_onCertifiedResult_out ");

	}
	/**
	 * Shows the pressed colour during DOWN and MOVE and the normal colour otherwise. Returning
	 * false lets the click listener still open the link.
	 */
	private View.OnTouchListener mLinkTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bRet = false;
			TextView textView = (TextView) v;
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_MOVE) {
				textView.setTextColor(getResources().getColor(
						R.color.appradio_setting_eula_push));
			} else {
				textView.setTextColor(getResources().getColor(
						R.color.appradio_setting_eula));
			}

			return bRet;
		}
	};
	/**
	 * True unless the "launchedthrough" flag in "setting_infos" has been stored as true by the
	 * dialog's checkbox.
	 */
	private boolean isLaunchedThroughDialogNeedShow() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_isLaunchedThroughDialogNeedShow_in ");
		boolean bNeed = true;
		SharedPreferences mSPref = getSharedPreferences("setting_infos",
				MODE_PRIVATE);
		boolean libType = mSPref.getBoolean("launchedthrough", false);
		if (libType) {
			bNeed = false;
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_isLaunchedThroughDialogNeedShow_out ");
		return bNeed;
	}

	/**
	 * True only when the install prompt preference is still true and no supported keyboard is
	 * installed. With the isForOverseaRelease flag, only CarVKName counts.
	 */
	private boolean isVKInstallDialogNeedShow() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_isVKInstallDialogNeedShow_in ");
		boolean isOverseaApp = this.getResources().getBoolean(R.bool.isForOverseaRelease);

		SharedPreferences vkInstallSp = getSharedPreferences(PREFERENCES_VK_INSTALL, MODE_PRIVATE);
		boolean vkInstallInfoShow = vkInstallSp.getBoolean(PREFERENCES_VK_INSTALL_INFOSHOW, true);

		if(vkInstallInfoShow)
		{
			if(isOverseaApp) {
				if(!checkApkExist(CarVKName)) {
					return true;
				}
			}else {
				if(!checkApkExist(LinkWithVKName) && !checkApkExist(CarVKName) && !checkATOKExist(JustSystem_ATOK)
				&& !checkATOKExist(JustSystem_ATOK_TV)  && !checkATOKExist(JustSystem_ATOK_PV) && !checkATOKExist(JustSystem_ATOK_MV) && !checkATOKExist(JustSystem_ATOK_MTV)) {
					return true;
				}
			}
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_isVKInstallDialogNeedShow_out ");
		return false;
	}
	/**
	 * True when a supported keyboard is installed but none appears in the enabled input-method
	 * list.
	 */
	private boolean isVKEnableDialogNeedShow() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_isVKEnableDialogNeedShow_in ");
		String strKeyboard = "";
		boolean isOverseaApp = this.getResources().getBoolean(R.bool.isForOverseaRelease);

		strKeyboard = Settings.Secure.getString(
				this.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);
		if(isOverseaApp) {
			if(checkApkExist(CarVKName)) {
				if(!strKeyboard.contains(CarVKName)) {
					return true;
				}
			}
		}else {
			if(checkApkExist(LinkWithVKName) || checkApkExist(CarVKName) || checkATOKExist(JustSystem_ATOK)
					|| checkATOKExist(JustSystem_ATOK_TV)  || checkATOKExist(JustSystem_ATOK_PV) || checkATOKExist(JustSystem_ATOK_MV) || checkATOKExist(JustSystem_ATOK_MTV)) {
				if(strKeyboard.contains(LinkWithVKName) || strKeyboard.contains(CarVKName) || checkATOKList(strKeyboard,JustSystem_ATOK) || checkATOKList(strKeyboard,JustSystem_ATOK_TV)
						|| checkATOKList(strKeyboard,JustSystem_ATOK_PV) || checkATOKList(strKeyboard,JustSystem_ATOK_MV) || checkATOKList(strKeyboard,JustSystem_ATOK_MTV)) {
					//nothing to do
				}else {
					return true;
				}
			}
		}
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_isVKEnableDialogNeedShow_out ");
		return false;
	}

	/**
	 * True when a supported keyboard is installed and enabled, none of them is the default input
	 * method, and the caution preference is still true.
	 */
	private boolean isVKDefaultEnableDialogNeedShow() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_isVKDefaultEnableDialogNeedShow_in ");
		boolean isOverseaApp = this.getResources().getBoolean(R.bool.isForOverseaRelease);

		String strKeyboard = "";
		strKeyboard = Settings.Secure.getString(
				this.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);
		SharedPreferences vkDefaultSp = getSharedPreferences(PREFERENCES_VK_DEFAULT, MODE_PRIVATE);
		boolean vkCautionShow = vkDefaultSp.getBoolean(PREFERENCES_VK_DEFAULT_INFOSHOW, true);


		if(isOverseaApp) {
			if(checkApkExist(CarVKName)) {
				if(strKeyboard.contains(CarVKName)) {
					String strDefaultIME = Settings.Secure.getString(
							this.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
					if(!strDefaultIME.contains(CarVKName)) {
						if(vkCautionShow)
						{
							return true;
						}
					}
				}
			}
		}else {
			if(checkApkExist(LinkWithVKName) || checkApkExist(CarVKName) || checkATOKExist(JustSystem_ATOK)
					|| checkATOKExist(JustSystem_ATOK_TV)  || checkATOKExist(JustSystem_ATOK_PV) || checkATOKExist(JustSystem_ATOK_MV) || checkATOKExist(JustSystem_ATOK_MTV)) {
				if(strKeyboard.contains(LinkWithVKName) || strKeyboard.contains(CarVKName) || checkATOKList(strKeyboard,JustSystem_ATOK) || checkATOKList(strKeyboard,JustSystem_ATOK_TV)
						|| checkATOKList(strKeyboard,JustSystem_ATOK_PV) || checkATOKList(strKeyboard,JustSystem_ATOK_MV) || checkATOKList(strKeyboard,JustSystem_ATOK_MTV)) {
					String strDefaultIME = Settings.Secure.getString(
							this.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
					if(!strDefaultIME.contains(LinkWithVKName) && !strDefaultIME.contains(CarVKName) && !checkATOKList(strDefaultIME,JustSystem_ATOK)
							&& !checkATOKList(strDefaultIME,JustSystem_ATOK_TV) && !checkATOKList(strDefaultIME,JustSystem_ATOK_PV)
							&& !checkATOKList(strDefaultIME,JustSystem_ATOK_MV) && !checkATOKList(strDefaultIME,JustSystem_ATOK_MTV)) {
						if(vkCautionShow)
						{
							return true;
						}
					}
				}
			}
		}

		ExtScreenHelper.ExtLog_Debug("GateWayConnect_isVKDefaultEnableDialogNeedShow_out ");
		return false;
	}

	/**
	 * Returns the negation of LINE_POP_UP, which defaults to false, so the pop-up shows until its
	 * checkbox is ticked. The data_upload field is reassigned on each call.
	 */
	private boolean isLinePopUpDialogNeedShow() {
		ExtScreenHelper.ExtLog_Debug("GateWayConnect_isLinePopUpDialogNeedShow_in ");
		boolean bNeed = false;

		data_upload = getSharedPreferences("setting_infos",MODE_PRIVATE);

		bNeed = data_upload.getBoolean(LINE_POP_UP, false);
		return !bNeed;
	}

	/**
	 * Font scale is capped at 1.0, so a system scale of 1.3 is applied as 1.0 while 0.9 is left
	 * unchanged. The cap is applied before the base handling sees the configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.fontScale > 1.0f) {
			newConfig.fontScale = 1.0f;
			getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
		}
		super.onConfigurationChanged(newConfig);
	}

    /**
     * Checked together by checkPermissions at start-up and requested together under code 1024 by
     * the permission dialog.
     */
    String[] mPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Returns true when at least one permission is denied, which is the reverse of a "granted"
     * check. Below Android M it returns false without checking, because permissions are granted at
     * install time there.
     */
    private boolean checkPermissions(final Context context, final String mPermissions[]) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return result;
        } else {
            for (String permission: mPermissions) {
                if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Shows a cancelable notice. A Timer dismisses it after 3000 ms and then cancels itself, so
     * its thread does not linger.
     */
    public void requestPermissionsResultDialog() {
        AlertDialog.Builder positiveDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            positiveDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        } else {
            positiveDialog = new AlertDialog.Builder(this);
        }

        final Dialog mPermissionDialog = positiveDialog.setMessage(R.string.STR_01_01_01_ID_53).setCancelable(true)
                .show();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mPermissionDialog.dismiss();
                timer.cancel();
            }
        },3000);
    }

    /**
     * Only request code 1024 is handled. For each result, denial stores true and a grant stores
     * false under the storage or fine-location key. For example, a denied WRITE_EXTERNAL_STORAGE
     * stores true under WRITE_EXTERNAL_STORAGE_PERMISSION.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        StringBuilder permissionsResults = new StringBuilder();
        for(int i = 0, maxPermission = permissions.length; i < maxPermission; i++) {
            permissionsResults.append(String.valueOf(permissions[i] + "\r\n"));
        }

        if (requestCode == 1024) {
            SharedPreferences mSPref = getSharedPreferences("setting_infos", MODE_PRIVATE);
            for (int i = 0, maxGrantResult = grantResults.length; i < maxGrantResult; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        mSPref.edit().putBoolean(WRITE_EXTERNAL_STORAGE_PERMISSION,
                                true).apply();
                    }

                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        mSPref.edit().putBoolean(ACCESS_FINE_LOCATION_PERMISSION,
                                true).apply();
                    }

                } else {

                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        mSPref.edit().putBoolean(WRITE_EXTERNAL_STORAGE_PERMISSION,
                                false).apply();
                    }

                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        mSPref.edit().putBoolean(ACCESS_FINE_LOCATION_PERMISSION,
                                false).apply();
                    }
                }
            }
        }
    }

    /**
     * Clears the Facebook login through LoginManager and calls SNSSetting.logouTwitter with the
     * application context. onCreate calls this every time.
     */
    void logOutSNS() {
        LoginManager.getInstance().logOut();
        SNSSetting.logouTwitter(getApplicationContext());
    }

    private boolean isNeedShowVersionUpCaution() {
        return false;
    }
}
