package com.solrelio.protocoldispatcher;

import com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivateNotification;

/** The protocol dispatcher's private binder, for the AAM2 service. */
interface IPProtocolDispatcherPrivate {
	void setActiveApp(int processID);
	int getActiveApp();
	void pauseActiveApp();
	void resumeActiveApp();
	void disconnectFromClient();
	void registerNotificationListener(IPProtocolDispatcherPrivateNotification callback);
	void unregisterNotificationListener(IPProtocolDispatcherPrivateNotification callback);
	boolean sendControlMessage(in byte[] msg);
	boolean getIsAOAEnabled();
	boolean getIsTCPIPEnabled();
	void setIsAOAEnabled(boolean enabled);
	void setIsTCPIPEnabled(boolean enabled);
	void setLoggingEnabled(boolean enabled);
	void onAccessoryAttached();
}
