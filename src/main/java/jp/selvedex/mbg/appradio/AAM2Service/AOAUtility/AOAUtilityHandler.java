/*
 * Passes link-state messages to listeners on this handler's looper. Each registered AOAListener
 * gets the callback that matches msg.what. For the none and exception states, every registered
 * kit-client callback also gets valueChanged with that state. Both registries are static, so every
 * handler instance shares them.
 */
package jp.selvedex.mbg.appradio.AAM2Service.AOAUtility;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.selvedex.ce.aam2.AAM2Kit.common.ExtScreenHelper;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.IExtEventControl;

/**
 * Hands the link states of AOAUtilityCommunication (message what = the state) to the AOAListeners on its
 * looper. The kit clients' callbacks get the two states the service's notification does not report to them:
 * 0xFF00 (none) and 0xFF04 (exception).
 */
public class AOAUtilityHandler extends Handler {

	public interface AOAListener {
		void handleException();
		void handleConnected();
		void handleConnecting();
		void handleAccept();
		void handleReset();
	}

	/**
	 * A copy-on-write list, so handleMessage can walk it without a lock while listeners are added
	 * or removed on other threads.
	 */
	private static final CopyOnWriteArrayList<AOAListener> s_listeners = new CopyOnWriteArrayList<AOAListener>();
	/**
	 * The key is the client's callback and the value is its package name; dispatch here reads only
	 * the keys.
	 */
	private static final HashMap<IExtEventControl, String> s_callBacks = new HashMap<IExtEventControl, String>();

	public AOAUtilityHandler(Looper looper) {
		super(looper);
	}

	public static void addListener(AOAListener listener) {
		// A listener added twice is kept once, so it gets one call per message.
		s_listeners.addIfAbsent(listener);
	}

	public static void removeListener(AOAListener listener) {
		s_listeners.remove(listener);
	}

	public static void addServiceCallBack(IExtEventControl callBack, String pkgName) {
		synchronized (s_callBacks) {
			s_callBacks.put(callBack, pkgName);
		}
	}

	public static void removeServiceCallBack(IExtEventControl callBack) {
		synchronized (s_callBacks) {
			s_callBacks.remove(callBack);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// An unknown msg.what reaches no listener, but the loop still walks the list.
		for (AOAListener l : s_listeners) {
			switch (msg.what) {
			case AOAUtilityCommunication.STATE_NONE: l.handleReset(); break;
			case AOAUtilityCommunication.STATE_ACCEPT: l.handleAccept(); break;
			case AOAUtilityCommunication.STATE_CONNECTING: l.handleConnecting(); break;
			case AOAUtilityCommunication.STATE_CONNECTED: l.handleConnected(); break;
			case AOAUtilityCommunication.STATE_EXCEPTION: l.handleException(); break;
			default: break;
			}
		}
		if (msg.what == AOAUtilityCommunication.STATE_NONE || msg.what == AOAUtilityCommunication.STATE_EXCEPTION) {
			IExtEventControl[] callBacks;
			synchronized (s_callBacks) {
				// Takes a snapshot under the lock, so the remote calls run without holding it.
				callBacks = s_callBacks.keySet().toArray(new IExtEventControl[0]);
			}
			for (IExtEventControl cb : callBacks) {
				try {
					cb.valueChanged(msg.what);
				} catch (RemoteException e) {
					ExtScreenHelper.ExtLog_Debug("AOAUtilityHandler valueChanged: " + e);
				}
			}
		}
	}
}
