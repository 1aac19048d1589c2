/*
 * Exercises BluetoothCommunication as an SPP server under Robolectric. A BtHandler listener
 * records each state callback as a word in states, and the tests idle the main looper until the
 * expected word appears. A connection runs accept, connecting, connected. Losing the head unit
 * runs through exception and back to accept with no device. With the adapter off, startToAccept
 * refuses and the state stays STATE_NONE.
 */
package jp.selvedex.mbg.appradio.AppRadioService.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.selvedex.mbg.appradio.AppRadioService.event.LocalDefine;
import jp.selvedex.mbg.appradio.headunit.HeadUnitStandIn;

/** The SPP server: accepting a head unit, the states its listeners see, losing the link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothCommunicationTest {

	/**
	 * Kept in arrival order, because the first test compares the whole list.
	 */
	private final List<String> states = new ArrayList<String>();
	private final BtHandler.BTListener listener = new BtHandler.BTListener() {
		public void handleConnecting() { states.add("connecting"); }
		public void handleConnected() { states.add("connected"); }
		public void handleAccept() { states.add("accept"); }
		public void handleReset() { states.add("reset"); }
		public void handleException() { states.add("exception"); }
	};
	private final BluetoothCommunication bc = BluetoothCommunication.instance();

	@Before
	public void setUp() {
		LocalDefine.localWindowSize(RuntimeEnvironment.getApplication());
		// The handler runs on the main looper, so callbacks are delivered while waitUntil idles
		// that looper.
		bc.setHanlder(new BtHandler(Looper.getMainLooper()));
		BtHandler.addListener(listener);
	}

	@After
	public void tearDown() {
		// BtHandler keeps its listeners through static calls, so this one is removed here or it
		// would keep recording into a later test's list.
		BtHandler.removeListener(listener);
		SppTestLink.close();
	}

	/**
	 * Builds a condition for waitUntil that holds once the state word has been recorded at least
	 * once.
	 */
	private Callable<Boolean> seen(final String state) {
		return new Callable<Boolean>() {
			public Boolean call() { return states.contains(state); }
		};
	}

	@Test
	public void acceptsHeadUnitAndSavesItsAddress() throws Exception {
		SppTestLink.connect();
		SppTestLink.waitUntil(seen("connected"));
		assertEquals(Arrays.asList("accept", "connecting", "connected"), states);
		assertEquals(SppTestLink.ADDRESS, bc.getConnectedDevice());

		// SaveDeviceAddressToHistory stores the address in private shared preferences, and this
		// same string serves as both the file name and the key.
		bc.SaveDeviceAddressToHistory();
		String pref = "jp.selvedex.mbg.appradio.AppRadioService.bt.Address";
		assertEquals(SppTestLink.ADDRESS, RuntimeEnvironment.getApplication()
				.getSharedPreferences(pref, Context.MODE_PRIVATE).getString(pref, null));
	}

	@Test
	public void lostLinkReportsExceptionAndListensAgain() throws Exception {
		HeadUnitStandIn hu = SppTestLink.connect();
		SppTestLink.waitUntil(seen("connected"));
		// Waiting for accept as the last entry, and not just for exception, proves the server went
		// back to listening after the error.
		hu.disconnect();
		SppTestLink.waitUntil(seen("exception"));
		SppTestLink.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return states.get(states.size() - 1).equals("accept"); }
		});
		assertEquals(BluetoothCommunication.STATE_ACCEPT, bc.getState());
		assertEquals(null, bc.getConnectedDevice());
	}

	@Test
	public void bluetoothOffRefusesToListen() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertFalse(bc.startToAccept());
		assertEquals(BluetoothCommunication.STATE_NONE, bc.getState());
	}
}
