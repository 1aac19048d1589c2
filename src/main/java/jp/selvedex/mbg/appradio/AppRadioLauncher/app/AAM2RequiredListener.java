package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2KitListener;
import jp.selvedex.ce.aam2.AAM2Kit.AAM2LocationInfo;
import jp.selvedex.ce.aam2.AAM2Kit.AAM2MainUnitSpecInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.cmLocation;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.Photo.SettingPreference;
import jp.selvedex.mbg.appradio.contacts.ContactsInfoActivity;
import jp.selvedex.mbg.appradio.contacts.ContactsListActivity;
import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbg.appradio.map.searchlistActivity;

/**
 * The listener given to the AAM2 kit, twin of RequiredListener: keeps SDKStateManager up to date
 * and hands each event to the registered screens, to their AAM2 methods where they have them.
 * Called on the main thread.
 */
public class AAM2RequiredListener implements AAM2KitListener {

	private static final AAM2RequiredListener sInstance = new AAM2RequiredListener();

	private BaseActivity mActivity;
	private OpeningActivity mOpeningActivity;
	private MainActivity mMainActivity;
	private SettingPreference mPreferenceActivity;
	private ContactsListActivity mContactsListActivity;
	private ContactsInfoActivity mContactActivity;
	private searchlistActivity mSearchlistActivity;
	private AndroidStyleMainMapActivity<?> mMapActivity;
	private AndroidStyleMainMapActivity<?> mAndroidStyleMainMapActivity;

	public static AAM2RequiredListener Instance() {
		return sInstance;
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
	public void onAAM2StartAdvancedAppMode(AAM2MainUnitSpecInfo info) {
		SDKStateManager.setSpecInfo(info.getExtDeviceID(), info.getLocationDevice(), info.getConnectedMode());
		SDKStateManager.setAdvancedAppMode(true);
		if (mActivity != null) {
			mActivity.onAAM2StartAdvancedAppMode(info);
		}
	}

	@Override
	public void onAAM2StopAdvancedAppMode() {
		SDKStateManager.setAdvancedAppMode(false);
		if (mActivity != null) {
			mActivity.onAAM2StopAdvancedAppMode();
		}
	}

	@Override
	public void onAAM2ReceiveParkingInfo(boolean isParking) {
		SDKStateManager.addLog("AAM2 ParkingInfo " + isParking);
		if (mActivity != null && mActivity != mMainActivity) {
			mActivity.onAAM2ReceiveParkingInfo(isParking);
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
	public void onAAM2ReceiveDriveStopping(boolean isStopping) {
		SDKStateManager.setDriveStopping(isStopping);
	}

	@Override
	public void onAAM2CertifiedResult(boolean isValid) {
		SDKStateManager.addLog("AAM2 CertifiedResult " + isValid);
		if (mActivity != null) {
			mActivity.onAAM2CertifiedResult(isValid);
		}
	}

	@Override
	public void onAAM2ReceiveLocationInfo(AAM2LocationInfo location) {
		SDKStateManager.setLocation(location != null ? new cmLocation(location) : null);
		if (mMapActivity != null) {
			mMapActivity.onAAM2ReceiveLocationInfo(location);
		}
	}

	@Override
	public void onAAM2ReceiveVRStateInfo(boolean isAvailable) {
		if (mContactsListActivity != null) {
			mContactsListActivity.onReceiveVRStateInfo(isAvailable);
		}
		if (mSearchlistActivity != null) {
			mSearchlistActivity.onReceiveVRStateInfo(isAvailable);
		}
		if (mAndroidStyleMainMapActivity != null) {
			mAndroidStyleMainMapActivity.onReceiveVRStateInfo(isAvailable);
		}
	}

	@Override
	public void onAAM2ReceiveVRReply(int replyId, int replyStatus) {
		if (mContactsListActivity != null) {
			mContactsListActivity.onReceiveVRReply(replyId, replyStatus);
		}
		if (mSearchlistActivity != null) {
			mSearchlistActivity.onReceiveVRReply(replyId, replyStatus);
		}
		if (mAndroidStyleMainMapActivity != null) {
			mAndroidStyleMainMapActivity.onReceiveVRReply(replyId, replyStatus);
		}
	}

	@Override
	public void onAAM2ReceiveVRTerminate() {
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
