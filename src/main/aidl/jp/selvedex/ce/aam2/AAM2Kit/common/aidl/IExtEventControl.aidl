package jp.selvedex.ce.aam2.AAM2Kit.common.aidl;

import android.view.KeyEvent;
import android.view.MotionEvent;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.AAM2DeviceSpecInfoIner;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.AAM2LocationIner;

/** Callbacks from the AAM2 service to a bound kit client. */
interface IExtEventControl {
	void valueChanged(int state);
	void onAAM2BooleanReceiveParkingInfo(boolean isParking);
	void onAAM2ReceiveDriveStopping(boolean isStopping);
	void onAAM2ReceiveParkingSwitch(boolean isOn);
	void onAAM2ReceiveLocationInfo(in AAM2LocationIner location);
	void onAAM2ReceiveAuthenInfo(int status);
	void onAAM2StartAdvancedAppMode(in AAM2DeviceSpecInfoIner specInfo);
	void onAAM2StopAdvancedAppMode();
	void onAAM2ReceiveRemoteCtrl(int ctrlInfo);
	void onAAM2TouchCoordinates(in MotionEvent event);
	void onAAM2StartFocus();
	void onAAM2StopFocus();
	void deliverMotionEvent(in MotionEvent event, boolean sync);
	void deliverKeyEvent(in KeyEvent event, boolean sync);
	void onAAM2ReceiveVRReply(int request, int result);
	void onAAM2ReceiveInfo(in byte[] data);
	void onAAM2ReceiveTrackInfoSettingRequest(in byte[] body);
	void onAAM2ReceiveTrackInfoRequest(byte infoType, in byte[] body);
	void onAAM2BooleanReceiveVRStateInfo(boolean isAvailable);
	void onAAM2ReceiveVRTerminate();
	void onAAM2ReceiveSpecificData(in byte[] data);
	int getSoundCategory();
}
