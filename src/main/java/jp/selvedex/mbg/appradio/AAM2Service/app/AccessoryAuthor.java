package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.os.RemoteException;

import java.security.SecureRandom;

import jp.selvedex.mbg.appradio.AAM2Service.event.LocalDefine;
import jp.selvedex.mbg.appradio.AAM2Service.event.SmartPhonePFEventSender;
import jp.selvedex.mbg.appradio.AAM2Service.protocol.SACProtocolMachine;

/**
 * The head unit's authentication: the phone sends a random challenge, the head unit must answer with its
 * digest (AAM2Frame.authDigest; SACProtocolMachine checks it and reports onRemoteAuthEnd), and the phone
 * tells the head unit the result. An accepted head unit has an established accessory channel.
 */
public class AccessoryAuthor {

	private static final SecureRandom s_random = new SecureRandom();

	public static void startAuth() throws RemoteException {
		byte[] challenge = new byte[8];
		s_random.nextBytes(challenge);
		SACProtocolMachine.instance().startAuth(challenge);
		SmartPhonePFEventSender.instance().sendAuthRequest(challenge);
	}

	public static void stopAuth(boolean accepted) throws RemoteException {
		SACProtocolMachine.instance().endAuth(accepted);
		LocalDefine.localAccessoryChanelEstablished(accepted);
		SmartPhonePFEventSender.instance().sendAuthResult(accepted);
	}

	public static void reset() {
		SACProtocolMachine.instance().reset();
		LocalDefine.localAccessoryChanelEstablished(false);
	}
}
