package jp.selvedex.mbg.pioneerkit;

/**
 * Car device events for the app, called on the main thread. Passed to PioneerKit.pStartPioneerKit.
 */
public interface PioneerKitListener {

	void onStartAdvancedAppMode(ExtDeviceSpecInfo extDeviceSpecInfo);

	void onStopAdvancedAppMode();

	/** true while the car is parked. */
	void onReceiveParkingInfo(boolean isParking);

	/** true while the car is stopped. */
	void onReceiveDriveStopping(boolean isStopping);

	/** location is null when the service sent none. */
	void onReceiveLocationInfo(ExtLocation location);

	/** Result of the link authentication with the car device. */
	void onCertifiedResult(boolean isOK);

	void onReceiveVRStateInfo(boolean isActive);

	void onReceiveVRReply(int requestToken, int result);

	void onReceiveVRTerminate();
}
