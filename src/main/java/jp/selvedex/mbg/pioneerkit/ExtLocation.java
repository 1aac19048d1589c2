/*
 * Wraps an ExtLocationInfo from the service and reads its fields on each call instead of copying
 * them at construction. Each hasX flag tells whether the matching value was supplied.
 */
package jp.selvedex.mbg.pioneerkit;

import jp.selvedex.mbg.pioneerkit.common.aidl.ExtLocationInfo;

/**
 * \class ExtLocation
 * \brief Location from the car device, handed to the kit listener
 */
public class ExtLocation {

	/**
	 * Every getter dereferences this, so it must not be null; PioneerKit creates an ExtLocation
	 * only for non-null info.
	 */
	private final ExtLocationInfo mInfo;

	public ExtLocation(ExtLocationInfo info) {
		mInfo = info;
	}

	public double getLatitude() {
		return mInfo.latitude;
	}

	public double getLongitude() {
		return mInfo.longitude;
	}

	public boolean hasAltitude() {
		return mInfo.hasAltitude;
	}

	public double getAltitude() {
		return mInfo.altitude;
	}

	public boolean hasSpeed() {
		return mInfo.hasSpeed;
	}

	public float getSpeed() {
		return mInfo.speed;
	}

	public boolean hasBearing() {
		return mInfo.hasBearing;
	}

	public float getBearing() {
		return mInfo.bearing;
	}

	public long getTime() {
		return mInfo.time;
	}

	public boolean isRealGpsTime() {
		return mInfo.isRealGpsTime;
	}

	public boolean hasAccuracy() {
		return mInfo.hasAccuracy;
	}

	public int getAccuracy() {
		return mInfo.accuracy;
	}
}
