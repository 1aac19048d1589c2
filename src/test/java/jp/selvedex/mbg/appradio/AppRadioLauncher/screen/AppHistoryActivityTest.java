/*
 * Drives the launcher home's history button and the recent-apps strip it opens, under Robolectric
 * with native graphics on an 800x480 landscape screen. Each test first seeds the saved history
 * through AppHistoryUtils. It then starts MainActivity through Host, taps the history button and
 * counts which of the five icon slots are visible. Setup puts the head unit in advanced mode,
 * stopped and parked, marks two start-up notices as answered, and installs one link-capable app so
 * that a history entry can name a real package. Launches are read from the shadow application's
 * queue of started activities, and the saved order is read back through a fresh AppHistoryUtils.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.BindedAppListActivity;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.appradio.recommend.Recommend;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The history button of the launcher home and the recent-apps strip it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppHistoryActivityTest {

	/**
	 * The ids of the strip's five icon slots. shown() counts only these, so no count above five
	 * can be seen.
	 */
	private static final int[] SLOTS = {R.id.app_history_icon1, R.id.app_history_icon2, R.id.app_history_icon3,
			R.id.app_history_icon4, R.id.app_history_icon5};

	@Before
	public void headUnitInAdvancedModeAndNoticesAnswered() {
		Host.prepare();
		Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"jp.selvedex.mbg.appradio.carkeyboard/.CarKeyboard");
		Host.advancedMode(8194);
		RequiredListener.Instance().onReceiveDriveStopping(true);
		RequiredListener.Instance().onReceiveParkingInfo(true);
		// LINE_POP_UP and launchedthrough set to true in setting_infos are the same two flags that
		// skipNotices in GateWayConnectTest writes to mark those notices answered.
		settings().edit().putBoolean("LINE_POP_UP", true).putBoolean("launchedthrough", true).commit();
		Recommend.setKeyFlag(Host.app(), "region_flag", true);
		// This is the only installed package here, so an entry such as com.example.gone names
		// nothing and counts as no longer valid.
		install("com.example.navi");
	}

	@Test
	public void historyButtonShowsTheFiveNewestAndLaunchesOne() throws Exception {
		// Six entries, oldest first. The history keeps five, so Calendar drops out and all five
		// slots fill.
		history("Calendar", "Photos", "Contacts", "com.example.navi", "Compatible Apps", "Maps");
		MainActivity main = start();
		AppHistoryActivity strip = open(main);
		assertEquals(5, shown(strip));

		// Newest first: Maps, Compatible Apps, then the installed app.
		strip.findViewById(R.id.app_history_icon3).performClick();
		Intent launched = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals("com.example.navi", launched.getComponent().getPackageName());
		assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Launching moves the entry to the newest end of the saved list: com.example.navi leaves
		// third place from the end and becomes last, and the other four keep their order.
		assertEquals(Arrays.asList("Photos", "Contacts", "Compatible Apps", "Maps", "com.example.navi"), saved());

		// After back, the looper is advanced 500 ms, the same wait open() gives the slide-in,
		// before isFinishing is checked.
		strip.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(strip.isFinishing());
	}

	@Test
	public void entriesNoLongerValidAreDroppedAndDrivingClosesTheStrip() throws Exception {
		// With only a package that is not installed in the history, the button starts disabled.
		history("com.example.gone");
		MainActivity main = start();
		assertFalse(main.findViewById(R.id.button_history).isEnabled());

		// Public mode hides the private built-ins; a removed app leaves while the strip is up.
		settings().edit().putBoolean("PUBLIC_MODE", true).commit();
		// Each history() call adds to what is already saved. With public mode on, only
		// com.example.navi fills a slot: Photos is hidden and com.example.gone has been dropped.
		history("Photos", "com.example.navi");
		main = start();
		AppHistoryActivity strip = open(main);
		assertEquals(1, shown(strip));
		// The package leaves the package manager before the broadcast, so anything that looks it
		// up while handling the broadcast finds it gone.
		shadowOf(Host.app().getPackageManager()).removePackage("com.example.navi");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.navi");
		assertEquals(0, shown(strip));
		// The saved list is empty afterwards, so Photos has left storage too, not only the screen.
		assertEquals(Arrays.asList(), saved());

		// Parking info turning false closes the strip with no idling needed.
		RequiredListener.Instance().onReceiveParkingInfo(false);
		assertTrue(strip.isFinishing());
	}

	private static MainActivity start() {
		// The cast holds because the intent names MainActivity.
		return (MainActivity) Host.start(new Intent(Host.app(), MainActivity.class));
	}

	/** Taps the history button and lets the strip slide in. */
	private static AppHistoryActivity open(MainActivity main) {
		View button = main.findViewById(R.id.button_history);
		// A disabled button would start nothing, and Host.follow would then have no activity to
		// return.
		assertTrue(button.isEnabled());
		button.performClick();
		Activity strip = Host.follow(main);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return (AppHistoryActivity) strip;
	}

	/**
	 * Slots for missing entries must be hidden, not removed, because findViewById is called on
	 * every id in SLOTS.
	 */
	private static int shown(Activity strip) {
		int n = 0;
		for (int id : SLOTS)
			if (strip.findViewById(id).getVisibility() == View.VISIBLE)
				n++;
		return n;
	}

	/**
	 * Each call loads the saved history before adding, so successive calls stack on what earlier
	 * calls and the app saved. AppHistoryUtilsTest shows that adding also saves.
	 */
	private static void history(String... names) {
		AppHistoryUtils history = new AppHistoryUtils();
		history.loadAppHistory();
		for (String name : names)
			history.addHistroyItem(name);
	}

	/**
	 * Reads through a new instance, so the result shows what was stored rather than any live
	 * instance's memory. It is copied so that later changes leave the returned list alone.
	 */
	private static List<String> saved() {
		AppHistoryUtils history = new AppHistoryUtils();
		history.loadAppHistory();
		return new ArrayList<String>(history.getHistoryNameList());
	}

	private static android.content.SharedPreferences settings() {
		// setting_infos is the preferences file that holds PUBLIC_MODE and the notice flags.
		return Host.app().getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
	}

	/** A launchable app asking for the head-unit link permission, as the compatible apps do. */
	private static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.requestedPermissions = new String[] {BindedAppListActivity.PERMISSION_AAM2_APPMODE};
		shadowOf(Host.app().getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// addIntentFilterForActivity declares a checked exception. It is rethrown unchecked so
		// that the @Before method needs no throws clause.
		try {
			shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(main, filter);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The system's package broadcast. Robolectric registers the manifest receivers without their
	 * data scheme, so they would miss it: they get it here as Android would hand it to them.
	 */
	private static void packageBroadcast(String action, String pkg) throws Exception {
		Intent intent = new Intent(action, Uri.fromParts("package", pkg, null));
		// The ordinary send reaches receivers registered at run time. The loop then makes a new
		// instance of each manifest receiver by class name and hands it the same intent.
		Host.app().sendBroadcast(intent);
		for (ResolveInfo receiver : Host.app().getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(Host.app(), intent);
		// Host.idle runs what the receivers posted before the caller counts slots.
		Host.idle();
	}
}
