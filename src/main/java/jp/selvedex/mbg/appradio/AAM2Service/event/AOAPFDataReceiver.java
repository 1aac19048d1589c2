/*
 * Turns control-channel bytes into listener calls. onDataReceived hands each chunk to the
 * assembler, with this object as its frame listener. onFrame then asks SACProtocolMachine whether
 * the frame may pass, and dispatch reads the body field by field for that message id, in
 * big-endian order (ByteBuffer's default). TOUCH, KEY and TRACKBALL frames bypass the listener and
 * become Android input events for EventDeliver. init must run before frames arrive, or every frame
 * is dropped for lack of a listener.
 */
package jp.selvedex.mbg.appradio.AAM2Service.event;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import jp.selvedex.ce.aam2.AAM2Kit.common.ExtScreenHelper;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.AAM2DeviceSpecInfoIner;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.AAM2LocationIner;
import jp.selvedex.ce.aam2.AAM2Kit.common.event.EventDeliver;
import jp.selvedex.mbg.appradio.AAM2Service.protocol.SACProtocolMachine;
import jp.selvedex.mbg.appradio.AAM2Service.protocol.SACProtocolMachine.SACProtocolCallBack.OnRemoteListener;

/**
 * Reassembles the head unit's frames (AAM2Frame) from the control channel's byte stream, lets the session
 * (SACProtocolMachine) see them first, then decodes each message for the listener. Touch, key and trackball
 * input goes to the kit's EventDeliver while the accessory channel is established.
 */
public class AOAPFDataReceiver implements AAM2Frame.FrameListener {

	private final AAM2Frame.Assembler mAssembler = new AAM2Frame.Assembler();
	private OnRemoteListener mListener;
	private boolean mDeliverInput;
	/**
	 * Down time of the current touch gesture. It is set at each ACTION_DOWN and stamped on every
	 * later touch event, and is 0 before the first down.
	 */
	private long mDownTime;

	/** deliverInput: whether decoded input goes to EventDeliver; listener: who gets the decoded messages. */
	public void init(boolean deliverInput, OnRemoteListener listener) {
		mDeliverInput = deliverInput;
		mListener = listener;
	}

	/** Drops a partly received frame (a new connection starts clean). */
	public void reset() {
		mAssembler.reset();
	}

	/** Bytes from the control channel, in any pieces. */
	public void onDataReceived(byte[] data) {
		mAssembler.append(data, this);
	}

	@Override
	public void onFrame(int id, byte[] body) {
		OnRemoteListener l = mListener;
		// process returns false for the frames the session answers itself (authentication
		// response, terminate) and for everything outside an established session, so those never
		// reach dispatch.
		if (l == null || !SACProtocolMachine.instance().process(id, body, l)) {
			return;
		}
		// A body shorter than its layout throws BufferUnderflowException on the first read past
		// the end. The message is then logged and dropped without a listener call. Exceptions
		// thrown by the listener still propagate.
		try {
			dispatch(id, ByteBuffer.wrap(body), l);
		} catch (BufferUnderflowException e) {
			ExtScreenHelper.ExtLog_Debug("AOAPFDataReceiver: short body of message " + id);
		}
	}

	/**
	 * Unsigned: byte 0xFF reads as 255, not -1.
	 */
	private static int u8(ByteBuffer in) {
		return in.get() & 0xff;
	}

	/**
	 * Unsigned 16-bit: bytes FF FE read as 65534.
	 */
	private static int u16(ByteBuffer in) {
		return in.getShort() & 0xffff;
	}

	private static byte[] rest(ByteBuffer in) {
		byte[] b = new byte[in.remaining()];
		in.get(b);
		return b;
	}

	private static String str(ByteBuffer in) {
		return new String(rest(in), StandardCharsets.UTF_8);
	}

	private void dispatch(int id, ByteBuffer in, OnRemoteListener l) {
		switch (id) {
		case AAM2Frame.PRODUCT_SPEC: {
			AAM2DeviceSpecInfoIner spec = new AAM2DeviceSpecInfoIner();
			spec.setExtDeviceID(u16(in));
			spec.setLocationDevice(u8(in));
			spec.setPointerNum(u8(in));
			spec.setRemoteController(u8(in));
			spec.setCanBusController(u8(in));
			l.onRemoteProductSpecInfo(spec);
			break;
		}
		case AAM2Frame.VIDEO_OUTPUT: l.onRemoteVedioOutPut(); break;
		case AAM2Frame.HDMI_SERIAL: l.onRemoteHDMISerialId(str(in)); break;
		case AAM2Frame.DISPLAY_INFO:
			// Arguments evaluate left to right, so the first u16 is the width: bytes 03 20 01 E0
			// give 800 x 480. LocalDefine stores the size before the listener hears of it.
			LocalDefine.remoteDisplaySize(u16(in), u16(in));
			l.onRemoteDisplayInfo();
			break;
		case AAM2Frame.HDMI_STATE: l.onRemoteBooleanHDMIInfo(u8(in) != 0); break;
		case AAM2Frame.PARKING: l.onRemoteBooleanParkingInfo(u8(in) != 0); break;
		case AAM2Frame.PARKING_BRAKE: l.onRemoteParkingBrakeInfo(u8(in) != 0); break;
		case AAM2Frame.LOCATION: {
			AAM2LocationIner loc = new AAM2LocationIner();
			// Layout, 45 bytes: latitude and longitude (doubles), a flag byte, altitude (double),
			// speed and bearing (floats), time (long), accuracy (int). Every field is read
			// whatever the flags say.
			loc.latitude = in.getDouble();
			loc.longitude = in.getDouble();
			// Example: flags 0x05 sets only hasAltitude and hasBearing (bits 1 and 4).
			int flags = u8(in);
			loc.hasAltitude = (flags & 1) != 0;
			loc.hasSpeed = (flags & 2) != 0;
			loc.hasBearing = (flags & 4) != 0;
			loc.isRealGpsTime = (flags & 8) != 0;
			loc.hasAccuracy = (flags & 16) != 0;
			loc.altitude = in.getDouble();
			loc.speed = in.getFloat();
			loc.bearing = in.getFloat();
			loc.time = in.getLong();
			loc.accuracy = in.getInt();
			l.onRemoteLocationInfo(loc);
			break;
		}
		case AAM2Frame.VR_STATE: l.onRemoteVRRecognition(u8(in) != 0); break;
		case AAM2Frame.VR_REPLY: l.onRemoteVRReply(u8(in), u8(in)); break;
		case AAM2Frame.VR_TERMINATE: l.onReceiveVRTerminate(); break;
		case AAM2Frame.CANBUS_DATA: l.onReceiveCanBusData(rest(in)); break;
		case AAM2Frame.INFO: l.onReveiceInfo(rest(in)); break;
		case AAM2Frame.REMOTE_CTRL: l.onRemoteCtrlInfo(u8(in)); break;
		case AAM2Frame.APPS: l.onRemoteApps(); break;
		case AAM2Frame.LAUNCH_PACKAGE: l.onRemoteAppsPackageName(str(in)); break;
		case AAM2Frame.LAUNCH_TOKEN: l.onRemoteAppsAppToken(u16(in)); break;
		case AAM2Frame.APP_NAME_REQUEST: l.onRemoteAppNameInfo(u16(in)); break;
		case AAM2Frame.PACKAGE_NAME_REQUEST: l.onRemotePackageNameInfo(u16(in)); break;
		case AAM2Frame.TRACK_SETTING_REQUEST: l.onRemoteTrackInfoSettingRequest(rest(in)); break;
		case AAM2Frame.TRACK_REQUEST: {
			byte type = in.get();
			// Type 6 sets the sender's elapsed-time flag before the listener is called.
			if (type == 6) {
				SmartPhonePFEventSender.instance().setmIsElapsedTimeRequest(true);
			}
			l.onRemoteTrackInfoRequest(type, rest(in));
			break;
		}
		case AAM2Frame.INIT_START: l.onRemoteInitialStartApplicationinfo(u8(in)); break;
		case AAM2Frame.INIT_END: l.onRemoteInitialEndApplicationinfo(u8(in)); break;
		case AAM2Frame.STATUS_REQUEST:
			// Opens the gate in sendMeidaSmartPhoneStatus before the listener runs, so media
			// status is sent from now on.
			SmartPhonePFEventSender.instance().setNeedSendNowPlaying(true);
			l.onRemoteRequestSmartPhoneStatus();
			break;
		case AAM2Frame.AV_APP_CONTROL: l.onRemoteAvAppControlMode(); break;
		case AAM2Frame.ICON_REQUEST: l.onRemoteDataAcquision(u16(in), u8(in), u8(in), u16(in), u16(in)); break;
		case AAM2Frame.ICON_TRANSFER_START: l.onRemoteDataTransferStart(u16(in)); break;
		case AAM2Frame.ICON_DATA_REPLY: l.onRemoteDataTransferReply(u16(in), u16(in)); break;
		case AAM2Frame.ICON_END_REPLY: l.onRemoteDataTransferEndReply(u16(in)); break;
		case AAM2Frame.ICON_CANCEL: l.onRemoteDataTransferCancel(u16(in)); break;
		case AAM2Frame.AUDIO_FOCUS: l.onRemoteAudioFocus(u8(in)); break;
		case AAM2Frame.TOUCH:
		case AAM2Frame.KEY:
		case AAM2Frame.TRACKBALL:
			// Input frames are dropped silently unless init enabled delivery and the accessory
			// channel is established.
			if (mDeliverInput && LocalDefine.isAccessoryChanelEstablished()) {
				deliverInput(id, in);
			}
			break;
		default:
			ExtScreenHelper.ExtLog_Debug("AOAPFDataReceiver: unknown message " + id);
			break;
		}
	}

	private void deliverInput(int id, ByteBuffer in) {
		long now = SystemClock.uptimeMillis();
		if (id == AAM2Frame.KEY) {
			int action = u8(in);
			EventDeliver.deliverKeyEvent(new KeyEvent(now, now, action, u16(in), 0), false);
			return;
		}
		if (id == AAM2Frame.TRACKBALL) {
			int action = u8(in);
			// Read as signed shorts with no mask, so movement can be negative: bytes FF F6 give
			// -10.
			MotionEvent e = MotionEvent.obtain(now, now, action, in.getShort(), in.getShort(), 0);
			e.setSource(InputDevice.SOURCE_TRACKBALL);
			EventDeliver.deliverTrackballEvent(e, false);
			return;
		}
		// Touch body: action (u16, so pointer-index bits above ACTION_MASK survive), pointer count
		// (u8), then 5 bytes per pointer: id (u8), x and y (u16 each). Two pointers take 3 + 10 =
		// 13 bytes.
		int action = u16(in);
		int count = u8(in);
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = u8(in);
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Head-unit pixels are scaled to the phone's window: with remote width 800 and local
			// width 1080, x 400 becomes 540. If either size is unknown, the value passes
			// unchanged.
			coords[i].x = LocalDefine.scaleX(u16(in));
			coords[i].y = LocalDefine.scaleY(u16(in));
			coords[i].pressure = 1f;
			coords[i].size = 1f;
		}
		// Only the masked action is compared, so a second finger's ACTION_POINTER_DOWN keeps the
		// gesture's down time.
		if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			mDownTime = now;
		}
		EventDeliver.deliverPointerEvent(MotionEvent.obtain(mDownTime, now, action, count, props, coords,
				0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0), false);
	}
}
