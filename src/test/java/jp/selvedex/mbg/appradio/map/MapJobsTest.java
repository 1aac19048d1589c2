/*
 * Drives the map screen end to end under Robolectric. Each test opens it through MapRun.openMap
 * with the phone's GPS (0) or the head unit (1) as the location source. It then acts through
 * clicks, touch events, dialogs and listener callbacks, and checks the map's centre, zoom, drawn
 * colour, pins, bubble and dialogs. One map service server serves the whole class, and its base
 * URL sits in a system property that the search-error test changes and puts back. After each test
 * MapRun.done closes any open map and clears the unit's fix, so no test sees another's map.
 */
package jp.selvedex.mbg.appradio.map;

import static jp.selvedex.mbg.appradio.map.MapRun.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.appradio.map.route.MapRouteDirection;
import jp.selvedex.mbg.appradio.map.search.MapWebService;
import jp.selvedex.mbg.appradio.map.view.PinBubbleView;
import jp.selvedex.mbg.appradio.mapservice.MapServiceStandIn;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/**
 * The map from MainActivity's Maps tile: position (phone GPS or the head unit's), follow, zoom, map
 * type and the state kept between visits; search by text, voice and recents; long press; driving.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = MapRun.GeocoderBackend.class)
public class MapJobsTest {
	/**
	 * Shared by every test of the class: started once before the first and stopped after the last.
	 */
	private static MapServiceStandIn server;

	@BeforeClass
	public static void startService() throws Exception {
		server = MapServiceTesting.start();
	}

	@AfterClass
	public static void stopService() {
		MapServiceTesting.stop(server);
	}

	@After
	public void leave() {
		MapRun.done();
	}

	/**
	 * Builds a GPS fix at the given point with accuracy 10, stamped with both the wall clock and
	 * elapsed realtime at the moment of the call so it reads as a current fix.
	 */
	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/**
	 * Asks the map's projection which point lies under the view's middle pixel and turns the E6
	 * integers into degrees, e.g. 35681236 becomes 35.681236; the tests compare with a 1e-3
	 * tolerance since the answer is only as fine as one pixel.
	 */
	private static double[] centre(AndroidStyleMainMapActivity map) {
		GeoPoint c = map.mapView.getProjection().fromPixels(map.mapView.getWidth() / 2, map.mapView.getHeight() / 2);
		return new double[] {c.getLatitudeE6() / 1e6, c.getLongitudeE6() / 1e6};
	}

	/** The colour the map view shows in its corner. */
	private static int pixel(AndroidStyleMainMapActivity map) {
		// Draws the whole view into an offscreen bitmap, which gives real pixels only because the
		// class runs in native graphics mode, and samples the pixel at (1,1).
		Bitmap b = Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888);
		map.mapView.draw(new Canvas(b));
		return b.getPixel(1, 1);
	}

	/**
	 * A 100-pixel leftward drag from (400,240) over 100 ms, which the map takes as the user moving
	 * it; Host.idle then runs whatever the gesture posted.
	 */
	private static void drag(AndroidStyleMainMapActivity map) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 240, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 240, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 240, 0));
		Host.idle();
	}

	/**
	 * A last known fix set before opening is where the new map centres, at zoom 17.
	 */
	@Test
	public void phoneGpsCentresFollowsZoomsSwitchesTypeAndIsRestored() throws Exception {
		LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.681236, 139.767125));
		AndroidStyleMainMapActivity map = MapRun.openMap(0);
		assertEquals(35.681236, centre(map)[0], 1e-3);
		assertEquals(17, map.mapView.getZoomLevel());

		// While following, each new fix re-centres the map and the my-location button stays
		// disabled.
		shadowOf(lm).simulateLocation(fix(35.69, 139.70));
		Host.idle();
		assertEquals(139.70, centre(map)[1], 1e-3);
		Button myLocation = map.findViewById(R.id.buttonCurrentLoc);
		assertFalse(myLocation.isEnabled());
		// Dragging stops following and enables the button.
		drag(map);
		assertTrue(myLocation.isEnabled());
		// Runs the clock 100 seconds first, so the next check shows following stays off even after
		// any delayed posts have run.
		later(100000);
		shadowOf(lm).simulateLocation(fix(35.70, 139.60));
		Host.idle();
		assertTrue(Math.abs(centre(map)[1] - 139.60) > 1e-3);
		// Tapping the button resumes following and jumps to the newest fix.
		myLocation.performClick();
		assertEquals(139.60, centre(map)[1], 1e-3);

		// Zoom goes 17 + 1 + 1 - 1 = 18.
		map.findViewById(R.id.buttonZoomIn).performClick();
		map.findViewById(R.id.buttonZoomIn).performClick();
		map.findViewById(R.id.buttonZoomOut).performClick();
		assertEquals(18, map.mapView.getZoomLevel());

		// The map-type chooser is checked by the colour drawn in the corner after picking item 1
		// and then item 0.
		map.findViewById(R.id.buttonMapMode).performClick();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(types).clickOnItem(1);
		assertEquals(Color.rgb(0x2E, 0x3B, 0x2C), pixel(map));
		map.findViewById(R.id.buttonMapMode).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Color.rgb(0xF2, 0xEF, 0xE9), pixel(map));
		MapRun.menu(map, "Destination");

		// The map is destroyed and the last known fix removed, so the reopened map can take zoom
		// 18 and centre 139.60 only from state it kept when it was left.
		MapRun.leaveMap();
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		map = MapRun.openMap(0);
		assertEquals(18, map.mapView.getZoomLevel());
		assertEquals(139.60, centre(map)[1], 1e-3);
		// The Destination panel opened before leaving comes back with the map; Clear empties the
		// route but leaves the panel up.
		MapRun.menu(map, "Clear");
		assertTrue(map.findViewById(R.id.relativeLayoutDirection).isShown());
	}

	/**
	 * With locationDevice 1 the map follows fixes the head unit hands to RequiredListener.
	 */
	@Test
	public void headUnitFixesCentreTheMapWhileFollowing() throws Exception {
		AndroidStyleMainMapActivity map = MapRun.openMap(1);
		Button myLocation = map.findViewById(R.id.buttonCurrentLoc);
		// Before the unit has sent any fix, asking for the current location only shows a toast.
		myLocation.performClick();
		Host.idle();
		assertEquals("Could not get the current location.", ShadowToast.getTextOfLatestToast());

		RequiredListener.Instance().onReceiveLocationInfo(MapRun.unitFix(35.658581, 139.745433));
		assertEquals(139.745433, centre(map)[1], 1e-3);
		// After a drag the next unit fix no longer moves the map; the button brings it there and
		// is disabled again while following.
		drag(map);
		RequiredListener.Instance().onReceiveLocationInfo(MapRun.unitFix(35.465798, 139.622314));
		assertTrue(Math.abs(centre(map)[1] - 139.622314) > 1e-3);
		myLocation.performClick();
		assertEquals(139.622314, centre(map)[1], 1e-3);
		assertFalse(myLocation.isEnabled());
	}

	@Test
	public void searchByTextVoiceAndRecentsShowsPinsBubbleAndList() throws Exception {
		final AndroidStyleMainMapActivity map = MapRun.openMap(0);
		// Tapping the search hint is what shows the search box.
		assertTrue(map.findViewById(R.id.textView1).isShown());
		map.findViewById(R.id.textView1).performClick();
		assertTrue(map.findViewById(R.id.EditTextSearch).isShown());
		MapRun.search(map, "station");
		// The search reaches the server off the main thread, so the test polls for up to 10
		// seconds until five pins are drawn.
		MapRun.waitFor(() -> MapRun.pins(map) == 5);
		assertEquals("Tokyo Station", MapRun.bubble(map));

		// The result list and the info page are started by intent, and MapRun.follow starts them;
		// the info page here is for the row at position 4.
		map.findViewById(R.id.buttonSearchList).performClick();
		Activity list = MapRun.follow();
		assertTrue(Host.texts(list).containsAll(Arrays.asList("Tokyo Station", "Osaka Station")));
		ListView rows = list.findViewById(R.id.map_search_list_view);
		rows.performItemClick(rows.getChildAt(4), 4, 4);
		Activity info = MapRun.follow();
		assertTrue(Host.texts(info).containsAll(Arrays.asList("Osaka Station", "Umeda 3-chome, Kita, Osaka")));

		map.findViewById(R.id.textView1).performClick();
		// Two image buttons in the search box start voice input; the shadow recognizer then
		// delivers "tower" as the heard result.
		map.findViewById(R.id.voice_main_map_edittextsearch_image_button_error).performClick();
		map.findViewById(R.id.voice_main_map_edittextsearch_image_button_show).performClick();
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("tower")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		MapRun.waitFor(() -> MapRun.pins(map) == 1);
		assertEquals("Tokyo Tower", MapRun.bubble(map));

		map.findViewById(R.id.textView1).performClick();
		map.findViewById(R.id.voice_main_map_edittextsearch_image_button_error).performClick();
		// The suggestions list holds both earlier queries; row 1 being "station" means the later
		// query, "tower", is listed first.
		ListView recents = map.findViewById(R.id.Suggestions_List);
		assertEquals(2, recents.getAdapter().getCount());
		View row = recents.getAdapter().getView(1, null, recents);
		assertEquals("station", ((TextView) row.findViewById(R.id.value)).getText().toString());
		// Picking a recent query runs that search again and draws its five pins.
		recents.performItemClick(row, 1, 1);
		MapRun.waitFor(() -> MapRun.pins(map) == 5);
	}

	/**
	 * An unknown place and an unreachable service end in the same "no results" dialog.
	 */
	@Test
	public void noPlaceOrNoServiceShowsTheSearchError() throws Exception {
		AndroidStyleMainMapActivity map = MapRun.openMap(0);
		map.findViewById(R.id.textView1).performClick();
		MapRun.search(map, "Atlantis");
		MapRun.waitFor(() -> "No results were found.".equals(MapRun.dialogText()));
		ShadowDialog.getLatestDialog().dismiss();
		// Nothing listens on port 1 of the loopback address, so the connection fails; the finally
		// puts back the server URL so the tests after this one still reach it.
		System.setProperty(MapWebService.BASE_URL_PROPERTY, "http://127.0.0.1:1");
		try {
			MapRun.search(map, "station");
			MapRun.waitFor(() -> "No results were found.".equals(MapRun.dialogText()));
		} finally {
			System.setProperty(MapWebService.BASE_URL_PROPERTY, server.getBaseUrl());
		}
		// Neither failure leaves a pin on the map.
		assertEquals(0, MapRun.pins(map));
	}

	@Test
	public void longPressNamesThePointAndItsPageRoutesThere() throws Exception {
		LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.681236, 139.767125));
		final AndroidStyleMainMapActivity map = MapRun.openMap(0);
		int[] at = new int[2];
		// The decor view takes window coordinates, so the map's window offset is added to its
		// centre.
		map.mapView.getLocationInWindow(at);
		float x = at[0] + map.mapView.getWidth() / 2f, y = at[1] + map.mapView.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		map.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Letting 1000 ms pass between down and up exceeds the long-press timeout; the pressed
		// point is then named through the geocoder shadow.
		later(1000);
		map.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		MapRun.waitFor(() -> "Marunouchi 1-chome, Chiyoda, Tokyo".equals(MapRun.bubble(map)));

		// Finds the pin bubble among the map view's children; its first child opens the point's
		// info page.
		PinBubbleView bubble = null;
		for (int i = 0; i < map.mapView.getChildCount(); i++)
			if (map.mapView.getChildAt(i) instanceof PinBubbleView)
				bubble = (PinBubbleView) map.mapView.getChildAt(i);
		bubble.getChildAt(0).performClick();
		Activity info = MapRun.follow();
		assertTrue(Host.texts(info).contains("Marunouchi 1-chome, Chiyoda, Tokyo"));
		info.findViewById(R.id.map_info_dir).performClick();
		// Directions from the info page bring back the same map, with the point already in the
		// destination box.
		assertTrue(map == MapRun.follow());
		assertTrue(map.findViewById(R.id.relativeLayoutDirection).isShown());
		assertEquals("Marunouchi 1-chome, Chiyoda, Tokyo", ((EditText) map.findViewById(R.id.editTextEnd)).getText().toString());
		((EditText) map.findViewById(R.id.editTextStart)).setText("Shinjuku");
		map.findViewById(R.id.buttonGetRoute).performClick();
		MapRun.waitFor(() -> map.findViewById(R.id.routeOverview).isShown());
		// The route's end goes out as the point's "lat,lng" text rather than its name, within 1e-4
		// of the fix the map centred on.
		String[] end = MapRouteDirection.getRouteList().get(0).getEnd_address().split(",");
		assertEquals(35.681236, Double.parseDouble(end[0]), 1e-4);
		assertEquals(139.767125, Double.parseDouble(end[1]), 1e-4);
	}

	/**
	 * Parking info false means driving: a caution dialog covers the map, Back doesn't close it,
	 * and parking does.
	 */
	@Test
	public void drivingBlocksTheMapUntilParked() throws Exception {
		AndroidStyleMainMapActivity map = MapRun.openMap(0);
		RequiredListener.Instance().onReceiveParkingInfo(false);
		assertEquals("For your safety, the map cannot be used while driving.", MapRun.dialogText());
		AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
		caution.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(caution.isShowing());
		RequiredListener.Instance().onReceiveParkingInfo(true);
		assertFalse(caution.isShowing());

		RequiredListener.Instance().onReceiveParkingInfo(false);
		// The dialog's positive button sends the user back to MainActivity, read from the next
		// activity the map started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(MainActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}
}
