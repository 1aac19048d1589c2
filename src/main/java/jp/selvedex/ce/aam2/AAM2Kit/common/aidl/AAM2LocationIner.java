/*
 * Carries a head-unit location across the binder as a flat parcel. writeToParcel emits the fields
 * in one fixed order, and the creator reads them back in that same order, with each boolean sent
 * as an int. Any mismatch in order or type between the two shifts every later field.
 */
package jp.selvedex.ce.aam2.AAM2Kit.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * \class AAM2LocationIner
 * \brief Location from the head unit as it crosses the binder. Each has-flag says whether its value is meaningful.
 */
public class AAM2LocationIner implements Parcelable {

	public double latitude;
	public double longitude;
	public boolean hasAltitude;
	public double altitude;
	public boolean hasSpeed;
	public float speed;
	public boolean hasBearing;
	public float bearing;
	public long time;
	public boolean isRealGpsTime;
	public boolean hasAccuracy;
	public int accuracy;

	/**
	 * Fields start at 0 and false, so a new object reports no altitude, speed, bearing or
	 * accuracy.
	 */
	public AAM2LocationIner(){
	}

	public int describeContents(){
		return 0;
	}

	/**
	 * Write order must match the read order in createFromParcel.
	 */
	public void writeToParcel(Parcel dest, int flags){
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		// A boolean travels as 1 or 0; the reader treats any non-zero int as true.
		dest.writeInt(hasAltitude ? 1 : 0);
		dest.writeDouble(altitude);
		dest.writeInt(hasSpeed ? 1 : 0);
		dest.writeFloat(speed);
		dest.writeInt(hasBearing ? 1 : 0);
		dest.writeFloat(bearing);
		dest.writeLong(time);
		dest.writeInt(isRealGpsTime ? 1 : 0);
		dest.writeInt(hasAccuracy ? 1 : 0);
		dest.writeInt(accuracy);
	}

	public static final Parcelable.Creator<AAM2LocationIner> CREATOR =
		new Parcelable.Creator<AAM2LocationIner>() {
		// Reads the fields back in exactly the order writeToParcel wrote them; for example, the
		// first int after the two doubles becomes hasAltitude.
		public AAM2LocationIner createFromParcel(Parcel in) {
			AAM2LocationIner loc = new AAM2LocationIner();
			loc.latitude = in.readDouble();
			loc.longitude = in.readDouble();
			loc.hasAltitude = in.readInt() != 0;
			loc.altitude = in.readDouble();
			loc.hasSpeed = in.readInt() != 0;
			loc.speed = in.readFloat();
			loc.hasBearing = in.readInt() != 0;
			loc.bearing = in.readFloat();
			loc.time = in.readLong();
			loc.isRealGpsTime = in.readInt() != 0;
			loc.hasAccuracy = in.readInt() != 0;
			loc.accuracy = in.readInt();
			return loc;
		}
		public AAM2LocationIner[] newArray(int size) {
			return new AAM2LocationIner[size];
		}
	};
}
