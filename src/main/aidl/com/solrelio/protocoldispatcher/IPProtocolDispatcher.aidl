package com.solrelio.protocoldispatcher;

import com.solrelio.protocoldispatcher.IPProtocolDispatcherNotification;

/** The protocol dispatcher's public binder, for video-capable client apps. */
interface IPProtocolDispatcher {
	void registerNotificationListener(IPProtocolDispatcherNotification callback, int processID);
	void unregisterNotificationListener(IPProtocolDispatcherNotification callback);
	void setPortNumber(int processID, int sessionID, int port);
}
