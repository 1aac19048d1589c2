/*
 * Tests the map's directions panel. Each test opens the map through MapRun and opens the
 * Destination panel from the options menu. It fills the start and end by typing, by the current
 * location or by a contact, then asks the map service server for a route. It checks the result
 * through the overview text, the pins drawn, the step list screen, the guidance bar and
 * MapRouteDirection's static route list. The server runs once for the class, and MapRun.done
 * closes the map after each test.
 */
package jp.selvedex.mbg.appradio.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import jp.selvedex.mbg.appradio.contacts.ContactsListActivity;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.appradio.map.route.MapRouteDirection;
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
import org.robolectric.shadows.ShadowToast;

/** Directions on the map: the ends, the route drawn and listed, step-by-step guidance, clearing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = MapRun.GeocoderBackend.class)
public class MapRouteJobsTest {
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
	 * Reads a view's text by id; the view must be a TextView on that screen.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void typedRouteIsDrawnListedGuidedAndCleared() throws Exception {
		final AndroidStyleMainMapActivity map = MapRun.openMap(0);
		MapRun.menu(map, "Destination");
		assertTrue(map.findViewById(R.id.relativeLayoutDirection).isShown());
		((EditText) map.findViewById(R.id.editTextStart)).setText("Tokyo Station");
		((EditText) map.findViewById(R.id.editTextEnd)).setText("Yokohama");
		// The route lookup runs in the background; the overview appearing marks it done, and the
		// route draws two pins, one at each end.
		map.findViewById(R.id.buttonGetRoute).performClick();
		MapRun.waitFor(() -> map.findViewById(R.id.routeOverview).isShown());
		assertTrue(text(map, R.id.direction_overview).startsWith("Straight way"));
		assertEquals(2, MapRun.pins(map));

		// The step list shows the start address, steps numbered 1 to 3 and the end address.
		map.findViewById(R.id.buttonList).performClick();
		Activity steps = MapRun.follow();
		assertTrue(Host.texts(steps).containsAll(Arrays.asList("Marunouchi 1-chome, Chiyoda, Tokyo", "1",
				"Head southwest", "2", "3", "Arrive at Yokohama Station", "Takashima 2-chome, Nishi, Yokohama")));
		// Back on the map in the overview brings the list forward and keeps the map
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(map.isFinishing());
		// getNextStartedActivity takes the list's intent off the queue here, so follow() below
		// returns only what the row click starts.
		assertEquals(MapRouteListActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		ListView rows = steps.findViewById(R.id.map_route_list_view);
		// Picking a row brings the map forward in guidance mode at the counter shown.
		rows.performItemClick(rows.getChildAt(3), 3, 3);
		assertTrue(map == MapRun.follow());
		assertEquals("2 of 3", text(map, R.id.textViewRouteCount));
		map.findViewById(R.id.nextGp).performClick();
		assertEquals("3 of 3", text(map, R.id.textViewRouteCount));
		assertEquals("Arrive at Yokohama Station", text(map, R.id.textViewRouteInfo));
		// Next past the last step shows the end address and disables Next; Previous goes back to
		// step 3 of 3.
		map.findViewById(R.id.nextGp).performClick();
		assertEquals("Takashima 2-chome, Nishi, Yokohama", text(map, R.id.direction_Guide));
		assertFalse(map.findViewById(R.id.nextGp).isEnabled());
		map.findViewById(R.id.preGp).performClick();
		assertEquals("3 of 3", text(map, R.id.textViewRouteCount));

		// Clear removes both pins and the guidance bar but leaves the directions panel open for a
		// new route.
		MapRun.menu(map, "Clear");
		assertEquals(0, MapRun.pins(map));
		assertFalse(map.findViewById(R.id.RelativeLayoutGuideInfo).isShown());
		assertTrue(map.findViewById(R.id.relativeLayoutDirection).isShown());
	}

	@Test
	public void endsFromCurrentLocationAndContactsKeepTheirPlacesWhenSwapped() throws Exception {
		LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		final AndroidStyleMainMapActivity map = MapRun.openMap(0);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.681236);
		here.setLongitude(139.767125);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The simulated fix is the position that "Current location" will stand for.
		shadowOf(lm).simulateLocation(here);
		MapRun.menu(map, "Destination");

		MapRun.choose(map, R.id.ButtonStart, "Current location");
		assertEquals("Current location", text(map, R.id.editTextStart));
		// Choosing Contacts only starts the contacts screen; the end box fills when the address is
		// handed back.
		MapRun.choose(map, R.id.ButtonEnd, "Contacts");
		assertEquals(ContactsListActivity.class.getName(),
				shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		// What the contacts screen hands back for the chosen contact's address.
		AndroidStyleMainMapActivity.getInstance().setCurrentAddressForContacts("Shibuya 2-chome, Shibuya, Tokyo", "Hanako (home)");
		assertEquals("Hanako (home)", text(map, R.id.editTextEnd));

		// Swapping moves each place along with its label: the route starts at the contact's
		// address and ends at the fix, sent as "lat,lng".
		map.findViewById(R.id.exchangeInput).performClick();
		assertEquals("Hanako (home)", text(map, R.id.editTextStart));
		assertEquals("Current location", text(map, R.id.editTextEnd));
		map.findViewById(R.id.buttonGetRoute).performClick();
		MapRun.waitFor(() -> map.findViewById(R.id.routeOverview).isShown());
		assertEquals("Shibuya 2-chome, Shibuya, Tokyo", MapRouteDirection.getRouteList().get(0).getStart_address());
		assertEquals("35.681236,139.767125", MapRouteDirection.getRouteList().get(0).getEnd_address());
	}

	@Test
	public void missingEndsAreAskedForAndAnUnknownPlaceHasNoRoute() throws Exception {
		AndroidStyleMainMapActivity map = MapRun.openMap(0);
		MapRun.menu(map, "Destination");
		// The Destination panel opens with the start suggestions showing; Back first closes them
		// and doesn't finish the map.
		assertTrue(map.findViewById(R.id.listViewStartSuggestion).isShown());
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(map.findViewById(R.id.listViewStartSuggestion).isShown());
		assertFalse(map.isFinishing());
		// Empty ends are caught before any request, with one toast when both are missing and
		// another when only the start is.
		map.findViewById(R.id.buttonGetRoute).performClick();
		assertEquals("Enter a starting point and a destination.", ShadowToast.getTextOfLatestToast());
		((EditText) map.findViewById(R.id.editTextEnd)).setText("Yokohama");
		map.findViewById(R.id.buttonGetRoute).performClick();
		assertEquals("Enter a starting point.", ShadowToast.getTextOfLatestToast());
		((EditText) map.findViewById(R.id.editTextStart)).setText("Atlantis");
		// An unknown start does reach the server, which answers with a "no route" dialog, and the
		// overview stays hidden.
		map.findViewById(R.id.buttonGetRoute).performClick();
		MapRun.waitFor(() -> "No route was found.".equals(MapRun.dialogText()));
		assertFalse(map.findViewById(R.id.routeOverview).isShown());
	}
}
