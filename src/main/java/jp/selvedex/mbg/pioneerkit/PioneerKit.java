/*
 * pStartPioneerKit keeps the application context and listener, registers the BindFilter receiver
 * once, and binds the service. On connection the binder is published to ExtDeviceServiceIF, then
 * the callback is registered and the kit version reported. When binding fails or yields no binder,
 * sBound stays false and the next BindFilter broadcast retries. Service events reach EventControl
 * on binder threads, are wrapped, and are posted to the main handler, which reads the current
 * listener only when the post runs. pStopPioneerKit disconnects, unregisters the receiver and
 * drops the listener.
 */
package jp.selvedex.mbg.pioneerkit;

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

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtDeviceSpecInfoIner;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtLocationInfo;
import jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl;
import jp.selvedex.mbg.pioneerkit.common.aidl.ISppControl;

/**
 * Binds the SPP service, registers the kit's callback with it, and hands its events to the
 * PioneerKitListener on the main thread. All members are static: one kit per process.
 */
public class PioneerKit {

	/**
	 * Reported to the service with the package name on every connection.
	 */
	public static final String VERSION = "1.0.0";

	/**
	 * Used to find which installed package serves the SPP service. The class name below is fixed.
	 */
	static final String SERVICE_ACTION = "com.extscreen.service";
	static final String SERVICE_CLASS = "jp.selvedex.mbg.appradio.AppRadioService.app.ExtScreenService";
	/**
	 * Broadcast that makes the receiver bind again while not bound.
	 */
	static final String BIND_FILTER_ACTION = "jp.selvedex.mbg.appradio.AppRadioLauncher.BindFilter";
	static final String BIND_FILTER_CATEGORY = "android.intent.category.BindFilter";

	/**
	 * Application context, so binding and the receiver outlive the calling activity. disconnect
	 * must unbind with this same context.
	 */
	private static Context sContext;
	/**
	 * Volatile because posted runnables read it on the main thread while start and stop may
	 * replace it.
	 */
	private static volatile PioneerKitListener sListener;
	/**
	 * true from a successful bindService until disconnect, or until a connection brings no usable
	 * binder.
	 */
	private static boolean sBound = false;
	private static boolean sReceiverRegistered = false;
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * One callback instance, so the unregisterCallback in disconnect names the same object that
	 * was registered.
	 */
	static final IExtEventControl.Stub sEventControl = new EventControl();

	private static final ServiceConnection sConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ISppControl service = ISppControl.Stub.asInterface(binder);
			// Published before the null check, so a null binder also leaves the wrappers on their
			// fallback answers.
			ExtDeviceServiceIF.setService(service);
			if (service == null || sContext == null) {
				sBound = false; // no service behind the bind yet: its BindFilter broadcast binds again
				return;
			}
			String pkg = sContext.getPackageName();
			try {
				// The callback is registered first, then the version. If either call fails, the
				// binder stays published and the wrappers work, but events may not arrive.
				service.registerCallback(sEventControl, pkg);
				service.setPioneerKitVersion(pkg, VERSION);
			} catch (RemoteException e) {
				ExtDeviceServiceIF.log("registerCallback", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the binder is dropped; sBound stays true, so the receiver does not bind again
			// while the bind is still held.
			ExtDeviceServiceIF.setService(null);
		}
	};

	private static final BroadcastReceiver sBindFilterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Binds only after pStartPioneerKit has set the context and while no bind is held.
			if (!sBound && sContext != null) {
				bind();
			}
		}
	};

	public static void pStartPioneerKit(Context context, PioneerKitListener listener) {
		sContext = context.getApplicationContext();
		sListener = listener;
		if (!sReceiverRegistered) {
			IntentFilter filter = new IntentFilter(BIND_FILTER_ACTION);
			filter.addCategory(BIND_FILTER_CATEGORY);
			// From API 33 the receiver is registered as exported so broadcasts sent by the
			// service's app reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				sContext.registerReceiver(sBindFilterReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				sContext.registerReceiver(sBindFilterReceiver, filter);
			}
			sReceiverRegistered = true;
		}
		// A second start replaces the listener but does not bind twice.
		if (!sBound) {
			bind();
		}
	}

	public static void pStopPioneerKit(Context context, PioneerKitListener listener) {
		// Runs first, while the stored context used for unbinding is still set.
		disconnect(context);
		if (sReceiverRegistered) {
			Context ctx = sContext != null ? sContext : context;
			ctx.unregisterReceiver(sBindFilterReceiver);
			sReceiverRegistered = false;
		}
		// Clears the listener only if it is the one passed, so stopping with an older listener
		// keeps a newer one.
		if (sListener == listener) {
			sListener = null;
		}
	}

	public static List<String> pGetBindedAppList() {
		ISppControl service = ExtDeviceServiceIF.getService();
		if (service != null) {
			try {
				return service.getBindedAppList();
			} catch (RemoteException e) {
				ExtDeviceServiceIF.log("getBindedAppList", e);
			}
		}
		// An empty list while unbound or on failure.
		return new ArrayList<String>();
	}

	/** Kit version a bound package reported, or null while unbound. */
	public static String pGetBindedAppSDKVersion(String packageName) {
		ISppControl service = ExtDeviceServiceIF.getService();
		if (service != null) {
			try {
				return service.getBindedAppSDKVersion(packageName);
			} catch (RemoteException e) {
				ExtDeviceServiceIF.log("getBindedAppSDKVersion", e);
			}
		}
		// Also null when the call fails.
		return null;
	}

	public static void pRefreshServiceDeviceInfoXMLFile() {
		ISppControl service = ExtDeviceServiceIF.getService();
		if (service != null) {
			try {
				service.refreshServiceDeviceInfoXMLFile();
			} catch (RemoteException e) {
				ExtDeviceServiceIF.log("refreshServiceDeviceInfoXMLFile", e);
			}
		}
	}

	public static void psetHDMIMatchingStatus(boolean status) {
		ISppControl service = ExtDeviceServiceIF.getService();
		if (service != null) {
			try {
				service.setHDMIMatchingStatus(status);
			} catch (RemoteException e) {
				ExtDeviceServiceIF.log("setHDMIMatchingStatus", e);
			}
		}
	}

	public static void pnotifyHDMICertifiedStatus(boolean status) {
		ISppControl service = ExtDeviceServiceIF.getService();
		if (service != null) {
			try {
				service.notifyHDMICertifiedStatus(status);
			} catch (RemoteException e) {
				ExtDeviceServiceIF.log("notifyHDMICertifiedStatus", e);
			}
		}
	}

	public static void pdelServiceCMKStatus() {
		ISppControl service = ExtDeviceServiceIF.getService();
		if (service != null) {
			try {
				service.delServiceCmkStatus();
			} catch (RemoteException e) {
				ExtDeviceServiceIF.log("delServiceCmkStatus", e);
			}
		}
	}

	/** Turns the service's Bluetooth traffic log on or off. */
	public static void pSetBTLogSwitch(boolean on) {
		ISppControl service = ExtDeviceServiceIF.getService();
		if (service != null) {
			try {
				service.setBTLogSwitch(on);
			} catch (RemoteException e) {
				ExtDeviceServiceIF.log("setBTLogSwitch", e);
			}
		}
	}

	/** Turns the service's voice-recognition test mode on or off. */
	public static void pSetGoogleVRTestMode(boolean on) {
		ISppControl service = ExtDeviceServiceIF.getService();
		if (service != null) {
			try {
				service.SetGoogleVRTestMode(on);
			} catch (RemoteException e) {
				ExtDeviceServiceIF.log("SetGoogleVRTestMode", e);
			}
		}
	}

	/**
	 * Binds to SERVICE_CLASS in whichever package resolves SERVICE_ACTION. If none resolves, the
	 * caller's own package is used, e.g. when the launcher itself hosts the service.
	 */
	private static void bind() {
		// The service lives in the app that serves SERVICE_ACTION, which may not be the caller.
		ResolveInfo service = sContext.getPackageManager().resolveService(new Intent(SERVICE_ACTION), 0);
		Intent intent = new Intent(SERVICE_ACTION).setComponent(new ComponentName(
				service != null ? service.serviceInfo.packageName : sContext.getPackageName(), SERVICE_CLASS));
		// When bindService returns false, the connection is still unbound, so a later disconnect
		// does not try to unbind again, and the receiver may retry.
		sBound = sContext.bindService(intent, sConnection, Context.BIND_AUTO_CREATE);
		if (!sBound) {
			ExtScreenHelper.ExtLog_Debug("PioneerKit bindService failed");
			try {
				sContext.unbindService(sConnection);
			} catch (IllegalArgumentException e) {
				ExtScreenHelper.ExtLog_Debug("PioneerKit unbindService: " + e);
			}
		}
	}

	/** Unregisters the callback and unbinds; the BindFilter receiver stays. */
	static void disconnect(Context context) {
		// Prefers the stored application context, because unbinding must use the context that
		// bound.
		Context ctx = sContext != null ? sContext : context;
		ISppControl service = ExtDeviceServiceIF.getService();
		if (service != null) {
			try {
				service.unregisterCallback(sEventControl, ctx.getPackageName());
			} catch (RemoteException e) {
				ExtDeviceServiceIF.log("unregisterCallback", e);
			}
		}
		// Cleared before unbinding, so wrappers answer their fallbacks at once.
		ExtDeviceServiceIF.setService(null);
		// Unbinding only while bound avoids a second unbindService, which throws
		// IllegalArgumentException.
		if (sBound) {
			sBound = false;
			ctx.unbindService(sConnection);
		}
	}

	/**
	 * Lets each event be passed to post as a lambda over the listener.
	 */
	private interface Call {
		void on(PioneerKitListener listener);
	}

	private static void post(final Call call) {
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Read when the runnable runs, so events posted before pStopPioneerKit but run
				// after it are dropped.
				PioneerKitListener listener = sListener;
				if (listener != null) {
					call.on(listener);
				}
			}
		});
	}

	/** The kit's callback in the service. Events the app does not use are dropped. */
	private static class EventControl extends IExtEventControl.Stub {
		@Override
		public void valueChanged(int code) {
			// State codes go to the SPP listeners through ExtDeviceServiceIF, not to the kit
			// listener.
			ExtDeviceServiceIF.dispatchState(code);
		}

		@Override
		public void onStartAdvancedAppMode(ExtDeviceSpecInfoIner info) {
			// A null info is replaced by a default ExtDeviceSpecInfoIner, so the listener always
			// receives a spec object.
			final ExtDeviceSpecInfo spec = new ExtDeviceSpecInfo(info != null ? info : new ExtDeviceSpecInfoIner());
			post(l -> l.onStartAdvancedAppMode(spec));
		}

		@Override
		public void onStopAdvancedAppMode() {
			post(l -> l.onStopAdvancedAppMode());
		}

		@Override
		public void onBooleanReceiveParkingInfo(boolean parking) {
			post(l -> l.onReceiveParkingInfo(parking));
		}

		@Override
		public void onReceiveDriveStopping(boolean stopping) {
			post(l -> l.onReceiveDriveStopping(stopping));
		}

		@Override
		public void onReceiveLocationInfo(ExtLocationInfo info) {
			// A null info reaches the listener as a null location.
			final ExtLocation location = info != null ? new ExtLocation(info) : null;
			post(l -> l.onReceiveLocationInfo(location));
		}

		/** status: 2 begin, 3 success, 4 failure. */
		@Override
		public void onReceiveAuthenInfo(int status) {
			// Only the final results are forwarded: 3 gives onCertifiedResult(true), 4 gives
			// false, and 2 or any other code is dropped.
			if (status == 3 || status == 4) {
				post(l -> l.onCertifiedResult(status == 3));
			}
		}

		@Override
		public void onBooleanReceiveVRStateInfo(boolean active) {
			post(l -> l.onReceiveVRStateInfo(active));
		}

		@Override
		public void onReceiveVRReply(int requestToken, int result) {
			post(l -> l.onReceiveVRReply(requestToken, result));
		}

		@Override
		public void onReceiveVRTerminate() {
			post(l -> l.onReceiveVRTerminate());
		}

		/**
		 * This and every handler after it has an empty body, so touch, key, focus, remote-control,
		 * parking-switch, HDMI, track and raw data calls have no effect in the app.
		 */
		@Override
		public void onTouchCoordinates(MotionEvent event) {
		}

		@Override
		public void deliverMotionEvent(MotionEvent event, boolean sync) {
		}

		@Override
		public void deliverKeyEvent(KeyEvent event, boolean sync) {
		}

		@Override
		public void onStartFocus() {
		}

		@Override
		public void onStopFocus() {
		}

		@Override
		public void onReceiveRemoteCtrl(int rcEvent) {
		}

		@Override
		public void onReceiveParkingSwitch(boolean on) {
		}

		@Override
		public void onBooleanReceiveHDMIInfo(boolean on) {
		}

		@Override
		public void onReceiveTrackInfoSettingRequest(byte[] trackInfo) {
		}

		@Override
		public void onReceiveTrackInfoRequest(byte trackInfoId, byte[] trackInfo) {
		}

		@Override
		public void onReceiveSpecificData(byte[] data) {
		}

		@Override
		public void onReceiveInfo(byte[] info) {
		}
	}
}
