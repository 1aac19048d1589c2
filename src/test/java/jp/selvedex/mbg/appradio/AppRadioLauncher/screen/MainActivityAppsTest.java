/*
 * Drives the launcher home the way a user would, with touch events sent at screen coordinates on
 * an 800x480 landscape layout with native graphics, and a parked head unit in advanced app mode.
 * install() adds apps to the shadow package manager, each with a launcher activity and one
 * requested permission. Apps asking for a link permission become tiles, and others do not. tiles()
 * reads the visible tile labels in order, and launches are read from the shadow application's
 * queue of started activities. Drags hold for a second, move in twenty steps, then draw frames by
 * hand so that animations end before the list is read.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.BindedAppListActivity;
import jp.selvedex.mbg.appradio.Photo.PhotoGroupActivity;
import jp.selvedex.mbg.appradio.calender.Days;
import jp.selvedex.mbg.appradio.contacts.ContactsListActivity;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbg.appradio.recommend.CategoryList;
import jp.selvedex.mbg.appradio.recommend.Recommend;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The launcher home with a head unit in advanced app mode: the paged app list, launching from its tiles and from
 * the favourites strip, and edit mode, all by touches on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainActivityAppsTest {

	/**
	 * Runtime permissions the built-in screens ask for; tests grant them all to get past the
	 * permission note.
	 */
	private static final String[] ALL_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
			Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * The y coordinate used for swipes and for drags within the tile row. In drags, y 412 is used
	 * for points in the favourites strip.
	 */
	private static final int ROW_Y = 216;

	@Test
	public void listShowsBuiltInsAndLinkAppsOnPagesAndLaunchesAnApp() {
		prepare();
		install("com.example.a", "Atlas", BindedAppListActivity.PERMISSION_AAM2_APPMODE);
		install("com.example.b", "Beat", BindedAppListActivity.PERMISSION_ADVANCED_APPMODE);
		install("com.example.c", "Cast", BindedAppListActivity.PERMISSION_AV_APP_CTRL_MODE);
		install("com.example.d", "Drive", BindedAppListActivity.PERMISSION_AAM2_APPMODE);
		// Plain asks only for INTERNET and gets no tile. Each of the three link permissions does
		// give one, in install order.
		install("com.example.plain", "Plain", "android.permission.INTERNET");
		Activity main = startMain();

		// the favourites (Compatible Apps, Maps, Contacts) are not in the list; five tiles a page
		assertEquals(Arrays.asList("Calendar", "Photos", "Atlas", "Beat", "Cast", "Drive"), tiles(main));
		// Six tiles at five a page put Drive alone on page 1, reached by a swipe from x 700 to x
		// 100.
		PageIndicatorView dots = main.findViewById(R.id.launcherpageview);
		assertEquals(0, dots.getCurrentPage());
		swipe(main, 700, 100);
		assertEquals(1, dots.getCurrentPage());

		tap(tile(main, "Drive"));
		Intent launch = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals("com.example.d", launch.getComponent().getPackageName());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Swiping the other way returns to page 0.
		swipe(main, 100, 700);
		assertEquals(0, dots.getCurrentPage());
	}

	@Test
	public void publicModeHidesPhotosContactsAndCalendarUntilItEnds() {
		prepare();
		// In public mode the list is empty and the strip drops to two favourites, which uses the
		// even strip layout; three favourites use the odd one.
		setting().edit().putBoolean("PUBLIC_MODE", true).commit();
		Activity main = startMain();
		assertEquals(Arrays.asList(), tiles(main));
		assertEquals(Arrays.asList("Compatible Apps", "Maps"), ((MainActivity) main).getFavAppUtils().getFavouriteNameList());
		assertEquals(View.VISIBLE, main.findViewById(R.id.favourite_icon_area_for_even).getVisibility());

		setting().edit().putBoolean("PUBLIC_MODE", false).commit();
		main = startMain();
		assertEquals(Arrays.asList("Calendar", "Photos"), tiles(main));
		assertEquals(Arrays.asList("Compatible Apps", "Maps", "Contacts"),
				((MainActivity) main).getFavAppUtils().getFavouriteNameList());
	}

	@Test
	public void eachBuiltInTileOpensItsScreen() {
		prepare();
		shadowOf(Host.app()).grantPermissions(ALL_PERMISSIONS);
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("jp");
		// All default favourites are deleted first, so Compatible Apps, Maps and Contacts appear
		// as tiles too, five in all. The loop runs over a copy because deleting from the live list
		// it hands out while iterating that same list would throw ConcurrentModificationException.
		FavouriteAppUtils favourites = new FavouriteAppUtils();
		favourites.setDefaultFavouriteApp();
		favourites.loadFavouriteApp();
		for (String name : new ArrayList<String>(favourites.getFavouriteNameList()))
			favourites.deleteFavouriteItem(name);
		Activity main = startMain();
		assertEquals(5, tiles(main).size());

		assertEquals(CategoryList.class.getName(), launch(main, "Compatible Apps"));
		// With SIM country jp, opening Compatible Apps stores JP as the region.
		assertEquals("JP", Recommend.getKeyValue(main, "region_value"));
		assertEquals(AndroidStyleMainMapActivity.class.getName(), launch(main, "Maps"));
		assertEquals(ContactsListActivity.class.getName(), launch(main, "Contacts"));
		assertEquals(Days.class.getName(), launch(main, "Calendar"));
		assertEquals(PhotoGroupActivity.class.getName(), launch(main, "Photos"));
	}

	@Test
	public void drivingOrAMissingPermissionKeepsTheScreenClosed() {
		prepare();
		Activity main = startMain();

		// the head unit reports the car moving: the tile shows the driving caution instead
		shadowOf(Host.app()).grantPermissions(ALL_PERMISSIONS);
		RequiredListener.Instance().onReceiveParkingInfo(false);
		tap(tile(main, "Calendar"));
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		// The caution is shown by dialog id, so it is read from the shadow activity.
		assertEquals(Integer.valueOf(MainActivity.DIALOG_CONFIRM_DRIVING_CAUTION), shadowOf(main).getLastShownDialogId());
		RequiredListener.Instance().onReceiveParkingInfo(true);

		// parked, but without the calendar permission: a note, and the tile answers again
		shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_CALENDAR);
		tap(tile(main, "Calendar"));
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		assertEquals(main.getString(R.string.STR_01_01_01_ID_53),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_CALENDAR);
		// With the permission granted again, the same tile opens its screen. launch() also pauses
		// and resumes the home.
		assertEquals(Days.class.getName(), launch(main, "Calendar"));
	}

	@Test
	public void favouritesStripShowsTheDefaultsAndLaunchesThem() {
		prepare();
		shadowOf(Host.app()).grantPermissions(ALL_PERMISSIONS);
		Recommend.setKeyFlag(Host.app(), "region_flag", true);
		Activity main = startMain();
		View strip = main.findViewById(R.id.favourite_icon_area_for_odd);
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.favourite_icon_area_for_even).getVisibility());

		tap(strip.findViewById(R.id.favourite_icon1));
		assertEquals(CategoryList.class.getName(), startedClass());
		tap(strip.findViewById(R.id.favourite_icon2));
		assertEquals(AndroidStyleMainMapActivity.class.getName(), startedClass());
		tap(strip.findViewById(R.id.favourite_icon3));
		assertEquals(ContactsListActivity.class.getName(), startedClass());
	}

	@Test
	public void editModeReordersAndMovesFavouritesAndDoneSaves() {
		prepare();
		install("com.example.nav", "Nav", BindedAppListActivity.PERMISSION_AAM2_APPMODE);
		install("com.example.music", "Music", BindedAppListActivity.PERMISSION_ADVANCED_APPMODE);
		Activity main = startMain();
		assertEquals(Arrays.asList("Calendar", "Photos", "Nav", "Music"), tiles(main));

		startEdit(main);
		drag(main, 80, ROW_Y, 440, ROW_Y); // Calendar behind Nav
		drag(main, 400, 412, 720, ROW_Y); // Maps out of the strip, behind Music
		drag(main, 240, ROW_Y, 400, 412); // Nav into the strip
		// Calendar is now behind Nav, Maps has joined the list behind Music, and Nav has left the
		// list for the strip, taking Maps's second place there.
		assertEquals(Arrays.asList("Photos", "Calendar", "Music", "Maps"), tiles(main));
		tap(main.findViewById(R.id.button_done));
		// Done saves the order on screen; getPackageNames returns exactly the four visible tiles
		// in the same order.
		assertEquals(Arrays.asList("Photos", "Calendar", "Music", "Maps"), Arrays.asList(AppManager.getPackageNames(main)));

		// the next start keeps the saved order and strip; a newly installed app joins at the end
		install("com.example.radio", "Radio", BindedAppListActivity.PERMISSION_AAM2_APPMODE);
		main = startMain();
		assertEquals(Arrays.asList("Photos", "Calendar", "Music", "Maps", "Radio"), tiles(main));
		MainActivity home = (MainActivity) main;
		assertEquals(Arrays.asList("Compatible Apps", "com.example.nav", "Contacts"),
				home.getFavAppUtils().getFavouriteNameList());
		// The second favourite slot now launches Nav's package.
		tap(main.findViewById(R.id.favourite_icon_area_for_odd).findViewById(R.id.favourite_icon2));
		assertEquals("com.example.nav", shadowOf(Host.app()).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void backLeavesEditModeWithTheLayoutAsBefore() {
		prepare();
		install("com.example.nav", "Nav", BindedAppListActivity.PERMISSION_AAM2_APPMODE);
		Activity main = startMain();
		startEdit(main);
		drag(main, 80, ROW_Y, 440, ROW_Y);
		drag(main, 400, 412, 560, ROW_Y);
		assertEquals(Arrays.asList("Photos", "Nav", "Calendar", "Maps"), tiles(main));
		assertEquals(Arrays.asList("Compatible Apps", "Contacts"), ((MainActivity) main).getFavAppUtils().getFavouriteNameList());

		// Back during edit mode discards both drags. The list, the saved order and the strip
		// return to what they were, and the menu button shows again.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
		assertEquals(Arrays.asList("Calendar", "Photos", "Nav"), tiles(main));
		assertEquals(Arrays.asList("Calendar", "Photos", "Nav"), Arrays.asList(AppManager.getPackageNames(main)));
		assertEquals(Arrays.asList("Compatible Apps", "Maps", "Contacts"), ((MainActivity) main).getFavAppUtils().getFavouriteNameList());
		assertEquals(View.VISIBLE, main.findViewById(R.id.favourite_icon_area_for_odd).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonMenu).getVisibility());
	}

	@Test
	public void theCompatibleAppsListHidesEntriesInvalidForTheHeadUnitAndRanksListedApps() {
		new File(Host.CONTENT, "AppList.xml").delete(); // the shipped list: Photos and Weather invalid for 0x2003
		prepare(0x2003);
		install("com.example.atlas", "Atlas", BindedAppListActivity.PERMISSION_AAM2_APPMODE);
		install("com.example.weather", "Weather", BindedAppListActivity.PERMISSION_AAM2_APPMODE);
		install("com.example.carnavi", "Car Navi", BindedAppListActivity.PERMISSION_AAM2_APPMODE);
		// All three apps ask for a link permission, yet Weather and Photos get no tile and Car
		// Navi is ranked before Atlas, following the list shipped for this model.
		assertEquals(Arrays.asList("Calendar", "Car Navi", "Atlas"), tiles(startMain()));
	}

	private static void prepare() {
		// The model used by every test except the last one.
		prepare(8194);
	}

	/** The host with a head unit of the given model in advanced app mode, parked. */
	private static void prepare(int model) {
		Host.prepare();
		Host.advancedMode(model);
		RequiredListener.Instance().onReceiveDriveStopping(true);
	}

	private static Activity startMain() {
		return Host.startHome();
	}

	private static android.content.SharedPreferences setting() {
		return Host.app().getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
	}

	/** An installed app with a launcher activity that asks for the given permission. */
	private static void install(String pkg, String label, String permission) {
		ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// This one requested permission decides whether the app becomes a tile.
		info.requestedPermissions = new String[] {permission};
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN/LAUNCHER filter makes the app launchable, so a tap on its tile has a component
		// to start.
		pm.addIntentFilterForActivity(main, filter);
	}

	/** The labels of the list's visible tiles, in order. */
	private static List<String> tiles(Activity main) {
		ViewGroup scroll = main.findViewById(R.id.scrollLayout);
		List<String> names = new ArrayList<String>();
		// Only visible children count, as the layout also holds hidden ones; each label comes from
		// the tile's SmallText view.
		for (int i = 0; i < scroll.getChildCount(); i++)
			if (scroll.getChildAt(i).getVisibility() == View.VISIBLE)
				names.add(((TextView) scroll.getChildAt(i).findViewById(R.id.SmallText)).getText().toString());
		return names;
	}

	private static View tile(Activity main, String name) {
		ViewGroup scroll = main.findViewById(R.id.scrollLayout);
		// Finds the tile by where its label sits in tiles().
		return scroll.getChildAt(tiles(main).indexOf(name));
	}

	/** Taps the tile, gives the class of the screen it started, and comes back to the launcher. */
	private static String launch(Activity main, String name) {
		tap(tile(main, name));
		String started = startedClass();
		// Pausing and resuming stand in for leaving the home and coming back, so each launch
		// starts from a resumed home; idle runs what resume posts.
		Instrumentation instrumentation = new Instrumentation();
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		Host.idle();
		return started;
	}

	private static String startedClass() {
		return shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName();
	}

	private static void startEdit(Activity main) {
		tap(main.findViewById(R.id.buttonMenu));
		// The menu is a PopupWindow, taken from the shadow application as the latest one. Its
		// linearLayout1 starts edit mode.
		PopupWindow menu = shadowOf(Host.app()).getLatestPopupWindow();
		tap(menu.getContentView().findViewById(R.id.linearLayout1));
		assertTrue(((ScrollLayoutlauncher) main.findViewById(R.id.scrollLayout)).getEditStatus());
	}

	private static void tap(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Taps the view's centre in window coordinates and sends the events to the root so the
		// full touch dispatch runs. The 50 ms between down and up stays well below the platform's
		// long-press timeout.
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
	}

	private static void swipe(Activity main, float fromX, float toX) {
		// A swipe has no hold, so it scrolls the pages instead of starting a drag.
		move(main, fromX, ROW_Y, toX, ROW_Y, 0);
	}

	/** Long press, then a move to the target and release. */
	private static void drag(Activity main, float x0, float y0, float x1, float y1) {
		move(main, x0, y0, x1, y1, 1000);
	}

	private static void move(Activity main, float x0, float y0, float x1, float y1, long holdMs) {
		View root = main.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// The hold lets a long press fire before any move: 1000 ms for a drag, none for a swipe.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		// Twenty equal steps 20 ms apart. For example, from x 80 to x 440 the finger moves 18 px a
		// step.
		for (int i = 1; i <= 20; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
		// frames drawn by hand: the page snap and the drop animations run as the views draw
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Sixty frames 25 ms apart, 1.5 s in all, so the snap and drop animations finish before
		// the caller reads the tiles.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			root.draw(canvas);
		}
	}
}
