// Stand-in for the car head unit on the Bluetooth SPP link, not a real device: speaks the head unit's side of
// PFFrame over a stream pair (under Robolectric, the shadow BluetoothSocket's feeder and sink).
package jp.selvedex.mbg.appradio.headunit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioService.event.PFFrame;

/**
 * Answers the phone by itself: the authentication (with its accessory type and version; a wrong
 * answer when rightAnswer is false), the requests for spec, display info and HDMI serial, the
 * initial app-info exchange, and an icon transfer (kept in icon()). After a good authentication it
 * reports its HDMI state. Everything the phone sends is kept for next(id). The send* methods are
 * the unit's own messages.
 */
public class HeadUnitStandIn {

	public int accessoryType = 2;
	public boolean newerVersion = false;
	public boolean rightAnswer = true;
	public boolean hdmiOn = true;
	public String serial = "HU-SERIAL-0001";
	public int displayWidth = 800;
	public int displayHeight = 480;
	/** extDeviceId, pointerNum, locationDevice, remoteController, connectedMode, canBusController */
	public int[] spec = {8194, 2, 1, 1, 0, 0};

	private final InputStream mIn;
	private final OutputStream mOut;
	private final List<PFFrame> mReceived = new ArrayList<PFFrame>();
	private final ByteArrayOutputStream mIcon = new ByteArrayOutputStream();

	/** fromPhone: what the phone writes; toPhone: what the phone reads. */
	public HeadUnitStandIn(InputStream fromPhone, OutputStream toPhone) {
		mIn = fromPhone;
		mOut = toPhone;
	}

	public HeadUnitStandIn start() {
		Thread t = new Thread("HeadUnitStandIn") {
			@Override
			public void run() {
				PFFrame.Reader reader = new PFFrame.Reader();
				byte[] buf = new byte[1024];
				try {
					int n;
					while ((n = mIn.read(buf)) >= 0) {
						reader.feed(buf, n);
						PFFrame f;
						while ((f = reader.next()) != null)
							received(f);
					}
				} catch (IOException e) {
					// the link is gone
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** The next frame with this id the phone sent, waiting up to timeoutMs; null if none came. */
	public synchronized PFFrame next(int id, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (int i = 0; i < mReceived.size(); i++) {
				if (mReceived.get(i).id == id)
					return mReceived.remove(i);
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
	}

	public synchronized byte[] icon() {
		return mIcon.toByteArray();
	}

	// ---- the unit's own messages ----

	public void sendParking(boolean parked) { send(PFFrame.PARKING, parked); }
	public void sendParkingBrake(boolean on) { send(PFFrame.PARKING_BRAKE, on); }
	public void sendHdmi(boolean on) { send(PFFrame.HDMI_STATE, on); }
	public void sendTouch(int action, int x, int y) { send(PFFrame.TOUCH, action, x, y); }
	public void sendKey(int action, int keyCode) { send(PFFrame.KEY, action, keyCode); }
	public void sendApps() { send(PFFrame.APPS); }
	public void sendLaunchPackage(String pkg) { send(PFFrame.APP_LAUNCH_PACKAGE, pkg); }
	public void sendLaunchToken(int appToken) { send(PFFrame.APP_LAUNCH_TOKEN, appToken); }
	public void sendIconRequest(int appToken, int width, int height) { send(PFFrame.IMAGE_ACQUISITION, appToken, 16, 18, width, height); }
	public void sendTerminate() { send(PFFrame.TERMINATE); }

	public void sendLocation(double latitude, double longitude, float speed, long time) {
		send(PFFrame.LOCATION, latitude, longitude, 0.0, speed, 0f, time, 0, (byte) (2 | 16));
	}

	/** Any frame, for messages without a helper. */
	public void send(int id, Object... fields) {
		write(PFFrame.encode(id, fields));
	}

	/** Raw bytes, e.g. part of a frame. */
	public void write(byte[] bytes) {
		try {
			synchronized (mOut) {
				mOut.write(bytes);
				mOut.flush();
			}
		} catch (IOException e) {
			// the phone dropped the link
		}
	}

	/** Drops the link from the unit's side. */
	public void disconnect() throws IOException {
		mOut.close();
	}

	private void received(PFFrame f) {
		ByteBuffer b = f.body();
		switch (f.id) {
		case PFFrame.AUTH_REQUEST:
			byte[] answer = PFFrame.authAnswer(PFFrame.rest(b));
			if (!rightAnswer)
				answer[0]++;
			send(PFFrame.AUTH_RESPONSE, accessoryType, newerVersion, answer);
			break;
		case PFFrame.AUTH_RESULT:
			if (b.get() != 0)
				sendHdmi(hdmiOn);
			break;
		case PFFrame.REQ_SPEC_INFO: sendSpec(); break;
		case PFFrame.REQ_DISPLAY_INFO: send(PFFrame.DISPLAY_INFO, displayWidth, displayHeight); break;
		case PFFrame.REQ_HDMI_SERIAL: send(PFFrame.HDMI_SERIAL, serial); break;
		case PFFrame.REQ_UNIT_INFO:
			sendSpec();
			send(PFFrame.DISPLAY_INFO, displayWidth, displayHeight);
			send(PFFrame.HDMI_SERIAL, serial);
			break;
		case PFFrame.REQ_INITIAL_APPINFO:
			send(PFFrame.INITIAL_APPINFO_START, 0);
			send(PFFrame.INITIAL_APPINFO_END, 0);
			break;
		case PFFrame.IMAGE_ACQ_START_REPLY:
			int token = b.getInt();
			if (b.getInt() == 0) {
				synchronized (this) {
					mIcon.reset();
				}
				send(PFFrame.IMAGE_TRANSFER_START, token);
			}
			break;
		case PFFrame.IMAGE_DATA:
			int t = b.getInt();
			int index = b.getInt();
			synchronized (this) {
				byte[] d = PFFrame.rest(b);
				mIcon.write(d, 0, d.length);
			}
			send(PFFrame.IMAGE_TRANSFER_REPLY, t, index);
			break;
		case PFFrame.IMAGE_TRANSFER_END:
			send(PFFrame.IMAGE_TRANSFER_END_REPLY, b.getInt());
			break;
		}
		synchronized (this) {
			mReceived.add(f);
			notifyAll();
		}
	}

	private void sendSpec() {
		send(PFFrame.SPEC_INFO, spec[0], spec[1], spec[2], spec[3], spec[4], spec[5]);
	}
}
