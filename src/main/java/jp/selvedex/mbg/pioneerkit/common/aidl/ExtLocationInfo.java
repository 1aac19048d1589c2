package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * \class ExtLocationInfo
 * \brief Location reported by the car device, as it crosses the binder
 */
public class ExtLocationInfo implements Parcelable {

	public double latitude;			/**< Degrees */
	public double longitude;		/**< Degrees */
	public boolean hasAltitude;
	public double altitude;			/**< Meters */
	public boolean hasSpeed;
	public float speed;				/**< Meters per second */
	public boolean hasBearing;
	public float bearing;			/**< Degrees */
	public long time;				/**< Fix time in milliseconds */
	public boolean isRealGpsTime;	/**< True when time comes from GPS */
	public boolean hasAccuracy;
	public int accuracy;			/**< Meters */

	public ExtLocationInfo(){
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

	public static final Parcelable.Creator<ExtLocationInfo> CREATOR =
		new Parcelable.Creator<ExtLocationInfo>() {
		public ExtLocationInfo createFromParcel(Parcel in) {
			ExtLocationInfo eli = new ExtLocationInfo();
			eli.latitude = in.readDouble();
			eli.longitude = in.readDouble();
			eli.hasAltitude = in.readInt() != 0;
			eli.altitude = in.readDouble();
			eli.hasSpeed = in.readInt() != 0;
			eli.speed = in.readFloat();
			eli.hasBearing = in.readInt() != 0;
			eli.bearing = in.readFloat();
			eli.time = in.readLong();
			eli.isRealGpsTime = in.readInt() != 0;
			eli.hasAccuracy = in.readInt() != 0;
			eli.accuracy = in.readInt();
			return eli;
		}
		public ExtLocationInfo[] newArray(int size) {
			return new ExtLocationInfo[size];
		}
	};
}
