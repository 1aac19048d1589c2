package jp.selvedex.mbg.pioneerkit;

import jp.selvedex.mbg.pioneerkit.common.aidl.ExtDeviceSpecInfoIner;

/**
 * \class ExtDeviceSpecInfo
 * \brief Car device specification handed to the kit listener
 */
public class ExtDeviceSpecInfo {

	private final int mExtDeviceID;
	private final int mLocationDevice;
	private final int mConnectedMode;

	public ExtDeviceSpecInfo(ExtDeviceSpecInfoIner info) {
		mExtDeviceID = info.getExtDeviceID();
		mLocationDevice = info.getLocationDevice();
		mConnectedMode = info.getConnectedMode();
	}

	public int getExtDeviceID() {
		return mExtDeviceID;
	}

	/** 0 when the car device has no location device. */
	public int getLocationDevice() {
		return mLocationDevice;
	}

	/** 0 advanced app mode (landscape), 1 AV app control mode. */
	public int getConnectedMode() {
		return mConnectedMode;
	}
}
