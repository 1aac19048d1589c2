package jp.selvedex.mbg.appradio.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import com.google.android.maps.Overlay;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.appradio.map.search.MapWebService;
import jp.selvedex.mbg.appradio.map.view.PinBubbleView;
import jp.selvedex.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.selvedex.mbg.pioneerkit.ExtLocation;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtDeviceSpecInfoIner;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtLocationInfo;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test wiring for the map's jobs: the program started as Host does it, the head unit in advanced
 * mode as its kit reports it (locationDevice 0: the phone's GPS, 1: the unit's), MainActivity's
 * Maps tile tapped, and the screens the app asks for started; an app screen asked for while it
 * already runs is brought back (the map's REORDER_TO_FRONT) rather than made twice.
 */
final class MapRun {

	static ActivityController<AndroidStyleMainMapActivity> mapController;

	private MapRun() {
	}

	/**
	 * From the program's start to the map, through MainActivity's Maps tile. The kit's advanced-mode
	 * call stands for the linked head unit: the launcher does not get the service's kit callbacks
	 * in this host yet (Steps 9/10), so the test gives it what the kit would.
	 */
	static AndroidStyleMainMapActivity openMap(int locationDevice) throws Exception {
		shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
		Host.prepare();
		Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"jp.selvedex.mbg.appradio.carkeyboard/.CarKeyboard");
		ExtDeviceSpecInfoIner spec = new ExtDeviceSpecInfoIner();
		spec.setExtDeviceID(8194);
		spec.setLocationDevice(locationDevice);
		RequiredListener.Instance().onStartAdvancedAppMode(new ExtDeviceSpecInfo(spec));
		MainActivity main = (MainActivity) Host.start(new Intent(Host.app(), MainActivity.class));
		mapsTile(main).performClick();
		return (AndroidStyleMainMapActivity) follow();
	}

	/** The Maps tile of MainActivity's favourites strip (where it is on a first start). */
	static View mapsTile(MainActivity main) throws Exception {
		List<?> names = (List<?>) field(main, "mFavouriteAppNameList");
		int[] ids = (int[]) field(main, "mFavAppIconViewId");
		int slot = names.size() == 1 ? 1 : names.indexOf("Maps");
		return ((View) field(main, "mFavAppIconArea")).findViewById(ids[slot]);
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Starts the app's own screens asked for since the last call, in order, and returns the last
	 * one; a map asked for while one is alive is the same map brought forward.
	 */
	@SuppressWarnings("unchecked")
	static Activity follow() throws Exception {
		Activity last = null;
		Intent next;
		while ((next = shadowOf(Host.app()).getNextStartedActivity()) != null) {
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(Host.app().getPackageName()))
				continue;
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			if (cls == AndroidStyleMainMapActivity.class && AndroidStyleMainMapActivity.getInstance() != null) {
				last = AndroidStyleMainMapActivity.getInstance();
			} else if (cls == AndroidStyleMainMapActivity.class) {
				mapController = Robolectric.buildActivity(AndroidStyleMainMapActivity.class, next).setup();
				last = mapController.get();
			} else {
				last = Host.start(next);
			}
			Host.idle();
		}
		return last;
	}

	/** The map left (paused and destroyed), as Back or Home would leave it. */
	static void leaveMap() {
		mapController.pause().stop().destroy();
		mapController = null;
		Host.idle();
	}

	/**
	 * After a test: the map still open is left and the unit's last fix dropped (Robolectric keeps
	 * the app's statics between the tests of a class), so the next test's map starts alone.
	 */
	static void done() {
		if (mapController != null)
			leaveMap();
		RequiredListener.Instance().onReceiveLocationInfo(null);
	}

	/** Types into the search box and presses the keyboard's search key. */
	static void search(AndroidStyleMainMapActivity map, String text) throws Exception {
		EditText box = map.findViewById(R.id.EditTextSearch);
		box.setText(text);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The pins drawn on the map (search results, a route's start and goal). */
	static int pins(AndroidStyleMainMapActivity map) {
		int n = 0;
		for (Overlay o : map.mapView.getOverlays())
			if (o instanceof MapPinOverlay)
				n += ((MapPinOverlay) o).size();
		return n;
	}

	/** The title of the pin bubble shown, or null. */
	static String bubble(AndroidStyleMainMapActivity map) {
		for (int i = 0; i < map.mapView.getChildCount(); i++)
			if (map.mapView.getChildAt(i) instanceof PinBubbleView && map.mapView.getChildAt(i).getVisibility() == View.VISIBLE)
				return ((TextView) map.mapView.getChildAt(i).findViewById(R.id.bubble_title)).getText().toString();
		return null;
	}

	/** Taps the button and picks the item of the chooser it opens (start, goal, drop pin). */
	static void choose(AndroidStyleMainMapActivity map, int button, String item) {
		map.findViewById(button).performClick();
		Host.idle();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = chooser.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(item)) {
				shadowOf(chooser).clickOnItem(i);
				Host.idle();
				return;
			}
		throw new AssertionError("no " + item + " in the chooser");
	}

	/** Opens the activity's options menu and picks the item with this title, as the user does. */
	static void menu(Activity activity, String title) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onOptionsItemSelected(menu.getItem(i));
				Host.idle();
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** Lets the clock run: delayed posts and the long-press timeout. */
	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		assertTrue("condition not met", Host.waitUntil(condition, 10000));
	}

	/** The message of the dialog showing last, or null. */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return null;
		TextView message = d.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** A location fix as the head unit's kit hands it to the launcher. */
	static ExtLocation unitFix(double lat, double lng) {
		ExtLocationInfo info = new ExtLocationInfo();
		info.latitude = lat;
		info.longitude = lng;
		info.hasAccuracy = true;
		info.accuracy = 10;
		return new ExtLocation(info);
	}

	/**
	 * The phone's geocoder backend (the platform geocoder asks a network service): reverse lookups
	 * go to the map web service at appradio.map.baseUrl, the stand-in in tests.
	 */
	@Implements(Geocoder.class)
	public static class GeocoderBackend {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) throws java.io.IOException {
			String url = MapWebService.url("/maps/api/geocode/json", "latlng=" + lat + "," + lng);
			try {
				JSONObject reply = new JSONObject(MapWebService.read(MapWebService.open(url).getInputStream()));
				JSONArray results = reply.optJSONArray("results");
				List<Address> list = new ArrayList<Address>();
				for (int i = 0; results != null && i < results.length() && i < max; i++) {
					Address a = new Address(Locale.getDefault());
					a.setAddressLine(0, results.getJSONObject(i).getString("formatted_address"));
					list.add(a);
				}
				return list;
			} catch (org.json.JSONException e) {
				return Collections.emptyList();
			}
		}
	}
}
