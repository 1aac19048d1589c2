/*
 * Runs on the Looper passed in; each Message's what is a BluetoothCommunication state code.
 * handleMessage calls the matching method on every registered BTListener, then sends the raw code
 * to each kit callback through valueChanged. Both registries are static, so every BtHandler
 * instance shares them. Callbacks are keyed by binder, so adding the same remote object twice
 * keeps one entry.
 */
package jp.selvedex.mbg.appradio.AppRadioService.bt;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl;

/**
 * Takes the SPP state messages of BluetoothCommunication (what = state code) and fans them out to
 * every BTListener, then as valueChanged(state) to the kit callbacks added here.
 */
public class BtHandler extends Handler {

	/**
	 * One method per state code: handleReset for STATE_NONE, handleException for a lost link.
	 */
	public interface BTListener {
		void handleConnecting();
		void handleConnected();
		void handleAccept();
		void handleReset();
		void handleException();
	}

	/**
	 * Allows listeners to be added or removed during dispatch; addListener's contains check keeps
	 * each listener once.
	 */
	private static final List<BTListener> sListeners = new CopyOnWriteArrayList<BTListener>();
	/**
	 * Keyed by asBinder(), so two proxies of one remote callback share an entry; insertion order
	 * is kept. Guarded by its own monitor.
	 */
	private static final Map<IBinder, IExtEventControl> sCallBacks = new LinkedHashMap<IBinder, IExtEventControl>();

	public BtHandler(Looper looper) {
		super(looper);
	}

	public static void addListener(BTListener listener) {
		if (!sListeners.contains(listener))
			sListeners.add(listener);
	}

	public static void removeListener(BTListener listener) {
		sListeners.remove(listener);
	}

	public static void addServiceCallBack(IExtEventControl callBack, String pkgName) {
		// pkgName is only logged.
		ExtScreenHelper.ExtLog_Debug("BtHandler addServiceCallBack " + pkgName);
		synchronized (sCallBacks) {
			sCallBacks.put(callBack.asBinder(), callBack);
		}
	}

	public static void removeServiceCallBack(IExtEventControl callBack) {
		synchronized (sCallBacks) {
			sCallBacks.remove(callBack.asBinder());
		}
	}

	@Override
	public void handleMessage(Message msg) {
		for (BTListener l : sListeners) {
			// A code outside the five states matches no case, so listeners get nothing, but kit
			// callbacks below still get it.
			switch (msg.what) {
			case BluetoothCommunication.STATE_NONE: l.handleReset(); break;
			case BluetoothCommunication.STATE_ACCEPT: l.handleAccept(); break;
			case BluetoothCommunication.STATE_CONNECTING: l.handleConnecting(); break;
			case BluetoothCommunication.STATE_CONNECTED: l.handleConnected(); break;
			case BluetoothCommunication.STATE_EXCEPTION: l.handleException(); break;
			}
		}
		List<IExtEventControl> callBacks;
		synchronized (sCallBacks) {
			// A copy is taken under the lock so no remote call is made while holding it, and
			// removal inside the loop does not disturb iteration.
			callBacks = new ArrayList<IExtEventControl>(sCallBacks.values());
		}
		for (IExtEventControl cb : callBacks) {
			try {
				cb.valueChanged(msg.what);
			} catch (RemoteException e) {
				// A RemoteException drops that callback; the remaining callbacks still get the
				// state.
				removeServiceCallBack(cb);
			}
		}
	}
}
