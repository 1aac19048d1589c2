/*
 * Runs the authentication exchange between the service and a HeadUnitStandIn over the SPP link,
 * and checks both outcomes. setUp wires a BtPFDataReceiver whose listener records each callback
 * into calls, then connects and idles the looper until BluetoothCommunication reports the link.
 * Each test calls authenticate, then stopAuth with the verdict, and reads the AUTH_RESULT frame
 * the head unit receives. tearDown resets AccessoryAuthor's static state and closes the link.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.selvedex.mbg.appradio.AppRadioService.bt.BluetoothCommunication;
import jp.selvedex.mbg.appradio.AppRadioService.bt.SppTestLink;
import jp.selvedex.mbg.appradio.AppRadioService.event.BtPFDataReceiver;
import jp.selvedex.mbg.appradio.AppRadioService.event.LocalDefine;
import jp.selvedex.mbg.appradio.AppRadioService.event.PFFrame;
import jp.selvedex.mbg.appradio.AppRadioService.event.SmartPhonePFEventSender;
import jp.selvedex.mbg.appradio.headunit.HeadUnitStandIn;

/** Authenticating the head unit that connected. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessoryAuthorTest {

	/**
	 * Each callback the recorder gets, written as the method name followed by its arguments in
	 * brackets; assertions compare the list's toString.
	 */
	private final List<String> calls = new ArrayList<String>();
	private final BluetoothCommunication bc = BluetoothCommunication.instance();
	private HeadUnitStandIn hu;

	@Before
	public void setUp() throws Exception {
		LocalDefine.localWindowSize(RuntimeEnvironment.getApplication());
		BtPFDataReceiver receiver = new BtPFDataReceiver();
		receiver.init(true, SppTestLink.recorder(calls));
		bc.addListener(receiver);
		// connect returns before the accept is complete, so waitUntil idles the main looper until
		// isConnected holds, or fails after about 5 s.
		hu = SppTestLink.connect();
		SppTestLink.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return bc.isConnected(); }
		});
	}

	@After
	public void tearDown() {
		AccessoryAuthor.reset();
		SppTestLink.close();
	}

	/**
	 * Starts authentication and waits for the first recorded callback; the tests then expect
	 * onRemoteAuthEnd to be the only entry.
	 */
	private void authenticate() throws Exception {
		AccessoryAuthor.startAuth();
		SppTestLink.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return !calls.isEmpty(); }
		});
	}

	@Test
	public void rightAnswerAuthenticatesAndTellsTheAccessoryType() throws Exception {
		// Accessory type 3 and the newer-version flag set on the head unit must come back through
		// SmartPhonePFEventSender once authentication succeeds.
		hu.accessoryType = 3;
		hu.newerVersion = true;
		authenticate();
		assertEquals("[onRemoteAuthEnd[true]]", calls.toString());
		assertEquals(3, SmartPhonePFEventSender.getAccessorytype());
		assertTrue(SmartPhonePFEventSender.isAccesoryVerNewer());

		// Success sends AUTH_RESULT with payload byte 1 and marks the accessory channel as
		// established.
		AccessoryAuthor.stopAuth(true);
		assertEquals(1, hu.next(PFFrame.AUTH_RESULT, 2000).payload[0]);
		assertTrue(LocalDefine.isAccessoryChanelEstablished());
	}

	@Test
	public void wrongAnswerFailsAndDropsTheUnit() throws Exception {
		hu.rightAnswer = false;
		authenticate();
		assertEquals("[onRemoteAuthEnd[false]]", calls.toString());

		// Failure sends payload byte 0, leaves the channel unestablished and drops the head unit,
		// so the server is back in STATE_ACCEPT with no connected device.
		AccessoryAuthor.stopAuth(false);
		assertEquals(0, hu.next(PFFrame.AUTH_RESULT, 2000).payload[0]);
		assertFalse(LocalDefine.isAccessoryChanelEstablished());
		assertEquals(BluetoothCommunication.STATE_ACCEPT, bc.getState());
		assertEquals(null, bc.getConnectedDevice());
	}
}
