/*
 * Tests the waiting screen shown before the head unit links: its link and Bluetooth icons, the
 * chain of first-start dialogs, the Settings and Compatible Apps buttons, the hidden debug entry,
 * and exit. start() prepares the host, rebinds the kits, can grant the permissions, and opens the
 * LAUNCHER activity; next() then reads what the screen started, skipping permission requests.
 * Bluetooth is simulated through SppTestLink, a saved paired address and adapter state broadcasts.
 * The Bluetooth service singleton and the kits are stopped after each test because their static
 * state outlives it.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioService.bt.BluetoothCommunication;
import jp.selvedex.mbg.appradio.AppRadioService.bt.SppTestLink;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.appradio.recommend.CategoryListLocal;
import jp.selvedex.mbg.appradio.recommend.Recommend;
import jp.selvedex.mbg.pioneerkit.ExtDeviceServiceIF;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The waiting screen: link state, start-up notices, its buttons, Bluetooth guidance, debug entry, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GateWayConnectTest {

	/**
	 * The permissions start(true) grants and the notices test answers in this order; that test
	 * denies index 0, fine location.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR, Manifest.permission.RECORD_AUDIO};
	/**
	 * The same string serves as the preferences file name and as the key; paired() stores the test
	 * link's address under it.
	 */
	private static final String ADDRESS_PREF = "jp.selvedex.mbg.appradio.AppRadioService.bt.Address";

	@After
	public void tearDown() {
		BluetoothCommunication.instance().stop(); // the statics outlive a test; the service keeps its handler
		GateWayConnect.stopPioneerKit(Host.app());
	}

	@Test
	public void waitingScreenShowsTheHeadUnitLink() throws Exception {
		// With notices skipped and an address saved, no dialog or guide covers the screen.
		skipNotices();
		paired();
		final GateWayConnect screen = start(true);
		List<String> texts = Host.texts(screen);
		assertTrue(texts.contains("Settings") && texts.contains("Compatible Apps"));
		// The apps count shown must match what ApplicationInfomation reports for this screen.
		assertTrue(texts.contains(String.valueOf(ApplicationInfomation.access().getAppsCount(screen))));
		assertEquals(R.drawable.icon_linkwith, icon(screen, R.id.GateWay_Title));
		assertEquals(R.drawable.icon_dop_bt_waiting, icon(screen, R.id.BT_Connect_Status));
		assertNull("paired and Bluetooth on: no guidance", next());

		// The link connects asynchronously, so the icon is polled for up to 5000 ms instead of
		// being checked once.
		SppTestLink.attach();
		assertTrue(Host.waitUntil(() -> icon(screen, R.id.BT_Connect_Status) == R.drawable.icon_dop_bt_finish, 5000));
	}

	@Test
	public void bluetoothGuidanceAndAdapterState() throws Exception {
		skipNotices();
		final GateWayConnect screen = start(true);
		// With nothing paired, the screen starts BTDialog. Its buttons are tested on a separately
		// started instance.
		Intent guide = next();
		assertEquals("never paired: the guide", BTDialog.class.getName(), guide.getComponent().getClassName());
		Activity dialog = Host.start(guide);
		dialog.findViewById(R.id.BT_setting_01).performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next().getAction());
		dialog.findViewById(R.id.BT_setting_OK).performClick();
		assertTrue(dialog.isFinishing());
		// The guide's result is handed back by hand so that the screen carries on as after the
		// guide closes.
		shadowOf(screen).receiveResult(guide, Activity.RESULT_OK, null);

		paired();
		adapter(BluetoothAdapter.STATE_OFF);
		BluetoothCommunication.instance().stop();
		assertEquals(R.drawable.icon_dop_bt_error, icon(screen, R.id.BT_Connect_Status));
		assertEquals("paired, Bluetooth off: asks to turn it on", BluetoothAdapter.ACTION_REQUEST_ENABLE, next().getAction());

		// Turning the adapter on puts the service back in the accept state at once, but the icon
		// changes later, hence the poll.
		adapter(BluetoothAdapter.STATE_ON);
		assertEquals("the service listens again", BluetoothCommunication.STATE_ACCEPT, BluetoothCommunication.instance().getState());
		assertTrue(Host.waitUntil(() -> icon(screen, R.id.BT_Connect_Status) == R.drawable.icon_dop_bt_waiting, 5000));
	}

	@Test
	public void firstStartNoticesLeadOneToTheNext() throws Exception {
		// Usage access is made resolvable and the usage-stats app-op is set to ignored. The
		// usage-access notice then appears, and its button has a settings activity to open.
		Intent usageAccess = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(usageAccess, settingsApp());
		shadowOf((AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_IGNORED);
		// Permissions are not granted, so the first dialog asks for them.
		GateWayConnect screen = start(false);
		AlertDialog d = dialog();
		assertEquals(screen.getString(R.string.STR_01_01_04_ID_73), shadowOf(d).getMessage());
		click(d, DialogInterface.BUTTON_POSITIVE);
		// 1024 is the request code the screen uses for this permission request.
		assertEquals(1024, shadowOf(screen).getLastRequestedPermission().requestCode);
		int[] results = new int[PERMISSIONS.length];
		results[0] = PackageManager.PERMISSION_DENIED; // all allowed but the location
		screen.onRequestPermissionsResult(1024, PERMISSIONS, results);
		SharedPreferences settings = screen.getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
		assertTrue(settings.getBoolean("ACCESS_FINE_LOCATION_PERMISSION", false));
		assertFalse(settings.getBoolean("WRITE_EXTERNAL_STORAGE", true));

		d = dialog();
		assertEquals("no keyboard for the head unit", "Keyboard", shadowOf(d).getTitle());
		// The negative button moves on to the next notice without starting anything.
		click(d, DialogInterface.BUTTON_NEGATIVE);

		d = dialog();
		assertEquals(screen.getString(R.string.STR_01_01_04_ID_58), text(d, R.id.message_for_line_poup));
		// Ticking the box before OK stores LINE_POP_UP as true, the same value skipNotices writes.
		d.findViewById(R.id.checkbox_for_line_poup).performClick();
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.getBoolean("LINE_POP_UP", false));

		d = dialog();
		assertEquals(screen.getString(R.string.STR_01_01_04_ID_68), shadowOf(d).getMessage());
		click(d, DialogInterface.BUTTON_POSITIVE);
		// The usage-access notice opens the settings activity resolved above.
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next().getAction());

		d = dialog();
		assertEquals("Launch Through", shadowOf(d).getTitle());
		// Even with the box ticked and the negative button pressed, LaunchThroughSetting opens and
		// launchedthrough is saved as true.
		d.findViewById(R.id.checkBox1).performClick();
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(LaunchThroughSetting.class.getName(), next().getComponent().getClassName());
		assertTrue(settings.getBoolean("launchedthrough", false));
	}

	@Test
	public void keyboardNoticesOpenTheStoreOrTheSettings() throws Exception {
		// Permissions granted but notices not skipped and no keyboard installed: the first
		// dialog's positive button opens a store search by URI.
		GateWayConnect screen = start(true);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://search?q=Pioneer,CarKeyboard", next().getDataString());

		// ATOK 1.10.0 is newer than the 1.4.0 needed, but not enabled yet
		PackageInfo atok = new PackageInfo();
		atok.packageName = "com.justsystems.atokmobile.service";
		atok.versionName = "1.10.0";
		shadowOf(Host.app().getPackageManager()).installPackage(atok);
		ContentResolver resolver = Host.app().getContentResolver();
		// Another input method is both enabled and default, so the installed package is present
		// but not enabled.
		Settings.Secure.putString(resolver, Settings.Secure.ENABLED_INPUT_METHODS, "com.example.ime/.Ime");
		Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.ime/.Ime");
		// A fresh screen is started so that the input methods are checked again.
		screen = (GateWayConnect) Host.startLauncher();
		AlertDialog d = dialog();
		assertEquals(screen.getString(R.string.STR_01_01_04_ID_23), shadowOf(d).getMessage());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, next().getAction());
		assertNull("opened once", next());

		// The package is now enabled but still not the default. A different notice shows, and
		// after it the chain goes on to the line pop-up notice.
		Settings.Secure.putString(resolver, Settings.Secure.ENABLED_INPUT_METHODS,
				"com.example.ime/.Ime:com.justsystems.atokmobile.service/.Atok");
		screen = (GateWayConnect) Host.startLauncher();
		d = dialog();
		assertEquals(screen.getString(R.string.STR_01_01_04_ID_27), shadowOf(d).getMessage());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(screen.getString(R.string.STR_01_01_04_ID_58), text(dialog(), R.id.message_for_line_poup));
	}

	@Test
	public void settingsAndCompatibleAppsWithTheSimRegion() throws Exception {
		skipNotices();
		GateWayConnect screen = start(true);
		// Nothing is paired, so the Bluetooth guide is taken off the queue before the buttons are
		// tried.
		assertEquals(BTDialog.class.getName(), next().getComponent().getClassName());
		screen.findViewById(R.id.Setting).performClick();
		assertEquals(AppRadioSetting.class.getName(), next().getComponent().getClassName());

		TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		// With SIM country jp, tapping Compatible Apps stores JP, upper-cased, as the region and
		// sets region_flag and first_flag.
		shadowOf(telephony).setSimCountryIso("jp");
		screen.findViewById(R.id.CompatibleApps).performClick();
		Intent list = next();
		assertEquals(CategoryListLocal.class.getName(), list.getComponent().getClassName());
		assertEquals("JP", Recommend.getKeyValue(screen, "region_value"));
		assertTrue(Recommend.getKeyFlag(screen, "region_flag") && Recommend.getKeyFlag(screen, "first_flag"));
		assertEquals("JP", ApplicationInfomation.access().getRegion());
		// Coming back from the list with RESULT_CANCELED brings up the Bluetooth guide again,
		// since nothing is paired.
		shadowOf(screen).receiveResult(list, Activity.RESULT_CANCELED, null);
		assertEquals("back from the list: the Bluetooth guide", BTDialog.class.getName(), next().getComponent().getClassName());

		// An empty SIM country leaves the stored region JP as it was.
		shadowOf(telephony).setSimCountryIso("");
		screen.findViewById(R.id.CompatibleApps).performClick();
		assertEquals(CategoryListLocal.class.getName(), next().getComponent().getClassName());
		assertEquals("no SIM: the region stays", "JP", Recommend.getKeyValue(screen, "region_value"));
	}

	@Test
	public void hiddenDebugMenuAndExit() throws Exception {
		skipNotices();
		paired();
		GateWayConnect screen = start(true);
		// The hidden entry counts alternating taps of the two buttons. Five pairs followed by a
		// second tap of the first button in a row start nothing.
		View one = screen.findViewById(R.id.Btn_debug_01), two = screen.findViewById(R.id.Btn_debug_02);
		for (int i = 0; i < 5; i++) {
			one.performClick();
			two.performClick();
		}
		one.performClick();
		one.performClick(); // out of turn: counting starts over
		two.performClick();
		assertNull(next());
		// Six uninterrupted pairs then open App_Debug_MainMenu.
		for (int i = 0; i < 6; i++) {
			one.performClick();
			two.performClick();
		}
		assertEquals(App_Debug_MainMenu.class.getName(), next().getComponent().getClassName());

		// Back asks for confirmation, and the negative button keeps the screen open.
		back(screen);
		AlertDialog d = dialog();
		assertEquals(screen.getString(R.string.STR_01_01_01_ID_11), shadowOf(d).getMessage());
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(screen.isFinishing());
		back(screen);
		// The positive button exits; catching ExitCalled lets the test go on to check that the
		// screen finished and the kits stopped.
		try {
			click(dialog(), DialogInterface.BUTTON_POSITIVE);
			fail("the app exits");
		} catch (Host.ExitCalled e) {
			// System.exit, trapped by the host
		}
		assertTrue(screen.isFinishing());
		assertEquals("kits stopped", GateWayConnect.STATE_NONE, ExtDeviceServiceIF.getSppState());
	}

	// ---- helpers ----

	/** Program start as Host does it, the kits bound to the link services, then the LAUNCHER activity. */
	private static GateWayConnect start(boolean granted) {
		Host.prepare();
		// Host.prepare creates the services after the Application's kits bound them (no binder then):
		// the kits bind again, as they reach the services on a device.
		GateWayConnect.stopPioneerKit(Host.app());
		GateWayConnect.startPioneerKit(Host.app());
		Host.idle();
		// Granting is optional so that the notices test can start without permissions and see the
		// request dialog.
		if (granted)
			shadowOf(Host.app()).grantPermissions(PERMISSIONS);
		return (GateWayConnect) Host.startLauncher();
	}

	/** The notices were answered with "don't show again" before. */
	private static void skipNotices() {
		// The first write turns off the notice kept under PREFERENCES_VK_INSTALL. The two
		// setting_infos flags answer the line pop-up and launch-through notices.
		Host.app().getSharedPreferences(GateWayConnect.PREFERENCES_VK_INSTALL, Context.MODE_PRIVATE).edit()
				.putBoolean(GateWayConnect.PREFERENCES_VK_INSTALL_INFOSHOW, false).commit();
		Host.app().getSharedPreferences("setting_infos", Context.MODE_PRIVATE).edit()
				.putBoolean("LINE_POP_UP", true).putBoolean("launchedthrough", true).commit();
	}

	/** A head unit was paired before (what the service saves). */
	private static void paired() {
		Host.app().getSharedPreferences(ADDRESS_PREF, Context.MODE_PRIVATE).edit()
				.putString(ADDRESS_PREF, SppTestLink.ADDRESS).commit();
	}

	private static void adapter(int state) {
		// The shadow adapter changes state before the broadcast, so receivers that query the
		// adapter see the new state; idle then runs them.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
		Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		Host.idle();
	}

	/**
	 * A settings activity that the usage-access intent resolves to, so starting that intent has a
	 * target.
	 */
	private static ResolveInfo settingsApp() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.settings";
		info.activityInfo.name = "com.android.settings.UsageAccess";
		return info;
	}

	private static int icon(Activity screen, int id) {
		// Gives the resource id the ImageView's drawable was created from, so icons compare as
		// R.drawable ids.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The next activity the app asked for (the permission controller's request left out). */
	private static Intent next() {
		Intent next;
		// Permission requests are skipped so that they do not shift the order of what is checked;
		// null means nothing else was started.
		do {
			next = shadowOf(Host.app()).getNextStartedActivity();
		} while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
		return next;
	}

	private static AlertDialog dialog() {
		// getLatestDialog is the last dialog created; the assertion makes sure it is still showing
		// and not one already dismissed.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// idle lets the click's handlers run and the next dialog appear before the caller looks.
		Host.idle();
	}

	private static String text(AlertDialog d, int id) {
		return ((android.widget.TextView) d.findViewById(id)).getText().toString();
	}

	private static void back(Activity screen) {
		// onKeyDown is called directly, so the screen's own back handling runs without dispatch
		// through the window.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}
}
