package jp.selvedex.mbg.appradio.AppRadioService.protocol;

import java.security.SecureRandom;
import java.util.Arrays;

import jp.selvedex.mbg.appradio.AppRadioService.event.PFFrame;
import jp.selvedex.mbg.appradio.AppRadioService.event.SmartPhonePFEventSender;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtDeviceSpecInfoIner;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtLocationInfo;

/**
 * The session with the head unit: holds the service's OnRemoteListener (where every decoded
 * head-unit message goes) and runs the authentication: a random challenge goes out, the unit's
 * answer must be PFFrame.authAnswer(challenge); the answer also tells the accessory type.
 */
public class SACProtocolMachine {

	public interface SACProtocolCallBack {

		/** Head-unit messages, as BtPFDataReceiver decodes them (see PFFrame for each one's fields). */
		interface OnRemoteListener {
			void onRemoteAuthBegin();
			void onRemoteAuthEnd(boolean result);
			void onRemoteTerminate();
			void onRemoteBooleanParkingInfo(boolean bParkingInfo);
			void onRemoteLocationInfo(ExtLocationInfo extLoactionInfo);
			void onRemoteBooleanHDMIInfo(boolean bHDMIInfo);
			void onRemoteDisplayInfo();
			void onRemoteAppNameInfo(int app_token);
			void onRemotePackageNameInfo(int app_token);
			void onRemoteTrackInfoSettingRequest(byte[] trackInfo);
			void onRemoteTrackInfoRequest(byte trackInfoId, byte[] trackInfo);
			void onRemoteAvAppControlMode();
			void onRemoteInitialStartApplicationinfo(int result);
			void onRemoteInitialEndApplicationinfo(int result);
			void onRemoteVRRecognition(boolean bVRRecognition);
			void onRemoteRequestSmartPhoneStatus();
			void onRemoteVRReply(int requstToken, int exeResult);
			void onReceiveVRTerminate();
			void onRemoteParkingBrakeInfo(boolean bParkingBrakeInfo);
			void onReceiveCanBusData(byte[] canBusData);
			void onRemoteApps();
			void onRemoteAppsPackageName(String pkgName);
			void onRemoteAppsAppToken(int appToken);
			void onRemoteCtrlInfo(int rcEvent);
			void onReveiceInfo(byte[] info);
			void onRemoteProductSpecInfo(ExtDeviceSpecInfoIner spec);
			void onRemoteHDMISerialId(String HDMISerialId);
			void onRemoteDataAcquision(int app_token, int ColorFormat, int pictureFormat, int Width, int Height);
			void onRemoteDataTransferStart(int app_token);
			void onRemoteDataTransferReply(int app_token, int dataIndex);
			void onRemoteDataTransferEndReply(int app_token);
			void onRemoteDataTransferCancel(int app_token);
		}
	}

	private static final SACProtocolMachine sInstance = new SACProtocolMachine();

	private final SecureRandom mRandom = new SecureRandom();
	private volatile SACProtocolCallBack.OnRemoteListener mListener;
	private byte[] mChallenge;

	public static SACProtocolMachine instance() {
		return sInstance;
	}

	public void setOnRemoteListener(SACProtocolCallBack.OnRemoteListener listener) {
		mListener = listener;
	}

	public SACProtocolCallBack.OnRemoteListener getOnRemoteListener() {
		return mListener;
	}

	/** Starts a session: a fresh challenge, sent to the unit. */
	public void beginAuth() {
		byte[] challenge = new byte[16];
		mRandom.nextBytes(challenge);
		synchronized (this) {
			mChallenge = challenge;
		}
		SmartPhonePFEventSender.instance().resetSession();
		SmartPhonePFEventSender.instance().sendAuthRequest(challenge);
	}

	/** The unit's AUTH_RESPONSE: records its accessory type and ends the authentication. */
	public void onAuthResponse(int accessoryType, boolean newerVersion, byte[] answer) {
		boolean ok;
		synchronized (this) {
			if (mChallenge == null)
				return;
			ok = Arrays.equals(PFFrame.authAnswer(mChallenge), answer);
			mChallenge = null;
		}
		SmartPhonePFEventSender.setAccessory(accessoryType, newerVersion);
		end(ok);
	}

	/** No answer in time: the authentication fails. */
	public void authTimeout() {
		synchronized (this) {
			if (mChallenge == null)
				return;
			mChallenge = null;
		}
		end(false);
	}

	public synchronized void reset() {
		mChallenge = null;
	}

	private void end(boolean ok) {
		SACProtocolCallBack.OnRemoteListener l = mListener;
		if (l != null)
			l.onRemoteAuthEnd(ok);
	}
}
