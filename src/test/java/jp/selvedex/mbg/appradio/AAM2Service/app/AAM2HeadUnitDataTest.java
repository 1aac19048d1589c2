/*
 * Runs the whole service through AAM2Run against a head unit simulated over TCP and checks data in
 * both directions. Frames from the unit become kit callbacks, recorded as strings in calls, and
 * launcher state read through SDKStateManager. Kit requests become frames the unit receives. The
 * unit's touches and keys reach the kit app's messenger. advancedMode keeps the required order of
 * stored serial, start, bind, link, authenticate, front screen and clock run, and tearDown undoes
 * each run so the next test can link again.
 */
package jp.selvedex.mbg.appradio.AAM2Service.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2DeviceServiceIF;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.ISppControl;
import jp.selvedex.mbg.appradio.AAM2Service.event.AAM2Frame;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.aam2headunit.AAM2HeadUnit;
import jp.selvedex.mbg.appradio.host.Host;

/** Vehicle data and input from the head unit to the apps, and the kit apps' requests to the head unit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AAM2HeadUnitDataTest {

	/**
	 * Filled by AAM2Run's recording proxy as "method[args]"; called and count search it by prefix,
	 * so a bare name matches any arguments.
	 */
	private final List<String> calls = new ArrayList<String>();
	private AAM2HeadUnit hu;
	private ISppControl service;

	@After
	public void tearDown() throws Exception {
		// Runs even when a test fails, so the head units, service and dispatcher port are freed
		// for the next test.
		AAM2Run.finish();
	}

	/** From the start to advanced mode with a kit app bound; returns the launcher's main screen. */
	private Activity advancedMode() throws Exception {
		// With the serial already stored, the unit's CMK_RESULT is 1 and the service goes on to
		// advanced mode without the touchball matching.
		AAM2Run.matched("HU-0001");
		Activity screen = AAM2Run.start();
		service = AAM2Run.client(AAM2Run.CLIENT, calls);
		hu = AAM2Run.attach();
		// True only when the AUTH_RESULT frame's first body byte is 1.
		assertTrue(AAM2Run.authenticate(hu));
		AAM2Run.called(calls, "onAAM2StartAdvancedAppMode");
		// The launcher starts a new screen after advanced mode begins; follow takes it and front
		// lets the front-app poll see it.
		AAM2Run.front(Host.follow(screen));
		// Advances the fake clock so delayed screen changes run before reach walks to
		// MainActivity.
		AAM2Run.later(2000);
		screen = AAM2Run.reach(screen, "MainActivity");
		AAM2Run.front(screen);
		return screen;
	}

	@Test
	public void vehicleDataReachesTheKitAppsAndTheLauncherOnChange() throws Exception {
		advancedMode();
		// A change to not parked yields both a drive-stopping and a parking-info callback.
		hu.parking(false);
		AAM2Run.called(calls, "onAAM2ReceiveDriveStopping[false]");
		assertTrue(calls.contains("onAAM2BooleanReceiveParkingInfo[false]"));
		Host.idle();
		assertFalse(SDKStateManager.pIsDriveStopping());
		// A repeat of the same parking value must not give a second parking-info call. The
		// parking-switch callback, sent after it, marks that the repeat was handled before
		// counting.
		hu.parking(false);
		hu.parkingBrake(false);
		AAM2Run.called(calls, "onAAM2ReceiveParkingSwitch[false]");
		assertEquals(1, AAM2Run.count(calls, "onAAM2BooleanReceiveParkingInfo[false]"));
		hu.parking(true);
		// Waits up to 5 s for the second drive-stopping true record.
		AAM2Run.waitFor(() -> AAM2Run.count(calls, "onAAM2ReceiveDriveStopping[true]") == 2);
		// Runs the main looper so the launcher's state is updated before it is read.
		Host.idle();
		assertTrue(SDKStateManager.pIsDriveStopping());

		hu.location(35.5, 139.5);
		hu.vrState(true);
		hu.send(AAM2Frame.CANBUS_DATA, new byte[] {7, 8});
		hu.send(AAM2Frame.INFO, new byte[] {9});
		// INFO is sent last, so once it is recorded the earlier frames can be checked with
		// contains.
		AAM2Run.called(calls, "onAAM2ReceiveInfo[[9]]");
		assertTrue(calls.contains("onAAM2BooleanReceiveVRStateInfo[true]"));
		assertTrue(calls.contains("onAAM2ReceiveSpecificData[[7, 8]]"));
		// Exactly one location callback for the single location frame.
		assertEquals(1, AAM2Run.count(calls, "onAAM2ReceiveLocationInfo"));
	}

	@Test
	public void kitRequestsReachTheHeadUnit() throws Exception {
		// No stored serial and no advanced mode: these requests need only an authenticated link.
		AAM2Run.start();
		service = AAM2Run.client(AAM2Run.CLIENT, calls);
		hu = AAM2Run.attach();
		assertTrue(AAM2Run.authenticate(hu));
		// Each request is checked by the next frame of its id, which frame waits for up to 5 s; a
		// boolean true arrives as 1.
		service.sendSourceChange(3);
		assertEquals(3, AAM2Run.frame(hu, AAM2Frame.SOURCE).body[0]);
		service.sendKeyboardChange(1);
		assertEquals(1, AAM2Run.frame(hu, AAM2Frame.KEYBOARD).body[0]);
		service.sendGuideSound(true);
		assertEquals(1, AAM2Run.frame(hu, AAM2Frame.GUIDE_SOUND).body[0]);
		service.sendCustomRequest(new byte[] {5, 6});
		// The custom request's two bytes arrive as a body of length 2.
		assertEquals(2, AAM2Run.frame(hu, AAM2Frame.CUSTOM).body.length);
		service.backHomeOnExtDevice();
		// Only the arrival of BACK_HOME is checked.
		AAM2Run.frame(hu, AAM2Frame.BACK_HOME);
		service.requestSpecificData(true);
		assertEquals(1, AAM2Run.frame(hu, AAM2Frame.CANBUS_REQUEST).body[0]);
		service.soundInterruptRequest(true, AAM2Run.CLIENT);
		assertEquals(1, AAM2Run.frame(hu, AAM2Frame.STATUS).body[3]);

		// Location is answered through a callback rather than checked as a frame.
		service.requestLocationInfo();
		AAM2Run.called(calls, "onAAM2ReceiveLocationInfo");
		service.startVRRecognition(1);
		assertEquals(1, AAM2Run.frame(hu, AAM2Frame.VR_REQUEST).body[0]);
		AAM2Run.called(calls, "onAAM2ReceiveVRReply[1, 1]");

		service.sendTrackInfoSetting(new byte[] {1});
		assertEquals(1, AAM2Run.frame(hu, AAM2Frame.TRACK_INFO).body[0]);
		// frameLater advances the clock 100 ms a round, so a TRACK_ERROR sent from a timer is also
		// reached.
		assertEquals(2, AAM2Run.frameLater(hu, AAM2Frame.TRACK_ERROR).body[0]);
	}

	@Test
	public void touchesAndKeysReachTheAppInFront() throws Exception {
		// Holds the delivered MotionEvent and KeyEvent objects, or whole Messages for other
		// message ids.
		final List<Object> events = new ArrayList<Object>();
		advancedMode();
		clientInFront(events);
		hu.touch(MotionEvent.ACTION_DOWN, 400, 240);
		hu.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		// Both the touch and the key must arrive, in that order.
		AAM2Run.waitFor(() -> events.size() == 2);
		MotionEvent touch = (MotionEvent) events.get(0);
		assertEquals(MotionEvent.ACTION_DOWN, touch.getAction());
		assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, ((KeyEvent) events.get(1)).getKeyCode());

		// HOME does not go to the kit app: OpeningActivity is asked to start and events stays at
		// 2.
		hu.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
		assertEquals(OpeningActivity.class.getName(), AAM2Run.started());
		assertEquals(2, events.size());
	}

	/** A head unit with a larger display than the phone's (800 x 480): its touches are scaled on every link. */
	@Test
	public void touchesOfALinkAfterAnUnlinkAreScaledToThePhone() throws Exception {
		// Scaling: 1000 x 600 onto 800 x 480 is a factor of 0.8, so the touch at 500, 300 must
		// arrive at 400, 240.
		final List<Object> events = new ArrayList<Object>();
		AAM2Run.start();
		service = AAM2Run.client(AAM2Run.CLIENT, calls);
		clientInFront(events);
		// Two links in turn: the second, after an unlink, must be scaled again.
		for (int link = 0; link < 2; link++) {
			hu = AAM2Run.attach();
			hu.displayWidth = 1000;
			hu.displayHeight = 600;
			assertTrue(AAM2Run.authenticate(hu));
			// Waits for the service's SPEC_REQUEST, advancing the clock, before the first touch is
			// sent.
			AAM2Run.frameLater(hu, AAM2Frame.SPEC_REQUEST);
			hu.touch(MotionEvent.ACTION_DOWN, 500, 300);
			AAM2Run.waitFor(() -> events.size() == 1);
			MotionEvent touch = (MotionEvent) events.remove(0);
			assertEquals(400, touch.getX(), 0.5f);
			assertEquals(240, touch.getY(), 0.5f);
			hu.close();
			// The next attach needs the service listening again.
			AAM2Run.waitFor(() -> AAM2DeviceServiceIF.getSppState() == AAM2DeviceServiceIF.STATE_ACCEPT);
		}
	}

	/** The kit app takes the head unit's input through its messenger and is in front. */
	private void clientInFront(final List<Object> events) throws Exception {
		// The handler is on the main looper, so messages are taken when the main looper runs.
		service.registerMessanger(new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Messages with id 0xFF08 carry the input event in obj; others are kept whole.
				events.add(msg.what == 0xFF08 ? msg.obj : msg);
			}
		}).getBinder(), AAM2Run.CLIENT);
		// The task list shows the kit app in front, so the service delivers input to it.
		AAM2Run.front(AAM2Run.CLIENT, AAM2Run.CLIENT + ".Main", AAM2Run.CLIENT_PID);
	}
}
