/*
 * Drives the hidden debug menu through the SettingsRun helpers. start opens the waiting screen,
 * debugMenu reaches the menu from it, tap toggles a preference by key, open enters a sub-screen or
 * viewer, client binds to a kit service as a given package, and finish ends the run after each
 * test. Each test toggles switches and checks both the value saved in the debug preferences and
 * its effect elsewhere: which activity a start leads to, what the Bluetooth service writes, what
 * the bound service clients report, and what the service event sender reports about HDMI
 * certification. Test packages are installed with a launcher activity and an AAM1 metadata flag.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningMessage;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.SettingsRun;
import jp.selvedex.mbg.appradio.AppRadioService.bt.BluetoothCommunication;
import jp.selvedex.mbg.appradio.AppRadioService.bt.SppTestLink;
import jp.selvedex.mbg.appradio.AppRadioService.event.SmartPhonePFEventSender;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The hidden debug menu from the waiting screen's twelve taps: its switches persist and take
 * effect (launcher home, third-party apps for active mode, the kit and Bluetooth logs), the list
 * of apps bound to either service, and the stored head-unit serial.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DebugMenuTest {

	/**
	 * The preference file the debug switches are saved to and read back from.
	 */
	private static final String DEBUG_PREFS = "jp.appradio.extdevice.service.debugsetting";

	@After
	public void tearDown() throws Exception {
		// Runs after every test, failed ones included, so each test begins with its own
		// SettingsRun.start.
		SettingsRun.finish();
	}

	@Test
	public void launcherHomeAndThirdPartySwitchesTakeEffect() {
		Activity gate = SettingsRun.start();
		PreferenceActivity menu = (PreferenceActivity) SettingsRun.debugMenu(gate);
		// Checks that the menu reached is App_Debug_MainMenu before any switch is tapped.
		assertEquals(App_Debug_MainMenu.class, menu.getClass());

		// Launcher home: the waiting screen hands over to the home screen from now on.
		SettingsRun.tap(menu, App_Debug_MainMenu.ForLauncherHome);
		Host.start(new Intent(gate, GateWayConnect.class));
		// Once the launcher-home switch is on, starting GateWayConnect again leads straight to
		// MainActivity.
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Active mode with an app that is not in the compatible-apps list: started only with the switch.
		install("com.example.other");
		settings().edit().putBoolean("ACTIVE_MODE", true).putString("ACTIVE_MODE_PACKAGENAME", "com.example.other").commit();
		remoteStart();
		// Without the third-party switch, a saved app that is not in the list gives the greeting
		// instead of a launch.
		assertEquals(OpeningMessage.class.getName(), nextStarted().getComponent().getClassName());
		SettingsRun.tap(menu, App_Debug_MainMenu.ThirdPartyShow_key);
		// The tap is saved under the same key that the menu constant names.
		assertTrue(Host.app().getSharedPreferences(DEBUG_PREFS, Context.MODE_PRIVATE)
				.getBoolean(App_Debug_MainMenu.ThirdPartyShow_key, false));
		remoteStart();
		assertEquals("com.example.other", nextStarted().getComponent().getPackageName());
	}

	@Test
	public void logSwitchesKeepTheKitLogAndTheBluetoothTraffic() throws Exception {
		// External storage is reported as mounted before the menu is opened and the log switches
		// are tapped.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceActivity menu = (PreferenceActivity) SettingsRun.debugMenu(SettingsRun.start());
		SettingsRun.tap(menu, App_Debug_MainMenu.SaveExceptionLog);
		SettingsRun.tap(menu, App_Debug_MainMenu.Launcher_BT_Log);
		SharedPreferences debug = Host.app().getSharedPreferences(DEBUG_PREFS, Context.MODE_PRIVATE);
		assertTrue(debug.getBoolean(App_Debug_MainMenu.SaveExceptionLog, false));
		// The Bluetooth-log tap is saved under DebugSetting_BTLog, a different constant from the
		// key that was tapped.
		assertTrue(debug.getBoolean(App_Debug_MainMenu.DebugSetting_BTLog, false));

		// The service now writes the head unit's traffic to its Bluetooth log.
		File btLog = new File(Host.app().getFilesDir(), "bt_log.txt");
		// Attaches a test link. The test waits for the connection, then moves the looper 1100 ms
		// forward, just past the one-second delay. The log file must then grow from the unit's
		// traffic.
		SppTestLink.attach();
		// The service opens the authentication with the unit a second after the link.
		assertTrue(Host.waitUntil(() -> BluetoothCommunication.instance().isConnected(), 5000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(Host.waitUntil(() -> btLog.length() > 0, 5000));

		// The log viewer of the service settings shows the kept kit log.
		PreferenceActivity service = (PreferenceActivity) SettingsRun.open(menu, "Service Setting");
		Activity viewer = SettingsRun.open(service, "showlog");
		// The viewer reached through Service Setting must show the line BTLogSwitch true among its
		// texts.
		assertTrue(Host.texts(viewer).toString().contains("BTLogSwitch true"));
	}

	@Test
	public void boundAppsListShowsTheAppsOfBothServices() throws Exception {
		// One app declares AAM1 support in its metadata and the other does not, which sets the
		// advanced-mode mark in their rows.
		install("com.example.aam1app", true);
		install("com.example.aam2app", false);
		// The AAM1 client reports a kit version for its app. The AAM2 client only binds, so no
		// version is known for that app.
		PreferenceActivity menu = (PreferenceActivity) SettingsRun.debugMenu(SettingsRun.start());
		((jp.selvedex.mbg.pioneerkit.common.aidl.ISppControl) aam1Client("com.example.aam1app"))
				.setPioneerKitVersion("com.example.aam1app", "2.1.0");
		aam2Client("com.example.aam2app");

		Activity list = SettingsRun.open(menu, menu.getString(R.string.Debug_BindedAppList));
		ListView rows = (ListView) list.findViewById(R.id.binded_app_list_view);
		// The AAM1 list is in use: only the app declaring AAM1 support shows the advanced-mode mark.
		assertEquals(View.VISIBLE, row(rows, "com.example.aam1app").findViewById(R.id.app_permission_advanced_appmode).getVisibility());
		assertEquals(View.GONE, row(rows, "com.example.aam2app").findViewById(R.id.app_permission_advanced_appmode).getVisibility());
		// The version the app's kit reported to the Bluetooth service; none reported: unknown.
		assertEquals("AAM1SDKVer:2.1.0", ((TextView) row(rows, "com.example.aam1app").findViewById(R.id.sdk_version)).getText());
		// An app with no reported version shows UNKNOWN under the same AAM1 label.
		assertEquals("AAM1SDKVer:UNKNOWN", ((TextView) row(rows, "com.example.aam2app").findViewById(R.id.sdk_version)).getText());
	}

	@Test
	public void vrTestModeSwitchReachesBothServices() throws Exception {
		PreferenceActivity menu = (PreferenceActivity) SettingsRun.debugMenu(SettingsRun.start());
		// A single tap must reach the service behind each kit, so both ISppControl clients report
		// Google VR test mode.
		SettingsRun.tap(menu, App_Debug_MainMenu.VRTestMode);
		assertTrue(((jp.selvedex.mbg.pioneerkit.common.aidl.ISppControl) aam1Client("com.example.vr")).isGoogleVRTestMode());
		assertTrue(((jp.selvedex.ce.aam2.AAM2Kit.common.aidl.ISppControl) aam2Client("com.example.vr")).isGoogleVRTestMode());
	}

	@Test
	public void hdmiMatchingShowsAndDeletesTheStoredSerial() {
		SharedPreferences cmk = Host.app().getSharedPreferences("jp.appradio.extdevice.service.cmk", Context.MODE_PRIVATE);
		// The serial is stored in the cmk preferences before the menu opens, so the HDMI screen
		// shows it as the summary of ReceivedKey.
		cmk.edit().putString("HMISerial_Key", "SERIAL-0001").commit();
		PreferenceActivity menu = (PreferenceActivity) SettingsRun.debugMenu(SettingsRun.start());
		PreferenceActivity hdmi = (PreferenceActivity) SettingsRun.open(menu, App_Debug_MainMenu.HDMIMathKey);
		assertEquals("SERIAL-0001", hdmi.findPreference(HDMIMatchSetting.ReceivedKey).getSummary());
		// Matching off: the service treats the unit as certified.
		assertTrue(SmartPhonePFEventSender.instance().getHDMICertified());

		SettingsRun.tap(hdmi, HDMIMatchSetting.HDMIMath);
		assertTrue(((CheckBoxPreference) hdmi.findPreference(HDMIMatchSetting.HDMIMath)).isChecked());
		// With matching switched on, the sender reports the unit as not certified.
		assertFalse(SmartPhonePFEventSender.instance().getHDMICertified());
		// Certification is set back to true so that the delete below has to clear it again.
		SmartPhonePFEventSender.instance().setHDMICertified(true);

		hdmi.findViewById(R.id.btnDelete).performClick();
		Host.idle();
		// Delete removes the serial from the preferences, shows the summary as the text null and
		// clears certification.
		assertEquals("null", hdmi.findPreference(HDMIMatchSetting.ReceivedKey).getSummary());
		assertNull(cmk.getString("HMISerial_Key", null));
		assertFalse(SmartPhonePFEventSender.instance().getHDMICertified());
	}

	/** The head unit's remote-apps key: the service marks it and brings up OpeningActivity. */
	private static void remoteStart() {
		// onRemoteApps is written before the start so that OpeningActivity treats the start as
		// coming from the head unit.
		settings().edit().putBoolean("onRemoteApps", true).commit();
		Host.start(new Intent(Host.app(), OpeningActivity.class));
	}

	/**
	 * Binds to the AAM1 service as pkg and returns a client for both listed interfaces. Callers
	 * cast the result to ISppControl.
	 */
	private static Object aam1Client(String pkg) throws Exception {
		return SettingsRun.client(SettingsRun.AAM1_SERVICE, "com.extscreen.service",
				jp.selvedex.mbg.pioneerkit.common.aidl.ISppControl.class,
				jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl.class, pkg);
	}

	/**
	 * The same as aam1Client, for the AAM2 service and the AAM2 kit's interfaces.
	 */
	private static Object aam2Client(String pkg) throws Exception {
		return SettingsRun.client(SettingsRun.AAM2_SERVICE, "jp.selvedex.ce.aam2.service.ExtScreenService",
				jp.selvedex.ce.aam2.AAM2Kit.common.aidl.ISppControl.class,
				jp.selvedex.ce.aam2.AAM2Kit.common.aidl.IExtEventControl.class, pkg);
	}

	private static SharedPreferences settings() {
		return Host.app().getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
	}

	private static Intent nextStarted() {
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	private static View row(ListView rows, String pkg) {
		// Rows are built through the adapter instead of being looked up among visible children, so
		// rows that are not shown are found too. If no row matches the package, the test fails.
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (((TextView) row.findViewById(R.id.app_package_name)).getText().toString().equals(pkg))
				return row;
		}
		throw new AssertionError("no row for " + pkg);
	}

	private static void install(String pkg) {
		install(pkg, false);
	}

	/** An installed app with a launcher activity, declaring AAM1 support or not. */
	private static void install(String pkg, boolean aam1) {
		ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = pkg;
		info.applicationInfo.metaData = new Bundle();
		// The AAM1 flag is read from application metadata, and it is written even when false.
		info.applicationInfo.metaData.putBoolean("pioneer_supported_aam", aam1);
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// The component gets a MAIN/LAUNCHER filter, so the app counts as launchable for active
		// mode and for the bound-apps list.
		pm.addIntentFilterForActivity(main, filter);
	}
}
