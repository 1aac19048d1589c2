/*
 * Drives a linked, authenticated head unit through LinkRun and checks traffic in both directions.
 * Touches and keys from the unit must reach the activity or registered Messenger in front.
 * Parking, location, voice and CAN frames must reach the callback recorded into calls and the
 * launcher's state. Kit calls must come out as frames at the unit, and remote-control focus must
 * follow the front app. Every test starts from LinkRun.advanced or LinkRun.start and needs
 * tearDown's LinkRun.finish, since the app's statics outlive a test. Timed steps such as retries
 * happen only when a helper runs the main looper's fake clock.
 */
package jp.selvedex.mbg.appradio.AppRadioService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.AppRadioSetting;
import jp.selvedex.mbg.appradio.AppRadioService.event.PFFrame;
import jp.selvedex.mbg.appradio.headunit.HeadUnitStandIn;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.pioneerkit.common.aidl.ISppControl;

/** What the head unit sends reaching the front app, the bound apps and the launcher, and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HeadUnitDataJobsTest {

	/**
	 * Recorded callback calls, each written as "method[args]" by LinkRun.recorder; JUnit makes a
	 * new test instance per test, so each test starts with an empty list.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Unbinds the kit, destroys the service and closes the link after each test; without it the
	 * next test would find the previous run's service and statics in place.
	 */
	@After
	public void tearDown() throws Exception {
		LinkRun.finish();
	}

	/** The deepest visible view under the point, to watch for the touches that reach it. */
	private static View viewAt(View v, int x, int y) {
		// Children are tried from the last index down, so among overlapping visible children the
		// one drawn last (on top) wins. The search recurses into that child and ends at a view
		// with no child under the point.
		if (v instanceof ViewGroup)
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				View c = ((ViewGroup) v).getChildAt(i);
				int[] at = new int[2];
				c.getLocationInWindow(at);
				// Bounds are half-open: a child at x 0 with width 800 covers x 0 to 799, so a
				// point on its right or bottom edge does not hit it.
				if (c.getVisibility() == View.VISIBLE && x >= at[0] && y >= at[1] && x < at[0] + c.getWidth() && y < at[1] + c.getHeight())
					return viewAt(c, x, y);
			}
		// No visible child holds the point, so this view is the deepest hit, or the point lies
		// outside every child and the starting view is returned.
		return v;
	}

	@Test
	public void touchesAndKeysReachTheAppInFront() throws Exception {
		// Ends with MainActivity reported in front; the unit and the kit stay in LinkRun's statics
		// for the rest of the test.
		Activity main = LinkRun.advanced(calls);
		HeadUnitStandIn hu = LinkRun.unit;
		final List<String> got = new ArrayList<String>();
		// The listener returns false, so the touch still goes on to the view's own handling; it
		// only records the action, raw x and raw y. ACTION_DOWN is 0, which gives "own 0 400,240".
		viewAt(main.getWindow().getDecorView(), 400, 240).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				got.add("own " + e.getActionMasked() + " " + (int) e.getRawX() + "," + (int) e.getRawY());
				return false;
			}
		});
		hu.sendTouch(MotionEvent.ACTION_DOWN, 400, 240);
		LinkRun.waitFor(() -> got.contains("own 0 400,240"));

		// The handler runs on the main looper, so its messages are handled while waitFor runs that
		// looper. It records m.what and either the touch's x or the key code.
		Messenger app = new Messenger(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got.add(m.what + " " + (m.obj instanceof MotionEvent ? "touch " + (int) ((MotionEvent) m.obj).getX()
						: "key " + ((KeyEvent) m.obj).getKeyCode()));
			}
		});
		LinkRun.kit.registerMessanger(app.getBinder(), LinkRun.CLIENT);
		// With CLIENT's activity reported in front, the unit's input is expected at the registered
		// Messenger rather than at the launcher's views.
		LinkRun.front(LinkRun.CLIENT, LinkRun.CLIENT + ".Main");
		hu.sendTouch(MotionEvent.ACTION_DOWN, 120, 60);
		hu.sendKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
		// KEYCODE_ENTER is 66, and both the touch at x 120 and the key are expected with what
		// 65288.
		LinkRun.waitFor(() -> got.contains("65288 touch 120") && got.contains("65288 key 66"));

		LinkRun.front(main); // the launcher home in front: HOME on the unit goes back to the unit's home
		hu.sendKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
		hu.sendKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
		// The HOME down and up must make the service send BACK_HOME to the unit; frame fails
		// through waitFor's final assertion if none comes.
		LinkRun.frame(hu, PFFrame.BACK_HOME);
	}

	@Test
	public void carStatusReachesTheBoundAppsAndTheLauncher() throws Exception {
		LinkRun.advanced(calls);
		HeadUnitStandIn hu = LinkRun.unit;
		ISppControl kit = LinkRun.kit;
		Host.start(new Intent(Host.app(), AppRadioSetting.class)); // a launcher screen the user opened
		// Parking false must give onReceiveDriveStopping[false] and
		// onBooleanReceiveParkingInfo[false], clear the launcher's drive-stopping state, and open
		// a caution dialog over the launcher screen.
		hu.sendParking(false);
		LinkRun.called(calls, "onReceiveDriveStopping[false]");
		assertTrue(calls.contains("onBooleanReceiveParkingInfo[false]"));
		assertFalse(SDKStateManager.pIsDriveStopping());
		AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(caution.isShowing());
		assertTrue(String.valueOf(org.robolectric.Shadows.shadowOf(caution).getMessage()).startsWith("For your safety"));
		// caution holds the dialog found before, so the wait checks that the same dialog closed,
		// not a later one.
		hu.sendParking(true);
		LinkRun.waitFor(() -> !caution.isShowing());

		// Only the last frame, INFO, is waited for; the other callbacks are then checked at once,
		// relying on delivery in the order sent.
		hu.sendParkingBrake(false);
		hu.sendLocation(35.5, 139.5, 12.5f, 1000L);
		hu.send(PFFrame.VR_STATE, true);
		hu.send(PFFrame.VR_REPLY, 7, 0);
		hu.send(PFFrame.VR_TERMINATE);
		hu.send(PFFrame.CAN_DATA, new byte[] {1, 2});
		hu.send(PFFrame.INFO, new byte[] {3});
		LinkRun.called(calls, "onReceiveInfo[[3]]");
		// calls.toString() as the message lists every recorded call when one is missing.
		assertTrue(calls.toString(), calls.containsAll(java.util.Arrays.asList("onReceiveParkingSwitch[false]",
				"onReceiveLocationInfo[loc(35.5,139.5,12.5)]", "onBooleanReceiveVRStateInfo[true]", "onReceiveVRReply[7, 0]",
				"onReceiveVRTerminate", "onReceiveSpecificData[[1, 2]]")));
		// The kit's getters and the launcher's stored location must reflect the same frames as the
		// callbacks; the latitude check uses delta 0, so it must be exact.
		assertFalse(kit.isParkingSwitch());
		assertTrue(kit.isVRStateAvailable());
		assertEquals(35.5, RequiredListener.getlocation().getLatitude(), 0);
	}

	@Test
	public void kitCallsReachTheHeadUnit() throws Exception {
		// No advanced mode here: the link, a bound CLIENT and authentication are enough for kit
		// calls to go out as frames.
		LinkRun.start();
		ISppControl kit = LinkRun.client(LinkRun.CLIENT, calls);
		HeadUnitStandIn hu = LinkRun.attach();
		LinkRun.authenticate(hu);
		kit.sendSourceChange(3);
		kit.sendKeyboardChange(1);
		kit.requestLocationInfo();
		kit.sendGuideSound(true);
		kit.sendCustomRequest(new byte[] {9, 8});
		kit.backHomeOnExtDevice();
		kit.requestSpecificData(true);
		kit.sendTrackInfo((byte) 3, new byte[] {5});
		kit.sendVRTerminateReply(0);
		// Each frame is picked out by its id. body() is read as ints (source 3, keyboard 1, guide
		// sound true as 1), while payload gives raw bytes. Custom data stays [9, 8], track info is
		// the type byte 3 followed by 5, and requestSpecificData(true) gives a first byte of 1.
		assertEquals(3, LinkRun.frame(hu, PFFrame.SOURCE).body().getInt());
		assertEquals(1, LinkRun.frame(hu, PFFrame.KEYBOARD).body().getInt());
		LinkRun.frame(hu, PFFrame.LOCATION_REQUEST);
		assertEquals(1, LinkRun.frame(hu, PFFrame.GUIDE_SOUND).body().getInt());
		assertEquals("[9, 8]", java.util.Arrays.toString(LinkRun.frame(hu, PFFrame.CUSTOM_DATA).payload));
		LinkRun.frame(hu, PFFrame.BACK_HOME);
		assertEquals(1, LinkRun.frame(hu, PFFrame.CAN_REQUEST).payload[0]);
		assertEquals("[3, 5]", java.util.Arrays.toString(LinkRun.frame(hu, PFFrame.TRACK_INFO).payload));
		LinkRun.frame(hu, PFFrame.VR_TERMINATE_REPLY);

		// a voice-recognition stop is sent again every 5 s; after the third check the apps hear "stopped"
		kit.startVRRecognition(0);
		// The first VR_REQUEST carries 0 and goes out at once; each repeat needs up to 5 s of fake
		// clock, which frameWithin runs in 100 ms steps.
		assertEquals(0, LinkRun.frame(hu, PFFrame.VR_REQUEST).body().getInt());
		LinkRun.frameWithin(hu, PFFrame.VR_REQUEST, 5000);
		LinkRun.frameWithin(hu, PFFrame.VR_REQUEST, 5000);
		// After two repeats the stop reply must not have been heard yet. runUntil falls back to
		// waitFor after its 5 s, so it fails only after a further wait.
		assertFalse(calls.contains("onReceiveVRReply[0, 0]"));
		LinkRun.runUntil(() -> calls.contains("onReceiveVRReply[0, 0]"), 5000);
	}

	@Test
	public void remoteControlFocusFollowsTheAppInFront() throws Exception {
		LinkRun.advanced(calls);
		HeadUnitStandIn hu = LinkRun.unit;
		ISppControl kit = LinkRun.kit;
		List<String> remote = new ArrayList<String>();
		// Both callbacks record into remote, apart from calls, so focus and remote-control events
		// are checked on their own.
		kit.registerRemoteCallBack(LinkRun.recorder(remote), LinkRun.CLIENT);
		kit.registerAppFocusCallBack(LinkRun.recorder(remote), LinkRun.CLIENT);
		// Putting CLIENT in front must give it focus: onStartFocus is recorded and isFocused turns
		// true.
		LinkRun.front(LinkRun.CLIENT, LinkRun.CLIENT + ".Main");
		LinkRun.called(remote, "onStartFocus");
		assertTrue(kit.isFocused(LinkRun.CLIENT));
		hu.send(PFFrame.REMOTE_CTRL, 5);
		LinkRun.called(remote, "onReceiveRemoteCtrl[5]");

		// track info goes to the focused app only when it supports the meta data; else the unit hears an error
		hu.send(PFFrame.TRACK_INFO_SETTING_REQUEST, 100, new byte[] {1});
		// Without meta-data support the unit gets TRACK_ERROR with ints 1 then 0. After
		// setMetaDataSurpportSts, the same request reaches the app as
		// onReceiveTrackInfoSettingRequest[[1]].
		ByteBuffer error = LinkRun.frame(hu, PFFrame.TRACK_ERROR).body();
		assertEquals(1, error.getInt());
		assertEquals(0, error.getInt());
		kit.setMetaDataSurpportSts(LinkRun.CLIENT, true);
		hu.send(PFFrame.TRACK_INFO_SETTING_REQUEST, 100, new byte[] {1});
		LinkRun.called(remote, "onReceiveTrackInfoSettingRequest[[1]]");
		kit.setMediaPlayerStatus(LinkRun.CLIENT, 1);
		// MEDIA_STATUS body: a first int only checked to be above 0, then the status 1 that was
		// set.
		ByteBuffer media = LinkRun.frame(hu, PFFrame.MEDIA_STATUS).body();
		assertTrue(media.getInt() > 0);
		assertEquals(1, media.getInt());

		hu.sendHdmi(false); // advanced mode ends: the remote-control apps are told to pause
		LinkRun.called(remote, "onReceiveRemoteCtrl[2]");
		// With the mode gone, CLIENT no longer holds focus.
		assertFalse(kit.isFocused(LinkRun.CLIENT));
	}
}
