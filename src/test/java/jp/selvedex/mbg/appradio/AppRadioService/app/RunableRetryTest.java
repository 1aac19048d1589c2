/*
 * Checks RunableRetry, which sends requests to the head unit and repeats them until answered.
 * Queued request kinds go out one at a time, each after the reply to the one before, and a started
 * message is resent at its interval until stopped. Replies come back through a BtPFDataReceiver
 * whose recorder fills calls. Retry state is cleared both before and after each test, because
 * RunableRetry is used through static calls.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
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
import jp.selvedex.mbg.appradio.AppRadioService.event.BtPFDataReceiver;
import jp.selvedex.mbg.appradio.AppRadioService.event.LocalDefine;
import jp.selvedex.mbg.appradio.AppRadioService.event.PFFrame;
import jp.selvedex.mbg.appradio.AppRadioService.event.SmartPhonePFEventSender;
import jp.selvedex.mbg.appradio.headunit.HeadUnitStandIn;

/** Messages to the head unit sent again until their reply, one queued request after another. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RunableRetryTest {

	private final List<String> calls = new ArrayList<String>();
	private HeadUnitStandIn hu;

	@Before
	public void setUp() throws Exception {
		LocalDefine.localWindowSize(RuntimeEnvironment.getApplication());
		// Phone messages reach the head unit only after the channel is marked established, as
		// BtPFDataReceiverTest shows, so the retried messages would otherwise never arrive.
		LocalDefine.localAccessoryChanelEstablished(true);
		RunableRetry.resetSymbol();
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
		RunableRetry.resetSymbol();
		LocalDefine.localAccessoryChanelEstablished(false);
		SppTestLink.close();
	}

	@Test
	public void queuedRequestsGoOneAfterAnotherAsRepliesCome() throws Exception {
		// Queued in the order 2, 1, 3, with StartRunable(2) starting the first. The expected
		// callbacks come back in that same order: product spec for 2, display info for 1 and HDMI
		// serial id for 3.
		RunableRetry.PushRunable(2);
		RunableRetry.PushRunable(1);
		RunableRetry.PushRunable(3);
		RunableRetry.StartRunable(2);
		SppTestLink.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return calls.size() == 3; }
		});
		List<String> names = new ArrayList<String>();
		// Strips the bracketed arguments, so "onRemoteCtrlInfo[2]" becomes "onRemoteCtrlInfo";
		// only the order of the replies is checked.
		for (String c : calls)
			names.add(c.replaceAll("\\[.*", ""));
		assertEquals(Arrays.asList("onRemoteProductSpecInfo", "onRemoteDisplayInfo", "onRemoteHDMISerialId"), names);
	}

	@Test
	public void messageIsSentAgainUntilStopped() throws Exception {
		SmartPhonePFEventSender.instance().sendAppImageDataAcquisitionStartReply(5, 1, 0);
		RunableRetry.PushRunable(8);
		// 5000 is the resend interval in milliseconds: advancing the main looper by 5000 ms brings
		// another IMAGE_ACQ_START_REPLY frame to the head unit.
		RunableRetry.StartRunable(8, 5000);
		assertNotNull(hu.next(PFFrame.IMAGE_ACQ_START_REPLY, 2000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertNotNull(hu.next(PFFrame.IMAGE_ACQ_START_REPLY, 2000));

		// After stopRunable, the same 5 s of looper time produces no frame within 300 ms, which
		// shows the retry was cancelled.
		RunableRetry.stopRunable(8, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertNull(hu.next(PFFrame.IMAGE_ACQ_START_REPLY, 300));
	}
}
