package jp.selvedex.mbg.pioneerkit;

/**
 * SPP link state changes, called on the main thread.
 */
public interface ISPPStatusListener {

	void handleConnecting();

	void handleConnected();

	void handleAccept();

	void handleReset();

	void handleException();
}
