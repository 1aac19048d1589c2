/*
 * Carries six integer facts about a connected head unit across a binder as a Parcelable. Fields
 * are filled through the setters or read straight from a parcel. writeToParcel and CREATOR must
 * list the fields in the same order, because a parcel holds bare values without names.
 */
package jp.selvedex.ce.aam2.AAM2Kit.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * \class AAM2DeviceSpecInfoIner
 * \brief The interface to car device specification information
 */
public class AAM2DeviceSpecInfoIner implements Parcelable {	
	
	public int ExtDeviceID;				/**<  Serial ID assigned to the connecting device            */
	public int PointerNum;              /**<  Number of pointers                                     */
	public int LocationDevice;          /**<  Location device                                        */
	public int RemoteController;        /**<  Relation remote control								 */
	/**
	 * ConnectedMode and CanBusController are private but still travel in the parcel; reach them
	 * only through their getters and setters.
	 */
	private int ConnectedMode;          /**<  Connected mode                                         */
	private int CanBusController;       /**<  Controller way                                         */
	
	/**
	 * A new instance has every field at 0.
	 */
	public AAM2DeviceSpecInfoIner(){
		ExtDeviceID = 0;

	}
	
	public int getExtDeviceID() {
		return ExtDeviceID;
	}

	public void setExtDeviceID(int extDeviceID) {
		ExtDeviceID = extDeviceID;
	}

	public int getPointerNum() {
		return PointerNum;
	}

	public void setPointerNum(int pointerNum) {
		PointerNum = pointerNum;
	}

	public int getLocationDevice() {
		return LocationDevice;
	}

	public void setLocationDevice(int locationDevice) {
		LocationDevice = locationDevice;
	}

	public int getRemoteController() {
		return RemoteController;
	}

	public void setRemoteController(int remoteController) {
		RemoteController = remoteController;
	}
	public int getConnectedMode() {
		return ConnectedMode;
	}

	public void setConnectedMode(int connectedMode) {
		ConnectedMode = connectedMode;
	}
	public int getCanBusController() {
		return CanBusController;
	}

	public void setCanBusController(int canBusController) {
		CanBusController = canBusController;
	}
	public int describeContents(){
		return 0;
	}
	/**
	 * Writes the six ints in declaration order. A new field must be added here and in
	 * createFromParcel at the same position, or every later value shifts into the wrong field.
	 */
	public void writeToParcel(Parcel dest, int flags) {		 	
		dest.writeInt(ExtDeviceID);
		dest.writeInt(PointerNum);
		dest.writeInt(LocationDevice);
		dest.writeInt(RemoteController);
		dest.writeInt(ConnectedMode); 
		dest.writeInt(CanBusController); 
	}
	
	public static final Parcelable.Creator<AAM2DeviceSpecInfoIner> CREATOR = 
		new Parcelable.Creator<AAM2DeviceSpecInfoIner>() {
	 	public AAM2DeviceSpecInfoIner createFromParcel(Parcel in) {
	 		// Reads the values in the order writeToParcel wrote them: a parcel holding 7, 2, 1, 0,
	 		// 0, 0 gives ExtDeviceID 7, PointerNum 2 and LocationDevice 1.
	 		AAM2DeviceSpecInfoIner exd = new AAM2DeviceSpecInfoIner();
	 		exd.ExtDeviceID = in.readInt();
	 		exd.PointerNum = in.readInt();
	 		exd.LocationDevice = in.readInt();
	 		exd.RemoteController = in.readInt();
	 		exd.ConnectedMode = in.readInt();
	 		exd.CanBusController = in.readInt(); 
	 		
	 		return exd;
	 	}
	 	
	 	public AAM2DeviceSpecInfoIner[] newArray(int size) {		 
	 		return new AAM2DeviceSpecInfoIner[size];
	 	}
	};

}
