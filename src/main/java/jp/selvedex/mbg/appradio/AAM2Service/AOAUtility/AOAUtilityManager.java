/*
 * Holds one binding to the dispatcher's private service. ConnectPDPrivateService binds it. On
 * connection the binder is stored in mPD and the notification stub is registered, so
 * control-channel events flow into AOAUtilityCommunication. Each relay method reads mPD once, does
 * nothing (or returns false) while it is null, and logs RemoteException instead of throwing. mPD
 * is cleared on an explicit disconnect and when the service is lost; a loss also calls
 * onDispatcherLost.
 */
package jp.selvedex.mbg.appradio.AAM2Service.AOAUtility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.solrelio.protocoldispatcher.EVideoChannelError;
import com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate;
import com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivateNotification;

import jp.selvedex.ce.aam2.AAM2Kit.common.ExtScreenHelper;

/**
 * The AAM2 service's connection to the protocol dispatcher's private binder: binds it, passes the control
 * channel's events to AOAUtilityCommunication, and relays the service's calls (messages, transport and log
 * switches, accessory attach, active app).
 */
public class AOAUtilityManager {

	/**
	 * The bind intent names this action and, as its component, this app's own package with the
	 * class below.
	 */
	static final String ACTION_BIND_PRIVATE = "solrelio.intent.action.bindProtocolDispatcherPrivateService";
	static final String PD_SERVICE_CLASS = "com.solrelio.protocoldispatcher.ProtocolDispatcherService";

	private static final AOAUtilityManager s_instance = new AOAUtilityManager();

	/**
	 * volatile because ServiceConnection callbacks write it while other threads read it. Each
	 * method copies it to a local, so a concurrent clear cannot null it between the check and the
	 * call.
	 */
	private volatile IPProtocolDispatcherPrivate mPD;
	/**
	 * Records bindService's result, so unbindService runs only after a successful bind; unbinding
	 * a connection that is not bound throws IllegalArgumentException.
	 */
	private boolean mBound = false;

	private final IPProtocolDispatcherPrivateNotification.Stub mNotification = new IPProtocolDispatcherPrivateNotification.Stub() {
		@Override
		public void onControlChannelReady() {
			AOAUtilityCommunication.instance().onControlChannelReady();
		}

		@Override
		public void onControlChannelClosed() {
			AOAUtilityCommunication.instance().onControlChannelClosed();
		}

		@Override
		public void onControlMessageReceived(byte[] data) {
			AOAUtilityCommunication.instance().onDataReceived(data);
		}

		@Override
		public void onVideoChannelError(EVideoChannelError type, int processID, String info) {
			AOAUtilityCommunication.writeAOAlogfile("video channel error " + type + " pid " + processID + ": " + info, null, 0);
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			IPProtocolDispatcherPrivate pd = IPProtocolDispatcherPrivate.Stub.asInterface(binder);
			// Stored before registering, so the relay calls work even if registration fails.
			mPD = pd;
			try {
				pd.registerNotificationListener(mNotification);
			} catch (RemoteException e) {
				ExtScreenHelper.ExtLog_Debug("AOAUtilityManager register: " + e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding itself stays in place; if the service comes back, onServiceConnected
			// stores the new binder and registers the stub again.
			mPD = null;
			AOAUtilityCommunication.instance().onDispatcherLost();
		}
	};

	public static AOAUtilityManager getInstance() {
		return s_instance;
	}

	public void ConnectPDPrivateService(Context context) {
		AOAUtilityCommunication.setContext(context);
		Intent intent = new Intent(ACTION_BIND_PRIVATE);
		intent.setComponent(new ComponentName(context.getPackageName(), PD_SERVICE_CLASS));
		// Binds and unbinds through the application context, so disConnectPDPrivateService must be
		// given a context of the same app.
		mBound = context.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	public void disConnectPDPrivateService(Context context) {
		IPProtocolDispatcherPrivate pd = mPD;
		// Cleared first, so relay calls made during the unregister already see no dispatcher.
		mPD = null;
		if (pd != null) {
			try {
				pd.unregisterNotificationListener(mNotification);
			} catch (RemoteException e) {
				ExtScreenHelper.ExtLog_Debug("AOAUtilityManager unregister: " + e);
			}
		}
		if (mBound) {
			context.getApplicationContext().unbindService(mConnection);
			mBound = false;
		}
	}

	/** Debugging takes the head unit over TCP/IP (the dispatcher's port on this device) as well as USB. */
	public void changeDebugAOAService(boolean isDebug) {
		IPProtocolDispatcherPrivate pd = mPD;
		try {
			if (pd != null) pd.setIsTCPIPEnabled(isDebug);
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AOAUtilityManager changeDebugAOAService: " + e);
		}
	}

	public void setPDServiceLog(boolean isWriteLog) {
		IPProtocolDispatcherPrivate pd = mPD;
		try {
			if (pd != null) pd.setLoggingEnabled(isWriteLog);
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AOAUtilityManager setPDServiceLog: " + e);
		}
	}

	public void onAccessoryAttached() {
		IPProtocolDispatcherPrivate pd = mPD;
		try {
			if (pd != null) pd.onAccessoryAttached();
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AOAUtilityManager onAccessoryAttached: " + e);
		}
	}

	/** The app whose video the dispatcher relays (0 = none). */
	public void setActiveApp(int pid) {
		IPProtocolDispatcherPrivate pd = mPD;
		try {
			if (pd != null) pd.setActiveApp(pid);
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AOAUtilityManager setActiveApp: " + e);
		}
	}

	boolean sendControlMessage(byte[] msg) {
		IPProtocolDispatcherPrivate pd = mPD;
		try {
			// False while unbound, when the dispatcher answers false, or on a remote failure.
			return pd != null && pd.sendControlMessage(msg);
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AOAUtilityManager sendControlMessage: " + e);
			return false;
		}
	}

	void disconnectFromClient() {
		IPProtocolDispatcherPrivate pd = mPD;
		try {
			if (pd != null) pd.disconnectFromClient();
		} catch (RemoteException e) {
			ExtScreenHelper.ExtLog_Debug("AOAUtilityManager disconnectFromClient: " + e);
		}
	}
}
