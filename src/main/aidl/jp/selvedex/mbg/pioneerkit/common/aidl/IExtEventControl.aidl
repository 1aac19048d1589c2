package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.view.KeyEvent;
import android.view.MotionEvent;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtDeviceSpecInfoIner;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtLocationInfo;

/** Events the service sends to a kit client. */
oneway interface IExtEventControl {
	void valueChanged(int code);
	void onTouchCoordinates(in MotionEvent event);
	void deliverMotionEvent(in MotionEvent event, boolean sync);
	void deliverKeyEvent(in KeyEvent event, boolean sync);
	void onStartAdvancedAppMode(in ExtDeviceSpecInfoIner info);
	void onStopAdvancedAppMode();
	void onStartFocus();
	void onStopFocus();
	void onReceiveRemoteCtrl(int rcEvent);
	void onReceiveVRReply(int requestToken, int result);
	void onBooleanReceiveParkingInfo(boolean parking);
	void onReceiveDriveStopping(boolean stopping);
	void onReceiveParkingSwitch(boolean on);
	void onReceiveLocationInfo(in ExtLocationInfo info);
	void onBooleanReceiveHDMIInfo(boolean on);
	void onReceiveAuthenInfo(int status);
	void onReceiveTrackInfoSettingRequest(in byte[] trackInfo);
	void onReceiveTrackInfoRequest(byte trackInfoId, in byte[] trackInfo);
	void onBooleanReceiveVRStateInfo(boolean active);
	void onReceiveVRTerminate();
	void onReceiveSpecificData(in byte[] data);
	void onReceiveInfo(in byte[] info);
}
