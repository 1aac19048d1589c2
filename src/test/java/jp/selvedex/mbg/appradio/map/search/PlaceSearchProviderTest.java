/*
 * Drives PlaceSearchProvider against the MapServiceTesting server and checks both the parsed
 * results and the newest recents row. Each search reports through the listener into a
 * -1-initialised int array that await polls. The codes are 0 when places are found, 1 when nothing
 * matches, and 2 when the service cannot be reached. latestSearch reads the recents through
 * DatabaseAPI: a keyword search is kept as kind 0, an address search as kind 1, and a failed
 * search leaves no row.
 */
package jp.selvedex.mbg.appradio.map.search;

import static jp.selvedex.mbg.appradio.map.MapServiceTesting.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;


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

/** Place search against the stand-in: places found and kept in the recents by kind, or the error codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaceSearchProviderTest {
    private static MapServiceStandIn server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final int[] result = {-1};
    private final PlaceSearchProvider.PlaceSearchResultListener listener = new PlaceSearchProvider.PlaceSearchResultListener() {
        public void onSearchResult(int iResult) {
            result[0] = iResult;
        }
    };

    /**
     * The server is static, so it is started once for every test in the class. stopServer clears
     * the base URL property again.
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
    public void keywordSearchFindsPlacesAndKeepsTheKeyword() throws Exception {
        PlaceSearchProvider provider = new PlaceSearchProvider(context);
        provider.startSearch("tower", listener);
        assertEquals(0, await(result, 10000));
        SearchResultData place = provider.getGeoResultList().get(0);
        assertEquals("Tokyo Tower", place.getmName());
        assertEquals("Shibakoen 4-chome, Minato, Tokyo", place.getDisplayAddress());
        assertEquals(35.658581, place.getmLatitude(), 1e-5);
        assertEquals(139.745433, place.getmLongitude(), 1e-4);
        // The row is built from the kind in column 1 and the text in column 2. Kind 0 marks a
        // keyword search, kept with the text exactly as typed.
        assertEquals("0 tower", latestSearch());
    }

    @Test
    public void addressSearchNamesPlacesByAddressAndIsKeptAsAddress() throws Exception {
        PlaceSearchProvider provider = new PlaceSearchProvider(context);
        provider.startGeoSearch("Yokohama", listener);
        assertEquals(0, await(result, 10000));
        // For an address search, getmName holds the formatted address rather than a place name.
        assertEquals("Takashima 2-chome, Nishi, Yokohama", provider.getGeoResultList().get(0).getmName());
        assertEquals("1 Yokohama", latestSearch());
    }

    @Test
    public void nothingFoundOrNoServiceGiveErrorsAndNoRecents() throws Exception {
        new PlaceSearchProvider(context).startSearch("Atlantis", listener);
        assertEquals(1, await(result, 10000));
        // Nothing is expected to listen on loopback port 1, so the connection fails and the
        // provider must report 2.
        System.setProperty(MapWebService.BASE_URL_PROPERTY, "http://127.0.0.1:1");
        try {
            // The array is reset by hand because this test sends a second request with the same
            // listener.
            result[0] = -1;
            new PlaceSearchProvider(context).startSearch("tower", listener);
            assertEquals(2, await(result, 10000));
        } finally {
            // Restored in finally so that a failed assertion does not leave the rest of the class
            // pointed at port 1.
            System.setProperty(MapWebService.BASE_URL_PROPERTY, server.getBaseUrl());
        }
        // Neither the search that found nothing nor the one that could not connect added a recents
        // row.
        assertEquals(null, latestSearch());
    }

    private String latestSearch() {
        DatabaseAPI recents = new DatabaseAPI(context);
        recents.openDefultDatabase();
        Cursor c = recents.getRecentsSearch(0);
        // Returns null when the recents table is empty; otherwise the kind and the text, joined by
        // a space.
        String row = c.moveToFirst() ? c.getInt(1) + " " + c.getString(2) : null;
        recents.closeCursor();
        recents.close();
        return row;
    }
}
