/*
 * Builds each outgoing body with AAM2Frame.Body, in the field order of its message, and hands id
 * and body to send. send frames them with AAM2Frame.encode and passes the result straight to
 * AOAUtilityCommunication's write; nothing is queued here. The shared instance also holds session
 * flags that other classes set and read: the receiver sets the now-playing and elapsed-time flags
 * when the head unit asks. The status setters store fields that go out together in one STATUS
 * message. The accessory type is static and is written by SACProtocolMachine from the
 * authentication response.
 */
package jp.selvedex.mbg.appradio.AAM2Service.event;

import jp.selvedex.mbg.appradio.AAM2Service.AOAUtility.AOAUtilityCommunication;

/**
 * Encodes every message the phone sends to the head unit (AAM2Frame) and writes it to the control channel.
 * Also keeps the session's flags and the phone status it reports.
 */
public class SmartPhonePFEventSender {

	/**
	 * Created eagerly, so instance() never returns null and all callers share the same flags.
	 */
	private static final SmartPhonePFEventSender s_instance = new SmartPhonePFEventSender();
	/** Accessory type the head unit reported when it authenticated (8 = AAM2 head unit). */
	private static int s_accessoryType = 0;

	private boolean mHasCmkInfo = false;
	private boolean mSpecInfoHas = false;
	private boolean mDisplayInfoHas = false;
	private boolean mNeedSendNowPlaying = false;
	private boolean mIsElapsedTimeRequest = false;
	private boolean mSoundInterrupt = false;
	private boolean mLocationNeed = false;
	private boolean mLocMailNeed = false;
	/**
	 * Sent in STATUS. It is separate from mAppToken, which goes in MEDIA_STATUS with
	 * mMediaPlayStatus.
	 */
	private int mApplicationToken = 0;
	private byte mForegroundInfo = 0;
	private int mAppToken = 0;
	private int mMediaPlayStatus = 0;

	public static SmartPhonePFEventSender instance() {
		return s_instance;
	}

	public static int getAccessorytype() {
		return s_accessoryType;
	}

	public static void setAccessorytype(int type) {
		s_accessoryType = type;
	}

	/**
	 * Every sender below funnels through here, so a change to framing or writing changes all
	 * outgoing messages.
	 */
	private void send(int id, byte[] body) {
		AOAUtilityCommunication.instance().write(AAM2Frame.encode(id, body));
	}

	private void send(int id, AAM2Frame.Body body) {
		send(id, body.get());
	}

	/**
	 * Booleans go on the wire as one byte, 1 or 0.
	 */
	private static int flag(boolean b) {
		return b ? 1 : 0;
	}

	// session: authentication and spec

	public void sendAuthRequest(byte[] challenge) {
		send(AAM2Frame.AUTH_REQUEST, challenge);
	}

	public void sendAuthResult(boolean accepted) {
		send(AAM2Frame.AUTH_RESULT, new AAM2Frame.Body().u8(flag(accepted)));
	}

	public void sendSpecRequest() {
		// Empty body: the message id alone is the request.
		send(AAM2Frame.SPEC_REQUEST, new byte[0]);
	}

	public boolean ismHasCmkInfo() {
		return mHasCmkInfo;
	}

	public void setmHasCmkInfo(boolean has) {
		mHasCmkInfo = has;
	}

	public void setSpecInfoHas(boolean has) {
		mSpecInfoHas = has;
	}

	public boolean hasSpecInfo() {
		return mSpecInfoHas;
	}

	public void setDisplayInfoHas(boolean has) {
		mDisplayInfoHas = has;
	}

	/** Touch input goes back to head-unit pixels as they come until the head unit reports its display again. */
	public void setIsCarlibtationTouchDefault() {
		mDisplayInfoHas = false;
		LocalDefine.remoteDisplaySize(0, 0);
	}

	public void sendVedioOutPutReply() {
		send(AAM2Frame.VIDEO_OUTPUT_REPLY, new byte[0]);
	}

	public void sendCMKRespondResult(boolean match) {
		send(AAM2Frame.CMK_RESULT, new AAM2Frame.Body().u8(flag(match)));
	}

	// phone status

	public int getApplicationToken() {
		return mApplicationToken;
	}

	public void setApplicationToken(int token) {
		// Only stored; the head unit sees it with the next STATUS message.
		mApplicationToken = token;
	}

	public byte getForegroundInfo() {
		return mForegroundInfo;
	}

	public void setForegroundInfo(byte info) {
		mForegroundInfo = info;
	}

	/**
	 * Not sent by itself; the value goes out with the next STATUS.
	 */
	public void setSoundInterrupt(boolean interrupt) {
		mSoundInterrupt = interrupt;
	}

	/**
	 * Sends STATUS at once, carrying the other stored fields as they now stand.
	 */
	public void setLocationNeed(boolean need) {
		mLocationNeed = need;
		sendSmartPhoneStatus();
	}

	public void setLocMailNeed(boolean need) {
		mLocMailNeed = need;
		sendSmartPhoneStatus();
	}

	public void sendSmartPhoneStatus() {
		// Body, 6 bytes: foreground info (u8), application token (u16), then the sound-interrupt,
		// location-need and location-mail flags (u8 each).
		send(AAM2Frame.STATUS, new AAM2Frame.Body().u8(mForegroundInfo).u16(mApplicationToken)
				.u8(flag(mSoundInterrupt)).u8(flag(mLocationNeed)).u8(flag(mLocMailNeed)));
	}

	/** Set when the head unit asks for the phone's status; until then now-playing changes are not sent. */
	public void setNeedSendNowPlaying(boolean need) {
		mNeedSendNowPlaying = need;
	}

	public void setmAppToken(int token) {
		mAppToken = token;
	}

	public void setmMediaPlayStatus(int status) {
		mMediaPlayStatus = status;
	}

	public void sendMeidaSmartPhoneStatus() {
		// Before the head unit's status request this sends nothing. The stored token and play
		// status wait for a call made after the flag is set.
		if (mNeedSendNowPlaying) {
			// Body, 3 bytes: app token (u16), play status (u8).
			send(AAM2Frame.MEDIA_STATUS, new AAM2Frame.Body().u16(mAppToken).u8(mMediaPlayStatus));
		}
	}

	// requests and notices from apps

	public void sendSourceEvent(int source) {
		send(AAM2Frame.SOURCE, new AAM2Frame.Body().u8(source));
	}

	public void sendKeyboardEvent(int status) {
		send(AAM2Frame.KEYBOARD, new AAM2Frame.Body().u8(status));
	}

	public void sendRequestInfo() {
		send(AAM2Frame.LOCATION_REQUEST, new byte[0]);
	}

	public void backHomeOnExtDevice() {
		send(AAM2Frame.BACK_HOME, new byte[0]);
	}

	public void sendGuideSound(int on) {
		send(AAM2Frame.GUIDE_SOUND, new AAM2Frame.Body().u8(on));
	}

	public void sendCustomData(byte[] data) {
		send(AAM2Frame.CUSTOM, new AAM2Frame.Body().bytes(data));
	}

	public void requestCanBusAccessory(boolean need) {
		send(AAM2Frame.CANBUS_REQUEST, new AAM2Frame.Body().u8(flag(need)));
	}

	public void sendVoiceRecognitionRequest(int command) {
		send(AAM2Frame.VR_REQUEST, new AAM2Frame.Body().u8(command));
	}

	public void sendTerminateVRReply(int replyId) {
		send(AAM2Frame.VR_TERMINATE_REPLY, new AAM2Frame.Body().u8(replyId));
	}

	public void sendAudioFocusReplay(int result) {
		send(AAM2Frame.AUDIO_FOCUS_REPLY, new AAM2Frame.Body().u8(result));
	}

	public void sendErrorReply(int kind, int code) {
		// Two bytes: kind, then code.
		send(AAM2Frame.ERROR_REPLY, new AAM2Frame.Body().u8(kind).u8(code));
	}

	// track info

	/** Back to the defaults of a new session: the elapsed time is sent only once the head unit asks for it. */
	public void setTrackInfoDefaultLen() {
		mIsElapsedTimeRequest = false;
	}

	public void setmIsElapsedTimeRequest(boolean requested) {
		mIsElapsedTimeRequest = requested;
	}

	public boolean ismIsElapsedTimeRequest() {
		return mIsElapsedTimeRequest;
	}

	public void sendTrackInfo(byte type, byte[] body) {
		// Type byte first, then the caller's bytes as given.
		send(AAM2Frame.TRACK_INFO, new AAM2Frame.Body().u8(type).bytes(body));
	}

	public void sendGetTrackErrorNotification(int type, int code) {
		send(AAM2Frame.TRACK_ERROR, new AAM2Frame.Body().u8(type).u8(code));
	}

	// app names and app info

	public void sendAppName(String name, int appToken) {
		// The token (u16) leads, followed by the name as written by Body.str.
		send(AAM2Frame.APP_NAME, new AAM2Frame.Body().u16(appToken).str(name));
	}

	public void sendPackageName(String packageName, int appToken) {
		send(AAM2Frame.PACKAGE_NAME, new AAM2Frame.Body().u16(appToken).str(packageName));
	}

	public void sendInitialStartApplicationinfoReply(int result) {
		send(AAM2Frame.INIT_START_REPLY, new AAM2Frame.Body().u8(result));
	}

	public void sendInitialEndApplicationinfoReply(int result) {
		send(AAM2Frame.INIT_END_REPLY, new AAM2Frame.Body().u8(result));
	}

	// app icons

	public void sendAppImageDataAcquisitionStartReply(int appToken, int result, int length) {
		// Body, 7 bytes: app token (u16), result (u8), length (u32).
		send(AAM2Frame.ICON_START_REPLY, new AAM2Frame.Body().u16(appToken).u8(result).u32(length));
	}

	public void sendAppImageDataTransfer(int appToken, int index, byte[] data) {
		// Token and chunk index (u16 each) precede the chunk bytes. The head unit's
		// ICON_DATA_REPLY answers with a token and an index.
		send(AAM2Frame.ICON_DATA, new AAM2Frame.Body().u16(appToken).u16(index).bytes(data));
	}

	public void sendAppImageDataTransferEnd(int appToken, int result) {
		send(AAM2Frame.ICON_END, new AAM2Frame.Body().u16(appToken).u8(result));
	}

	public void sendAppImageDataTransferCancelReply(int appToken) {
		send(AAM2Frame.ICON_CANCEL_REPLY, new AAM2Frame.Body().u16(appToken));
	}
}
