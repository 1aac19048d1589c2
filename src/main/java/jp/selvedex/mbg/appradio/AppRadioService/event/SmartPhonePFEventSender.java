/*
 * A singleton that builds each outgoing frame with PFFrame.encode and passes it to
 * BluetoothCommunication.write. Flags set per session gate the status messages: SMARTPHONE_STATUS
 * goes out only after setNeedSend(true), MEDIA_STATUS only after setNeedSendNowPlaying(true).
 * Fields are guarded by the instance lock, and each send copies what it needs under the lock and
 * writes outside it. The last image acquisition reply and the last image frame are kept so they
 * can be sent again byte for byte.
 */
package jp.selvedex.mbg.appradio.AppRadioService.event;

import jp.selvedex.mbg.appradio.AppRadioService.bt.BluetoothCommunication;

/**
 * Encodes every phone -> head-unit message (PFFrame) and writes it to the SPP link, and holds the
 * session state learned from the unit. Frames other than the authentication ones go out only once
 * the accessory channel is established (LocalDefine).
 */
public class SmartPhonePFEventSender {

	private static final SmartPhonePFEventSender sInstance = new SmartPhonePFEventSender();
	/**
	 * 65534: one below the largest length the two-byte header holds, leaving room for the infoId
	 * byte in the payload.
	 */
	private static final int TRACK_INFO_DEFAULT_LEN = PFFrame.MAX_PAYLOAD - 1;

	/**
	 * Static and volatile, read from any thread without a lock; resetSession does not clear them.
	 */
	private static volatile int sAccessoryType = 0;
	private static volatile boolean sVerNewer = false;

	/**
	 * With mNeedHDMICertified false, getHDMICertified returns true whatever mHDMICertified is.
	 */
	private boolean mHDMICertified = false;
	private boolean mNeedHDMICertified = true;
	private boolean mHasCmkInfo = false;
	private int mAppToken = 0;
	private int mMediaPlayStatus = 0;
	/**
	 * Foreground type sent in SMARTPHONE_STATUS: 1 own, 2 priority app, 3 other, 6 locked.
	 */
	private byte mForegroundInfo = 0;
	private int mApplicationToken = 0;
	private boolean mLocationNeed = false;
	private boolean mNeedSend = false;
	private boolean mNeedSendNowPlaying = false;
	private boolean mElapsedTimeRequest = false;
	private boolean mSpecInfoHas = false;
	private boolean mDisplayInfoHas = false;
	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;
	private int mTrackInfoLen = TRACK_INFO_DEFAULT_LEN;
	/**
	 * Written by the image send methods and read by the resend methods without the instance lock;
	 * null until the first send, and resend skips null.
	 */
	private volatile byte[] mLastAcqReply;
	private volatile byte[] mLastImageFrame;

	public static SmartPhonePFEventSender instance() {
		return sInstance;
	}

	/** 2 advanced-app-mode unit, 3 AV-app-control unit, 0 none yet. */
	public static int getAccessorytype() {
		return sAccessoryType;
	}

	public static boolean isAccesoryVerNewer() {
		return sVerNewer;
	}

	public static void setAccessory(int type, boolean newer) {
		sAccessoryType = type;
		sVerNewer = newer;
	}

	/** A new session: forget what the last unit told. */
	public synchronized void resetSession() {
		// Clears the flags that gate sends and the display info, but keeps accessory type, HDMI
		// state, tokens, track info length and the saved image frames.
		mNeedSend = false;
		mNeedSendNowPlaying = false;
		mElapsedTimeRequest = false;
		mSpecInfoHas = false;
		setIsCarlibtationTouchDefault();
	}

	// ---- state ----

	/** Certified by HDMI matching, or matching not needed (third-party builds). */
	public synchronized boolean getHDMICertified() { return mHDMICertified || !mNeedHDMICertified; }
	public synchronized void setHDMICertified(boolean certified) { mHDMICertified = certified; }
	public synchronized void setNeedHDMICertified(boolean need) { mNeedHDMICertified = need; }
	public synchronized boolean ismHasCmkInfo() { return mHasCmkInfo; }
	public synchronized void setmHasCmkInfo(boolean has) { mHasCmkInfo = has; }
	public synchronized void setmAppToken(int token) { mAppToken = token; }
	public synchronized void setmMediaPlayStatus(int status) { mMediaPlayStatus = status; }
	public synchronized byte getForegroundInfo() { return mForegroundInfo; }
	public synchronized void setForegroundInfo(byte type) { mForegroundInfo = type; }
	public synchronized int getApplicationToken() { return mApplicationToken; }
	public synchronized void setApplicationToken(int token) { mApplicationToken = token; }
	public synchronized void setLocationNeed(boolean need) { mLocationNeed = need; }
	/** The unit wants SmartPhoneStatus: it asked for it, or it is an older type-2 unit. */
	public synchronized void setNeedSend(boolean need) { mNeedSend = need; }
	/** The unit subscribed to media info (track-info setting request). */
	public synchronized void setNeedSendNowPlaying(boolean need) { mNeedSendNowPlaying = need; }
	public synchronized boolean ismIsElapsedTimeRequest() { return mElapsedTimeRequest; }
	public synchronized void setElapsedTimeRequest(boolean request) { mElapsedTimeRequest = request; }
	public synchronized boolean hasSpecInfo() { return mSpecInfoHas; }
	public synchronized void setSpecInfoHas(boolean has) { mSpecInfoHas = has; }
	public synchronized void setDisplayInfoHas(boolean has) { mDisplayInfoHas = has; }
	public synchronized void setTrackInfoLen(int len) { mTrackInfoLen = len; }
	public synchronized void setTrackInfoDefaultLen() { mTrackInfoLen = TRACK_INFO_DEFAULT_LEN; }

	/** The unit's touch coordinate space, from DISPLAY_INFO. */
	public synchronized void setDisplaySize(int width, int height) {
		// Only stores the size; calibrateX and calibrateY use it only after
		// setDisplayInfoHas(true).
		mDisplayWidth = width;
		mDisplayHeight = height;
	}

	/** Touches are taken as they come until display info is known again. */
	public synchronized void setIsCarlibtationTouchDefault() {
		mDisplayInfoHas = false;
		mDisplayWidth = 0;
		mDisplayHeight = 0;
	}

	/** A unit x coordinate on this phone's window. */
	public synchronized float calibrateX(int x) {
		// Linear scale to the phone window; e.g. unit width 800 and window width 1080 map x 400 to
		// 400*1080/800 = 540.0. Without display info or with a zero width x is returned as is, so
		// no zero divisor is used.
		return mDisplayInfoHas && mDisplayWidth > 0 ? (float) x * LocalDefine.getWidth() / mDisplayWidth : x;
	}

	/**
	 * Same scaling as calibrateX, against the window height and the unit's height.
	 */
	public synchronized float calibrateY(int y) {
		return mDisplayInfoHas && mDisplayHeight > 0 ? (float) y * LocalDefine.getHeight() / mDisplayHeight : y;
	}

	// ---- session frames ----

	public void sendAuthRequest(byte[] challenge) {
		// Written directly, bypassing resend's established check, so it goes out whatever
		// LocalDefine reports; the frame is not stored.
		BluetoothCommunication.instance().write(PFFrame.encode(PFFrame.AUTH_REQUEST, challenge));
	}

	public void sendAuthResult(boolean ok) {
		BluetoothCommunication.instance().write(PFFrame.encode(PFFrame.AUTH_RESULT, ok));
	}

	/** One of the REQ_* messages (no fields). */
	public void sendRequest(int id) {
		// Goes through resend, so nothing is written until the channel is established.
		send(id);
	}

	public void resendAcquisitionStartReply() {
		// Sends the stored frame again byte for byte; nothing if none was sent yet or the channel
		// is not established.
		resend(mLastAcqReply);
	}

	/** The last image chunk or transfer end, whichever went last. */
	public void resendImageFrame() {
		resend(mLastImageFrame);
	}

	// ---- messages ----

	public void sendSmartPhoneStatus() {
		byte type;
		int token;
		boolean location;
		synchronized (this) {
			// Without a request from the unit the status is skipped, not queued.
			if (!mNeedSend)
				return;
			type = mForegroundInfo;
			token = mApplicationToken;
			location = mLocationNeed;
		}
		// Payload is byte, int, boolean: 1+4+1 = 6 bytes, so the header's length field is 00 06.
		send(PFFrame.SMARTPHONE_STATUS, type, token, location);
	}

	public void sendMeidaSmartPhoneStatus() {
		int token;
		int status;
		synchronized (this) {
			// Skipped, not queued, until the unit has sent a track info setting request.
			if (!mNeedSendNowPlaying)
				return;
			token = mAppToken;
			status = mMediaPlayStatus;
		}
		send(PFFrame.MEDIA_STATUS, token, status);
	}

	public void sendSourceEvent(int source) { send(PFFrame.SOURCE, source); }
	public void sendKeyboardEvent(int type) { send(PFFrame.KEYBOARD, type); }
	public void sendRequestInfo() { send(PFFrame.LOCATION_REQUEST); }
	public void backHomeOnExtDevice() { send(PFFrame.BACK_HOME); }
	public void sendGuideSound(int start) { send(PFFrame.GUIDE_SOUND, start); }
	public void sendCustomData(byte[] body) { send(PFFrame.CUSTOM_DATA, body); }
	public void sendCMKRespondResult(boolean matched) { send(PFFrame.CMK_RESULT, matched); }
	/**
	 * A null name becomes an empty string, since encode skips a null field; the token is still
	 * written first.
	 */
	public void sendAppName(String name, int appToken) { send(PFFrame.APP_NAME, appToken, name != null ? name : ""); }
	public void sendPackageName(String pkg, int appToken) { send(PFFrame.PACKAGE_NAME, appToken, pkg != null ? pkg : ""); }
	public void sendInitialStartApplicationinfoReply(int result) { send(PFFrame.INITIAL_APPINFO_START_REPLY, result); }
	public void sendInitialEndApplicationinfoReply(int result) { send(PFFrame.INITIAL_APPINFO_END_REPLY, result); }
	public void sendGetTrackErrorNotification(int infoId, int code) { send(PFFrame.TRACK_ERROR, infoId, code); }
	public void sendVoiceRecognitionRequest(int request) { send(PFFrame.VR_REQUEST, request); }
	public void sendTerminateVRReply(int result) { send(PFFrame.VR_TERMINATE_REPLY, result); }
	public void requestCanBusAccessory(boolean needData) { send(PFFrame.CAN_REQUEST, needData); }
	public void sendErrorReply(int kind, int code) { send(PFFrame.ERROR_REPLY, kind, code); }
	public void sendAppImageDataTransferCancelReply(int appToken) { send(PFFrame.IMAGE_CANCEL_REPLY, appToken); }

	/**
	 * Cut to the length set by TRACK_INFO_SETTING_REQUEST or TRACK_INFO_DEFAULT_LEN; e.g. max 100
	 * and 250 bytes of data sends the first 100. Null data is sent as empty.
	 */
	public void sendTrackInfo(byte infoId, byte[] data) {
		int max;
		synchronized (this) {
			max = mTrackInfoLen;
		}
		byte[] d = data != null ? data : new byte[0];
		if (d.length > max) {
			byte[] cut = new byte[max];
			System.arraycopy(d, 0, cut, 0, max);
			d = cut;
		}
		send(PFFrame.TRACK_INFO, infoId, d);
	}

	public void sendAppImageDataAcquisitionStartReply(int appToken, int result, int length) {
		// The encoded frame is kept even when resend dropped it, so resendAcquisitionStartReply
		// can send it later.
		mLastAcqReply = send(PFFrame.IMAGE_ACQ_START_REPLY, appToken, result, length);
	}

	public void sendAppImageDataTransfer(int appToken, int index, byte[] data) {
		// Data frames and the end frame share mLastImageFrame, so after the end frame only the end
		// can be resent.
		mLastImageFrame = send(PFFrame.IMAGE_DATA, appToken, index, data);
	}

	public void sendAppImageDataTransferEnd(int appToken, int result) {
		mLastImageFrame = send(PFFrame.IMAGE_TRANSFER_END, appToken, result);
	}

	/**
	 * Encodes once and returns the bytes so callers can keep them for resending.
	 */
	private byte[] send(int id, Object... fields) {
		byte[] frame = PFFrame.encode(id, fields);
		resend(frame);
		return frame;
	}

	/**
	 * Gate for every frame except the two authentication ones: a frame dropped here is not queued,
	 * and write's result is ignored, so callers are not told of a broken link.
	 */
	private void resend(byte[] frame) {
		if (frame != null && LocalDefine.isAccessoryChanelEstablished())
			BluetoothCommunication.instance().write(frame);
	}
}
