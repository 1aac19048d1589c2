/*
 * Starts its own server, builds the reverse-geocoding URL with getUrl, reads it on the test thread
 * and parses the stream. The status should be 0 next to Tokyo Station's coordinates and 1 for a
 * point far from every place.
 */
package jp.selvedex.mbg.appradio.map.search;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.net.URL;

import jp.selvedex.mbg.appradio.map.MapServiceTesting;
import jp.selvedex.mbg.appradio.mapservice.MapServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Reverse geocoding against the stand-in: an address near a known place, none far from all. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReverseGeoProviderTest {

    @Test
    public void pointNearAPlaceHasAnAddressAndAFarOneNone() throws Exception {
        MapServiceStandIn server = MapServiceTesting.start();
        // The finally block stops the server and clears the base URL property even when an
        // assertion fails.
        try {
            assertEquals(0, lookup(35.6813, 139.7670));
            assertEquals(1, lookup(0.0, -140.0));
        } finally {
            MapServiceTesting.stop(server);
        }
    }

    /**
     * No listener or looper is involved: the URL is opened and parsed synchronously.
     */
    private static int lookup(double lat, double lng) throws Exception {
        return ReverseGeoProvider.getReverseGeoResult(new URL(ReverseGeoProvider.getUrl(lat, lng)).openStream()).getStatus();
    }
}
