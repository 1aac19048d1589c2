/*
 * Robolectric tests that walk the settings screens as a user would. Each test starts the program
 * with SettingsRun.start, opens screens by tapping list rows, and checks the Intent the app asked
 * for next, which SettingsRun.tap takes from the application's started-activity queue. A start is
 * only recorded, so SettingsRun.open or Host.follow turns that record into the next live activity.
 * State crosses screens through the "setting_infos" preferences and the static ExtDeviceServiceIF
 * notification value, which is why tearDown must reset the run after every test.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.BindedAppListActivity;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.pioneerkit.ExtDeviceServiceIF;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The settings screens from the waiting screen's settings button: the top page and where each
 * entry leads, the launch-through choice that active mode starts, the general settings, the
 * status-notification switch that reaches the service, and the Bluetooth guidance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsJobsTest {

	/**
	 * SettingsRun.finish unbinds the kits, destroys both services and clears statics; without it
	 * the next test would inherit them.
	 */
	@After
	public void tearDown() throws Exception {
		SettingsRun.finish();
	}

	@Test
	public void settingsPageOpensEachEntry() {
		// The top page is reached from the waiting screen's settings button; some visible text on
		// it must read exactly "1.0".
		Activity settings = SettingsRun.settings(SettingsRun.start());
		assertEquals(AppRadioSetting.class, settings.getClass());
		assertTrue(Host.texts(settings).contains("1.0"));

		ListView rows = (ListView) settings.findViewById(R.id.listViewSetting);
		// Rows 0 and 1 start the app's own screens, so only the component's class name is
		// compared.
		assertEquals(LaunchThroughSetting.class.getName(), SettingsRun.tap(rows, 0).getComponent().getClassName());
		assertEquals(GeneralSetting.class.getName(), SettingsRun.tap(rows, 1).getComponent().getClassName());
		// Row 3 leaves the app for the system's details page; its data URI names this package,
		// e.g. "package:" followed by the package name.
		Intent details = SettingsRun.tap(rows, 3);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:" + settings.getPackageName(), details.getDataString());
		// Row 2 is actually started, because the check is on the first row of the keyboard screen
		// it opens.
		Activity keyboard = SettingsRun.open(rows, 2);
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS,
				SettingsRun.tap((ListView) keyboard.findViewById(R.id.listViewGeneral), 0).getAction());

		// Help row 1 and the EULA text both open web pages, told apart only by a path segment in
		// the data string.
		ListView help = (ListView) settings.findViewById(R.id.listViewManual);
		assertTrue(SettingsRun.tap(help, 1).getDataString().contains("/help/"));
		settings.findViewById(R.id.textView_EULA).performClick();
		assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().contains("/license/"));
		// The Bluetooth guide is listed for AAM1 lists (the shipped list is one).
		assertEquals(3, help.getCount());
		// Help row 2 opens the guide dialog; its first button asks for the system Bluetooth
		// settings and OK finishes it.
		Activity guide = SettingsRun.open(help, 2);
		assertEquals(BTSettingDialog.class, guide.getClass());
		guide.findViewById(R.id.BT_setting_01).performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
		guide.findViewById(R.id.BT_setting_OK).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void bluetoothGuidanceFollowsTheStartDialogsWithNoSavedHeadUnit() {
		// passStartDialogs cancels each start-up dialog in turn; with none of them accepted and no
		// head unit saved, the waiting screen goes on to BTDialog.
		Activity gate = SettingsRun.start();
		SettingsRun.passStartDialogs();
		Activity guide = Host.follow(gate);
		assertEquals(BTDialog.class, guide.getClass());
		guide.findViewById(R.id.BT_setting_02).performClick();
		Intent bt = shadowOf(guide).getNextStartedActivity();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, bt.getAction());
		// The Bluetooth settings are started with FLAG_ACTIVITY_NEW_TASK, tested here by masking
		// that bit.
		assertTrue((bt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		guide.findViewById(R.id.BT_setting_OK).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void chosenLaunchThroughAppIsStartedWhenTheHeadUnitAsks() {
		// Both apps request the head-unit link permission and have a launcher activity, so the
		// list shows exactly these two rows.
		install("com.example.carnavi", "Car Navi");
		install(LaunchThroughSetting.ACTICON_APPLIVE, "Live");
		Activity settings = SettingsRun.settings(SettingsRun.start());
		Activity screen = SettingsRun.open((ListView) settings.findViewById(R.id.listViewSetting), 0);
		ListView apps = (ListView) screen.findViewById(R.id.listViewLaunchthrough);
		assertEquals(2, apps.getCount());

		// Switching active mode on picks the Live app while nothing was chosen.
		screen.findViewById(R.id.launchethrough_area).performClick();
		// Lets the work posted by the click run before the checkbox and radios are read.
		Host.idle();
		assertTrue(((CheckBox) screen.findViewById(R.id.launchethrough_setting_checkbox)).isChecked());
		// Row order is not assumed: the Car Navi row is found by its label, and with two rows the
		// other one is 1 - navi (navi 0 gives Live at 1).
		int navi = position(apps, "Car Navi");
		assertTrue(radio(apps, 1 - navi).isChecked());
		// Tapping Car Navi moves the single radio selection off Live.
		SettingsRun.tap(apps, navi);
		assertTrue(radio(apps, navi).isChecked());
		assertFalse(radio(apps, 1 - navi).isChecked());

		// The head unit's remote-apps key: the service marks it and brings up OpeningActivity.
		prefs().edit().putBoolean("onRemoteApps", true).commit();
		// With onRemoteApps set, OpeningActivity starts the chosen app; startedPackage skips this
		// app's own screens to find it.
		Host.start(new Intent(Host.app(), OpeningActivity.class));
		assertEquals("com.example.carnavi", startedPackage());
	}

	@Test
	public void launchThroughWithoutAppsShowsANoticeAndStaysOff() {
		// Reached from the start-up dialog that offers the launch-through setting.
		Activity gate = SettingsRun.start();
		// left on for an app that is gone: the screen turns it off and saves that
		prefs().edit().putBoolean(LaunchThroughSetting.ACTIVE_MODE, true).putString(LaunchThroughSetting.ACTIVE_MODE_PACKAGENAME, "gone.app").commit();
		// Each start-up dialog is cancelled until the one titled STR_01_01_04_ID_65 shows; its
		// negative button leads to the launch-through screen.
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		while (!gate.getString(R.string.STR_01_01_04_ID_65).equals(shadowOf(offer).getTitle().toString())) {
			offer.cancel();
			Host.idle();
			offer = (AlertDialog) ShadowDialog.getLatestDialog();
		}
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		Activity screen = Host.follow(gate);
		assertEquals(LaunchThroughSetting.class, screen.getClass());
		// With no link-permission app installed, turning active mode on only shows the
		// STR_01_01_15_ID_05 notice, and the saved true for "gone.app" has been turned off.
		screen.findViewById(R.id.launchethrough_area).performClick();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.STR_01_01_15_ID_05), shadowOf(notice).getMessage().toString());
		assertFalse(((CheckBox) screen.findViewById(R.id.launchethrough_setting_checkbox)).isChecked());
		assertFalse(prefs().getBoolean(LaunchThroughSetting.ACTIVE_MODE, false));
	}

	@Test
	public void generalSettingsAskForStorageOnceAndKeepPublicMode() {
		Activity settings = SettingsRun.settings(SettingsRun.start());
		// Storage is denied before General opens, so the wallpaper row has to ask for it.
		shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity general = SettingsRun.open((ListView) settings.findViewById(R.id.listViewSetting), 1);
		ListView rows = (ListView) general.findViewById(R.id.listViewGeneral);

		// Wallpaper without storage: asked once; after a refusal only the notice comes.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, SettingsRun.tap(rows, 1).getAction());
		String[] asked = shadowOf(general).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		// The refusal is handed back directly with request code 1024; afterwards the row starts
		// nothing (null) and only shows a dialog.
		general.onRequestPermissionsResult(1024, asked, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(SettingsRun.tap(rows, 1));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Once the permission is granted, the same row opens PhotoAlbumSelect.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals(PhotoAlbumSelect.class.getName(), SettingsRun.tap(rows, 1).getComponent().getClassName());

		// Public mode (this variant's third row) is kept for the home screen.
		SettingsRun.tap(rows, 2);
		assertTrue(((CheckBox) rows.getChildAt(2).findViewById(R.id.public_mode_setting_checkbox)).isChecked());
		assertTrue(prefs().getBoolean("PUBLIC_MODE", false));
	}

	@Test
	public void statusNotificationSwitchReachesTheService() {
		// Settings row 1, then General row 0, leads to the status-notification screen.
		Activity settings = SettingsRun.settings(SettingsRun.start());
		Activity general = SettingsRun.open((ListView) settings.findViewById(R.id.listViewSetting), 1);
		Activity status = SettingsRun.open((ListView) general.findViewById(R.id.listViewGeneral), 0);
		assertEquals(NotificationStatusSetting.class, status.getClass());
		ListView rows = (ListView) status.findViewById(R.id.listViewGeneral);
		CheckBox bt = (CheckBox) rows.getChildAt(0).findViewById(R.id.bt_mode_setting_checkbox);
		// The switch starts on, matching getSppNotification 1; each tap flips both, 1 to 0 and
		// back to 1.
		assertTrue(bt.isChecked());
		assertEquals(1, ExtDeviceServiceIF.getSppNotification());

		SettingsRun.tap(rows, 0);
		assertFalse(bt.isChecked());
		assertEquals(0, ExtDeviceServiceIF.getSppNotification());
		SettingsRun.tap(rows, 0);
		assertEquals(1, ExtDeviceServiceIF.getSppNotification());
	}

	/**
	 * The preferences file the settings screens read and write, shared by every test in this
	 * class.
	 */
	private static SharedPreferences prefs() {
		return Host.app().getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
	}

	/** An app asking for the head-unit link permission, with a launcher activity. */
	private static void install(String pkg, String label) {
		// Registers a package that requests the link permission and has a ".Main" activity with a
		// MAIN/LAUNCHER filter, so launcher queries find it.
		ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.requestedPermissions = new String[] {BindedAppListActivity.PERMISSION_ADVANCED_APPMODE};
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	/**
	 * Scans only the list's child views, i.e. the rows laid out; returns -1 when no label matches.
	 */
	private static int position(ListView apps, String label) {
		for (int i = 0; i < apps.getChildCount(); i++)
			if (((TextView) apps.getChildAt(i).findViewById(R.id.app_name)).getText().toString().equals(label))
				return i;
		return -1;
	}

	/**
	 * The row's radio button, looked up among the child views by position.
	 */
	private static RadioButton radio(ListView apps, int position) {
		return (RadioButton) apps.getChildAt(position).findViewById(R.id.radio_btn);
	}

	/**
	 * Drains the started-activity queue and returns the package of the first component outside
	 * this app, or null once the queue is empty; the Intents it passes over are consumed.
	 */
	private static String startedPackage() {
		Intent next;
		while ((next = shadowOf(Host.app()).getNextStartedActivity()) != null)
			if (next.getComponent() != null && !next.getComponent().getPackageName().equals(Host.app().getPackageName()))
				return next.getComponent().getPackageName();
		return null;
	}
}
