/*
 * Runs the MapRouteDirection singleton against the server that MapServiceTesting starts once for
 * the whole class. Each request reports through the listener into the shared int array, and await
 * idles the main looper until that value changes or the wait ends. A result of 0 means a route was
 * found and 1 means a place was unknown. The route list and overview are read through static
 * methods, so a failed request is checked against a copy taken before it.
 */
package jp.selvedex.mbg.appradio.map.route;

import static jp.selvedex.mbg.appradio.map.MapServiceTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;


import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

import jp.selvedex.mbg.appradio.map.DB.DatabaseAPI;
import jp.selvedex.mbg.appradio.map.MapServiceTesting;
import jp.selvedex.mbg.appradio.mapservice.MapServiceStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Routes from the stand-in: ends, steps and lines; no route for an unknown place; a cancelled request is dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapRouteDirectionTest {
    private static MapServiceStandIn server;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so every test starts at -1, the value await
     * treats as "no answer yet".
     */
    private final int[] result = {-1};
    private final MapRouteDirection.RouteResultListener listener = new MapRouteDirection.RouteResultListener() {
        public void onRouteResult(int resultType) {
            result[0] = resultType;
        }
    };

    /**
     * The server is static, so one server serves every test in the class. Its base URL stays in
     * the system property until stopServer clears it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = MapServiceTesting.start();
    }

    @AfterClass
    public static void stopServer() {
        MapServiceTesting.stop(server);
    }

    @Test
    public void routeHasEndsStepsAndLinesAndIsKeptInRecents() throws Exception {
        MapRouteDirection direction = MapRouteDirection.instance();
        direction.setContext(context);
        // History saving is what writes the finished route into the DatabaseAPI recents, which are
        // read back at the end of this test.
        direction.setSaveHistory(true);
        direction.startRoute("Tokyo Station", "35.658581,139.745433", listener);
        assertEquals(0, await(result, 10000));

        RouteData route = MapRouteDirection.getRouteList().get(0);
        assertEquals("Marunouchi 1-chome, Chiyoda, Tokyo", route.getStart_address());
        assertEquals(35.681236, route.getStart_locatin().getmLatitude(), 1e-5);
        assertEquals(139.745433, route.getEnd_location().getmLongitude(), 1e-4);
        assertEquals(3, route.getStepsList().size());
        assertTrue(route.getStepsList().get(0).getHtml_instructions().startsWith("Head <b>southwest"));
        assertTrue(route.getStepsList().get(2).getDisText().endsWith(" km"));
        // Polyline points are GeoPoints in microdegrees, so 35.681236 is expected as 35681236,
        // with a tolerance of 10 (0.00001 degree).
        assertPoint(35681236, 139767125, route.getOverview_polyline().get(0));
        ArrayList<GeoPoint> last = route.getStepsList().get(2).getPolyline();
        assertPoint(35658581, 139745433, last.get(last.size() - 1));
        assertTrue(MapRouteDirection.getOverview().startsWith("<b>Straight way</b><br>"));

        DatabaseAPI recents = new DatabaseAPI(context);
        recents.openDefultDatabase();
        Cursor c = recents.getRecentsRoute(0);
        assertTrue(c.moveToFirst());
        // Columns 2 and 3 of the newest recents row hold the start and end text exactly as passed
        // to startRoute, including the raw coordinate string.
        assertEquals("Tokyo Station > 35.658581,139.745433", c.getString(2) + " > " + c.getString(3));
        recents.close();
    }

    @Test
    public void unknownPlaceGivesNoRouteAndKeepsTheLastOne() throws Exception {
        // This is a copy, so the comparison below checks the contents from before the request, not
        // the same list object against itself.
        ArrayList<RouteData> before = new ArrayList<RouteData>(MapRouteDirection.getRouteList());
        MapRouteDirection.instance().startRoute("Atlantis", "Tokyo Station", listener);
        assertEquals(1, await(result, 10000));
        assertEquals(before, MapRouteDirection.getRouteList());
    }

    @Test
    public void cancelledRouteIsNotReported() throws Exception {
        MapRouteDirection direction = MapRouteDirection.instance();
        direction.startRoute("Tokyo Station", "Tokyo Tower", listener);
        direction.cancelRoute();
        // A wait of 1500 ms is enough here. If the cancelled request still called back, result
        // would hold 0 or 1 and this assert would fail.
        assertEquals(-1, await(result, 1500));
    }

    /**
     * The microdegree values are compared as doubles so that assertEquals can apply a delta of 10.
     */
    private static void assertPoint(int latE6, int lngE6, GeoPoint point) {
        assertEquals((double) latE6, point.getLatitudeE6(), 10);
        assertEquals((double) lngE6, point.getLongitudeE6(), 10);
    }
}
