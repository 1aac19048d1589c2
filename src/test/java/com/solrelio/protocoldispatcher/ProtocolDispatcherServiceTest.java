package com.solrelio.protocoldispatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.selvedex.mbg.appradio.AAM2Service.event.AAM2Frame;
import jp.selvedex.mbg.appradio.aam2headunit.AAM2HeadUnit;

/** ProtocolDispatcherImpl through its service, with the stand-in head unit over TCP on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolDispatcherServiceTest {

	private ServiceController<ProtocolDispatcherService> mController;
	private IPProtocolDispatcherPrivate mPD;
	private final AAM2HeadUnit mHeadUnit = new AAM2HeadUnit();
	/**
	 * Events are kept in arrival order, so each assertion takes the next one. Strings mark channel
	 * state and byte arrays are received control messages.
	 */
	private final LinkedBlockingQueue<Object> mEvents = new LinkedBlockingQueue<Object>();

	private final IPProtocolDispatcherPrivateNotification.Stub mListener = new IPProtocolDispatcherPrivateNotification.Stub() {
		@Override
		public void onControlChannelReady() {
			mEvents.add("ready");
		}

		@Override
		public void onControlChannelClosed() {
			mEvents.add("closed");
		}

		@Override
		public void onControlMessageReceived(byte[] data) {
			mEvents.add(data);
		}

		// Video channel errors are not queued, so nextEvent can never return one.
		@Override
		public void onVideoChannelError(EVideoChannelError type, int processID, String info) {
		}
	};

	@Before
	public void setUp() throws Exception {
		mController = Robolectric.buildService(ProtocolDispatcherService.class).create();
		mPD = IPProtocolDispatcherPrivate.Stub.asInterface(
				mController.get().onBind(new Intent(ProtocolDispatcherService.ACTION_BIND_PRIVATE)));
		mPD.registerNotificationListener(mListener);
		mPD.setIsTCPIPEnabled(true);
	}

	@After
	public void tearDown() {
		mHeadUnit.close();
		// stoppingTheServiceDropsTheHeadUnit destroys the controller itself and sets the field to
		// null, so this check keeps it from being destroyed a second time.
		if (mController != null) {
			mController.destroy();
		}
	}

	/** The dispatcher posts its notifications to the main looper: run it while waiting. */
	private Object nextEvent() throws InterruptedException {
		// Each round idles the main looper and then polls for 10 ms, for up to 500 rounds, which
		// is about five seconds. A null result means nothing arrived in that time, and the
		// caller's assertEquals then fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Object e = mEvents.poll(10, TimeUnit.MILLISECONDS);
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void controlChannelCarriesMessagesBothWaysUntilTheHeadUnitLeaves() throws Exception {
		mHeadUnit.connect("127.0.0.1", 5000);
		assertEquals("ready", nextEvent());

		byte[] parking = AAM2Frame.encode(AAM2Frame.PARKING, new byte[] {1});
		mHeadUnit.sendBytes(parking);
		// The message bytes sent by the head unit must reach onControlMessageReceived unchanged,
		// so they are compared element by element.
		assertArrayEquals(parking, (byte[]) nextEvent());

		assertTrue(mPD.sendControlMessage(AAM2Frame.encode(AAM2Frame.BACK_HOME, new byte[0])));
		assertNotNull(mHeadUnit.await(AAM2Frame.BACK_HOME, 5000));

		mHeadUnit.close();
		assertEquals("closed", nextEvent());
		// Once the channel has closed, sendControlMessage answers false instead of sending.
		assertFalse(mPD.sendControlMessage(new byte[] {1}));
	}

	@Test
	public void stoppingTheServiceDropsTheHeadUnit() throws Exception {
		mHeadUnit.connect("127.0.0.1", 5000);
		assertEquals("ready", nextEvent());

		mController.destroy();
		mController = null;
		// This polls isClosed every 10 ms for up to 500 tries without idling the looper, then
		// asserts, so a head unit that stays connected fails after about five seconds.
		for (int i = 0; i < 500 && !mHeadUnit.isClosed(); i++) {
			Thread.sleep(10);
		}
		assertTrue(mHeadUnit.isClosed());
	}
}
