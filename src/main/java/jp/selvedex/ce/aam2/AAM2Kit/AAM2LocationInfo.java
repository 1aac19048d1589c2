package jp.selvedex.ce.aam2.AAM2Kit;

import android.os.Parcel;

import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.AAM2LocationIner;

/**
 * Location from the head unit. Altitude, speed, bearing and accuracy are meaningful only when their has-flag is true.
 */
public class AAM2LocationInfo {

	private final AAM2LocationIner mLocation;

	/**
	 * Keeps its own copy, so later changes to the given object do not show through.
	 */
	public AAM2LocationInfo(AAM2LocationIner location) {
		Parcel parcel = Parcel.obtain();
		location.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		mLocation = AAM2LocationIner.CREATOR.createFromParcel(parcel);
		parcel.recycle();
	}

	public double getLatitude() {
		return mLocation.latitude;
	}

	public double getLongitude() {
		return mLocation.longitude;
	}

	public boolean hasAltitude() {
		return mLocation.hasAltitude;
	}

	public double getAltitude() {
		return mLocation.altitude;
	}

	public boolean hasSpeed() {
		return mLocation.hasSpeed;
	}

	public float getSpeed() {
		return mLocation.speed;
	}

	public boolean hasBearing() {
		return mLocation.hasBearing;
	}

	public float getBearing() {
		return mLocation.bearing;
	}

	public long getTime() {
		return mLocation.time;
	}

	public boolean isRealGpsTime() {
		return mLocation.isRealGpsTime;
	}

	public boolean hasAccuracy() {
		return mLocation.hasAccuracy;
	}

	public int getAccuracy() {
		return mLocation.accuracy;
	}
}
