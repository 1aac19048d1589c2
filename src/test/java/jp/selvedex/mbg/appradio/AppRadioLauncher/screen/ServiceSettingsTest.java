/*
 * Tests the service settings reached from the debug menu, with SettingsRun doing the navigation:
 * it starts the app, opens screens by name and taps preferences by key, returning the intent each
 * tap starts. Every test reaches AppSettingPrefenrence the same way through serviceSettings(), and
 * tearDown ends the run after each test. Service state is checked through the static
 * ExtDeviceServiceIF and AAM2DeviceServiceIF accessors and through the ISppControl client from
 * SettingsRun.client, while the ActivityManager shadow supplies the running services and
 * processes.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2DeviceServiceIF;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.LogCatViewer;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioService.bt.SppTestLink;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.pioneerkit.ExtDeviceServiceIF;
import jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl;
import jp.selvedex.mbg.pioneerkit.common.aidl.ISppControl;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The service settings reached from the debug menu: auto-boot and notification reaching both
 * services, the log viewer, the hidden debug entry, the service details with start and stop, and
 * the Bluetooth (SPP) control screen with a head unit linking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ServiceSettingsTest {

	@After
	public void tearDown() throws Exception {
		// Called after every test, including ones that failed.
		SettingsRun.finish();
	}

	private static PreferenceActivity serviceSettings() {
		// Goes through the start screen and the debug menu, the same way a user reaches the
		// screen.
		Activity menu = SettingsRun.debugMenu(SettingsRun.start());
		return (PreferenceActivity) SettingsRun.open((PreferenceActivity) menu, "Service Setting");
	}

	@Test
	public void serviceSettingsReachBothServices() {
		PreferenceActivity screen = serviceSettings();
		assertEquals(AppSettingPrefenrence.class, screen.getClass());
		// Auto-boot starts off, so the tap below must be what turns it on.
		assertFalse(ExtDeviceServiceIF.isServiceAutoBoot());

		// One tap must switch auto-boot on in both service interfaces.
		SettingsRun.tap(screen, "service_auto_start");
		assertTrue(ExtDeviceServiceIF.isServiceAutoBoot());
		assertTrue(AAM2DeviceServiceIF.isServiceAutoBoot());
		SettingsRun.tap(screen, "notify_atuo_show");
		// After the tap, both services report a notification setting of 0.
		assertEquals(0, ExtDeviceServiceIF.getSppNotification());
		assertEquals(0, AAM2DeviceServiceIF.getSppNotification());
		assertEquals(LogCatViewer.class.getName(), SettingsRun.tap(screen, "showlog").getComponent().getClassName());

		// Hidden entry: long press on row 1, then menu, menu, long press, menu, menu, long press.
		ListView list = screen.getListView();
		assertNull(screen.findPreference("DebugMode"));
		for (int i = 0; i < 3; i++) {
			// Long press on list position 1 with id 1; the row view is passed as null.
			list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
			// The i < 2 check adds the two menu presses only between long presses, so the sequence
			// ends on the third long press.
			if (i < 2)
				for (int k = 0; k < 2; k++)
					screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		}
		assertNotNull(screen.findPreference("DebugMode"));
		assertEquals(App_Debug_MainMenu.class.getName(), SettingsRun.tap(screen, "DebugMode").getComponent().getClassName());
	}

	@Test
	public void serviceDetailsShowTheServiceAndStopOnlyWithoutOtherLinkApps() throws Exception {
		PreferenceActivity settings = serviceSettings();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(Host.app(), SettingsRun.AAM1_SERVICE);
		running.process = "jp.selvedex.mbg.appradio.AppRadioService";
		// Started 65000 ms ago, which is 65 s, shown as "01:05" (one minute, five seconds).
		running.activeSince = SystemClock.elapsedRealtime() - 65000;
		running.clientCount = 2;
		activityManager().setServices(Collections.singletonList(running));
		// The service is reached as an ISppControl so the test can read its list of bound apps.
		ISppControl service = (ISppControl) SettingsRun.client(SettingsRun.AAM1_SERVICE, "com.extscreen.service",
				ISppControl.class, IExtEventControl.class, "com.example.watcher");

		PreferenceActivity details = (PreferenceActivity) SettingsRun.open(settings, "service_state");
		assertEquals(running.process, details.findPreference("process_name").getSummary());
		assertEquals("01:05", details.findPreference("started_time").getSummary());
		assertEquals("2", details.findPreference("client_count").getSummary());
		// Before the stop, the kit has bound this app to the service.
		assertTrue(service.getBindedAppList().contains(Host.app().getPackageName()));

		// Stop: the kit lets go of the service.
		SettingsRun.tap(details, "start_service");
		assertFalse(service.getBindedAppList().contains(Host.app().getPackageName()));

		// While another link app runs, stop is refused and the kit comes back.
		installLinkApp("com.example.linkapp");
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = "com.example.linkapp";
		activityManager().setProcesses(Collections.singletonList(process));
		// Reopened so the screen reads the new process list.
		details = (PreferenceActivity) SettingsRun.open(settings, "service_state");
		assertFalse(details.findPreference("start_service").isEnabled());
		assertEquals(details.getString(R.string.service_stopSummary), details.findPreference("start_service").getSummary());
		// The kit's binding has returned even though this app stopped it earlier.
		assertTrue(service.getBindedAppList().contains(Host.app().getPackageName()));
	}

	@Test
	public void sppControlStopsAndStartsListeningAndShowsTheHeadUnit() throws Exception {
		PreferenceActivity settings = serviceSettings();
		Activity control = SettingsRun.open(settings, "bt_setting");
		Button state = (Button) control.findViewById(R.id.bt_connect_state);
		// The service listens since the kit bound it.
		assertEquals(control.getString(R.string.unavailable), state.getText().toString());

		state.performClick();
		assertEquals(control.getString(R.string.available), state.getText().toString());
		// The first click also makes the kit report an SPP state of 0xff00.
		assertEquals(0xff00, ExtDeviceServiceIF.getSppState());
		state.performClick();
		// Needs idle before the label switches back.
		Host.idle();
		assertEquals(control.getString(R.string.unavailable), state.getText().toString());

		SppTestLink.attach();
		final TextView address = (TextView) control.findViewById(R.id.bt_connect_target_address);
		// Waits, up to the 5000 limit passed here, for the address view to show the attached
		// link's address.
		assertTrue(Host.waitUntil(() -> SppTestLink.ADDRESS.equals(address.getText().toString()), 5000));

		control.findViewById(R.id.buttonShowLog).performClick();
		assertEquals(LogCatViewer.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());

		// Long presses 3, 1, 2 unlock the debug entry; the service settings show it from then on.
		control.findViewById(R.id.button3).performLongClick();
		control.findViewById(R.id.button1).performLongClick();
		control.findViewById(R.id.button2).performLongClick();
		// A newly started settings screen still shows the debug entry, so the unlock persists
		// beyond the control screen.
		PreferenceActivity again = (PreferenceActivity) Host.start(new android.content.Intent(control, AppSettingPrefenrence.class));
		assertNotNull(again.findPreference("DebugMode"));
	}

	private static org.robolectric.shadows.ShadowActivityManager activityManager() {
		// Shadow of the activity manager, which the tests fill with running services and
		// processes.
		return shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE));
	}

	/** An app that declares the AAM1 link meta-data. */
	private static void installLinkApp(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.metaData = new Bundle();
		// This meta-data flag is what marks the package as a link app.
		info.applicationInfo.metaData.putBoolean("pioneer_supported_aam", true);
		shadowOf(Host.app().getPackageManager()).installPackage(info);
	}
}
