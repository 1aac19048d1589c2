package jp.selvedex.mbg.appradio.AppRadioService.event;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The byte format between the phone and the head unit over the SPP link: the one place where it is
 * written down. SmartPhonePFEventSender encodes, BtPFDataReceiver reassembles and decodes, and the
 * head-unit stand-in speaks the other end.
 *
 * Frame:   [0xA5 sync] [id: 1 byte] [payload length N: 2 bytes, big-endian] [payload: N bytes]
 * Payload: the fields listed at each id, in order, with no padding. int/long/float/double are
 *          big-endian in their Java width (4/8/4/8 bytes); boolean and byte are 1 byte (boolean 1/0);
 *          a String (UTF-8) or byte[] marked "rest" takes all remaining bytes.
 * Ids with the high bit set come from the head unit; the others from the phone.
 * A reader drops bytes until it sees the sync byte, so a broken frame costs only itself.
 *
 * Session: the phone sends AUTH_REQUEST with a random challenge; the head unit answers AUTH_RESPONSE
 * with its accessory type (2 advanced-app-mode unit, 3 AV-app-control unit), whether it is the newer
 * version, and authAnswer(challenge); the phone replies AUTH_RESULT. Then the phone asks for the
 * unit's data with the REQ_* messages and repeats each until its reply arrives (see RunableRetry):
 * older type-2 units REQ_SPEC_INFO, REQ_DISPLAY_INFO, REQ_HDMI_SERIAL one by one; newer type-2
 * units REQ_INITIAL_APPINFO, then (after the app-info exchange ends) REQ_UNIT_INFO, which the unit
 * answers with SPEC_INFO, DISPLAY_INFO and HDMI_SERIAL; type-3 units REQ_SPEC_INFO.
 */
public final class PFFrame {

	public static final int SYNC = 0xA5;
	public static final int HEADER = 4;
	public static final int MAX_PAYLOAD = 0xFFFF;

	// ---- phone -> head unit ----
	public static final int AUTH_REQUEST = 0x01;              // challenge: byte[] rest
	public static final int AUTH_RESULT = 0x02;               // ok: boolean
	public static final int REQ_DISPLAY_INFO = 0x03;          // (empty)                         reply DISPLAY_INFO
	public static final int REQ_SPEC_INFO = 0x04;             // (empty)                         reply SPEC_INFO
	public static final int REQ_HDMI_SERIAL = 0x05;           // (empty)                         reply HDMI_SERIAL
	public static final int REQ_INITIAL_APPINFO = 0x06;       // (empty)                         reply INITIAL_APPINFO_START
	public static final int REQ_UNIT_INFO = 0x07;             // (empty)                         reply SPEC_INFO, DISPLAY_INFO, HDMI_SERIAL
	public static final int SMARTPHONE_STATUS = 0x08;         // foregroundType: byte (1 own, 2 priority app, 3 other, 6 locked), appToken: int, locationNeed: boolean
	public static final int MEDIA_STATUS = 0x09;              // appToken: int, playStatus: int
	public static final int SOURCE = 0x0A;                    // source: int
	public static final int KEYBOARD = 0x0B;                  // type: int
	public static final int LOCATION_REQUEST = 0x0C;          // (empty)
	public static final int BACK_HOME = 0x0D;                 // (empty)
	public static final int GUIDE_SOUND = 0x0E;               // start: int (1/0)
	public static final int CUSTOM_DATA = 0x0F;               // body: byte[] rest
	public static final int CMK_RESULT = 0x10;                // matched: boolean
	public static final int APP_NAME = 0x11;                  // appToken: int (65535 unknown), name: String rest
	public static final int PACKAGE_NAME = 0x12;              // appToken: int (65535 unknown), package: String rest
	public static final int INITIAL_APPINFO_START_REPLY = 0x13; // result: int
	public static final int INITIAL_APPINFO_END_REPLY = 0x14; // result: int
	public static final int TRACK_INFO = 0x15;                // infoId: byte, data: byte[] rest (cut to the unit's max length)
	public static final int TRACK_ERROR = 0x16;               // infoId: int, code: int
	public static final int VR_REQUEST = 0x17;                // request: int (1 start, 0 stop)
	public static final int VR_TERMINATE_REPLY = 0x18;        // result: int
	public static final int CAN_REQUEST = 0x19;               // needData: boolean
	public static final int ERROR_REPLY = 0x1A;               // kind: int (0 player, 1 package, 2 token), code: int (2 not installed)
	public static final int IMAGE_ACQ_START_REPLY = 0x1B;     // appToken: int, result: int, length: int
	public static final int IMAGE_DATA = 0x1C;                // appToken: int, index: int, data: byte[] rest (<= 512)
	public static final int IMAGE_TRANSFER_END = 0x1D;        // appToken: int, result: int (0 ok, 1 error)
	public static final int IMAGE_CANCEL_REPLY = 0x1E;        // appToken: int

	// ---- head unit -> phone ----
	public static final int AUTH_RESPONSE = 0x81;             // accessoryType: int, newerVersion: boolean, answer: byte[] rest
	public static final int TERMINATE = 0x82;                 // (empty)
	public static final int PARKING = 0x83;                   // parked: boolean
	public static final int PARKING_BRAKE = 0x84;             // on: boolean
	public static final int LOCATION = 0x85;                  // latitude, longitude, altitude: double, speed, bearing: float, time: long, accuracy: int,
	                                                           // flags: byte (1 altitude, 2 speed, 4 bearing, 8 accuracy, 16 real GPS time)
	public static final int HDMI_STATE = 0x86;                // on: boolean
	public static final int DISPLAY_INFO = 0x87;              // width: int, height: int (the unit's touch coordinate space)
	public static final int SPEC_INFO = 0x88;                 // extDeviceId, pointerNum, locationDevice, remoteController, connectedMode, canBusController: int
	public static final int HDMI_SERIAL = 0x89;               // serial: String rest ("" = no matching needed)
	public static final int AV_APP_CONTROL_MODE = 0x8A;       // (empty)
	public static final int INITIAL_APPINFO_START = 0x8B;     // result: int
	public static final int INITIAL_APPINFO_END = 0x8C;       // result: int
	public static final int APP_NAME_REQUEST = 0x8D;          // appToken: int
	public static final int PACKAGE_NAME_REQUEST = 0x8E;      // appToken: int
	public static final int TRACK_INFO_SETTING_REQUEST = 0x8F; // maxLength: int, setting: byte[] rest (passed to the app)
	public static final int TRACK_INFO_REQUEST = 0x90;        // infoId: byte (6 elapsed time), data: byte[] rest
	public static final int VR_STATE = 0x91;                  // available: boolean
	public static final int VR_REPLY = 0x92;                  // requestToken: int, result: int
	public static final int VR_TERMINATE = 0x93;              // (empty)
	public static final int REQUEST_SMARTPHONE_STATUS = 0x94; // (empty)
	public static final int CAN_DATA = 0x95;                  // data: byte[] rest
	public static final int APPS = 0x96;                      // (empty) the unit's "apps" button
	public static final int APP_LAUNCH_PACKAGE = 0x97;        // package: String rest
	public static final int APP_LAUNCH_TOKEN = 0x98;          // appToken: int
	public static final int REMOTE_CTRL = 0x99;               // event: int
	public static final int INFO = 0x9A;                      // info: byte[] rest
	public static final int TOUCH = 0x9B;                     // action: int (MotionEvent), x: int, y: int
	public static final int KEY = 0x9C;                       // action: int (KeyEvent), keyCode: int
	public static final int IMAGE_ACQUISITION = 0x9D;         // appToken: int, colorFormat: int (16), pictureFormat: int (18 PNG), width: int, height: int
	public static final int IMAGE_TRANSFER_START = 0x9E;      // appToken: int
	public static final int IMAGE_TRANSFER_REPLY = 0x9F;      // appToken: int, index: int
	public static final int IMAGE_TRANSFER_END_REPLY = 0xA0;  // appToken: int
	public static final int IMAGE_TRANSFER_CANCEL = 0xA1;     // appToken: int

	public final int id;
	public final byte[] payload;

	public PFFrame(int id, byte[] payload) {
		this.id = id;
		this.payload = payload;
	}

	/** The payload to read field by field, big-endian. */
	public ByteBuffer body() {
		return ByteBuffer.wrap(payload);
	}

	/** The bytes left in a body, for a "rest" field. */
	public static byte[] rest(ByteBuffer b) {
		byte[] r = new byte[b.remaining()];
		b.get(r);
		return r;
	}

	public static String restString(ByteBuffer b) {
		return new String(rest(b), StandardCharsets.UTF_8);
	}

	/** A whole frame: header, then the fields (Integer, Long, Float, Double, Boolean, Byte, String, byte[]). */
	public static byte[] encode(int id, Object... fields) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			for (Object f : fields) {
				if (f instanceof Integer) out.writeInt((Integer) f);
				else if (f instanceof Long) out.writeLong((Long) f);
				else if (f instanceof Float) out.writeFloat((Float) f);
				else if (f instanceof Double) out.writeDouble((Double) f);
				else if (f instanceof Boolean) out.writeByte((Boolean) f ? 1 : 0);
				else if (f instanceof Byte) out.writeByte((Byte) f);
				else if (f instanceof String) out.write(((String) f).getBytes(StandardCharsets.UTF_8));
				else if (f instanceof byte[]) out.write((byte[]) f);
			}
			byte[] p = body.toByteArray();
			byte[] frame = new byte[HEADER + p.length];
			frame[0] = (byte) SYNC;
			frame[1] = (byte) id;
			frame[2] = (byte) (p.length >> 8);
			frame[3] = (byte) p.length;
			System.arraycopy(p, 0, frame, HEADER, p.length);
			return frame;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The answer a head unit gives to an authentication challenge: its SHA-256 digest. */
	public static byte[] authAnswer(byte[] challenge) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(challenge);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reassembles frames from bytes as they arrive, however the link splits them. */
	public static class Reader {
		private byte[] mBuf = new byte[1024];
		private int mLen = 0;

		public synchronized void feed(byte[] data, int len) {
			if (mLen + len > mBuf.length) {
				byte[] b = new byte[Math.max(mBuf.length * 2, mLen + len)];
				System.arraycopy(mBuf, 0, b, 0, mLen);
				mBuf = b;
			}
			System.arraycopy(data, 0, mBuf, mLen, len);
			mLen += len;
		}

		/** The next whole frame, or null until more bytes arrive. */
		public synchronized PFFrame next() {
			int start = 0;
			while (start < mLen && (mBuf[start] & 0xFF) != SYNC)
				start++;
			drop(start);
			if (mLen < HEADER)
				return null;
			int n = ((mBuf[2] & 0xFF) << 8) | (mBuf[3] & 0xFF);
			if (mLen < HEADER + n)
				return null;
			byte[] p = new byte[n];
			System.arraycopy(mBuf, HEADER, p, 0, n);
			PFFrame f = new PFFrame(mBuf[1] & 0xFF, p);
			drop(HEADER + n);
			return f;
		}

		public synchronized void reset() {
			mLen = 0;
		}

		private void drop(int n) {
			System.arraycopy(mBuf, n, mBuf, 0, mLen - n);
			mLen -= n;
		}
	}
}
