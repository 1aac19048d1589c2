/*
 * Gets raw chunks on the SPP reading thread, feeds them to a PFFrame.Reader and posts each whole
 * frame to the main looper. There the payload is read in the field order PFFrame gives for its id
 * and routed: AUTH_RESPONSE to SACProtocolMachine, TOUCH and KEY to EventDeliver as MotionEvent
 * and KeyEvent, the rest to the OnRemoteListener held by SACProtocolMachine, with some ids also
 * updating SmartPhonePFEventSender. Nothing is decoded until init(true, ...), and reset clears any
 * partial frame left in the reader.
 */
package jp.selvedex.mbg.appradio.AppRadioService.event;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

import jp.selvedex.mbg.appradio.AppRadioService.app.RunableRetry;
import jp.selvedex.mbg.appradio.AppRadioService.bt.BluetoothCommunication;
import jp.selvedex.mbg.appradio.AppRadioService.protocol.SACProtocolMachine;
import jp.selvedex.mbg.appradio.AppRadioService.protocol.SACProtocolMachine.SACProtocolCallBack.OnRemoteListener;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtDeviceSpecInfoIner;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtLocationInfo;
import jp.selvedex.mbg.pioneerkit.common.event.EventDeliver;

/**
 * Reassembles the bytes read from the head unit into PFFrames and hands each decoded message, on
 * the main thread, to the service's OnRemoteListener (touches and keys to the kit's EventDeliver).
 * A reply to one of the phone's requests also stops that request's retry (RunableRetry ids 1-4, 7).
 */
public class BtPFDataReceiver implements BluetoothCommunication.DataListener {

	/**
	 * Its methods are synchronized, so reset may come from another thread while feed and next run
	 * on the reading thread.
	 */
	private final PFFrame.Reader mReader = new PFFrame.Reader();
	private final Handler mMain = new Handler(Looper.getMainLooper());
	/**
	 * Set by init; while false every chunk is dropped undecoded.
	 */
	private boolean mEnabled = false;
	/**
	 * Down time of the current gesture; each MotionEvent after ACTION_DOWN reuses it so the events
	 * form one gesture. mKeyDownTime does the same for keys.
	 */
	private long mDownTime = 0;
	private long mKeyDownTime = 0;

	/** enable: decode what arrives (false drops it); listener: where the messages go. */
	public void init(boolean enable, OnRemoteListener listener) {
		mEnabled = enable;
		// The listener is stored in SACProtocolMachine, not here, and dispatch reads it back for
		// every frame, so a later setOnRemoteListener elsewhere changes where frames go.
		SACProtocolMachine.instance().setOnRemoteListener(listener);
	}

	/** A new link: drop any partial frame of the last one. */
	public void reset() {
		mReader.reset();
	}

	@Override
	public void onDataReceived(byte[] data, int len) {
		if (!mEnabled)
			return;
		mReader.feed(data, len);
		PFFrame f;
		// Drains every whole frame in the buffer; a partial frame stays in the reader until a
		// later chunk completes it.
		while ((f = mReader.next()) != null) {
			// The frame's payload is a copy made by the reader, so it is unaffected when the
			// reading thread reuses its buffer.
			final PFFrame frame = f;
			mMain.post(new Runnable() {
				@Override
				public void run() {
					// Read when the task runs on the main thread; if it is null the frame is
					// dropped.
					OnRemoteListener l = SACProtocolMachine.instance().getOnRemoteListener();
					// A payload shorter than the fields read makes get or getInt throw
					// BufferUnderflowException; the frame is logged and skipped and later frames
					// still run.
					try {
						if (l != null)
							dispatch(frame, frame.body(), l);
					} catch (RuntimeException e) { // a short payload
						ExtScreenHelper.ExtLog_Debug("bad frame " + frame.id + ": " + e);
					}
				}
			});
		}
	}

	/**
	 * The ByteBuffer is big-endian by default, matching PFFrame.encode; fields are read in the
	 * order PFFrame lists for each id.
	 */
	private void dispatch(PFFrame f, ByteBuffer b, OnRemoteListener l) {
		SmartPhonePFEventSender sender = SmartPhonePFEventSender.instance();
		switch (f.id) {
		case PFFrame.AUTH_RESPONSE:
			// Goes to SACProtocolMachine rather than the listener: type, newer flag, then the
			// remaining bytes as the answer.
			int type = b.getInt();
			boolean newer = b.get() != 0;
			SACProtocolMachine.instance().onAuthResponse(type, newer, PFFrame.rest(b));
			break;
		case PFFrame.TERMINATE: l.onRemoteTerminate(); break;
		case PFFrame.PARKING: l.onRemoteBooleanParkingInfo(b.get() != 0); break;
		case PFFrame.PARKING_BRAKE: l.onRemoteParkingBrakeInfo(b.get() != 0); break;
		case PFFrame.LOCATION: l.onRemoteLocationInfo(location(b)); break;
		case PFFrame.HDMI_STATE: l.onRemoteBooleanHDMIInfo(b.get() != 0); break;
		case PFFrame.DISPLAY_INFO:
			// Arguments are evaluated left to right, so the first getInt is the width and the
			// second the height; the size is stored before the listener runs.
			sender.setDisplaySize(b.getInt(), b.getInt());
			RunableRetry.stopRunable(1, 1);
			l.onRemoteDisplayInfo();
			break;
		case PFFrame.SPEC_INFO:
			ExtDeviceSpecInfoIner spec = new ExtDeviceSpecInfoIner();
			spec.setExtDeviceID(b.getInt());
			spec.setPointerNum(b.getInt());
			spec.setLocationDevice(b.getInt());
			spec.setRemoteController(b.getInt());
			spec.setConnectedMode(b.getInt());
			spec.setCanBusController(b.getInt());
			// Stops two retries, 2 and 7; per PFFrame, SPEC_INFO answers both REQ_SPEC_INFO and
			// REQ_UNIT_INFO.
			RunableRetry.stopRunable(2, 1);
			RunableRetry.stopRunable(7, 1);
			l.onRemoteProductSpecInfo(spec);
			break;
		case PFFrame.HDMI_SERIAL:
			RunableRetry.stopRunable(3, 1);
			l.onRemoteHDMISerialId(PFFrame.restString(b));
			break;
		case PFFrame.AV_APP_CONTROL_MODE: l.onRemoteAvAppControlMode(); break;
		case PFFrame.INITIAL_APPINFO_START:
			RunableRetry.stopRunable(4, 1);
			l.onRemoteInitialStartApplicationinfo(b.getInt());
			break;
		case PFFrame.INITIAL_APPINFO_END: l.onRemoteInitialEndApplicationinfo(b.getInt()); break;
		case PFFrame.APP_NAME_REQUEST: l.onRemoteAppNameInfo(b.getInt()); break;
		case PFFrame.PACKAGE_NAME_REQUEST: l.onRemotePackageNameInfo(b.getInt()); break;
		case PFFrame.TRACK_INFO_SETTING_REQUEST:
			// The unit's maxLength caps later sendTrackInfo data, and the flag lets
			// sendMeidaSmartPhoneStatus send.
			sender.setTrackInfoLen(b.getInt());
			sender.setNeedSendNowPlaying(true);
			l.onRemoteTrackInfoSettingRequest(PFFrame.rest(b));
			break;
		case PFFrame.TRACK_INFO_REQUEST:
			byte infoId = b.get();
			// infoId 6 is elapsed time; it also sets a flag in the sender before the listener gets
			// the request.
			if (infoId == 6)
				sender.setElapsedTimeRequest(true);
			l.onRemoteTrackInfoRequest(infoId, PFFrame.rest(b));
			break;
		case PFFrame.VR_STATE: l.onRemoteVRRecognition(b.get() != 0); break;
		case PFFrame.VR_REPLY: l.onRemoteVRReply(b.getInt(), b.getInt()); break;
		case PFFrame.VR_TERMINATE: l.onReceiveVRTerminate(); break;
		case PFFrame.REQUEST_SMARTPHONE_STATUS:
			// From now on sendSmartPhoneStatus actually sends.
			sender.setNeedSend(true);
			l.onRemoteRequestSmartPhoneStatus();
			break;
		case PFFrame.CAN_DATA: l.onReceiveCanBusData(PFFrame.rest(b)); break;
		case PFFrame.APPS: l.onRemoteApps(); break;
		case PFFrame.APP_LAUNCH_PACKAGE: l.onRemoteAppsPackageName(PFFrame.restString(b)); break;
		case PFFrame.APP_LAUNCH_TOKEN: l.onRemoteAppsAppToken(b.getInt()); break;
		case PFFrame.REMOTE_CTRL: l.onRemoteCtrlInfo(b.getInt()); break;
		case PFFrame.INFO: l.onReveiceInfo(PFFrame.rest(b)); break;
		// Fields are action, x, y in that order.
		case PFFrame.TOUCH: touch(b.getInt(), b.getInt(), b.getInt()); break;
		case PFFrame.KEY: key(b.getInt(), b.getInt()); break;
		case PFFrame.IMAGE_ACQUISITION:
			l.onRemoteDataAcquision(b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt());
			break;
		case PFFrame.IMAGE_TRANSFER_START: l.onRemoteDataTransferStart(b.getInt()); break;
		case PFFrame.IMAGE_TRANSFER_REPLY: l.onRemoteDataTransferReply(b.getInt(), b.getInt()); break;
		case PFFrame.IMAGE_TRANSFER_END_REPLY: l.onRemoteDataTransferEndReply(b.getInt()); break;
		case PFFrame.IMAGE_TRANSFER_CANCEL: l.onRemoteDataTransferCancel(b.getInt()); break;
		default:
			// Unknown ids are logged and dropped; later frames are handled normally.
			ExtScreenHelper.ExtLog_Debug("unknown frame " + f.id);
		}
	}

	/**
	 * Field order and flag bits follow PFFrame.LOCATION; e.g. flags 0x0B (1+2+8) sets hasAltitude,
	 * hasSpeed and hasAccuracy, but not hasBearing or isRealGpsTime.
	 */
	private static ExtLocationInfo location(ByteBuffer b) {
		ExtLocationInfo loc = new ExtLocationInfo();
		loc.latitude = b.getDouble();
		loc.longitude = b.getDouble();
		loc.altitude = b.getDouble();
		loc.speed = b.getFloat();
		loc.bearing = b.getFloat();
		loc.time = b.getLong();
		loc.accuracy = b.getInt();
		// get() is signed, but only the low five bits are tested, so sign extension does not
		// matter.
		int flags = b.get();
		loc.hasAltitude = (flags & 1) != 0;
		loc.hasSpeed = (flags & 2) != 0;
		loc.hasBearing = (flags & 4) != 0;
		loc.hasAccuracy = (flags & 8) != 0;
		loc.isRealGpsTime = (flags & 16) != 0;
		return loc;
	}

	/**
	 * Coordinates are scaled by the sender once display info is marked known; e.g. unit width 800
	 * and a 1600-pixel window turn x 400 into 400*1600/800 = 800.0.
	 */
	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			mDownTime = now;
		SmartPhonePFEventSender sender = SmartPhonePFEventSender.instance();
		// metaState 0; obtain takes the gesture's down time and the current time.
		MotionEvent ev = MotionEvent.obtain(mDownTime, now, action, sender.calibrateX(x), sender.calibrateY(y), 0);
		EventDeliver.deliverPointerEvent(ev, false);
	}

	/**
	 * Same down-time rule as touch; the repeat count is always 0.
	 */
	private void key(int action, int keyCode) {
		long now = SystemClock.uptimeMillis();
		if (action == KeyEvent.ACTION_DOWN)
			mKeyDownTime = now;
		EventDeliver.deliverKeyEvent(new KeyEvent(mKeyDownTime, now, action, keyCode, 0), false);
	}
}
