/*
 * Checks AAM2Kit's static rules without a bound service. State codes and events are fed straight
 * into AAM2Kit.sEventControl as if the service had sent them. The tests then check that listeners
 * see nothing until the main looper is idled, and afterwards see the matching handlers in order.
 * The calls list records each SPP listener call by name. tearDown unregisters that listener and
 * disconnects the kit, so static registrations don't carry into the next test. One test starts the
 * kit from a context that claims another package name, to see whose service it starts.
 */
package jp.selvedex.ce.aam2.AAM2Kit;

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

import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.AAM2DeviceSpecInfoIner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The kit's own rules: neutral answers while unbound, and service events reaching the listeners on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AAM2KitTest {

    /**
     * Shared by sppListener and the assertions; each handler appends one fixed word, so the list
     * shows both which handlers ran and in what order.
     */
    private final List<String> calls = new ArrayList<String>();

    private final IAAM2SPPStatusListener sppListener = new IAAM2SPPStatusListener() {
        public void AAM2handleConnected() { calls.add("connected"); }
        public void AAM2handleConnecting() { calls.add("connecting"); }
        public void AAM2handleAccept() { calls.add("accept"); }
        public void AAM2handleReset() { calls.add("reset"); }
        public void AAM2handleException() { calls.add("exception"); }
    };

    @After
    public void tearDown() {
        AAM2DeviceServiceIF.unregisterSPPListener(sppListener);
        AAM2Kit.disconnect();
    }

    @Test
    public void unboundStateIsNone() {
        // With nothing bound, the state reads 0xFF00, the same code that the next test sees reach
        // AAM2handleReset.
        assertEquals(0xFF00, AAM2DeviceServiceIF.getSppState());
    }

    @Test
    public void stateCodesReachMatchingHandlerOnMainLooper() throws Exception {
        AAM2DeviceServiceIF.registerSPPListener(sppListener);
        // The codes are fed in this order and the assertion below fixes the mapping: 0xFF01 gives
        // accept, 0xFF02 connecting, 0xFF03 connected, 0xFF00 reset and 0xFF04 exception.
        for (int code : new int[] {0xFF01, 0xFF02, 0xFF03, 0xFF00, 0xFF04}) {
            AAM2Kit.sEventControl.valueChanged(code);
        }
        // Nothing has run yet, which shows the handlers are posted to the main looper rather than
        // called on the caller's thread.
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("accept", "connecting", "connected", "reset", "exception"), calls);
    }

    @Test
    public void listenerRegisteredTwiceIsCalledOnce() throws Exception {
        AAM2DeviceServiceIF.registerSPPListener(sppListener);
        // Registering the same object a second time must not add a second entry, so a single
        // 0xFF03 yields exactly one "connected".
        AAM2DeviceServiceIF.registerSPPListener(sppListener);
        AAM2Kit.sEventControl.valueChanged(0xFF03);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("connected"), calls);

        AAM2DeviceServiceIF.unregisterSPPListener(sppListener);
        AAM2Kit.sEventControl.valueChanged(0xFF03);
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, a further 0xFF03 adds nothing, so the size stays at 1.
        assertEquals(1, calls.size());
    }

    @Test
    public void aKitInAnotherAppBindsTheServiceOfTheAppThatServesIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The wrapper reports another package name and returns itself as the application context,
        // so the kit sees a client that is not the app itself. The service it starts must still
        // belong to the real application's package.
        Context client = new ContextWrapper(app) {
            @Override public String getPackageName() { return "com.example.client"; }
            @Override public Context getApplicationContext() { return this; }
        };
        AAM2Kit.pStartAAM2Kit(client, null);
        assertEquals(app.getPackageName(), shadowOf(app).getNextStartedService().getComponent().getPackageName());
    }

    @Test
    public void advancedModeAndAuthenticationReachKitListener() throws Exception {
        final List<Object> events = new ArrayList<Object>();
        AAM2Kit.pStartAAM2Kit(RuntimeEnvironment.getApplication(), new AAM2KitListener() {
            public void onAAM2StartAdvancedAppMode(AAM2MainUnitSpecInfo info) { events.add(info); }
            public void onAAM2StopAdvancedAppMode() { events.add("stop"); }
            public void onAAM2ReceiveParkingInfo(boolean isParking) { }
            public void onAAM2ReceiveDriveStopping(boolean isStopping) { }
            public void onAAM2CertifiedResult(boolean isValid) { events.add(isValid); }
            public void onAAM2ReceiveLocationInfo(AAM2LocationInfo location) { }
            public void onAAM2ReceiveVRStateInfo(boolean isAvailable) { }
            public void onAAM2ReceiveVRReply(int replyId, int replyStatus) { }
            public void onAAM2ReceiveVRTerminate() { }
        });
        AAM2DeviceSpecInfoIner spec = new AAM2DeviceSpecInfoIner();
        spec.setExtDeviceID(0x2002);
        spec.setConnectedMode(0);
        // Two authentication codes, 2 and 3, are fed in. The assertions below expect only one
        // certified result among the three events, and its value is true.
        AAM2Kit.sEventControl.onAAM2ReceiveAuthenInfo(2);
        AAM2Kit.sEventControl.onAAM2ReceiveAuthenInfo(3);
        AAM2Kit.sEventControl.onAAM2StartAdvancedAppMode(spec);
        AAM2Kit.sEventControl.onAAM2StopAdvancedAppMode();
        shadowOf(Looper.getMainLooper()).idle();

        // Three events in order: the certified result, then the main unit spec built from the
        // internal spec with device ID 0x2002 and connected mode 0 carried over, then "stop".
        assertEquals(3, events.size());
        assertEquals(Boolean.TRUE, events.get(0));
        AAM2MainUnitSpecInfo info = (AAM2MainUnitSpecInfo) events.get(1);
        assertEquals(0x2002, info.getExtDeviceID());
        assertEquals(0, info.getConnectedMode());
        assertEquals("stop", events.get(2));
    }
}
