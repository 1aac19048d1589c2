/*
 * Copies three of the head unit's spec values (device ID, location device and connected mode) into
 * final fields at construction, so later changes to the source object do not show through.
 */
package jp.selvedex.ce.aam2.AAM2Kit;

import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.AAM2DeviceSpecInfoIner;

/**
 * Specification of the connected head unit, as given to AAM2KitListener.onAAM2StartAdvancedAppMode.
 */
public class AAM2MainUnitSpecInfo {

	private final int mExtDeviceID;
	private final int mLocationDevice;
	private final int mConnectedMode;

	/**
	 * specInfo must be non-null; AAM2Kit drops a null before building one.
	 */
	public AAM2MainUnitSpecInfo(AAM2DeviceSpecInfoIner specInfo) {
		mExtDeviceID = specInfo.getExtDeviceID();
		mLocationDevice = specInfo.getLocationDevice();
		mConnectedMode = specInfo.getConnectedMode();
	}

	public int getExtDeviceID() {
		return mExtDeviceID;
	}

	public int getLocationDevice() {
		return mLocationDevice;
	}

	public int getConnectedMode() {
		return mConnectedMode;
	}
}
