package jp.selvedex.mbg.appradio.AAM2Service.protocol;

import java.util.Arrays;

import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.AAM2DeviceSpecInfoIner;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.AAM2LocationIner;
import jp.selvedex.mbg.appradio.AAM2Service.event.AAM2Frame;
import jp.selvedex.mbg.appradio.AAM2Service.event.SmartPhonePFEventSender;

/**
 * The session with the head unit: idle, authenticating (a challenge is out) or in session. It answers the
 * authentication and termination messages itself; every other head-unit message passes only in session.
 */
public class SACProtocolMachine {

	public static final int STATE_IDLE = 0;
	public static final int STATE_AUTHENTICATING = 1;
	public static final int STATE_SESSION = 2;

	/** The callbacks of the session: what the head unit sends, decoded. */
	public interface SACProtocolCallBack {

		interface OnRemoteListener {
			void onRemoteAuthBegin();
			void onRemoteAuthEnd(boolean isAccepted);
			void onRemoteTerminate();
			void onRemoteBooleanParkingInfo(boolean bParkingState);
			void onRemoteLocationInfo(AAM2LocationIner location);
			void onRemoteApps();
			void onRemoteCtrlInfo(int ctrlInfo);
			void onReveiceInfo(byte[] inputData);
			void onRemoteProductSpecInfo(AAM2DeviceSpecInfoIner specInfo);
			void onRemoteHDMISerialId(String cmkInfo);
			void onRemoteDisplayInfo();
			void onRemoteAppNameInfo(int appToken);
			void onRemotePackageNameInfo(int appToken);
			void onRemoteTrackInfoSettingRequest(byte[] targetBody);
			void onRemoteTrackInfoRequest(byte infoType, byte[] targetBody);
			void onRemoteAvAppControlMode();
			void onRemoteInitialStartApplicationinfo(int initialMode);
			void onRemoteInitialEndApplicationinfo(int replyID);
			void onRemoteVRRecognition(boolean bVRRecognition);
			void onRemoteRequestSmartPhoneStatus();
			void onRemoteVRReply(int isSendVoiceCommand, int tryCount);
			void onReceiveVRTerminate();
			void onRemoteParkingBrakeInfo(boolean bParkingBreakState);
			void onReceiveCanBusData(byte[] targetBody);
			void onRemoteAppsPackageName(String pacName);
			void onRemoteAppsAppToken(int appToken);
			void onRemoteDataAcquision(int appToken, int dataType, int color, int width, int height);
			void onRemoteDataTransferStart(int appToken);
			void onRemoteDataTransferReply(int appToken, int dataIndex);
			void onRemoteDataTransferEndReply(int appToken);
			void onRemoteDataTransferCancel(int appToken);
			void onRemoteAudioFocus(int command);
			void onRemoteVedioOutPut();
			void onRemoteBooleanHDMIInfo(boolean hdmistatus);
		}
	}

	private static final SACProtocolMachine s_instance = new SACProtocolMachine();

	private int mState = STATE_IDLE;
	private byte[] mChallenge = null;

	public static SACProtocolMachine instance() {
		return s_instance;
	}

	public synchronized int getState() {
		return mState;
	}

	public synchronized void startAuth(byte[] challenge) {
		mChallenge = challenge;
		mState = STATE_AUTHENTICATING;
	}

	public synchronized void endAuth(boolean accepted) {
		mChallenge = null;
		mState = accepted ? STATE_SESSION : STATE_IDLE;
	}

	public synchronized void reset() {
		mChallenge = null;
		mState = STATE_IDLE;
	}

	/**
	 * Handles the session's own messages and answers whether the message may go on to the listener.
	 * AUTH_RESPONSE (only while authenticating) reports the accessory type and whether the digest answers the
	 * challenge; TERMINATE ends the session.
	 */
	public boolean process(int id, byte[] body, SACProtocolCallBack.OnRemoteListener listener) {
		if (id == AAM2Frame.AUTH_RESPONSE) {
			byte[] challenge;
			synchronized (this) {
				challenge = mChallenge;
			}
			if (challenge != null) {
				SmartPhonePFEventSender.setAccessorytype(body[0] & 0xff);
				listener.onRemoteAuthEnd(Arrays.equals(Arrays.copyOfRange(body, 1, 9), AAM2Frame.authDigest(challenge)));
			}
			return false;
		}
		if (id == AAM2Frame.TERMINATE) {
			reset();
			listener.onRemoteTerminate();
			return false;
		}
		return getState() == STATE_SESSION;
	}
}
