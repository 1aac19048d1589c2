package com.solrelio.mcs.connector;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;

/**
 * Stand-in for the com.solrelio.mcs library: a pipe between two data layers. What one receives is written
 * to the other; when either closes, the other is closed too.
 */
public class ConnectorLayer implements IMCSDataLayerNotification {

	private final IMCSDataLayer m_a;
	private final IMCSDataLayer m_b;

	public ConnectorLayer(IMCSDataLayer a, IMCSDataLayer b) {
		m_a = a;
		m_b = b;
		a.registerNotification(this);
		b.registerNotification(this);
		onDataReceived(a);
		onDataReceived(b);
	}

	@Override
	public void onDataReceived(IMCSDataLayer from) {
		IMCSDataLayer to = (from == m_a) ? m_b : m_a;
		byte[] buf = new byte[16384];
		int n;
		while ((n = from.readData(buf, buf.length)) > 0) {
			to.writeData(buf, n);
		}
	}

	@Override
	public void onConnectionClosed(IMCSDataLayer from) {
		closeConnection();
	}

	public void closeConnection() {
		m_a.unRegisterNotification(this);
		m_b.unRegisterNotification(this);
		m_a.closeConnection();
		m_b.closeConnection();
	}
}
