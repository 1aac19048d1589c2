package com.solrelio.mcs.common;

/**
 * Stand-in for the com.solrelio.mcs library: the events of a multiplexer (MTPLayer).
 */
public interface IMCSMultiPointLayerNotification {

	/** The peer opened a channel; the listener accepts it by calling createConnectionPoint(local, remote). */
	void newConnectionRequested(IMCSConnectionAddress local, IMCSConnectionAddress remote, byte[] initialData);

	void onConnectionClosed(IMCSDataLayer connection, IMCSConnectionAddress local, IMCSConnectionAddress remote);
}
