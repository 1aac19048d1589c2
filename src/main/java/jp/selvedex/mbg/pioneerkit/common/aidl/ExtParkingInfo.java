/*
 * Carries a parking floor count and the current floor as two ints between processes, written and
 * read back in that order through Parcelable.
 */
package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * \class ExtParkingInfo
 * \brief Provide ParkingInfo status information
 */
public class ExtParkingInfo implements Parcelable {
	
	public int floors;			/**< Total floors */
	public int curFloor;		/**< Current floor */
	
	public ExtParkingInfo(){
		floors = 0;
		curFloor = 0;
	}
	
	public int describeContents(){
		return 0;
	}
	
	/**
	 * Writes floors, then curFloor; createFromParcel must read them in the same order.
	 */
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(floors);
		dest.writeInt(curFloor);
	}
	
 	/**
 	 * Android finds this field by the name CREATOR when unparcelling, so the name and public
 	 * static final modifiers must stay.
 	 */
 	public static final Parcelable.Creator<ExtParkingInfo> CREATOR = 
		new Parcelable.Creator<ExtParkingInfo>() {
	 	public ExtParkingInfo createFromParcel(Parcel in) {
	 		ExtParkingInfo epi = new ExtParkingInfo();
	 		epi.floors = in.readInt();
	 		epi.curFloor = in.readInt();
	 		return epi;
	 	}
	 	public ExtParkingInfo[] newArray(int size) {
	 		return new ExtParkingInfo[size];
	 	}
	};
}
