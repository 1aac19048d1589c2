package com.solrelio.mcs.sockettransport;

import com.solrelio.mcs.common.MCSDataLayerBase;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.utils.ByteUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * Stand-in for the com.solrelio.mcs library: a data layer over a TCP socket. A reading thread buffers what
 * arrives and announces it; the end of the stream or an error closes the layer.
 */
public class SocketChannelTransportLayer extends MCSDataLayerBase {

	private static final String TAG = "SocketChannelTransportLayer";

	private final SocketChannel m_channel;
	private byte[] m_buffer = new byte[16384];
	private int m_bytesAvail = 0;
	private boolean m_closed = false;
	private boolean m_dumpInfo = false;

	/** Server side: a socket accepted by the caller (accepted sockets are blocking). */
	public SocketChannelTransportLayer(SocketChannel channel) {
		m_channel = channel;
		startReading();
	}

	/** Client side: connects to host:port. */
	public SocketChannelTransportLayer(String host, int port) throws IOException {
		this(SocketChannel.open(new InetSocketAddress(host, port)));
	}

	private void startReading() {
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				ByteBuffer in = ByteBuffer.allocate(16384);
				try {
					while (true) {
						in.clear();
						int n = m_channel.read(in);
						if (n < 0) {
							break;
						}
						if (m_dumpInfo) {
							MCSLogger.log(TAG, n + " bytes received");
							ByteUtils.dumpBuffer(in.array(), 0, n);
						}
						synchronized (SocketChannelTransportLayer.this) {
							if (m_bytesAvail + n > m_buffer.length) {
								m_buffer = Arrays.copyOf(m_buffer, Math.max(m_buffer.length * 2, m_bytesAvail + n));
							}
							System.arraycopy(in.array(), 0, m_buffer, m_bytesAvail, n);
							m_bytesAvail += n;
						}
						notifyForData();
					}
				} catch (IOException e) {
					MCSLogger.log(TAG, "Read ended: " + e);
				}
				closeConnection();
			}
		}, "Socket reading thread");
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public synchronized int readData(byte[] buffer, int max) {
		int n = Math.min(m_bytesAvail, max);
		if (n > 0) {
			System.arraycopy(m_buffer, 0, buffer, 0, n);
			System.arraycopy(m_buffer, n, m_buffer, 0, m_bytesAvail - n);
			m_bytesAvail -= n;
		}
		return n;
	}

	@Override
	protected void writeDataInternal(byte[] data, int len) {
		if (m_dumpInfo) {
			MCSLogger.log(TAG, "Writing " + len + " bytes");
		}
		try {
			ByteBuffer out = ByteBuffer.wrap(data, 0, len);
			while (out.hasRemaining()) {
				m_channel.write(out);
			}
		} catch (IOException e) {
			// Writes after the peer left are dropped; the reading thread closes the layer.
			MCSLogger.log(TAG, "Write failed: " + e);
		}
	}

	@Override
	public void closeConnection() {
		synchronized (this) {
			if (m_closed) {
				return;
			}
			m_closed = true;
			m_bytesAvail = 0;
		}
		try {
			m_channel.close();
		} catch (IOException e) {
		}
		notifyForConnectionClosed();
		clearNotifiables();
	}

	@Override
	public synchronized boolean isReady() {
		return !m_closed;
	}

	public void setDumpInfo(boolean dumpInfo) {
		m_dumpInfo = dumpInfo;
	}
}
