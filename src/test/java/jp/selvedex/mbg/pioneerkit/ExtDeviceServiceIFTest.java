/*
 * Exercises the static client side of the kit without a bound service. The listener records each
 * callback's name in calls, so a test can compare the exact sequence. tearDown unregisters the
 * listener because the registry is static and would otherwise carry it into later tests. State
 * codes are fed in through PioneerKit.sEventControl.valueChanged and reach listeners only when the
 * main looper is idled.
 */
package jp.selvedex.mbg.pioneerkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The kit's client rules that need no service: unbound state, state dispatch, de-duplicated listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExtDeviceServiceIFTest {

    private final List<String> calls = new ArrayList<String>();

    private final ISPPStatusListener listener = new ISPPStatusListener() {
        public void handleConnecting() { calls.add("connecting"); }
        public void handleConnected() { calls.add("connected"); }
        public void handleAccept() { calls.add("accept"); }
        public void handleReset() { calls.add("reset"); }
        public void handleException() { calls.add("exception"); }
    };

    @After
    public void tearDown() {
        ExtDeviceServiceIF.unregisterSPPListener(listener);
    }

    @Test
    public void unboundServiceAnswersStateNone() {
        ExtDeviceServiceIF.setService(null);
        // With no service set, getSppState answers 0xFF00, the same code that the dispatch test
        // maps to handleReset.
        assertEquals(0xFF00, ExtDeviceServiceIF.getSppState());
    }

    @Test
    public void aKitInAnotherAppBindsTheServiceOfTheAppThatServesIt() {
        Application app = RuntimeEnvironment.getApplication();
        // This wrapper reports another package and returns itself as the application context, as a
        // client app that embeds the kit would.
        Context client = new ContextWrapper(app) {
            @Override public String getPackageName() { return "com.example.client"; }
            @Override public Context getApplicationContext() { return this; }
        };
        PioneerKit.pStartPioneerKit(client, null);
        try {
            // The started service belongs to the hosting app's package, not to the client's
            // package.
            assertEquals(app.getPackageName(), shadowOf(app).getNextStartedService().getComponent().getPackageName());
        } finally {
            // Stopped in finally so the kit is shut down even when the assert fails.
            PioneerKit.pStopPioneerKit(client, null);
        }
    }

    @Test
    public void stateCodesReachListenerOnMainLooper() throws Exception {
        ExtDeviceServiceIF.registerSPPListener(listener);
        // Each code maps to one callback: 0xFF01 accept, 0xFF02 connecting, 0xFF03 connected,
        // 0xFF00 reset and 0xFF04 exception. Calls arrive in the order the codes were sent.
        for (int code : new int[] {0xFF01, 0xFF02, 0xFF03, 0xFF00, 0xFF04}) {
            PioneerKit.sEventControl.valueChanged(code);
        }
        // Nothing has arrived yet, because dispatch is posted to the main looper rather than run
        // on the calling thread.
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("accept", "connecting", "connected", "reset", "exception"), calls);
    }

    @Test
    public void listenerRegisteredTwiceIsCalledOnce() throws Exception {
        ExtDeviceServiceIF.registerSPPListener(listener);
        // Registering the same listener a second time must not add a second entry.
        ExtDeviceServiceIF.registerSPPListener(listener);
        PioneerKit.sEventControl.valueChanged(0xFF03);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("connected"), calls);

        ExtDeviceServiceIF.unregisterSPPListener(listener);
        // After one unregister the listener gets nothing more, which shows it was held only once.
        PioneerKit.sEventControl.valueChanged(0xFF00);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("connected"), calls);
    }
}
