package com.solrelio.protocoldispatcher;

import com.solrelio.protocoldispatcher.EVideoChannelError;

/** Callbacks of the protocol dispatcher to the AAM2 service: the control channel and video errors. */
interface IPProtocolDispatcherPrivateNotification {
	void onControlChannelReady();
	void onControlChannelClosed();
	void onControlMessageReceived(in byte[] data);
	void onVideoChannelError(in EVideoChannelError type, int processID, String info);
}
