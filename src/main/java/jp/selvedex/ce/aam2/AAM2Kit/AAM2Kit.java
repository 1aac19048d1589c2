/*
 * Binds the AAM2 service through a context captured on the first start, registers a binder stub
 * for its callbacks, and routes commands through the proxy stored in AAM2DeviceServiceIF.
 * pStartAAM2Kit registers a receiver for the service's start broadcast and binds.
 * onServiceConnected stores the proxy, registers the callback, reports the kit version and replays
 * a pending accessory attach. disconnect undoes these steps and resets the static state. Callback
 * events are posted to the main thread and read the listener only when they run, so events that
 * arrive after disconnect reach no one.
 */
package jp.selvedex.ce.aam2.AAM2Kit;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

import jp.selvedex.ce.aam2.AAM2Kit.common.ExtScreenHelper;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.AAM2DeviceSpecInfoIner;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.AAM2LocationIner;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.IExtEventControl;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.ISppControl;

/**
 * Client side of the AAM2 service: binds it, registers the kit's callback and passes the service's
 * events to the AAM2KitListener (and link states to AAM2DeviceServiceIF's listeners) on the main thread.
 */
public class AAM2Kit {

	public static final String AAM2KIT_VERSION = "1.0.0";

	/**
	 * The service is addressed by its action together with an explicit class name; bind looks up
	 * which package serves the action.
	 */
	static final String SERVICE_ACTION = "jp.selvedex.ce.aam2.service.ExtScreenService";
	static final String SERVICE_CLASS = "jp.selvedex.mbg.appradio.AAM2Service.app.ExtScreenService";
	static final String BIND_FILTER_ACTION = "jp.selvedex.mbg.appradio.aam2Serivce.BindFilter";
	static final String BIND_FILTER_CATEGORY = "android.intent.category.BindFilter";

	/**
	 * Status codes for onAAM2ReceiveAuthenInfo: 3 means accepted and 4 means rejected; only these
	 * two produce a listener call.
	 */
	private static final int AUTHEN_ACCEPTED = 3;
	private static final int AUTHEN_REJECTED = 4;

	/**
	 * The application context, set from the first pStartAAM2Kit until disconnect; pStartAAM2Kit
	 * and the broadcast receiver also use it as the "kit started" flag.
	 */
	private static Context sContext;
	/**
	 * Read inside each posted runnable rather than when the event arrives, so replacing or
	 * clearing it also affects events already queued.
	 */
	private static volatile AAM2KitListener sListener;
	/**
	 * True only when bindService accepted the request; disconnect unbinds only in that case.
	 */
	private static boolean sBound;
	/**
	 * Set when an attach is reported while no proxy exists, and consumed once by
	 * onServiceConnected.
	 */
	private static boolean sAttachPending;

	/**
	 * One stub for the kit's whole lifetime, so registerCallback and unregisterCallback pass the
	 * same binder.
	 */
	static final IExtEventControl.Stub sEventControl = new EventControl();

	private static final ServiceConnection sConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ISppControl control = ISppControl.Stub.asInterface(binder);
			// If disconnect ran before the connection arrived, sContext is null and the proxy is
			// discarded rather than stored.
			if (control == null || sContext == null) return;
			// The proxy is stored before the remote calls, so a RemoteException in them still
			// leaves the facade usable.
			AAM2DeviceServiceIF.setControl(control);
			String pkgName = sContext.getPackageName();
			try {
				control.registerCallback(sEventControl, pkgName);
				// Reports the kit version under this package name.
				control.setPioneerKitVersion(pkgName, AAM2KIT_VERSION, "");
				if (sAttachPending) {
					// The flag is cleared before the call, so an attach whose call fails is not
					// replayed on the next connect.
					sAttachPending = false;
					control.onAccessoryAttached();
				}
			} catch (RemoteException e) {
				ExtScreenHelper.ExtLog_Debug("AAM2Kit onServiceConnected: " + e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the proxy is dropped; the binding itself stays, and the start broadcast
			// triggers a new bind while the proxy is null.
			AAM2DeviceServiceIF.setControl(null);
		}
	};

	/** The service announces its start with this broadcast; bind again if the kit is started but unbound. */
	private static final BroadcastReceiver sBindFilterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Binds only when the kit is started and has no proxy, so repeated broadcasts while
			// connected do nothing.
			if (sContext != null && AAM2DeviceServiceIF.getControl() == null) {
				bind();
			}
		}
	};

	public static void pStartAAM2Kit(Context context, AAM2KitListener listener) {
		// The listener is replaced on every call, but the context, receiver and binding are set up
		// only on the first call.
		sListener = listener;
		if (sContext != null) return;
		Context appContext = context.getApplicationContext();
		// Prefers the application context so the binding and receiver outlive the calling
		// component; falls back to the given context if that is null.
		sContext = (appContext != null) ? appContext : context;
		IntentFilter filter = new IntentFilter(BIND_FILTER_ACTION);
		filter.addCategory(BIND_FILTER_CATEGORY);
		// From API 33, a runtime receiver must declare whether it is exported; this one is
		// exported because the broadcast is sent by the service's app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			sContext.registerReceiver(sBindFilterReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			sContext.registerReceiver(sBindFilterReceiver, filter);
		}
		bind();
	}

	public static void pStopAAM2Kit(Context context, AAM2KitListener listener) {
		disconnect();
	}

	/**
	 * Tells the service that a USB accessory was attached; if the service is not bound yet, this is
	 * done as soon as it is.
	 */
	public static void pOnAccessoryAttached() {
		ISppControl control = AAM2DeviceServiceIF.getControl();
		// Not bound yet: the attach is remembered, and onServiceConnected sends it right after
		// registering the callback.
		if (control == null) {
			sAttachPending = true;
			return;
		}
		try {
			control.onAccessoryAttached();
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2Kit pOnAccessoryAttached: " + e);
		}
	}

	public static void pChangeToDebugAOAService(boolean isDebug) {
		ISppControl control = AAM2DeviceServiceIF.getControl();
		if (control == null) return;
		try {
			control.changeDebugAOAService(isDebug);
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2Kit pChangeToDebugAOAService: " + e);
		}
	}

	public static void pnotifyHDMICertifiedStatus(boolean status) {
		ISppControl control = AAM2DeviceServiceIF.getControl();
		if (control == null) return;
		try {
			control.notifyHDMICertifiedStatus(status);
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2Kit pnotifyHDMICertifiedStatus: " + e);
		}
	}

	public static void pSetPDServiceLog(boolean isWriteLog) {
		ISppControl control = AAM2DeviceServiceIF.getControl();
		if (control == null) return;
		try {
			control.setPDServiceLog(isWriteLog);
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2Kit pSetPDServiceLog: " + e);
		}
	}

	/** Turns the service's voice-recognition test mode on or off. */
	public static void pSetGoogleVRTestMode(boolean testMode) {
		ISppControl control = AAM2DeviceServiceIF.getControl();
		if (control == null) return;
		try {
			control.SetGoogleVRTestMode(testMode);
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2Kit pSetGoogleVRTestMode: " + e);
		}
	}

	/** Packages bound to the service, or null while unbound. */
	public static List<String> pGetBindedAppList() {
		ISppControl control = AAM2DeviceServiceIF.getControl();
		if (control == null) return null;
		try {
			return control.getBindedAppList();
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2Kit pGetBindedAppList: " + e);
			return null;
		}
	}

	/** Kit version a bound package reported, or null while unbound. */
	public static String pGetBindedAppSDKVersion(String packageName) {
		ISppControl control = AAM2DeviceServiceIF.getControl();
		if (control == null) return null;
		try {
			return control.getBindedAppSDKVersion(packageName);
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2Kit pGetBindedAppSDKVersion: " + e);
			return null;
		}
	}

	/** WebLink SDK version a bound package reported, or null while unbound. */
	public static String pGetBindedAppWebLinkSDKVersion(String packageName) {
		ISppControl control = AAM2DeviceServiceIF.getControl();
		if (control == null) return null;
		try {
			return control.getBindedAppWebLinkSDKVersion(packageName);
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2Kit pGetBindedAppWebLinkSDKVersion: " + e);
			return null;
		}
	}

	private static void bind() {
		// The service lives in the app that serves SERVICE_ACTION, which may not be the caller.
		ResolveInfo service = sContext.getPackageManager().resolveService(new Intent(SERVICE_ACTION), 0);
		// When nothing resolves the action, the caller's own package is used, so the bind targets
		// SERVICE_CLASS inside this app.
		Intent intent = new Intent(SERVICE_ACTION).setComponent(new ComponentName(
				service != null ? service.serviceInfo.packageName : sContext.getPackageName(), SERVICE_CLASS));
		// A false result from bindService leaves sBound false, so disconnect will not try to
		// unbind.
		sBound = sContext.bindService(intent, sConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unregisters the callback, unbinds the service and stops listening for its start broadcast.
	 */
	static void disconnect() {
		// The kit was never started or is already disconnected, so there is nothing to undo and a
		// second call returns here.
		if (sContext == null) return;
		ISppControl control = AAM2DeviceServiceIF.getControl();
		// The field is cleared first so that facade calls stop reaching the proxy while it is
		// being torn down.
		AAM2DeviceServiceIF.setControl(null);
		if (control != null) {
			try {
				control.unregisterCallback(sEventControl, sContext.getPackageName());
			} catch (RemoteException e) {
				ExtScreenHelper.ExtLog_Debug("AAM2Kit disconnect: " + e);
			}
		}
		if (sBound) {
			try {
				// unbindService throws IllegalArgumentException if the connection is no longer
				// bound; that case is only logged.
				sContext.unbindService(sConnection);
			} catch (IllegalArgumentException e) {
				ExtScreenHelper.ExtLog_Debug("AAM2Kit unbind: " + e);
			}
			sBound = false;
		}
		try {
			// Also tolerates a receiver that is not registered, so a partial teardown still
			// completes.
			sContext.unregisterReceiver(sBindFilterReceiver);
		} catch (IllegalArgumentException e) {
			ExtScreenHelper.ExtLog_Debug("AAM2Kit unregisterReceiver: " + e);
		}
		// Reset last; a later pStartAAM2Kit starts over with a new context, receiver and binding.
		sContext = null;
		sListener = null;
		sAttachPending = false;
	}

	private static void post(Runnable r) {
		// Stub methods run on binder threads; this moves listener calls to the main thread.
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** The kit's callback in the service; events the launcher does not use are dropped. */
	private static class EventControl extends IExtEventControl.Stub {

		@Override
		public void valueChanged(int state) {
			// Link states take a separate path: notifyState does its own main-thread posting and
			// reaches the IAAM2SPPStatusListener instances, not sListener.
			AAM2DeviceServiceIF.notifyState(state);
		}

		@Override
		public void onAAM2BooleanReceiveParkingInfo(final boolean isParking) {
			post(new Runnable() {
				@Override
				public void run() {
					AAM2KitListener l = sListener;
					if (l != null) l.onAAM2ReceiveParkingInfo(isParking);
				}
			});
		}

		@Override
		public void onAAM2ReceiveDriveStopping(final boolean isStopping) {
			post(new Runnable() {
				@Override
				public void run() {
					AAM2KitListener l = sListener;
					if (l != null) l.onAAM2ReceiveDriveStopping(isStopping);
				}
			});
		}

		@Override
		public void onAAM2ReceiveParkingSwitch(boolean isOn) {
		}

		@Override
		public void onAAM2ReceiveLocationInfo(AAM2LocationIner location) {
			// A null location from the service is dropped instead of reaching the listener.
			if (location == null) return;
			// The copy is made on the binder thread before posting, so the listener gets its own
			// AAM2LocationInfo.
			final AAM2LocationInfo info = new AAM2LocationInfo(location);
			post(new Runnable() {
				@Override
				public void run() {
					AAM2KitListener l = sListener;
					if (l != null) l.onAAM2ReceiveLocationInfo(info);
				}
			});
		}

		@Override
		public void onAAM2ReceiveAuthenInfo(int status) {
			// For example, status 3 posts true, status 4 posts false, and any other status returns
			// without a call.
			if (status != AUTHEN_ACCEPTED && status != AUTHEN_REJECTED) return;
			final boolean isValid = (status == AUTHEN_ACCEPTED);
			post(new Runnable() {
				@Override
				public void run() {
					AAM2KitListener l = sListener;
					if (l != null) l.onAAM2CertifiedResult(isValid);
				}
			});
		}

		@Override
		public void onAAM2StartAdvancedAppMode(AAM2DeviceSpecInfoIner specInfo) {
			if (specInfo == null) return;
			// The three spec values are read now, on the binder thread, into a separate object.
			final AAM2MainUnitSpecInfo info = new AAM2MainUnitSpecInfo(specInfo);
			post(new Runnable() {
				@Override
				public void run() {
					AAM2KitListener l = sListener;
					if (l != null) l.onAAM2StartAdvancedAppMode(info);
				}
			});
		}

		@Override
		public void onAAM2StopAdvancedAppMode() {
			post(new Runnable() {
				@Override
				public void run() {
					AAM2KitListener l = sListener;
					if (l != null) l.onAAM2StopAdvancedAppMode();
				}
			});
		}

		@Override
		public void onAAM2ReceiveRemoteCtrl(int ctrlInfo) {
		}

		@Override
		public void onAAM2TouchCoordinates(MotionEvent event) {
		}

		@Override
		public void onAAM2StartFocus() {
		}

		@Override
		public void onAAM2StopFocus() {
		}

		@Override
		public void deliverMotionEvent(MotionEvent event, boolean sync) {
		}

		@Override
		public void deliverKeyEvent(KeyEvent event, boolean sync) {
		}

		@Override
		public void onAAM2ReceiveVRReply(final int request, final int result) {
			post(new Runnable() {
				@Override
				public void run() {
					AAM2KitListener l = sListener;
					if (l != null) l.onAAM2ReceiveVRReply(request, result);
				}
			});
		}

		@Override
		public void onAAM2ReceiveInfo(byte[] data) {
		}

		@Override
		public void onAAM2ReceiveTrackInfoSettingRequest(byte[] body) {
		}

		@Override
		public void onAAM2ReceiveTrackInfoRequest(byte infoType, byte[] body) {
		}

		@Override
		public void onAAM2BooleanReceiveVRStateInfo(final boolean isAvailable) {
			post(new Runnable() {
				@Override
				public void run() {
					AAM2KitListener l = sListener;
					if (l != null) l.onAAM2ReceiveVRStateInfo(isAvailable);
				}
			});
		}

		@Override
		public void onAAM2ReceiveVRTerminate() {
			post(new Runnable() {
				@Override
				public void run() {
					AAM2KitListener l = sListener;
					if (l != null) l.onAAM2ReceiveVRTerminate();
				}
			});
		}

		@Override
		public void onAAM2ReceiveSpecificData(byte[] data) {
		}

		@Override
		public int getSoundCategory() {
			// Always answers 0 to the service.
			return 0;
		}
	}
}
