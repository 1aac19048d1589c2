package jp.selvedex.mbg.appradio.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;

import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.appradio.map.bookmark.BookmarkRecentsActivity;
import jp.selvedex.mbg.appradio.map.route.MapRouteDirection;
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

/** A place's page (save as bookmark) and the bookmarks and recents screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = MapRun.GeocoderBackend.class)
public class MapBookmarkJobsTest {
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

	/** Searches, taps the first result's bubble and returns the place's page. */
	private static Activity placePage(final AndroidStyleMainMapActivity map, String text, String name) throws Exception {
		map.findViewById(R.id.textView1).performClick();
		MapRun.search(map, text);
		// Waiting for the bubble's name lets the loop below find the bubble view before tapping
		// it.
		MapRun.waitFor(() -> name.equals(MapRun.bubble(map)));
		// Taps the first child of every PinBubbleView on the map; follow() then gives the screen
		// that the tap started.
		for (int i = 0; i < map.mapView.getChildCount(); i++)
			if (map.mapView.getChildAt(i) instanceof PinBubbleView)
				((PinBubbleView) map.mapView.getChildAt(i)).getChildAt(0).performClick();
		return MapRun.follow();
	}

	/** The bookmarks and recents screen, from the drop-pin button's chooser. */
	private static Activity bookmarks(AndroidStyleMainMapActivity map) throws Exception {
		MapRun.choose(map, R.id.drop_pin_btn, "Bookmarks");
		return MapRun.follow();
	}

	private static ListView list(Activity bra, int id) {
		ListView list = bra.findViewById(id);
		// measure(0, 0) is UNSPECIFIED. The explicit 800×400 layout makes the ListView create
		// child views, which the select step reads with getChildAt.
		list.measure(0, 0);
		list.layout(0, 0, 800, 400);
		return list;
	}

	private static String row(ListView list, int position, int textId) {
		// Builds a fresh view from the adapter for the position, so rows outside the layout can be
		// read too.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
	}

	@Test
	public void placeIsSavedAsBookmarkThatFillsSearchAndDirectionsAndIsDeleted() throws Exception {
		final AndroidStyleMainMapActivity map = MapRun.openMap(0);
		Activity page = placePage(map, "tower", "Tokyo Tower");
		assertTrue(Host.texts(page).containsAll(Arrays.asList("Tokyo Tower", "Shibakoen 4-chome, Minato, Tokyo")));
		page.findViewById(R.id.map_info_add).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = add.findViewById(R.id.edit_text);
		assertEquals("Tokyo Tower", name.getText().toString());
		// The name field is prefilled with the place's name; the renamed "Tower" is what the later
		// assertions look for.
		name.setText("Tower");
		// In this dialog the negative button is the one that saves; the list below holds the
		// bookmark.
		add.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		placePage(map, "osaka", "Osaka Station").findViewById(R.id.map_info_add).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		Activity bra = bookmarks(map);
		ListView saved = list(bra, R.id.bookmarks_list);
		assertEquals(2, saved.getAdapter().getCount());
		// Osaka Station, saved second, is at position 0, so Tower is at position 1.
		assertEquals("Osaka Station", row(saved, 0, R.id.title));
		// Choosing a bookmark finishes the screen and puts its name in the map's search field.
		saved.performItemClick(null, 1, 1);
		assertTrue(bra.isFinishing());
		assertTrue(map == MapRun.follow());
		assertEquals("Tower", ((EditText) map.findViewById(R.id.EditTextSearch)).getText().toString());

		MapRun.menu(map, "Destination");
		((EditText) map.findViewById(R.id.editTextStart)).setText("Tokyo Station");
		// The same screen opened from the end field's chooser fills that field instead.
		MapRun.choose(map, R.id.ButtonEnd, "Bookmarks");
		bra = MapRun.follow();
		list(bra, R.id.bookmarks_list).performItemClick(null, 1, 1);
		assertEquals("Tower", ((EditText) map.findViewById(R.id.editTextEnd)).getText().toString());
		map.findViewById(R.id.buttonGetRoute).performClick();
		MapRun.waitFor(() -> map.findViewById(R.id.routeOverview).isShown());
		// The route's end address holds the bookmark's coordinates as "lat,lng", compared within
		// 1e-5.
		String[] end = MapRouteDirection.getRouteList().get(0).getEnd_address().split(",");
		assertEquals(35.658581, Double.parseDouble(end[0]), 1e-5);
		assertEquals(139.745433, Double.parseDouble(end[1]), 1e-5);

		bra = bookmarks(map);
		// Select mode shows a checkbox per row; tapping a row ticks it, and Done deletes the
		// ticked rows.
		MapRun.menu(bra, "Select");
		saved = list(bra, R.id.bookmarks_list);
		CheckBox tower = saved.getChildAt(1).findViewById(R.id.cb);
		assertTrue(tower.isShown());
		saved.performItemClick(saved.getChildAt(1), 1, 1);
		assertTrue(tower.isChecked());
		MapRun.menu(bra, "Done");
		assertEquals(1, saved.getAdapter().getCount());
		// A newly opened bookmarks screen still lists only Osaka Station, so the deletion was
		// stored.
		assertEquals(Arrays.asList("Osaka Station"), Arrays.asList(row(list(bookmarks(map), R.id.bookmarks_list), 0, R.id.title)));
	}

	@Test
	public void recentsReopenASearchOrARouteAndAreCleared() throws Exception {
		final AndroidStyleMainMapActivity map = MapRun.openMap(0);
		map.findViewById(R.id.textView1).performClick();
		MapRun.search(map, "tower");
		MapRun.waitFor(() -> MapRun.pins(map) == 1);
		// A route after the search gives a second recent entry of another kind.
		MapRun.menu(map, "Destination");
		((EditText) map.findViewById(R.id.editTextStart)).setText("Tokyo Station");
		((EditText) map.findViewById(R.id.editTextEnd)).setText("Yokohama");
		map.findViewById(R.id.buttonGetRoute).performClick();
		MapRun.waitFor(() -> map.findViewById(R.id.routeOverview).isShown());
		MapRun.menu(map, "Clear");

		Activity bra = bookmarks(map);
		((TabHost) bra.findViewById(R.id.tabs)).setCurrentTab(1);
		ListView recents = list(bra, R.id.recentsListView);
		// Newest first: the route, ending at Yokohama, is at position 0, and the tower search is
		// at 1.
		assertEquals(2, recents.getAdapter().getCount());
		assertEquals("Yokohama", row(recents, 0, R.id.end));
		assertEquals("tower", row(recents, 1, R.id.address));
		// Choosing the search recent goes back to the map and runs the search again, which shows
		// the Tokyo Tower bubble.
		recents.performItemClick(null, 1, 1);
		assertTrue(map == MapRun.follow());
		MapRun.waitFor(() -> "Tokyo Tower".equals(MapRun.bubble(map)));

		bra = bookmarks(map);
		((TabHost) bra.findViewById(R.id.tabs)).setCurrentTab(1);
		recents = list(bra, R.id.recentsListView);
		// Reopening the search moved it to the top, so the route is now at position 1.
		assertEquals("tower", row(recents, 0, R.id.address));
		// Choosing the route recent draws the route overview again.
		recents.performItemClick(null, 1, 1);
		MapRun.follow();
		MapRun.waitFor(() -> map.findViewById(R.id.routeOverview).isShown());

		bra = bookmarks(map);
		((TabHost) bra.findViewById(R.id.tabs)).setCurrentTab(1);
		MapRun.menu(bra, "Clear");
		assertEquals(0, list(bra, R.id.recentsListView).getAdapter().getCount());
		// Reopened, the list is still empty, so clearing was stored and not just shown.
		bra = bookmarks(map);
		((TabHost) bra.findViewById(R.id.tabs)).setCurrentTab(1);
		assertEquals(0, list(bra, R.id.recentsListView).getAdapter().getCount());
	}
}
