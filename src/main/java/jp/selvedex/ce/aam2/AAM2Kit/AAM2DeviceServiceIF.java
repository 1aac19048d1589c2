/*
 * Holds the AAM2 service's control proxy in a static field and forwards each query or command to
 * it. AAM2Kit sets that field when the service connects and clears it when the kit disconnects or
 * the service goes away. Each method reads the field once into a local variable, so a concurrent
 * clear cannot turn it null between the check and the call. A null proxy or a RemoteException
 * yields the method's fallback value instead of an exception. Link states arrive from AAM2Kit's
 * callback through notifyState, which copies the listener list under its lock and calls each
 * listener on the main thread.
 */
package jp.selvedex.ce.aam2.AAM2Kit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.ce.aam2.AAM2Kit.common.ExtScreenHelper;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.ISppControl;

/**
 * Static facade over the AAM2 service once AAM2Kit has bound it. While unbound, or when a call fails,
 * every query answers a neutral value (getSppState: STATE_NONE).
 */
public class AAM2DeviceServiceIF {

	/**
	 * These codes have the same values as AOAUtilityCommunication's STATE_ constants, and
	 * notifyState switches on them, so any other code reaches no listener.
	 */
	public static final int STATE_NONE = 0xFF00;
	public static final int STATE_ACCEPT = 0xFF01;
	public static final int STATE_CONNECTING = 0xFF02;
	public static final int STATE_CONNECTED = 0xFF03;
	public static final int STATE_EXCEPTION = 0xFF04;

	/**
	 * Volatile so that a proxy stored by onServiceConnected on the main thread is seen by callers
	 * on other threads; it is null while unbound.
	 */
	private static volatile ISppControl sControl;
	/**
	 * Guarded by its own monitor; notifyState iterates over a copy, so a listener may register or
	 * unregister from inside a callback.
	 */
	private static final List<IAAM2SPPStatusListener> sListeners = new ArrayList<IAAM2SPPStatusListener>();

	/**
	 * Package-private: AAM2Kit sets the proxy on connect and null on disconnect or when the
	 * service is lost.
	 */
	static void setControl(ISppControl control) {
		sControl = control;
	}

	static ISppControl getControl() {
		return sControl;
	}

	/**
	 * Null and duplicate registrations are ignored, so a listener registered twice still gets one
	 * call per state.
	 */
	public static void registerSPPListener(IAAM2SPPStatusListener listener) {
		synchronized (sListeners) {
			if (listener != null && !sListeners.contains(listener)) {
				sListeners.add(listener);
			}
		}
	}

	/**
	 * Removing a listener that was never registered leaves the list unchanged.
	 */
	public static void unregisterSPPListener(IAAM2SPPStatusListener listener) {
		synchronized (sListeners) {
			sListeners.remove(listener);
		}
	}

	/**
	 * Unregisters the kit from the service and unbinds it.
	 */
	public static void disConnectFromService(Context context) {
		AAM2Kit.disconnect();
	}

	public static int getSppState() {
		// A single read means the null check and the remote call see the same proxy even if
		// disconnect clears the field meanwhile.
		ISppControl control = sControl;
		if (control == null) return STATE_NONE;
		try {
			return control.getSppState();
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2DeviceServiceIF getSppState: " + e);
			return STATE_NONE;
		}
	}

	/**
	 * Answers the service's result from startSppAccept, or false while unbound or when the call
	 * fails.
	 */
	public static boolean startSpp() {
		ISppControl control = sControl;
		if (control == null) return false;
		try {
			return control.startSppAccept();
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2DeviceServiceIF startSpp: " + e);
			return false;
		}
	}

	public static void stopSpp() {
		ISppControl control = sControl;
		if (control == null) return;
		try {
			control.stopSppAccept();
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2DeviceServiceIF stopSpp: " + e);
		}
	}

	/**
	 * Null means unbound, a failed call, or whatever null the service itself returns.
	 */
	public static String getSppConnectedDevice() {
		ISppControl control = sControl;
		if (control == null) return null;
		try {
			return control.getConnectedDevice();
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2DeviceServiceIF getSppConnectedDevice: " + e);
			return null;
		}
	}

	public static void setServiceAutoBoot(boolean isAutoBoot) {
		ISppControl control = sControl;
		if (control == null) return;
		try {
			control.setServiceAutoBoot(isAutoBoot);
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2DeviceServiceIF setServiceAutoBoot: " + e);
		}
	}

	public static boolean isServiceAutoBoot() {
		ISppControl control = sControl;
		if (control == null) return false;
		try {
			return control.isServiceAutoBoot();
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2DeviceServiceIF isServiceAutoBoot: " + e);
			return false;
		}
	}

	public static void setSppNotification(int onOff) {
		ISppControl control = sControl;
		if (control == null) return;
		try {
			control.setServiceNotification(onOff);
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2DeviceServiceIF setSppNotification: " + e);
		}
	}

	public static int getSppNotification() {
		ISppControl control = sControl;
		// 0 serves as the unbound and failure value, so a caller cannot tell it apart from a real
		// setting of 0.
		if (control == null) return 0;
		try {
			return control.getServiceNotification();
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2DeviceServiceIF getSppNotification: " + e);
			return 0;
		}
	}

	/**
	 * Hands a state code from the service to the registered listeners on the main thread.
	 */
	static void notifyState(final int state) {
		// The service calls valueChanged on a binder thread; posting here moves every listener
		// call to the main thread in arrival order.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<IAAM2SPPStatusListener> listeners;
				synchronized (sListeners) {
					// A snapshot taken under the lock and iterated outside it, so a slow listener
					// never blocks register or unregister.
					listeners = new ArrayList<IAAM2SPPStatusListener>(sListeners);
				}
				for (IAAM2SPPStatusListener listener : listeners) {
					// For example, state 0xFF03 calls AAM2handleConnected on each listener, while
					// a code such as 0 falls to default and calls nothing.
					switch (state) {
					case STATE_NONE: listener.AAM2handleReset(); break;
					case STATE_ACCEPT: listener.AAM2handleAccept(); break;
					case STATE_CONNECTING: listener.AAM2handleConnecting(); break;
					case STATE_CONNECTED: listener.AAM2handleConnected(); break;
					case STATE_EXCEPTION: listener.AAM2handleException(); break;
					default: break;
					}
				}
			}
		});
	}
}
