package jp.selvedex.mbg.appradio.AAM2Service.event;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The AAM2 control messages between the phone and the head unit, as they travel on the protocol
 * dispatcher's control channel (a byte stream: a frame may arrive in pieces, several may arrive at once).
 *
 * Frame:
 *   byte 0        SYNC (0xA5)
 *   byte 1        message id (below)
 *   bytes 2-3     body length n, big-endian
 *   n bytes       body
 *   byte 4+n      checksum: XOR of bytes 1 .. 3+n
 * A frame with a wrong sync byte or checksum is bad: the reader drops its first byte and looks for the next SYNC.
 *
 * Bodies (u8/u16/u32 unsigned big-endian, i8/i16 signed, f32/f64/i64 big-endian; str = UTF-8 and data/body = bytes,
 * both to the end of the body; - = empty):
 * phone -> head unit
 *   AUTH_REQUEST challenge[8] | AUTH_RESULT accepted u8 | SPEC_REQUEST - |
 *   STATUS foreground u8, appToken u16, soundInterrupt u8, locationNeed u8, locMailNeed u8 |
 *   MEDIA_STATUS appToken u16, playStatus u8 | SOURCE source u8 | KEYBOARD status u8 | LOCATION_REQUEST - |
 *   BACK_HOME - | GUIDE_SOUND on u8 | CUSTOM data | CMK_RESULT match u8 | APP_NAME appToken u16, name str |
 *   PACKAGE_NAME appToken u16, package str | INIT_START_REPLY result u8 | INIT_END_REPLY result u8 |
 *   TRACK_INFO type u8, body | TRACK_ERROR type u8, code i8 | VR_REQUEST command u8 | VR_TERMINATE_REPLY id u8 |
 *   CANBUS_REQUEST need u8 | ERROR_REPLY kind u8, code u8 | ICON_START_REPLY appToken u16, result u8, length u32 |
 *   ICON_DATA appToken u16, index u16, data | ICON_END appToken u16, result u8 | ICON_CANCEL_REPLY appToken u16 |
 *   AUDIO_FOCUS_REPLY result u8 | VIDEO_OUTPUT_REPLY -
 * head unit -> phone
 *   AUTH_RESPONSE accessoryType u8, digest[8] (authDigest of the challenge) | TERMINATE - |
 *   PRODUCT_SPEC deviceId u16, locationDevice u8, pointerNum u8, remoteController u8, canBusController u8 |
 *   VIDEO_OUTPUT - | HDMI_SERIAL serial str | DISPLAY_INFO width u16, height u16 | HDMI_STATE on u8 |
 *   PARKING parked u8 | PARKING_BRAKE on u8 |
 *   LOCATION latitude f64, longitude f64, flags u8 (1 altitude, 2 speed, 4 bearing, 8 real GPS time, 16 accuracy),
 *            altitude f64, speed f32, bearing f32, time i64, accuracy u32 |
 *   VR_STATE available u8 | VR_REPLY command u8, result u8 | VR_TERMINATE - | CANBUS_DATA data | INFO data |
 *   REMOTE_CTRL key u8 | APPS - | LAUNCH_PACKAGE package str | LAUNCH_TOKEN appToken u16 |
 *   APP_NAME_REQUEST appToken u16 | PACKAGE_NAME_REQUEST appToken u16 | TRACK_SETTING_REQUEST body |
 *   TRACK_REQUEST type u8, body | INIT_START mode u8 | INIT_END id u8 | STATUS_REQUEST - | AV_APP_CONTROL - |
 *   ICON_REQUEST appToken u16, dataType u8, color u8, width u16, height u16 | ICON_TRANSFER_START appToken u16 |
 *   ICON_DATA_REPLY appToken u16, index u16 | ICON_END_REPLY appToken u16 | ICON_CANCEL appToken u16 |
 *   AUDIO_FOCUS command u8 | TOUCH action u16, count u8, then per pointer: id u8, x u16, y u16 (head-unit pixels) |
 *   KEY action u8, keyCode u16 | TRACKBALL action u8, dx i16, dy i16
 * A session: the control channel opens, the phone sends AUTH_REQUEST, the head unit answers AUTH_RESPONSE and
 * the phone AUTH_RESULT. Until it is accepted the phone takes no other message from the head unit but TERMINATE.
 */
public class AAM2Frame {

	public static final int SYNC = 0xA5;
	public static final int HEADER = 4;

	// phone -> head unit
	public static final int AUTH_REQUEST = 0x01;
	public static final int AUTH_RESULT = 0x02;
	public static final int SPEC_REQUEST = 0x03;
	public static final int STATUS = 0x04;
	public static final int MEDIA_STATUS = 0x05;
	public static final int SOURCE = 0x06;
	public static final int KEYBOARD = 0x07;
	public static final int LOCATION_REQUEST = 0x08;
	public static final int BACK_HOME = 0x09;
	public static final int GUIDE_SOUND = 0x0A;
	public static final int CUSTOM = 0x0B;
	public static final int CMK_RESULT = 0x0C;
	public static final int APP_NAME = 0x0D;
	public static final int PACKAGE_NAME = 0x0E;
	public static final int INIT_START_REPLY = 0x0F;
	public static final int INIT_END_REPLY = 0x10;
	public static final int TRACK_INFO = 0x11;
	public static final int TRACK_ERROR = 0x12;
	public static final int VR_REQUEST = 0x13;
	public static final int VR_TERMINATE_REPLY = 0x14;
	public static final int CANBUS_REQUEST = 0x15;
	public static final int ERROR_REPLY = 0x16;
	public static final int ICON_START_REPLY = 0x17;
	public static final int ICON_DATA = 0x18;
	public static final int ICON_END = 0x19;
	public static final int ICON_CANCEL_REPLY = 0x1A;
	public static final int AUDIO_FOCUS_REPLY = 0x1B;
	public static final int VIDEO_OUTPUT_REPLY = 0x1C;

	// head unit -> phone
	public static final int AUTH_RESPONSE = 0x81;
	public static final int TERMINATE = 0x82;
	public static final int PRODUCT_SPEC = 0x83;
	public static final int VIDEO_OUTPUT = 0x84;
	public static final int HDMI_SERIAL = 0x85;
	public static final int DISPLAY_INFO = 0x86;
	public static final int HDMI_STATE = 0x87;
	public static final int PARKING = 0x88;
	public static final int PARKING_BRAKE = 0x89;
	public static final int LOCATION = 0x8A;
	public static final int VR_STATE = 0x8B;
	public static final int VR_REPLY = 0x8C;
	public static final int VR_TERMINATE = 0x8D;
	public static final int CANBUS_DATA = 0x8E;
	public static final int INFO = 0x8F;
	public static final int REMOTE_CTRL = 0x90;
	public static final int APPS = 0x91;
	public static final int LAUNCH_PACKAGE = 0x92;
	public static final int LAUNCH_TOKEN = 0x93;
	public static final int APP_NAME_REQUEST = 0x94;
	public static final int PACKAGE_NAME_REQUEST = 0x95;
	public static final int TRACK_SETTING_REQUEST = 0x96;
	public static final int TRACK_REQUEST = 0x97;
	public static final int INIT_START = 0x98;
	public static final int INIT_END = 0x99;
	public static final int STATUS_REQUEST = 0x9A;
	public static final int AV_APP_CONTROL = 0x9B;
	public static final int ICON_REQUEST = 0x9C;
	public static final int ICON_TRANSFER_START = 0x9D;
	public static final int ICON_DATA_REPLY = 0x9E;
	public static final int ICON_END_REPLY = 0x9F;
	public static final int ICON_CANCEL = 0xA0;
	public static final int AUDIO_FOCUS = 0xA1;
	public static final int TOUCH = 0xA2;
	public static final int KEY = 0xA3;
	public static final int TRACKBALL = 0xA4;

	/** The key both ends mix into the authentication digest. */
	private static final byte[] AUTH_KEY = "AAM2 link authentication".getBytes(StandardCharsets.US_ASCII);

	/** Receives the frames an Assembler finds. */
	public interface FrameListener {
		void onFrame(int id, byte[] body);
	}

	public static byte[] encode(int id, byte[] body) {
		byte[] frame = new byte[HEADER + body.length + 1];
		frame[0] = (byte) SYNC;
		frame[1] = (byte) id;
		frame[2] = (byte) (body.length >> 8);
		frame[3] = (byte) body.length;
		System.arraycopy(body, 0, frame, HEADER, body.length);
		frame[frame.length - 1] = checksum(frame, frame.length - 1);
		return frame;
	}

	private static byte checksum(byte[] frame, int end) {
		byte sum = 0;
		for (int i = 1; i < end; i++) {
			sum ^= frame[i];
		}
		return sum;
	}

	/** The answer to an authentication challenge: the first 8 bytes of SHA-256(AUTH_KEY + challenge). */
	public static byte[] authDigest(byte[] challenge) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(AUTH_KEY);
			return Arrays.copyOf(md.digest(challenge), 8);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Builds a body field by field. */
	public static class Body {
		private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();

		public Body u8(int v) {
			m_out.write(v);
			return this;
		}

		public Body u16(int v) {
			return u8(v >> 8).u8(v);
		}

		public Body u32(long v) {
			return u16((int) (v >> 16)).u16((int) v);
		}

		public Body i64(long v) {
			return u32(v >>> 32).u32(v);
		}

		public Body f32(float v) {
			return u32(Float.floatToIntBits(v));
		}

		public Body f64(double v) {
			return i64(Double.doubleToLongBits(v));
		}

		public Body bytes(byte[] v) {
			if (v != null) {
				m_out.write(v, 0, v.length);
			}
			return this;
		}

		public Body str(String v) {
			return bytes(v == null ? null : v.getBytes(StandardCharsets.UTF_8));
		}

		public byte[] get() {
			return m_out.toByteArray();
		}
	}

	/** Finds whole frames in a byte stream that arrives in pieces. */
	public static class Assembler {
		private byte[] m_buf = new byte[1024];
		private int m_len = 0;

		public synchronized void reset() {
			m_len = 0;
		}

		/** Adds received bytes and hands every whole good frame to the listener, in order. */
		public void append(byte[] data, FrameListener listener) {
			ArrayList<byte[]> frames = new ArrayList<byte[]>();
			synchronized (this) {
				if (m_len + data.length > m_buf.length) {
					m_buf = Arrays.copyOf(m_buf, Math.max(m_buf.length * 2, m_len + data.length));
				}
				System.arraycopy(data, 0, m_buf, m_len, data.length);
				m_len += data.length;
				int start = 0;
				while (m_len - start >= HEADER + 1) {
					if ((m_buf[start] & 0xff) != SYNC) {
						start++;
						continue;
					}
					int n = ((m_buf[start + 2] & 0xff) << 8) | (m_buf[start + 3] & 0xff);
					if (m_len - start < HEADER + n + 1) {
						break;
					}
					byte[] frame = Arrays.copyOfRange(m_buf, start, start + HEADER + n + 1);
					if (frame[frame.length - 1] != checksum(frame, frame.length - 1)) {
						start++;
						continue;
					}
					start += frame.length;
					frames.add(frame);
				}
				System.arraycopy(m_buf, start, m_buf, 0, m_len - start);
				m_len -= start;
			}
			for (byte[] frame : frames) {
				listener.onFrame(frame[1] & 0xff, Arrays.copyOfRange(frame, HEADER, frame.length - 1));
			}
		}
	}
}
