package jp.selvedex.mbg.appradio.AppRadioService.bt;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.selvedex.mbg.appradio.AppRadioService.protocol.SACProtocolMachine.SACProtocolCallBack.OnRemoteListener;
import jp.selvedex.mbg.appradio.headunit.HeadUnitStandIn;

/** Test wiring: the head-unit stand-in on Robolectric's SPP link to BluetoothCommunication. */
public class SppTestLink {

	public static final String ADDRESS = "00:11:22:33:44:55";

	/** Listens, lets the stand-in connect, and starts it. */
	public static HeadUnitStandIn connect() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertTrue(BluetoothCommunication.instance().startToAccept());
		return attach();
	}

	/** Lets the stand-in connect to the server socket that listens now, and starts it. */
	public static HeadUnitStandIn attach() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothSocket socket = shadowOf(BluetoothCommunication.instance().mServerSocket).deviceConnected(adapter.getRemoteDevice(ADDRESS));
		return new HeadUnitStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).start();
	}

	/** Runs the main looper until the condition holds (5 s at most). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("condition not met");
	}

	/** An OnRemoteListener that writes each call as "method[args]" into calls. */
	public static OnRemoteListener recorder(final List<String> calls) {
		return (OnRemoteListener) Proxy.newProxyInstance(OnRemoteListener.class.getClassLoader(),
				new Class<?>[] {OnRemoteListener.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method m, Object[] args) {
						calls.add(m.getName() + (args == null ? "" : Arrays.deepToString(args)));
						return null;
					}
				});
	}

	public static void close() {
		BluetoothCommunication.instance().stop();
		BluetoothCommunication.instance().clearListener();
		BluetoothCommunication.instance().setHanlder(null);
	}
}
