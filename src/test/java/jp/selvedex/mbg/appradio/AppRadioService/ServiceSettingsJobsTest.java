/*
 * Checks the service's settings as set through ExtDeviceServiceIF, PioneerKit and the kit: auto
 * boot, the notification, the bound-app list, the debug log buffer, the Bluetooth log file and the
 * device info XML. It also checks the service being started at boot and by an ACL link from the
 * authenticated unit, its AppsChanged broadcasts on package changes, and its control and dialog
 * activities. Started services and broadcasts are read from the Robolectric application shadow,
 * which queues them. nextStartedService therefore uses up entries, and clearStartedServices comes
 * before any check that must see only new starts.
 */
package jp.selvedex.mbg.appradio.AppRadioService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioService.app.ServiceControl_Activity;
import jp.selvedex.mbg.appradio.AppRadioService.app.ServiceDialog_Activity;
import jp.selvedex.mbg.appradio.AppRadioService.bt.BluetoothCommunication;
import jp.selvedex.mbg.appradio.AppRadioService.bt.SppTestLink;
import jp.selvedex.mbg.appradio.headunit.HeadUnitStandIn;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.pioneerkit.ExtDeviceServiceIF;
import jp.selvedex.mbg.pioneerkit.PioneerKit;
import jp.selvedex.mbg.pioneerkit.common.aidl.ISppControl;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/** The service's settings through the kit, its start by the system, and its own two screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ServiceSettingsJobsTest {

	/**
	 * Class name of the Bluetooth-side service, matched against the component of started and
	 * stopped service intents.
	 */
	private static final String SERVICE = "jp.selvedex.mbg.appradio.AppRadioService.app.ExtScreenService";
	private final List<String> calls = new ArrayList<String>();

	@After
	public void tearDown() throws Exception {
		LinkRun.finish();
	}

	/**
	 * True while a notification is posted under id 0xF001.
	 */
	private static boolean notificationShown() {
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(0xF001) != null;
	}

	/** The next start of the Bluetooth-side service (the USB side's starts are skipped). */
	private static String nextStartedService() {
		// Takes queued start intents until one names SERVICE, so every entry before it is used up;
		// returns null once the queue is empty.
		Intent i;
		while ((i = shadowOf(Host.app()).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(SERVICE))
				return SERVICE;
		return null;
	}

	@Test
	public void settingsThroughTheKitReachTheService() throws Exception {
		LinkRun.installClient();
		LinkRun.start();
		ISppControl kit = LinkRun.client(LinkRun.CLIENT, calls);
		HeadUnitStandIn hu = LinkRun.attach();
		LinkRun.authenticate(hu);

		// Auto boot is set and read back through the same interface.
		ExtDeviceServiceIF.setServiceAutoBoot(true);
		assertTrue(ExtDeviceServiceIF.isServiceAutoBoot());

		// notification off: gone; on again: back
		ExtDeviceServiceIF.setSppNotification(0);
		assertEquals(0, ExtDeviceServiceIF.getSppNotification());
		assertFalse(notificationShown());
		ExtDeviceServiceIF.setSppNotification(1);
		assertTrue(notificationShown());

		List<String> apps = PioneerKit.pGetBindedAppList();
		assertTrue(apps.contains(Host.app().getPackageName()) && apps.contains(LinkRun.CLIENT));
		// The launcher's own package must report the SDK version PioneerKit.VERSION.
		assertEquals(PioneerKit.VERSION, kit.getBindedAppSDKVersion(Host.app().getPackageName()));
		kit.debugLog("Tag", "Cls", "msg");
		// Each debug line is kept as tag, class and message joined by commas and ended by a
		// newline.
		LinkRun.waitFor(() -> kit.getLogBuffer() != null && kit.getLogBuffer().contains("Tag,Cls,msg\n"));

		// the Bluetooth log: what goes to the head unit is written down while it is on
		File log = new File(Host.app().getFilesDir(), "bt_log.txt");
		// Turning the switch on makes the frames sent to the unit go into bt_log.txt under the
		// app's files directory.
		SDKStateManager.pSetBTLogSwitch(true);
		kit.sendSourceChange(7);
		LinkRun.frame(hu, jp.selvedex.mbg.appradio.AppRadioService.event.PFFrame.SOURCE);
		// the line is written once the frame is out, so it may come just after the unit has it
		LinkRun.waitFor(() -> log.exists()
				&& new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("W A5 0A 00 04 00 00 00 07"));
		SDKStateManager.pSetBTLogSwitch(false);
		// With the switch off, sending source 8 must leave the file at this size.
		long size = log.length();
		kit.sendSourceChange(8);
		LinkRun.frame(hu, jp.selvedex.mbg.appradio.AppRadioService.event.PFFrame.SOURCE);
		assertEquals(size, log.length());

		// device info: the server's entry for this model is applied
		File xml = new File(Host.CONTENT, "DeviceInfo.xml");
		// One entry for this device's Build.MODEL with top 24 and support true. It is written
		// under Host.CONTENT and deleted in finally so later tests do not read it.
		Files.write(xml.toPath(), ("<deviceinfo date=\"2024-04-01\"><device model=\"" + Build.MODEL
				+ "\" left=\"0\" right=\"0\" top=\"24\" bottom=\"0\" support=\"true\"/></deviceinfo>").getBytes(StandardCharsets.UTF_8));
		try {
			// The refresh reads the file; once the device is marked supported, its top inset must
			// be 24 and the kit must report the XML support.
			PioneerKit.pRefreshServiceDeviceInfoXMLFile();
			LinkRun.waitFor(() -> ScreenInfo.getDeviceSupport());
			assertEquals(24, ScreenInfo.nTop);
			assertTrue(kit.isGoogleVRXmlSupport());
		} finally {
			xml.delete();
		}
	}

	@Test
	public void bootTheKnownHeadUnitsLinkAndPackageChangesReachTheService() throws Exception {
		LinkRun.installClient();
		LinkRun.start();
		// Cleared so the first boot check sees only starts caused by the broadcast.
		shadowOf(Host.app()).clearStartedServices();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		assertNull(nextStartedService()); // auto boot is off by default
		ExtDeviceServiceIF.setServiceAutoBoot(true);
		// With auto boot on, the same broadcast must start SERVICE.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		assertEquals(SERVICE, nextStartedService());

		LinkRun.authenticate(LinkRun.attach()); // the phone keeps the address of the unit it authenticated
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice unit = adapter.getRemoteDevice(SppTestLink.ADDRESS);
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(unit).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
		// Both devices are bonded, but only an ACL link from the address kept at authentication
		// starts SERVICE.
		Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		Host.idle();
		assertNull(nextStartedService());
		Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, unit));
		Host.idle();
		assertEquals(SERVICE, nextStartedService());

		// an added kit app changes the count of the listed apps: the screens hear AppsChanged
		LinkRun.install("com.example.kitapp2", "Kit App 2");
		// appsChanged counts every AppsChanged broadcast the shadow has kept, so the test compares
		// counts before and after.
		int before = appsChanged();
		// without the package: URI, which Robolectric's manifest filters (no <data>) would not let through
		Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
		Host.idle();
		int after = appsChanged();
		assertEquals(before + 2, after); // this side's receiver and the USB side's both tell it
		Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
		Host.idle();
		assertEquals(after, appsChanged()); // same count: nothing
	}

	/**
	 * Number of broadcasts so far with the AppsChanged action.
	 */
	private static int appsChanged() {
		int n = 0;
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents())
			if ("com.pset.extscreenevent.app.AppsChanged".equals(i.getAction()))
				n++;
		return n;
	}

	@Test
	public void serviceControlAndDialogScreens() throws Exception {
		LinkRun.start();
		// The control screen opens while the service is listening, and before any link.
		Activity control = Host.start(new Intent(Host.app(), ServiceControl_Activity.class));
		Button state = (Button) control.findViewById(R.id.bt_connect_state);
		TextView address = (TextView) control.findViewById(R.id.bt_connect_target_address);
		assertEquals("Disable", state.getText().toString()); // listening: the button turns it off
		// Once the unit links, the screen must show its address.
		LinkRun.attach();
		assertEquals(SppTestLink.ADDRESS, address.getText().toString());
		shadowOf(Host.app()).clearStartedServices();
		// The first click stops SERVICE and turns the label to "Enable"; the second starts it
		// again and shows "Changing…".
		state.performClick();
		assertEquals(SERVICE, shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		assertEquals("Enable", state.getText().toString());
		state.performClick();
		assertEquals(SERVICE, nextStartedService());
		assertEquals("Changing…", state.getText().toString());

		// Bluetooth off: the screen asks to turn it on, then listens
		BluetoothCommunication.instance().stop();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Activity asking = Host.start(new Intent(Host.app(), ServiceControl_Activity.class));
		Intent enable = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The RESULT_OK answer, with the adapter on again, must bring the service to STATE_ACCEPT
		// without idling the looper.
		shadowOf(asking).receiveResult(enable, Activity.RESULT_OK, null);
		assertEquals(BluetoothCommunication.STATE_ACCEPT, BluetoothCommunication.instance().getState());

		// Dialog type 0: the positive button must broadcast ALERT_DIALOG_RESULT with the SPP
		// category and a true DIALOG_RESULT, then finish the activity.
		Activity dialog = Host.start(new Intent(Host.app(), ServiceDialog_Activity.class).putExtra(ServiceDialog_Activity.DIALOG_TYPE, 0));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent result = null;
		// The last matching broadcast is kept; if none was sent, result stays null and the next
		// line throws.
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents())
			if ("android.intent.action.ALERT_DIALOG_RESULT".equals(i.getAction()))
				result = i;
		assertTrue(result.hasCategory("android.intent.category.SPP"));
		assertTrue(result.getBooleanExtra(ServiceDialog_Activity.DIALOG_RESULT, false));
		assertTrue(dialog.isFinishing());
	}
}
