package jp.selvedex.mbg.appradio.aam2headunit;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;
import com.solrelio.mcs.common.IMCSMultiPointLayerNotification;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.mtp.MTPLayer;
import com.solrelio.mcs.sockettransport.SocketChannelTransportLayer;
import com.solrelio.mcs.tcpip.TCPIPAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import jp.selvedex.mbg.appradio.AAM2Service.event.AAM2Frame;

/**
 * Stand-in for the AAM2 head unit (a car device, not to be had here). It connects to the protocol dispatcher's
 * TCP port, opens the control channel through the mcs replacement and plays the head unit's side of the AAM2
 * control messages (AAM2Frame): it answers the authentication, its spec and display, the HDMI serial, location,
 * voice-recognition and icon transfers by itself, and sends vehicle data, input, app-launch and icon requests
 * when told. Every frame the phone sends is kept, in order, for the caller to read. It accepts the video channel
 * the dispatcher opens for the phone's active app and keeps the bytes that come on it.
 */
public class AAM2HeadUnit implements IMCSDataLayerNotification, AAM2Frame.FrameListener {

	public static final int DISPATCHER_PORT = 12346;
	public static final int CONTROL_CHANNEL = 12347;
	public static final int VIDEO_CHANNEL = 12346;

	/** A frame from the phone. */
	public static class Frame {
		public final int id;
		public final byte[] body;

		Frame(int id, byte[] body) {
			this.id = id;
			this.body = body;
		}
	}

	public int accessoryType = 8;
	/** false: the authentication answer is wrong, as from a head unit that does not know the key. */
	public boolean knowsAuthKey = true;
	public int deviceId = 8194;
	public String serial = "HU-0001";
	public int displayWidth = 800;
	public int displayHeight = 480;
	/** How many icon chunks to leave unanswered (the phone sends them again). */
	public int dropIconReplies = 0;

	private SocketChannelTransportLayer m_transport;
	private IMCSDataLayer m_control;
	private final AAM2Frame.Assembler m_assembler = new AAM2Frame.Assembler();
	private final ArrayList<Frame> m_received = new ArrayList<Frame>();
	private final ByteArrayOutputStream m_icon = new ByteArrayOutputStream();
	private volatile boolean m_closed = false;
	private volatile IMCSDataLayer m_video;
	private final ByteArrayOutputStream m_videoIn = new ByteArrayOutputStream();

	private final IMCSDataLayerNotification m_videoListener = new IMCSDataLayerNotification() {
		@Override
		public void onDataReceived(IMCSDataLayer layer) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = layer.readData(buf, buf.length)) > 0) {
				synchronized (m_videoIn) {
					m_videoIn.write(buf, 0, n);
				}
			}
		}

		@Override
		public void onConnectionClosed(IMCSDataLayer layer) {
			m_video = null;
		}
	};

	/** Connects to the dispatcher on host (trying again while it is not listening yet) and waits until it accepts the control channel. */
	public void connect(String host, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (m_transport == null) {
			try {
				m_transport = new SocketChannelTransportLayer(host, DISPATCHER_PORT);
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
		final MTPLayer mtp = new MTPLayer();
		mtp.registerNotification(new IMCSMultiPointLayerNotification() {
			@Override
			public void newConnectionRequested(IMCSConnectionAddress local, IMCSConnectionAddress remote, byte[] initialData) {
				if (((TCPIPAddress) remote).getPort() != VIDEO_CHANNEL) {
					return;
				}
				try {
					IMCSDataLayer video = mtp.createConnectionPoint(local, remote);
					video.registerNotification(m_videoListener);
					video.writeData(new byte[0], 0);
					m_video = video;
				} catch (MCSException e) {
					m_video = null;
				}
			}

			@Override
			public void onConnectionClosed(IMCSDataLayer connection, IMCSConnectionAddress local, IMCSConnectionAddress remote) {
			}
		});
		mtp.attachToLayer(m_transport);
		m_control = mtp.createConnectionPoint(new TCPIPAddress(CONTROL_CHANNEL), new TCPIPAddress(CONTROL_CHANNEL));
		m_control.registerNotification(this);
		while (!m_control.isReady()) {
			if (m_closed || System.currentTimeMillis() > end) {
				throw new IOException("The dispatcher did not accept the control channel");
			}
			Thread.sleep(10);
		}
	}

	/** Unplugs: the link to the phone ends. */
	public void close() {
		if (m_transport != null) {
			m_transport.closeConnection();
		}
	}

	public boolean isClosed() {
		return m_closed;
	}

	@Override
	public void onDataReceived(IMCSDataLayer layer) {
		byte[] buf = new byte[4096];
		int n;
		while ((n = layer.readData(buf, buf.length)) > 0) {
			m_assembler.append(Arrays.copyOf(buf, n), this);
		}
	}

	@Override
	public void onConnectionClosed(IMCSDataLayer layer) {
		m_closed = true;
		synchronized (m_received) {
			m_received.notifyAll();
		}
	}

	@Override
	public void onFrame(int id, byte[] body) {
		synchronized (m_received) {
			m_received.add(new Frame(id, body));
			m_received.notifyAll();
		}
		answer(id, ByteBuffer.wrap(body));
	}

	/** The head unit's own answers. */
	private void answer(int id, ByteBuffer in) {
		switch (id) {
		case AAM2Frame.AUTH_REQUEST: {
			byte[] digest = AAM2Frame.authDigest(Arrays.copyOf(in.array(), in.remaining()));
			if (!knowsAuthKey) {
				digest[0] ^= 1;
			}
			send(AAM2Frame.AUTH_RESPONSE, new AAM2Frame.Body().u8(accessoryType).bytes(digest).get());
			break;
		}
		case AAM2Frame.AUTH_RESULT:
			if (in.get() == 1) {
				send(AAM2Frame.VIDEO_OUTPUT, new byte[0]);
			}
			break;
		case AAM2Frame.SPEC_REQUEST:
			send(AAM2Frame.PRODUCT_SPEC, new AAM2Frame.Body().u16(deviceId).u8(1).u8(2).u8(1).u8(0).get());
			send(AAM2Frame.DISPLAY_INFO, new AAM2Frame.Body().u16(displayWidth).u16(displayHeight).get());
			break;
		case AAM2Frame.VIDEO_OUTPUT_REPLY:
			send(AAM2Frame.HDMI_SERIAL, new AAM2Frame.Body().str(serial).get());
			break;
		case AAM2Frame.LOCATION_REQUEST:
			location(35.6812, 139.7671);
			break;
		case AAM2Frame.VR_REQUEST:
			send(AAM2Frame.VR_REPLY, new AAM2Frame.Body().u8(in.get()).u8(1).get());
			break;
		case AAM2Frame.ICON_START_REPLY: {
			int token = in.getShort() & 0xffff;
			if (in.get() == 0) {
				synchronized (m_icon) {
					m_icon.reset();
				}
				send(AAM2Frame.ICON_TRANSFER_START, new AAM2Frame.Body().u16(token).get());
			}
			break;
		}
		case AAM2Frame.ICON_DATA: {
			if (dropIconReplies > 0) {
				dropIconReplies--;
				break;
			}
			int token = in.getShort() & 0xffff;
			int index = in.getShort() & 0xffff;
			synchronized (m_icon) {
				m_icon.write(in.array(), in.position(), in.remaining());
			}
			send(AAM2Frame.ICON_DATA_REPLY, new AAM2Frame.Body().u16(token).u16(index).get());
			break;
		}
		case AAM2Frame.ICON_END:
			send(AAM2Frame.ICON_END_REPLY, new AAM2Frame.Body().u16(in.getShort() & 0xffff).get());
			break;
		default:
			break;
		}
	}

	/** Waits for the next frame with this id that has not been taken yet; null on timeout or a closed link. */
	public Frame await(int id, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (m_received) {
			while (true) {
				for (int i = 0; i < m_received.size(); i++) {
					if (m_received.get(i).id == id) {
						return m_received.remove(i);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0 || m_closed) {
					return null;
				}
				m_received.wait(left);
			}
		}
	}

	/** The icon bytes of the last transfer. */
	public byte[] icon() {
		synchronized (m_icon) {
			return m_icon.toByteArray();
		}
	}

	/** Whether the video channel is open. */
	public boolean hasVideo() {
		return m_video != null;
	}

	/** Sends bytes on the video channel (to the phone's active app). */
	public void sendVideo(byte[] data) {
		m_video.writeData(data, data.length);
	}

	/** The bytes that came on the video channel so far. */
	public byte[] video() {
		synchronized (m_videoIn) {
			return m_videoIn.toByteArray();
		}
	}

	public void send(int id, byte[] body) {
		sendBytes(AAM2Frame.encode(id, body));
	}

	/** Writes bytes as they are (for frames in pieces or joined). */
	public void sendBytes(byte[] bytes) {
		m_control.writeData(bytes, bytes.length);
	}

	// vehicle data

	public void parking(boolean parked) {
		send(AAM2Frame.PARKING, new AAM2Frame.Body().u8(parked ? 1 : 0).get());
	}

	public void parkingBrake(boolean on) {
		send(AAM2Frame.PARKING_BRAKE, new AAM2Frame.Body().u8(on ? 1 : 0).get());
	}

	public void location(double latitude, double longitude) {
		send(AAM2Frame.LOCATION, new AAM2Frame.Body().f64(latitude).f64(longitude).u8(8).f64(0).f32(0).f32(0)
				.i64(System.currentTimeMillis()).u32(0).get());
	}

	public void vrState(boolean available) {
		send(AAM2Frame.VR_STATE, new AAM2Frame.Body().u8(available ? 1 : 0).get());
	}

	// input

	/** One finger at (x, y) in the head unit's display pixels. */
	public void touch(int action, int x, int y) {
		send(AAM2Frame.TOUCH, new AAM2Frame.Body().u16(action).u8(1).u8(0).u16(x).u16(y).get());
	}

	public void key(int action, int keyCode) {
		send(AAM2Frame.KEY, new AAM2Frame.Body().u8(action).u16(keyCode).get());
	}

	public void remoteCtrl(int key) {
		send(AAM2Frame.REMOTE_CTRL, new AAM2Frame.Body().u8(key).get());
	}

	// apps

	public void apps() {
		send(AAM2Frame.APPS, new byte[0]);
	}

	public void launchPackage(String packageName) {
		send(AAM2Frame.LAUNCH_PACKAGE, new AAM2Frame.Body().str(packageName).get());
	}

	public void launchToken(int appToken) {
		send(AAM2Frame.LAUNCH_TOKEN, new AAM2Frame.Body().u16(appToken).get());
	}

	public void requestAppName(int appToken) {
		send(AAM2Frame.APP_NAME_REQUEST, new AAM2Frame.Body().u16(appToken).get());
	}

	/** Asks for an app's icon as PNG (data type 16, colour 18); the transfer then runs by itself. */
	public void requestIcon(int appToken, int width, int height) {
		send(AAM2Frame.ICON_REQUEST, new AAM2Frame.Body().u16(appToken).u8(16).u8(18).u16(width).u16(height).get());
	}

	public void requestStatus() {
		send(AAM2Frame.STATUS_REQUEST, new byte[0]);
	}

	public void audioFocus() {
		send(AAM2Frame.AUDIO_FOCUS, new AAM2Frame.Body().u8(1).get());
	}

	public void terminate() {
		send(AAM2Frame.TERMINATE, new byte[0]);
	}
}
