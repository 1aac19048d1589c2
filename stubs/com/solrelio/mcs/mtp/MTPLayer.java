package com.solrelio.mcs.mtp;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;
import com.solrelio.mcs.common.IMCSMultiPointLayerNotification;
import com.solrelio.mcs.common.MCSDataLayerBase;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.tcpip.TCPIPAddress;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the com.solrelio.mcs library: the MTP multiplexer, many logical channels over one data layer.
 *
 * Frame format (numbers big-endian), written and read only here:
 *   byte 0     type: 1 OPEN, 2 DATA, 3 CLOSE
 *   bytes 1-2  the sender's local port of the channel
 *   bytes 3-4  the sender's remote port of the channel
 *   bytes 5-8  payload length n
 *   n bytes    payload: OPEN the channel's initial data, DATA the channel's bytes (may be empty), CLOSE none
 * A channel is named by its two ports; the receiver sees them swapped (its local port is the sender's remote).
 * The side that accepts an OPEN answers with the channel's first DATA frame (often empty); the opener's
 * channel is ready once a frame of it arrives. An OPEN that no listener accepts is answered with CLOSE.
 * A frame of unknown type closes the transport.
 */
public class MTPLayer {

	private static final String TAG = "MTPLayer";
	private static final int OPEN = 1;
	private static final int DATA = 2;
	private static final int CLOSE = 3;
	private static final int HEADER = 9;

	/** Largest payload of one DATA frame; 0 = no limit. */
	protected int m_bufferSize = 16384;
	protected volatile IMCSDataLayer m_dataLayer;

	private boolean m_dumpInfo = false;
	private final CopyOnWriteArrayList<IMCSMultiPointLayerNotification> m_notifiables = new CopyOnWriteArrayList<IMCSMultiPointLayerNotification>();
	private final HashMap<Integer, Channel> m_channels = new HashMap<Integer, Channel>();
	private byte[] m_in = new byte[16384];
	private int m_inLen = 0;

	private final IMCSDataLayerNotification m_transportListener = new IMCSDataLayerNotification() {
		@Override
		public void onDataReceived(IMCSDataLayer layer) {
			receive(layer);
		}

		@Override
		public void onConnectionClosed(IMCSDataLayer layer) {
			if (layer == m_dataLayer) {
				m_dataLayer = null;
				closeConnections();
			}
		}
	};

	public MTPLayer() throws MCSException {
	}

	/**
	 * Stacks the multiplexer on a transport; null detaches it. Data the transport already holds is read.
	 * Detaching takes no lock: a transport detaches us while it closes, holding its own lock that receive() may wait for.
	 */
	public void attachToLayer(IMCSDataLayer dataLayer) {
		if (m_dataLayer != null) {
			m_dataLayer.unRegisterNotification(m_transportListener);
		}
		m_dataLayer = dataLayer;
		if (dataLayer != null) {
			synchronized (m_transportListener) {
				m_inLen = 0;
			}
			dataLayer.registerNotification(m_transportListener);
			receive(dataLayer);
		}
	}

	public void setDumpInfo(boolean dumpInfo) {
		m_dumpInfo = dumpInfo;
	}

	public void registerNotification(IMCSMultiPointLayerNotification notification) {
		m_notifiables.addIfAbsent(notification);
	}

	public void unRegisterNotification(IMCSMultiPointLayerNotification notification) {
		m_notifiables.remove(notification);
	}

	/** Accepts the peer's pending OPEN of this channel, or opens the channel towards the peer. */
	public IMCSDataLayer createConnectionPoint(IMCSConnectionAddress local, IMCSConnectionAddress remote) throws MCSException {
		int l = ((TCPIPAddress) local).getPort();
		int r = ((TCPIPAddress) remote).getPort();
		Channel c;
		synchronized (m_channels) {
			c = m_channels.get(key(l, r));
			if (c != null && c.m_requested) {
				c.m_requested = false;
				c.m_ready = true;
				return c;
			}
			if (c != null || m_dataLayer == null) {
				throw new MCSException("Cannot open channel " + l + "/" + r);
			}
			c = new Channel(l, r);
			m_channels.put(key(l, r), c);
		}
		send(OPEN, l, r, new byte[0], 0, 0);
		return c;
	}

	public int getConnectionPointCount() {
		synchronized (m_channels) {
			return m_channels.size();
		}
	}

	/** Closes every channel (telling the peer while a transport is attached). */
	public void closeConnections() {
		ArrayList<Channel> all;
		synchronized (m_channels) {
			all = new ArrayList<Channel>(m_channels.values());
		}
		for (Channel c : all) {
			c.close(true);
		}
	}

	private static int key(int local, int remote) {
		return (local << 16) | remote;
	}

	private void send(int type, int local, int remote, byte[] data, int offset, int len) {
		IMCSDataLayer layer = m_dataLayer;
		if (layer == null) {
			return;
		}
		ByteBuffer frame = ByteBuffer.allocate(HEADER + len);
		frame.put((byte) type).putShort((short) local).putShort((short) remote).putInt(len).put(data, offset, len);
		if (m_dumpInfo) {
			MCSLogger.log(TAG, "send type " + type + " " + local + "/" + remote + " len " + len);
		}
		layer.writeData(frame.array(), HEADER + len);
	}

	/** Reads what the transport holds and handles every whole frame; a partial frame waits for more. */
	private void receive(IMCSDataLayer layer) {
		synchronized (m_transportListener) {
			byte[] chunk = new byte[16384];
			int n;
			while ((n = layer.readData(chunk, chunk.length)) > 0) {
				if (m_inLen + n > m_in.length) {
					m_in = Arrays.copyOf(m_in, Math.max(m_in.length * 2, m_inLen + n));
				}
				System.arraycopy(chunk, 0, m_in, m_inLen, n);
				m_inLen += n;
			}
			while (m_inLen >= HEADER) {
				ByteBuffer head = ByteBuffer.wrap(m_in, 0, HEADER);
				int type = head.get();
				int local = head.getShort() & 0xffff;
				int remote = head.getShort() & 0xffff;
				int len = head.getInt();
				if (type < OPEN || type > CLOSE || len < 0) {
					MCSLogger.log(TAG, "Bad frame type " + type + ", closing the transport");
					m_inLen = 0;
					layer.closeConnection();
					return;
				}
				if (m_inLen < HEADER + len) {
					break;
				}
				byte[] payload = Arrays.copyOfRange(m_in, HEADER, HEADER + len);
				System.arraycopy(m_in, HEADER + len, m_in, 0, m_inLen - HEADER - len);
				m_inLen -= HEADER + len;
				if (m_dumpInfo) {
					MCSLogger.log(TAG, "received type " + type + " " + local + "/" + remote + " len " + len);
				}
				onFrame(type, remote, local, payload);
			}
		}
	}

	/** local and remote are already from this side's view. */
	private void onFrame(int type, int local, int remote, byte[] payload) {
		Channel c;
		synchronized (m_channels) {
			c = m_channels.get(key(local, remote));
			if (type == OPEN && c == null) {
				c = new Channel(local, remote);
				c.m_requested = true;
				m_channels.put(key(local, remote), c);
			} else if (type == OPEN) {
				return;
			}
		}
		if (c == null) {
			return;
		}
		if (type == OPEN) {
			for (IMCSMultiPointLayerNotification n : m_notifiables) {
				n.newConnectionRequested(new TCPIPAddress(local), new TCPIPAddress(remote), payload);
			}
			if (c.m_requested) {
				c.close(true);
			}
		} else if (type == DATA) {
			c.received(payload);
		} else {
			c.close(false);
		}
	}

	/** One logical channel. */
	private class Channel extends MCSDataLayerBase {
		final int m_local;
		final int m_remote;
		boolean m_requested = false;
		boolean m_ready = false;
		volatile boolean m_closed = false;
		private byte[] m_data = new byte[0];

		Channel(int local, int remote) {
			m_local = local;
			m_remote = remote;
		}

		void received(byte[] payload) {
			synchronized (this) {
				m_ready = true;
				byte[] all = Arrays.copyOf(m_data, m_data.length + payload.length);
				System.arraycopy(payload, 0, all, m_data.length, payload.length);
				m_data = all;
			}
			notifyForData();
		}

		@Override
		public synchronized int readData(byte[] buf, int max) {
			int n = Math.min(max, m_data.length);
			System.arraycopy(m_data, 0, buf, 0, n);
			m_data = Arrays.copyOfRange(m_data, n, m_data.length);
			return n;
		}

		@Override
		protected void writeDataInternal(byte[] data, int len) {
			if (m_closed) {
				return;
			}
			int offset = 0;
			do {
				int n = (m_bufferSize > 0) ? Math.min(m_bufferSize, len - offset) : len - offset;
				send(DATA, m_local, m_remote, data, offset, n);
				offset += n;
			} while (offset < len);
		}

		@Override
		public synchronized boolean isReady() {
			return m_ready && !m_closed;
		}

		@Override
		public void closeConnection() {
			close(true);
		}

		void close(boolean tellPeer) {
			synchronized (this) {
				if (m_closed) {
					return;
				}
				m_closed = true;
			}
			synchronized (m_channels) {
				m_channels.remove(key(m_local, m_remote));
			}
			if (tellPeer) {
				send(CLOSE, m_local, m_remote, new byte[0], 0, 0);
			}
			notifyForConnectionClosed();
			clearNotifiables();
			for (IMCSMultiPointLayerNotification n : m_notifiables) {
				n.onConnectionClosed(this, new TCPIPAddress(m_local), new TCPIPAddress(m_remote));
			}
		}
	}
}
