package jp.selvedex.mbg.appradio.map;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;

import jp.selvedex.mbg.appradio.map.search.MapWebService;
import jp.selvedex.mbg.appradio.mapservice.MapServiceStandIn;

/** Starts the map-service stand-in with the app pointed at it, and waits for results posted to the main thread. */
public class MapServiceTesting {

    public static MapServiceStandIn start() throws IOException {
        MapServiceStandIn server = MapServiceStandIn.start(0);
        System.setProperty(MapWebService.BASE_URL_PROPERTY, server.getBaseUrl());
        return server;
    }

    public static void stop(MapServiceStandIn server) {
        server.stop();
        System.clearProperty(MapWebService.BASE_URL_PROPERTY);
    }

    /** Runs the main looper until result[0] is no longer -1 or millis pass; returns result[0]. */
    public static int await(int[] result, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (result[0] == -1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }
}
