package com.solrelio.mcs.common;

/**
 * Stand-in for the com.solrelio.mcs library: one byte-stream endpoint, a physical transport or one logical
 * channel of a multiplexer. Incoming data is announced by onDataReceived and pulled with readData.
 */
public interface IMCSDataLayer {

	enum EWriteMode { eInterlocked }

	/** Writes len bytes; a write of 0 bytes is legal (a multiplexer channel sends it as an empty packet). */
	void writeData(byte[] data, int len);

	/** Copies up to max buffered bytes into buf; 0 when nothing is buffered. */
	int readData(byte[] buf, int max);

	void closeConnection();

	boolean isReady();

	void registerNotification(IMCSDataLayerNotification notification);

	void unRegisterNotification(IMCSDataLayerNotification notification);

	void registerCloseNotification(IMCSDataLayerNotification notification);

	void unregisterCloseNotification(IMCSDataLayerNotification notification);

	void setWriteMode(EWriteMode mode, int timeout);
}
