package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.cmLocation;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.Photo.SettingPreference;
import jp.selvedex.mbg.appradio.contacts.ContactsInfoActivity;
import jp.selvedex.mbg.appradio.contacts.ContactsListActivity;
import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbg.appradio.map.searchlistActivity;
import jp.selvedex.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.selvedex.mbg.pioneerkit.ExtLocation;
import jp.selvedex.mbg.pioneerkit.PioneerKitListener;

/**
 * The listener given to the AAM1 kit: keeps SDKStateManager up to date and hands each event to the
 * screens registered for it (the resumed BaseActivity, the launcher home, and the screens with
 * their own slots). Called on the main thread.
 */
public class RequiredListener implements PioneerKitListener {

	private static final RequiredListener sInstance = new RequiredListener();
	private static ExtLocation sLocation = null;

	private BaseActivity mActivity;
	private OpeningActivity mOpeningActivity;
	private MainActivity mMainActivity;
	private SettingPreference mPreferenceActivity;
	private ContactsListActivity mContactsListActivity;
	private ContactsInfoActivity mContactActivity;
	private searchlistActivity mSearchlistActivity;
	private AndroidStyleMainMapActivity<?> mMapActivity;
	private AndroidStyleMainMapActivity<?> mAndroidStyleMainMapActivity;

	public static RequiredListener Instance() {
		return sInstance;
	}

	/** The head unit's last location, null if none came. */
	public static ExtLocation getlocation() {
		return sLocation;
	}

	public void reg(BaseActivity activity) {
		mActivity = activity;
	}

	public void unreg(BaseActivity activity) {
		if (mActivity == activity) {
			mActivity = null;
		}
	}

	public void regOpeningActivity(OpeningActivity activity) {
		mOpeningActivity = activity;
	}

	public void unregOpeningActivity() {
		mOpeningActivity = null;
	}

	public void regMainActivity(MainActivity activity) {
		mMainActivity = activity;
	}

	public void unregMainActivity() {
		mMainActivity = null;
	}

	public void regPreferenceActivity(SettingPreference activity) {
		mPreferenceActivity = activity;
	}

	public void unregPreferenceActivity() {
		mPreferenceActivity = null;
	}

	public void regContactsListActivity(ContactsListActivity activity) {
		mContactsListActivity = activity;
	}

	public void unregContactsListActivity() {
		mContactsListActivity = null;
	}

	public void regContactActivity(ContactsInfoActivity activity) {
		mContactActivity = activity;
	}

	public void unregContactActivity() {
		mContactActivity = null;
	}

	public void regSearchlistActivity(searchlistActivity activity) {
		mSearchlistActivity = activity;
	}

	public void unregSearchlistActivity() {
		mSearchlistActivity = null;
	}

	/** The map while it wants the head unit's locations. */
	public void regMapActivity(AndroidStyleMainMapActivity<?> activity) {
		mMapActivity = activity;
	}

	public void unregMapActivity() {
		mMapActivity = null;
	}

	/** The map while it is in front: mode, parking and voice-recognition events. */
	public void regAndroidStyleMainMapActivity(AndroidStyleMainMapActivity<?> activity) {
		mAndroidStyleMainMapActivity = activity;
	}

	public void unregAndroidStyleMainMapActivity() {
		mAndroidStyleMainMapActivity = null;
	}

	@Override
	public void onStartAdvancedAppMode(ExtDeviceSpecInfo info) {
		SDKStateManager.setSpecInfo(info.getExtDeviceID(), info.getLocationDevice(), info.getConnectedMode());
		SDKStateManager.setAdvancedAppMode(true);
		if (mActivity != null) {
			mActivity.onStartAdvancedAppMode(info);
		}
		if (mAndroidStyleMainMapActivity != null) {
			mAndroidStyleMainMapActivity.onStartAdvancedAppMode(info);
		}
	}

	@Override
	public void onStopAdvancedAppMode() {
		SDKStateManager.setAdvancedAppMode(false);
		if (mActivity != null) {
			mActivity.onStopAdvancedAppMode();
		}
		if (mAndroidStyleMainMapActivity != null) {
			mAndroidStyleMainMapActivity.onStopAdvancedAppMode();
		}
	}

	@Override
	public void onReceiveParkingInfo(boolean isParking) {
		SDKStateManager.addLog("ParkingInfo " + isParking);
		if (mActivity != null && mActivity != mMainActivity) {
			mActivity.onReceiveParkingInfo(isParking);
		}
		if (mMainActivity != null) {
			mMainActivity.onReceiveParkingInfo(isParking);
		}
		if (mOpeningActivity != null) {
			mOpeningActivity.onReceiveParkingInfo(isParking);
		}
		if (mPreferenceActivity != null) {
			mPreferenceActivity.onReceiveParkingInfo(isParking);
		}
		if (mAndroidStyleMainMapActivity != null) {
			mAndroidStyleMainMapActivity.onReceiveParkingInfo(isParking);
		}
	}

	@Override
	public void onReceiveDriveStopping(boolean isStopping) {
		SDKStateManager.setDriveStopping(isStopping);
	}

	@Override
	public void onReceiveLocationInfo(ExtLocation location) {
		sLocation = location;
		SDKStateManager.setLocation(location != null ? new cmLocation(location) : null);
		if (mMapActivity != null) {
			mMapActivity.onReceiveLocationInfo(location);
		}
	}

	@Override
	public void onCertifiedResult(boolean isOK) {
		SDKStateManager.addLog("CertifiedResult " + isOK);
		if (mActivity != null) {
			mActivity.onCertifiedResult(isOK);
		}
	}

	@Override
	public void onReceiveVRStateInfo(boolean isActive) {
		if (mContactsListActivity != null) {
			mContactsListActivity.onReceiveVRStateInfo(isActive);
		}
		if (mSearchlistActivity != null) {
			mSearchlistActivity.onReceiveVRStateInfo(isActive);
		}
		if (mAndroidStyleMainMapActivity != null) {
			mAndroidStyleMainMapActivity.onReceiveVRStateInfo(isActive);
		}
	}

	@Override
	public void onReceiveVRReply(int requestToken, int result) {
		if (mContactsListActivity != null) {
			mContactsListActivity.onReceiveVRReply(requestToken, result);
		}
		if (mSearchlistActivity != null) {
			mSearchlistActivity.onReceiveVRReply(requestToken, result);
		}
		if (mAndroidStyleMainMapActivity != null) {
			mAndroidStyleMainMapActivity.onReceiveVRReply(requestToken, result);
		}
	}

	@Override
	public void onReceiveVRTerminate() {
		if (mContactsListActivity != null) {
			mContactsListActivity.onReceiveVRTerminate();
		}
		if (mSearchlistActivity != null) {
			mSearchlistActivity.onReceiveVRTerminate();
		}
		if (mAndroidStyleMainMapActivity != null) {
			mAndroidStyleMainMapActivity.onReceiveVRTerminate();
		}
	}
}
