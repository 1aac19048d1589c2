/*
 * Follows the SPP link from the launcher's start. The waiting screen's status icon and the
 * notification text are checked through waiting, connected, waiting again, disconnected and
 * waiting. A wrong authentication answer must send the service back to listening. A stored matched
 * serial must lead straight to advanced mode until HDMI goes off, and an accessory type 3 unit
 * must start the mode for CLIENT until the link drops. Each test builds the link through LinkRun,
 * and tearDown undoes it. The icon and notification helpers read Robolectric shadows, so they
 * report what the app set.
 */
package jp.selvedex.mbg.appradio.AppRadioService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioService.bt.BluetoothCommunication;
import jp.selvedex.mbg.appradio.AppRadioService.bt.SppTestLink;
import jp.selvedex.mbg.appradio.AppRadioService.event.PFFrame;
import jp.selvedex.mbg.appradio.headunit.HeadUnitStandIn;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.pioneerkit.ExtDeviceServiceIF;
import jp.selvedex.mbg.pioneerkit.common.aidl.ISppControl;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/** The SPP link from the program's start: kit binding, link states, notification, authentication, the two unit modes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LinkJobsTest {

	private final List<String> calls = new ArrayList<String>();

	/**
	 * Runs after each test so the service, kit binding and link do not carry into the next one.
	 */
	@After
	public void tearDown() throws Exception {
		LinkRun.finish();
	}

	/**
	 * The resource id the status ImageView's drawable was created from, compared against
	 * R.drawable ids.
	 */
	private static int icon(Activity screen) {
		ImageView v = (ImageView) screen.findViewById(R.id.BT_Connect_Status);
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Text of the notification posted under id 0xF001, or null when none is posted.
	 */
	private static String notification() {
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0xF001);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void linkStatesReachTheWaitingScreenTheKitAndTheNotification() throws Exception {
		// With no link yet, the launcher stops at GateWayConnect.
		Activity screen = LinkRun.start();
		assertEquals("GateWayConnect", screen.getClass().getSimpleName());
		// CLIENT is bound before the unit links, so its callback records the authentication steps.
		LinkRun.client(LinkRun.CLIENT, calls);
		assertEquals(R.drawable.icon_dop_bt_waiting, icon(screen));
		assertEquals("Waiting for connection", notification());

		HeadUnitStandIn hu = LinkRun.attach();
		LinkRun.authenticate(hu);
		// Only auth info 3 is awaited; 2 and valueChanged[65283] must already be recorded by then.
		LinkRun.called(calls, "onReceiveAuthenInfo[3]");
		assertEquals(R.drawable.icon_dop_bt_finish, icon(screen));
		assertEquals("Connected", notification());
		assertTrue(calls.contains("onReceiveAuthenInfo[2]"));
		assertTrue(calls.contains("valueChanged[65283]"));
		// The linked unit's address is stored in a preference file whose name is also the key.
		String pref = "jp.selvedex.mbg.appradio.AppRadioService.bt.Address";
		assertEquals(SppTestLink.ADDRESS, Host.app().getSharedPreferences(pref, Context.MODE_PRIVATE).getString(pref, null));

		hu.disconnect();
		LinkRun.called(calls, "valueChanged[65284]");
		// After the disconnect the service listens again. Host.idle lets the screen apply the
		// state before the icon is read.
		LinkRun.waitFor(() -> BluetoothCommunication.instance().getState() == BluetoothCommunication.STATE_ACCEPT);
		Host.idle();
		assertEquals(R.drawable.icon_dop_bt_waiting, icon(screen));
		assertEquals("Waiting for connection", notification());

		ExtDeviceServiceIF.stopSpp(); // the server stopped and started again through the kit
		LinkRun.waitFor(() -> icon(screen) == R.drawable.icon_dop_bt_error);
		assertEquals("Disconnected", notification());
		// startSpp must report true and bring the icon back to waiting.
		assertTrue(ExtDeviceServiceIF.startSpp());
		LinkRun.waitFor(() -> icon(screen) == R.drawable.icon_dop_bt_waiting);
	}

	@Test
	public void wrongAuthenticationAnswerFailsAndListensAgain() throws Exception {
		Activity screen = LinkRun.start();
		LinkRun.client(LinkRun.CLIENT, calls);
		HeadUnitStandIn hu = LinkRun.attach();
		// Set before authenticate, because the unit's settings only take effect until the service
		// authenticates it.
		hu.rightAnswer = false;
		LinkRun.authenticate(hu);
		LinkRun.called(calls, "onReceiveAuthenInfo[4]");
		LinkRun.waitFor(() -> BluetoothCommunication.instance().getState() == BluetoothCommunication.STATE_ACCEPT);
		Host.idle();
		assertEquals(R.drawable.icon_dop_bt_waiting, icon(screen));
		// No REQ_SPEC_INFO reaches the unit after the failed authentication.
		assertEquals(null, hu.next(PFFrame.REQ_SPEC_INFO, 300));
	}

	@Test
	public void matchedSerialStartsAdvancedModeAndHdmiOffEndsIt() throws Exception {
		Activity main = LinkRun.advanced(calls); // the unit's serial was matched before: straight to MainActivity
		HeadUnitStandIn hu = LinkRun.unit;
		ISppControl client = LinkRun.kit;
		// The CMK_RESULT frame's first payload byte must be 1, and the mode must start with
		// connected mode 0 in the spec.
		assertEquals(1, LinkRun.frame(hu, PFFrame.CMK_RESULT).payload[0]);
		assertTrue(calls.contains("onStartAdvancedAppMode[spec(8194,0)]"));
		assertTrue(client.isAdvancedAppModeByPackageName(LinkRun.CLIENT));
		assertTrue(SDKStateManager.pIsAdvancedAppMode());

		hu.sendHdmi(false);
		LinkRun.called(calls, "onStopAdvancedAppMode");
		// HDMI off must end the mode and lead the launcher back to GateWayConnect.
		LinkRun.reach(main, "GateWayConnect");
		assertFalse(SDKStateManager.pIsAdvancedAppMode());
		assertFalse(client.isAdvancedAppMode());
	}

	@Test
	public void avAppControlUnitStartsTheModeForItsAppsUntilTheLinkGoes() throws Exception {
		// CLIENT is installed before start so its meta-data is in place when the service lists kit
		// apps.
		LinkRun.installClient();
		LinkRun.start();
		ISppControl client = LinkRun.client(LinkRun.CLIENT, calls);
		HeadUnitStandIn hu = LinkRun.attach();
		// Accessory type 3 must give connected mode 1 in the spec, unlike the 0 of the
		// matched-serial path.
		hu.accessoryType = 3;
		LinkRun.authenticate(hu);
		LinkRun.frame(hu, PFFrame.REQ_SPEC_INFO);
		LinkRun.called(calls, "onStartAdvancedAppMode[spec(8194,1)]");
		assertTrue(client.getAvAppControlMode(LinkRun.CLIENT));
		// AV-app control is on only for CLIENT; a package that was never installed reports false.
		assertFalse(client.getAvAppControlMode("com.example.other"));

		hu.disconnect();
		LinkRun.called(calls, "onStopAdvancedAppMode");
		// Dropping the link ends the mode and turns AV-app control off again.
		assertFalse(client.getAvAppControlMode(LinkRun.CLIENT));
	}
}
