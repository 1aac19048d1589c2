/*
 * Exposes the bound SPP service through static wrappers. PioneerKit's connection callbacks set the
 * binder and its disconnect clears it. Each wrapper reads the volatile field once into a local, so
 * a clear on another thread cannot turn it null between the check and the call; on null or
 * RemoteException it logs and returns a fallback. SPP listeners sit in a list guarded by its own
 * lock, and state codes arriving from the service are posted to the main thread and handed to a
 * snapshot of that list.
 */
package jp.selvedex.mbg.pioneerkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbg.pioneerkit.common.aidl.ISppControl;

/**
 * Static access to the SPP service once PioneerKit has bound it. Every call answers a neutral
 * value while unbound or when the service fails.
 */
public class ExtDeviceServiceIF {

	/**
	 * State codes returned by getSppState and passed to dispatchState. NONE is also the fallback
	 * while unbound.
	 */
	static final int SPP_STATE_NONE = 0xFF00;
	static final int SPP_STATE_ACCEPT = 0xFF01;
	static final int SPP_STATE_CONNECTING = 0xFF02;
	static final int SPP_STATE_CONNECTED = 0xFF03;
	static final int SPP_STATE_EXCEPTION = 0xFF04;

	/**
	 * Volatile because binder threads and the main thread set and read it.
	 */
	private static volatile ISppControl sService;
	/**
	 * Guarded by synchronizing on the list itself. A null listener, or one already registered, is
	 * not added again.
	 */
	private static final List<ISPPStatusListener> sListeners = new ArrayList<ISPPStatusListener>();
	/**
	 * Every listener call is made on the main looper through this handler.
	 */
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	static void setService(ISppControl service) {
		sService = service;
	}

	static ISppControl getService() {
		return sService;
	}

	public static void registerSPPListener(ISPPStatusListener listener) {
		synchronized (sListeners) {
			if (listener != null && !sListeners.contains(listener)) {
				sListeners.add(listener);
			}
		}
	}

	public static void unregisterSPPListener(ISPPStatusListener listener) {
		synchronized (sListeners) {
			sListeners.remove(listener);
		}
	}

	/** Unregisters from the service and unbinds it. */
	public static void disConnectFromService(Context context) {
		// PioneerKit.disconnect leaves the BindFilter receiver and the stored context in place, so
		// a later BindFilter broadcast binds again.
		PioneerKit.disconnect(context);
	}

	public static int getSppState() {
		// One read of the volatile field, so the null check and the call use the same binder.
		ISppControl service = sService;
		if (service != null) {
			try {
				return service.getSppState();
			} catch (RemoteException e) {
				log("getSppState", e);
			}
		}
		// Unbound and failed calls both answer NONE, the same code dispatchState turns into
		// handleReset.
		return SPP_STATE_NONE;
	}

	public static boolean startSpp() {
		ISppControl service = sService;
		if (service != null) {
			try {
				return service.startSppAccept();
			} catch (RemoteException e) {
				log("startSpp", e);
			}
		}
		return false;
	}

	public static void stopSpp() {
		ISppControl service = sService;
		if (service != null) {
			try {
				service.stopSppAccept();
			} catch (RemoteException e) {
				log("stopSpp", e);
			}
		}
	}

	public static String getSppConnectedDevice() {
		ISppControl service = sService;
		if (service != null) {
			try {
				return service.getConnectedDevice();
			} catch (RemoteException e) {
				log("getSppConnectedDevice", e);
			}
		}
		// null while unbound or after a failed call.
		return null;
	}

	public static void setServiceAutoBoot(boolean autoBoot) {
		ISppControl service = sService;
		if (service != null) {
			try {
				service.setServiceAutoBoot(autoBoot);
			} catch (RemoteException e) {
				log("setServiceAutoBoot", e);
			}
		}
	}

	public static boolean isServiceAutoBoot() {
		ISppControl service = sService;
		if (service != null) {
			try {
				return service.isServiceAutoBoot();
			} catch (RemoteException e) {
				log("isServiceAutoBoot", e);
			}
		}
		return false;
	}

	/** mode: 0 off, 1 on. */
	public static void setSppNotification(int mode) {
		ISppControl service = sService;
		if (service != null) {
			try {
				service.setServiceNotification(mode);
			} catch (RemoteException e) {
				log("setSppNotification", e);
			}
		}
	}

	public static int getSppNotification() {
		ISppControl service = sService;
		if (service != null) {
			try {
				return service.getServiceNotification();
			} catch (RemoteException e) {
				log("getSppNotification", e);
			}
		}
		// Answers 0 while unbound or on failure.
		return 0;
	}

	/** Hands a state code from the service to the SPP listeners on the main thread. */
	static void dispatchState(final int state) {
		// valueChanged arrives on a binder thread, so dispatch is moved to the main thread as
		// ISPPStatusListener requires.
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<ISPPStatusListener> listeners;
				synchronized (sListeners) {
					// A copy is taken under the lock and iterated outside it, so a listener may
					// unregister itself during dispatch, and listener code runs without holding
					// the lock.
					listeners = new ArrayList<ISPPStatusListener>(sListeners);
				}
				for (ISPPStatusListener l : listeners) {
					switch (state) {
						case SPP_STATE_NONE: l.handleReset(); break;
						case SPP_STATE_ACCEPT: l.handleAccept(); break;
						case SPP_STATE_CONNECTING: l.handleConnecting(); break;
						case SPP_STATE_CONNECTED: l.handleConnected(); break;
						case SPP_STATE_EXCEPTION: l.handleException(); break;
						// Codes outside the five states reach no listener.
						default: break;
					}
				}
			}
		});
	}

	static void log(String call, RemoteException e) {
		// Every failed remote call is logged through this one line, naming the call.
		ExtScreenHelper.ExtLog_Debug("ExtDeviceServiceIF " + call + " failed: " + e);
	}
}
