package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import jp.selvedex.mbg.appradio.AppRadioService.bt.BluetoothCommunication;
import jp.selvedex.mbg.appradio.AppRadioService.event.LocalDefine;
import jp.selvedex.mbg.appradio.AppRadioService.event.SmartPhonePFEventSender;
import jp.selvedex.mbg.appradio.AppRadioService.protocol.SACProtocolMachine;

/**
 * Authenticates the head unit that just connected: sends the challenge, and fails it when no answer
 * comes within AUTH_TIMEOUT ms. At the end the unit is told the result; a unit that failed is
 * dropped and the phone listens again.
 */
public class AccessoryAuthor {

	static final int AUTH_TIMEOUT = 5000;

	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final Runnable sTimeout = new Runnable() {
		@Override
		public void run() {
			SACProtocolMachine.instance().authTimeout();
		}
	};

	public static void startAuth() throws RemoteException {
		sHandler.removeCallbacks(sTimeout);
		sHandler.postDelayed(sTimeout, AUTH_TIMEOUT);
		SACProtocolMachine.instance().beginAuth();
	}

	public static void stopAuth(boolean result) throws RemoteException {
		sHandler.removeCallbacks(sTimeout);
		SmartPhonePFEventSender.instance().sendAuthResult(result);
		LocalDefine.localAccessoryChanelEstablished(result);
		if (!result)
			BluetoothCommunication.instance().StartBTToReady();
	}

	/** The link is gone. */
	public static void reset() {
		sHandler.removeCallbacks(sTimeout);
		SACProtocolMachine.instance().reset();
		LocalDefine.localAccessoryChanelEstablished(false);
		RunableRetry.resetSymbol();
	}
}
