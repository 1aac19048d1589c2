/*
 * Receives the AAM2 kit's callbacks and does two things per event. It records in SDKStateManager
 * what screens need later (mode, spec, drive-stopping state, location, log lines). It then
 * forwards the event to whichever registered screens handle it, skipping any slot that is null.
 * Recipients differ per event: mode and certification go to the current BaseActivity, and parking
 * to up to five screens. Location goes only to the map registered for locations, and voice
 * recognition to the contacts list, search list and front map.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2KitListener;
import jp.selvedex.ce.aam2.AAM2Kit.AAM2LocationInfo;
import jp.selvedex.ce.aam2.AAM2Kit.AAM2MainUnitSpecInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.cmLocation;

/**
 * The listener given to the AAM2 kit, twin of RequiredListener: keeps SDKStateManager up to date
 * and hands each event to the registered screens, to their AAM2 methods where they have them.
 * Called on the main thread.
 */
public class AAM2RequiredListener extends RegisteredScreens implements AAM2KitListener {

	/**
	 * One shared listener, so registrations made through Instance() are the ones events reach.
	 */
	private static final AAM2RequiredListener sInstance = new AAM2RequiredListener();

	public static AAM2RequiredListener Instance() {
		return sInstance;
	}

	@Override
	public void onAAM2StartAdvancedAppMode(AAM2MainUnitSpecInfo info) {
		// The spec is saved before the mode flag and before the screen is told, so a screen
		// reading SDKStateManager in its callback sees both.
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
		// The current activity is skipped when it is the main screen, since the main screen gets
		// onReceiveParkingInfo below. Otherwise it would hear the event twice.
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
		// Only recorded; no screen is told.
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
		// A null location clears the stored one, and the map is still called, with null.
		SDKStateManager.setLocation(location != null ? new cmLocation(location) : null);
		if (mMapActivity != null) {
			mMapActivity.onAAM2ReceiveLocationInfo(location);
		}
	}

	@Override
	public void onAAM2ReceiveVRStateInfo(boolean isAvailable) {
		// Each of the three voice-recognition screens is told independently. The reply and
		// terminate events below follow the same pattern.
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
