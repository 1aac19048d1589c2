package com.solrelio.protocoldispatcher;

/** Callbacks of the protocol dispatcher to a video-capable client app. */
interface IPProtocolDispatcherNotification {
	void onApplicationActivated(int sessionID);
	void onApplicationDeactivated();
	void onApplicationPaused();
	void onApplicationResumed();
	void onVideoChannelReady();
	void onVideoChannelClosed();
	void onLoggingChanged(boolean enabled);
}
