/*
 * Each kit callback first records what it reports in SDKStateManager (state, a log line, or both),
 * then passes it on unchanged to whichever screen fields inherited from RegisteredScreens are
 * non-null at that moment. A screen that is absent gets nothing, and no event is kept for it. The
 * single instance and the last raw location are static and last as long as the process.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.cmLocation;
import jp.selvedex.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.selvedex.mbg.pioneerkit.ExtLocation;
import jp.selvedex.mbg.pioneerkit.PioneerKitListener;

/**
 * The listener given to the AAM1 kit: keeps SDKStateManager up to date and hands each event to the
 * screens registered for it (the resumed BaseActivity, the launcher home, and the screens with
 * their own slots). Called on the main thread.
 */
public class RequiredListener extends RegisteredScreens implements PioneerKitListener {

	/**
	 * Built when the class loads, so Instance never returns null and every caller hands the same
	 * object to the kit.
	 */
	private static final RequiredListener sInstance = new RequiredListener();
	private static ExtLocation sLocation = null;

	public static RequiredListener Instance() {
		return sInstance;
	}

	/** The head unit's last location, null if none came. */
	public static ExtLocation getlocation() {
		return sLocation;
	}

	@Override
	public void onStartAdvancedAppMode(ExtDeviceSpecInfo info) {
		// info must not be null, since it is read before any screen is told. The spec is stored
		// before the mode flag turns on, so code that sees advanced app mode already finds the new
		// model id and connected mode.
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
		// Only the flag is cleared. The spec from the last start stays, so getExtDeviceID still
		// returns the last head unit's model id after the stop.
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
		// The resumed screen is skipped when it is the main activity, which gets the event from
		// the next check, so it is not told twice.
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
		// Stored and logged only; no screen is called for this event.
		SDKStateManager.setDriveStopping(isStopping);
	}

	@Override
	public void onReceiveLocationInfo(ExtLocation location) {
		sLocation = location;
		// The raw ExtLocation stays in sLocation while SDKStateManager gets a cmLocation built
		// from it; a null location clears both instead of being wrapped.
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
