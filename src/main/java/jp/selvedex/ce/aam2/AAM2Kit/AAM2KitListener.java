package jp.selvedex.ce.aam2.AAM2Kit;

/**
 * Head-unit events that the kit passes to the listener given to AAM2Kit.pStartAAM2Kit, on the main thread.
 */
public interface AAM2KitListener {

	void onAAM2StartAdvancedAppMode(AAM2MainUnitSpecInfo mainUnitSpecInfo);

	void onAAM2StopAdvancedAppMode();

	void onAAM2ReceiveParkingInfo(boolean isParking);

	void onAAM2ReceiveDriveStopping(boolean isStopping);

	/** Authentication with the head unit ended: true when accepted. */
	void onAAM2CertifiedResult(boolean isValid);

	void onAAM2ReceiveLocationInfo(AAM2LocationInfo location);

	void onAAM2ReceiveVRStateInfo(boolean isAvailable);

	void onAAM2ReceiveVRReply(int replyId, int replyStatus);

	void onAAM2ReceiveVRTerminate();
}
