package com.solrelio.mcs.common;

/**
 * Stand-in for the com.solrelio.mcs library: the events of a data layer. Data subscribers get both events,
 * close subscribers only onConnectionClosed.
 */
public interface IMCSDataLayerNotification {

	void onDataReceived(IMCSDataLayer dataLayer);

	void onConnectionClosed(IMCSDataLayer dataLayer);
}
