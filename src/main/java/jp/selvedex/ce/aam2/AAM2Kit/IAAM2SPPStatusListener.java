package jp.selvedex.ce.aam2.AAM2Kit;

/**
 * Link-state callbacks of the AAM2 service, delivered on the main thread to listeners registered
 * with AAM2DeviceServiceIF.registerSPPListener.
 */
public interface IAAM2SPPStatusListener {

	void AAM2handleConnected();

	void AAM2handleConnecting();

	void AAM2handleAccept();

	void AAM2handleReset();

	void AAM2handleException();
}
