/*
 * Checks BtPFDataReceiver in both directions over the SPP link to a HeadUnitStandIn. Frames the
 * head unit writes are decoded into listener calls, which are recorded as strings in calls. Phone
 * messages from SmartPhonePFEventSender are encoded into frames that the head unit reads. tearDown
 * clears the accessory-channel flag that one test sets, then closes the link.
 */
package jp.selvedex.mbg.appradio.AppRadioService.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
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
import jp.selvedex.mbg.appradio.headunit.HeadUnitStandIn;

/** Frames each way over the SPP link: decoded for the service, encoded for the head unit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BtPFDataReceiverTest {

	private final List<String> calls = new ArrayList<String>();
	private HeadUnitStandIn hu;

	@Before
	public void setUp() throws Exception {
		LocalDefine.localWindowSize(RuntimeEnvironment.getApplication());
		BtPFDataReceiver receiver = new BtPFDataReceiver();
		receiver.init(true, SppTestLink.recorder(calls));
		BluetoothCommunication.instance().addListener(receiver);
		hu = SppTestLink.connect();
		SppTestLink.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return BluetoothCommunication.instance().isConnected(); }
		});
	}

	@After
	public void tearDown() {
		LocalDefine.localAccessoryChanelEstablished(false);
		SppTestLink.close();
	}

	/**
	 * Idles the looper until this exact string, arguments included, has been recorded.
	 */
	private void waitForCall(final String call) throws Exception {
		SppTestLink.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return calls.contains(call); }
		});
	}

	@Test
	public void headUnitMessageReachesTheListener() throws Exception {
		// A parking value of true is expected to arrive as onRemoteBooleanParkingInfo[true].
		hu.sendParking(true);
		waitForCall("onRemoteBooleanParkingInfo[true]");
	}

	@Test
	public void phoneMessageReachesTheHeadUnitOnceAuthenticated() throws Exception {
		// Maps (7) is sent before the channel is established and must not reach the head unit, so
		// the first APP_NAME frame it reads is Music (8).
		SmartPhonePFEventSender.instance().sendAppName("Maps", 7);
		LocalDefine.localAccessoryChanelEstablished(true);
		SmartPhonePFEventSender.instance().sendAppName("Music", 8);
		PFFrame f = hu.next(PFFrame.APP_NAME, 2000);
		// The body holds a 4-byte int, the number given to sendAppName, followed by the name as
		// the rest of the bytes.
		ByteBuffer b = f.body();
		assertEquals(8, b.getInt());
		assertEquals("Music", PFFrame.restString(b));
	}

	@Test
	public void frameSplitAcrossReadsIsReassembled() throws Exception {
		// A REMOTE_CTRL frame with value 2 is written in two parts: its first 3 bytes, then the
		// remainder.
		byte[] frame = PFFrame.encode(PFFrame.REMOTE_CTRL, 2);
		hu.write(Arrays.copyOfRange(frame, 0, 3));
		// The pause gives the partial bytes time to be read; after idling there must be no
		// callback yet, because an incomplete frame is not dispatched.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.isEmpty());
		hu.write(Arrays.copyOfRange(frame, 3, frame.length));
		waitForCall("onRemoteCtrlInfo[2]");
		// Exactly one callback shows the two parts were joined into one frame rather than decoded
		// separately.
		assertEquals(1, calls.size());
	}
}
