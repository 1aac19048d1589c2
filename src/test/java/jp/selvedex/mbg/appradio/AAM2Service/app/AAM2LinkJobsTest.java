/*
 * Drives the service from the launcher's start through linking, authentication and advanced mode.
 * It checks the SPP state, the status notification text, the frames the simulated head unit gets
 * and the callbacks recorded in calls. Each test starts with AAM2Run.start and binds a kit client
 * before a head unit attaches; tearDown's finish undoes it all. The cases are a stored serial, a
 * wrong authentication answer, an unknown serial matched on the touchball screen with the front
 * app's status reported, and the notification, log, stop and TCP switches.
 */
package jp.selvedex.mbg.appradio.AAM2Service.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2DeviceServiceIF;
import jp.selvedex.ce.aam2.AAM2Kit.AAM2Kit;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.ISppControl;
import jp.selvedex.mbg.appradio.AAM2Service.event.AAM2Frame;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.touchball;
import jp.selvedex.mbg.appradio.aam2headunit.AAM2HeadUnit;
import jp.selvedex.mbg.appradio.host.Host;

/** The head-unit link over the dispatcher's TCP transport from the program's start: states, notification, authentication, advanced mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AAM2LinkJobsTest {

	/**
	 * Recorded kit callbacks; AAM2Run.called and count search it by prefix.
	 */
	private final List<String> calls = new ArrayList<String>();

	@After
	public void tearDown() throws Exception {
		AAM2Run.finish();
	}

	@Test
	public void matchedHeadUnitTakesTheLauncherToAdvancedModeAndUnpluggingBack() throws Exception {
		AAM2Run.matched("HU-0001");
		Activity screen = AAM2Run.start();
		assertEquals("GateWayConnect", screen.getClass().getSimpleName());
		AAM2Run.client(AAM2Run.CLIENT, calls);
		// Before any head unit attaches, the service is already in STATE_ACCEPT, listening.
		assertEquals(AAM2DeviceServiceIF.STATE_ACCEPT, AAM2DeviceServiceIF.getSppState());
		assertEquals("Waiting for connection", AAM2Run.notification());

		AAM2HeadUnit hu = AAM2Run.attach();
		assertTrue(AAM2Run.authenticate(hu));
		// Both authentication callbacks must be recorded: the test waits for [3], then checks that
		// [2] is also there.
		AAM2Run.called(calls, "onAAM2ReceiveAuthenInfo[3]");
		assertTrue(calls.contains("onAAM2ReceiveAuthenInfo[2]"));
		assertTrue(calls.contains("valueChanged[65282]"));
		assertEquals(AAM2DeviceServiceIF.STATE_CONNECTED, AAM2DeviceServiceIF.getSppState());
		assertEquals("Connected", AAM2Run.notification());

		// 1 because the unit's serial equals the stored one.
		assertEquals(1, AAM2Run.frame(hu, AAM2Frame.CMK_RESULT).body[0]);
		AAM2Run.called(calls, "onAAM2StartAdvancedAppMode");
		screen = Host.follow(screen);
		AAM2Run.front(screen);
		AAM2Run.later(2000);
		screen = AAM2Run.reach(screen, "MainActivity");

		// Unplugging ends advanced mode, returns to GateWayConnect, and restores the state and the
		// notification text.
		hu.close();
		AAM2Run.called(calls, "onAAM2StopAdvancedAppMode");
		AAM2Run.reach(screen, "GateWayConnect");
		assertEquals(AAM2DeviceServiceIF.STATE_ACCEPT, AAM2DeviceServiceIF.getSppState());
		assertEquals("Waiting for connection", AAM2Run.notification());
	}

	@Test
	public void wrongAuthenticationAnswerIsRejectedAndTheServiceWaitsAgain() throws Exception {
		AAM2Run.start();
		AAM2Run.client(AAM2Run.CLIENT, calls);
		AAM2HeadUnit hu = AAM2Run.attach();
		// The unit answers the challenge wrongly, so AUTH_RESULT is not 1.
		hu.knowsAuthKey = false;
		assertFalse(AAM2Run.authenticate(hu));
		AAM2Run.called(calls, "onAAM2ReceiveAuthenInfo[4]");
		// The link stays CONNECTING after the rejection while the notification still says waiting.
		assertEquals(AAM2DeviceServiceIF.STATE_CONNECTING, AAM2DeviceServiceIF.getSppState());
		assertEquals("Waiting for connection", AAM2Run.notification());
		// Data from an unauthenticated unit is ignored: no SPEC_REQUEST comes back and no parking
		// callback is recorded.
		hu.parking(false);
		assertNull(hu.await(AAM2Frame.SPEC_REQUEST, 300));
		assertFalse(calls.toString().contains("Parking"));
	}

	@Test
	public void unknownSerialIsMatchedOnTheTouchballScreenAndTheAppInFrontReportedWithItsPriority() throws Exception {
		// Installed with the AAM2 meta-data so the service knows it as a kit app.
		AAM2Run.install(AAM2Run.CLIENT, "Kit Client");
		AAM2Run.front(AAM2Run.start());
		ISppControl service = AAM2Run.client(AAM2Run.CLIENT, calls);
		AAM2HeadUnit hu = AAM2Run.attach();
		assertTrue(AAM2Run.authenticate(hu));
		// 0: no serial is stored, so matching is still needed.
		assertEquals(0, AAM2Run.frame(hu, AAM2Frame.CMK_RESULT).body[0]);

		// the service opens the matching screen with the unit's serial; the user touches the ball on the unit's screen
		Intent[] match = new Intent[1];
		// The lambda stores into an array because it cannot assign a local; it takes started
		// activities until touchball's.
		AAM2Run.waitFor(() -> (match[0] = shadowOf(Host.app()).getNextStartedActivity()) != null
				&& match[0].getComponent().getClassName().equals(touchball.class.getName()));
		Activity ball = Host.start(match[0]);
		assertEquals(Arrays.asList("HU-0001"), Host.texts(ball));
		AAM2Run.front(ball);
		// The content root's first child's second child is the view tapped at its centre.
		View view = ((ViewGroup) ((ViewGroup) ball.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		hu.touch(MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
		hu.touch(MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
		// After the tap the result becomes 1 and the serial is saved under HMISerial_Key.
		assertEquals(1, AAM2Run.frame(hu, AAM2Frame.CMK_RESULT).body[0]);
		assertEquals("HU-0001", Host.app().getSharedPreferences(AAM2Run.CMK_PREF, 0).getString("HMISerial_Key", null));
		// Gives the front-app poll time to report the launcher in front.
		AAM2Run.later(600);
		byte[] status = AAM2Run.frame(hu, AAM2Frame.STATUS).body;
		assertEquals(1, status[0]);
		// Bytes 1 and 2 form a big-endian 16-bit value, e.g. 0x01, 0x2C gives 300; it must be
		// positive.
		assertTrue(((status[1] & 0xff) << 8 | status[2] & 0xff) > 0);

		assertTrue(service.setCertifiedPriority("touch", AAM2Run.CLIENT, "0"));
		AAM2Run.front(AAM2Run.CLIENT, AAM2Run.CLIENT + ".Main", AAM2Run.CLIENT_PID);
		AAM2Kit.pnotifyHDMICertifiedStatus(true);
		AAM2Run.later(600);
		// With the kit app in front, given priority and the HDMI status certified, the status
		// frame's first byte becomes 2.
		assertEquals(2, AAM2Run.frame(hu, AAM2Frame.STATUS).body[0]);
	}

	@Test
	public void switchesOfTheServiceAndTheDispatcher() throws Exception {
		AAM2Run.start();
		ISppControl service = AAM2Run.client(AAM2Run.CLIENT, calls);
		// 0 hides the status notification and 1 shows the waiting text again.
		AAM2DeviceServiceIF.setSppNotification(0);
		assertNull(AAM2Run.notification());
		AAM2DeviceServiceIF.setSppNotification(1);
		assertEquals("Waiting for connection", AAM2Run.notification());
		assertTrue(AAM2Kit.pGetBindedAppList().contains(AAM2Run.CLIENT));

		// After stopSpp a unit that connects is closed and the state is STATE_NONE; startSpp must
		// succeed before the next attach.
		AAM2DeviceServiceIF.stopSpp();
		// Not kept in AAM2Run's list, which is safe only because the test waits until it is
		// closed.
		AAM2HeadUnit stopped = new AAM2HeadUnit();
		stopped.connect("127.0.0.1", 5000);
		AAM2Run.waitFor(() -> stopped.isClosed());
		assertEquals(AAM2DeviceServiceIF.STATE_NONE, AAM2DeviceServiceIF.getSppState());
		assertTrue(AAM2DeviceServiceIF.startSpp());

		// With the log switch on, the link writes aoa_log.txt in the app's files.
		service.setBTLogSwitch(true);
		AAM2HeadUnit hu = AAM2Run.attach();
		assertTrue(AAM2Run.authenticate(hu));
		String log = new String(Files.readAllBytes(Host.app().getFileStreamPath("aoa_log.txt").toPath()));
		assertTrue(log.contains("state ff03"));
		hu.close();
		AAM2Run.waitFor(() -> AAM2DeviceServiceIF.getSppState() == AAM2DeviceServiceIF.STATE_ACCEPT);

		// With the debug switch off the dispatcher's TCP transport is off, so connecting must
		// throw IOException.
		AAM2Kit.pChangeToDebugAOAService(false);
		AAM2HeadUnit refused = new AAM2HeadUnit();
		try {
			refused.connect("127.0.0.1", 1500);
			fail("accepted with TCP off");
		} catch (IOException expected) {
		} finally {
			// Closed here because this unit is not in AAM2Run's list that finish closes.
			refused.close();
		}
	}
}
