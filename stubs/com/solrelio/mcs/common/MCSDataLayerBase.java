/*
 * Subclasses supply writeDataInternal and call notifyForData and notifyForConnectionClosed; the
 * write mode is stored, the timeout ignored, and neither changes how writes run.
 */
package com.solrelio.mcs.common;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the com.solrelio.mcs library: the base of every data layer. It keeps the subscribers,
 * sends the data and close events, and serializes writes (each writeData runs alone).
 */
public abstract class MCSDataLayerBase implements IMCSDataLayer {

	private final CopyOnWriteArrayList<IMCSDataLayerNotification> m_dataNotifiables = new CopyOnWriteArrayList<IMCSDataLayerNotification>();
	private final CopyOnWriteArrayList<IMCSDataLayerNotification> m_closeNotifiables = new CopyOnWriteArrayList<IMCSDataLayerNotification>();
	private final Object m_writeLock = new Object();
	private EWriteMode m_writeMode = EWriteMode.eInterlocked;

	@Override
	public void registerNotification(IMCSDataLayerNotification notification) {
		if (notification != null) {
			m_dataNotifiables.addIfAbsent(notification);
		}
	}

	@Override
	public void unRegisterNotification(IMCSDataLayerNotification notification) {
		m_dataNotifiables.remove(notification);
	}

	@Override
	public void registerCloseNotification(IMCSDataLayerNotification notification) {
		if (notification != null) {
			m_closeNotifiables.addIfAbsent(notification);
		}
	}

	@Override
	public void unregisterCloseNotification(IMCSDataLayerNotification notification) {
		m_closeNotifiables.remove(notification);
	}

	@Override
	public void setWriteMode(EWriteMode mode, int timeout) {
		m_writeMode = mode;
	}

	@Override
	public void writeData(byte[] data, int len) {
		synchronized (m_writeLock) {
			writeDataInternal(data, len);
		}
	}

	protected abstract void writeDataInternal(byte[] data, int len);

	protected void notifyForData() {
		for (IMCSDataLayerNotification n : m_dataNotifiables) {
			n.onDataReceived(this);
		}
	}

	/** Tells data and close subscribers once each that the layer is closed. */
	protected void notifyForConnectionClosed() {
		for (IMCSDataLayerNotification n : m_dataNotifiables) {
			n.onConnectionClosed(this);
		}
		for (IMCSDataLayerNotification n : m_closeNotifiables) {
			if (!m_dataNotifiables.contains(n)) {
				n.onConnectionClosed(this);
			}
		}
	}

	protected void clearNotifiables() {
		m_dataNotifiables.clear();
		m_closeNotifiables.clear();
	}
}
