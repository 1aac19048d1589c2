/*
 * Runs a dispatcher that accepts one client link at a time, either a TCP connection on a local
 * server socket or a USB accessory (AOA) link, and puts an MTP layer on top of it. On that link it
 * carries two logical channels: a video channel, bridged to the active app's local video socket,
 * and a control channel, whose messages are relayed to private listeners. Two Binder stubs front
 * it. The public one lets app processes register, report their video port and hear lifecycle and
 * video events. The private one picks the active app, sends control messages and toggles
 * transports and logging. The active pid, session, port and enable flags live in the outer class,
 * and every notification is posted to one Handler so callbacks run on its thread. start()
 * registers the USB/power receiver and launches the socket accept thread; stop() reverses that and
 * closes the client link.
 */
package com.solrelio.protocoldispatcher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;
import com.solrelio.mcs.common.IMCSMultiPointLayerNotification;
import com.solrelio.mcs.common.MCSCompressionControlDefaults;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.common.MemoryPool;
import com.solrelio.mcs.connector.ConnectorLayer;
import com.solrelio.mcs.logger.IMCSLogHandler;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.mtp.MTPLayer;
import com.solrelio.mcs.sockettransport.SocketChannelTransportLayer;
import com.solrelio.mcs.tcpip.TCPIPAddress;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Holds the active-app state shared by both stubs and the proxy; the stubs and the proxy are
 * single instances created with this object.
 */
public class ProtocolDispatcherImpl {
    /**
     * Non-null exactly while logging is enabled through setLoggingEnabled; its presence is what
     * every setDumpInfo call and every onLoggingChanged flag is derived from.
     */
    private IMCSLogHandler m_logger;
	
	private static final String TAG = "ProtocolDispatcher";

	// Private ivars
	private int m_appPid = 0;
	/**
	 * Process that was active before the last switch in setActiveApp; notifyApplicationDeactivated
	 * targets it because m_appPid is cleared right after the deactivation is posted.
	 */
	private int m_prevAppPid = 0;
	/**
	 * Local TCP port the active app listens on for video; 0 means no port reported yet, which
	 * setActiveApp treats as the video channel not running and newConnectionRequested treats as
	 * "do not open video".
	 */
	private int m_appVideoPort = 0;
	/**
	 * Session number of the active app, taken from ms_nextSessionID; setPortNumber only accepts a
	 * port when the caller echoes it, so stale calls from an earlier activation are dropped.
	 */
	private int m_sessionID = 0;
	/**
	 * Transport enable flags, read and written only under m_syncObject; TCP starts disabled and
	 * AOA enabled.
	 */
	private boolean m_enableTCPIP = false;
	private boolean m_enableAOA = true;
    /**
     * Guards only the two enable flags; the pid, session and port fields are touched without it
     * from Binder threads, the accept threads and the handler thread.
     */
    private Object m_syncObject = new Object();
    
	/**
	 * Created on the thread that builds this object, so it binds to that thread's Looper. All
	 * broadcasts and delayed USB checks run there in sequence, which keeps RemoteCallbackList
	 * broadcasts from overlapping, since beginBroadcast may not be nested.
	 */
	private Handler m_handler = new Handler();

    private final PublicProtocolDispatcherImpl m_publicIntf
		= new PublicProtocolDispatcherImpl();
	private final PrivateProtocolDispatcherImpl m_privateIntf
		= new PrivateProtocolDispatcherImpl();
	private final ProtocolDispatcherProxy m_proxy;

	/**
	 * Static and starting at 1, so a session number of 0 is never handed out and 0 can mean "no
	 * session"; numbers keep increasing across instances in the same process.
	 */
	private static int ms_nextSessionID = 1;


	/**
	 * Binder stub handed to app processes: keeps their listeners keyed by process ID and sends
	 * each lifecycle or video event only to the listener whose cookie equals the targeted pid.
	 */
	private class PublicProtocolDispatcherImpl extends IPProtocolDispatcher.Stub 
	{
		private static final String TAG = "PublicProtocolDispatcherImpl";
	
		/**
		 * This is a list of callbacks that have been registered with the
		 * service.
		 */
		private final RemoteCallbackList<IPProtocolDispatcherNotification> mCallbacks
			= new RemoteCallbackList<IPProtocolDispatcherNotification>();


		/**
		 * Stores the listener with processID as its cookie, which the notify methods later match;
		 * a null callback or non-positive pid is silently ignored. If the caller is already the
		 * active app, activation is re-sent so a listener that registers after setActiveApp still
		 * learns its session. The current logging state is pushed immediately.
		 */
		public void registerNotificationListener(IPProtocolDispatcherNotification callback, int processID)
				throws RemoteException 
		{
			MCSLogger.log(TAG, "registerNotificationListener");
			
			if(callback != null && processID > 0)
			{
				mCallbacks.register(callback, processID);
				
				// Notify the client if it is at the foreground if the callback list is modified
				if (processID == m_appPid) {
					notifyApplicationActivated();
				}
				
				try {
					callback.onLoggingChanged(m_logger != null);
				}
				catch (RemoteException e) {
					// Only a dead object (process crash)
					// We can ignore it because it will not call the listeners.
				}
			}
		}

		/**
		 * Removes the listener; unregistering one that was never registered has no effect beyond
		 * the log line.
		 */
		public void unregisterNotificationListener(IPProtocolDispatcherNotification callback)
			throws RemoteException 
		{
			MCSLogger.log(TAG, "unregisterNotificationListener");
			mCallbacks.unregister(callback);
		}

		/**
		 * Accepts a port only from the current active app with its current session, and all three
		 * values must be positive. For example, with pid 4321 active in session 7, a call carrying
		 * session 6 is only logged. Re-sending the same port does nothing.
		 */
		public void setPortNumber(int processID, int sessionID, int port)
			throws RemoteException 
		{
			if((m_appPid != processID) || (m_sessionID != sessionID) || (m_appPid <= 0) || (m_sessionID <= 0) || (port <= 0))
			{
				// Calls from not active apps are ignored
				MCSLogger.log(TAG, "Trying to set the port for a non active app");
			}
			else if(port != m_appVideoPort)
			{
				// The field is set before the proxy call because setVideoPort can call
				// newConnectionRequested, which reads m_appVideoPort to choose where to connect.
				m_appVideoPort = port;
				m_proxy.setVideoPort(port);
			}
		}
		
		/**
		 * Posts a broadcast that finds the first listener whose cookie equals the active pid and
		 * passes it the session number. If a call to a listener fails, a public-notification error
		 * goes to private listeners and, provided that app is still active, the active pid,
		 * session and port are reset to 0. With no active app nothing is posted.
		 */
		public void notifyApplicationActivated()
		{
			MCSLogger.log(TAG, "notifyApplicationActivated processId: " + m_appPid);
			// Snapshot so the runnable targets the app that was active when the event was raised,
			// even if setActiveApp runs before the handler gets to it.
			final int theAppID = m_appPid;

			if(theAppID == 0) {
				return;
			}

			m_handler.post(new Runnable() {
				@Override
				public void run() {
					// Starts at -1 so the finally block calls finishBroadcast only after
					// beginBroadcast has returned; finishing a broadcast that never began throws.
					int N = -1;
					try {
						// Broadcast to all clients the change
						N = mCallbacks.beginBroadcast();
						boolean dRet = true;

						for (int i=0; i<N; i++) {
							IPProtocolDispatcherNotification broadcastItem = null;
							try {
								broadcastItem = mCallbacks.getBroadcastItem(i);
				    			// The cookie is the Integer given to register; comparing it with
				    			// the int snapshot unboxes it, so values are compared rather than
				    			// references.
				    			Integer itemAppID = (Integer)mCallbacks.getBroadcastCookie(i);

				    			// Notify only the listener with the processes active
				    			if(itemAppID == theAppID)
				    			{
									// m_sessionID is read when the runnable runs, not when the
									// event was raised.
									broadcastItem.onApplicationActivated(m_sessionID);
									// Stops at the first match, so if a process registered twice,
									// only the earlier entry in the list is notified.
									break;
				    			}
							} catch (RemoteException e) {
								// The RemoteCallbackList will take care of removing
								// the dead object for us.
								
								m_privateIntf.notifyVideoChannelError(EVideoChannelError.VCE_PUBLIC_NOTIFICATION_ERROR, theAppID, "Remote Exception: " + e.toString());
								dRet = false;
							}
						}
						
						// Resets state only if the failing app is still active, so an app
						// activated after the post is left alone.
						if(!dRet && m_appPid == theAppID)
						{
							// If the notification to the client was unsuccessful
							// we should stop the notifications and revert the active app
							m_appPid = 0;
							m_sessionID = 0;
							m_appVideoPort = 0;
						}
					} finally {
						// Finish the broadcast
						if (N >= 0) {
							try {
								mCallbacks.finishBroadcast();
							} catch (Exception e) {
							}
						}
					}
				}
			});
		}
		
		/**
		 * Same single-target broadcast as activation, but aimed at m_prevAppPid and calling
		 * onApplicationDeactivated; nothing happens if no app was active before.
		 */
		public void notifyApplicationDeactivated()
		{
			MCSLogger.log(TAG, "notifyApplicationDeactivated processId: " + m_prevAppPid);
			// Read synchronously because setActiveApp assigns m_prevAppPid just before calling
			// this method and then clears m_appPid.
			final int theAppID = m_prevAppPid;

			if(theAppID == 0) {
				return;
			}

			m_handler.post(new Runnable() {
				@Override
				public void run() {
					int N = -1;
					try {
						// Broadcast to all clients the change
						N = mCallbacks.beginBroadcast();
						boolean dRet = true;

						for (int i=0; i<N; i++) {
							IPProtocolDispatcherNotification broadcastItem = null;
							try {
								broadcastItem = mCallbacks.getBroadcastItem(i);
				    			Integer itemAppID = (Integer)mCallbacks.getBroadcastCookie(i);

				    			// Notify only the listener with the processes active
				    			if(itemAppID == theAppID)
				    			{
				    				broadcastItem.onApplicationDeactivated();
				    				break;
				    			}
							} catch (RemoteException e) {
								// The RemoteCallbackList will take care of removing
								// the dead object for us.
								
								m_privateIntf.notifyVideoChannelError(EVideoChannelError.VCE_PUBLIC_NOTIFICATION_ERROR, theAppID, "Remote Exception: " + e.toString());
								dRet = false;
							}
						}
						
						if(!dRet && m_appPid == theAppID)
						{
							// If the notification to the client was unsuccessful
							// we should stop the notifications and revert the active app
							m_appPid = 0;
							m_sessionID = 0;
							m_appVideoPort = 0;
						}
					} finally {
						// Finish the broadcast
						if (N >= 0) {
							try {
								mCallbacks.finishBroadcast();
							} catch (Exception e) {
							}
						}
					}
				}
			});
		}
		
		/**
		 * Tells the active app's listener it is paused; does nothing when no app is active.
		 * Failure handling matches notifyApplicationActivated.
		 */
		public void notifyApplicationPaused()
		{
			MCSLogger.log(TAG, "notifyApplicationPaused processId: " + m_appPid);
			final int theAppID = m_appPid;

			if(theAppID == 0) {
				return;
			}

			m_handler.post(new Runnable() {
				@Override
				public void run() {
					int N = -1;
					try {
						// Broadcast to all clients the change
						N = mCallbacks.beginBroadcast();
						boolean dRet = true;

						for (int i=0; i<N; i++) {
							IPProtocolDispatcherNotification broadcastItem = null;
							try {
								broadcastItem = mCallbacks.getBroadcastItem(i);
				    			Integer itemAppID = (Integer)mCallbacks.getBroadcastCookie(i);

				    			// Notify only the listener with the processes active
				    			if(itemAppID == theAppID)
				    			{
									broadcastItem.onApplicationPaused();
				    				break;
				    			}
							} catch (RemoteException e) {
								// The RemoteCallbackList will take care of removing
								// the dead object for us.
								
								m_privateIntf.notifyVideoChannelError(EVideoChannelError.VCE_PUBLIC_NOTIFICATION_ERROR, theAppID, "Remote Exception: " + e.toString());
								dRet = false;
							}
						}
						
						if(!dRet && m_appPid == theAppID)
						{
							// If the notification to the client was unsuccessful
							// we should stop the notifications and revert the active app
							m_appPid = 0;
							m_sessionID = 0;
							m_appVideoPort = 0;
						}
					} finally {
						// Finish the broadcast
						if (N >= 0) {
							try {
								mCallbacks.finishBroadcast();
							} catch (Exception e) {
							}
						}
					}
				}
			});
		}

		/**
		 * Tells the active app's listener it is resumed; does nothing when no app is active.
		 * Failure handling matches notifyApplicationActivated.
		 */
		public void notifyApplicationResumed()
		{
			MCSLogger.log(TAG, "notifyApplicationResumed processId: " + m_appPid);
			final int theAppID = m_appPid;

			if(theAppID == 0) {
				return;
			}

			m_handler.post(new Runnable() {
				@Override
				public void run() {
					int N = -1;
					try { 
						// Broadcast to all clients the change
						N = mCallbacks.beginBroadcast();
						boolean dRet = true;
						
						for (int i=0; i<N; i++) {
							IPProtocolDispatcherNotification broadcastItem = null;
							try {							
								broadcastItem = mCallbacks.getBroadcastItem(i);
				    			Integer itemAppID = (Integer)mCallbacks.getBroadcastCookie(i);

				    			// Notify only the listener with the processes active
				    			if(itemAppID == theAppID)
				    			{
									broadcastItem.onApplicationResumed();
				    				break;
				    			}
							} catch (RemoteException e) {
								// The RemoteCallbackList will take care of removing
								// the dead object for us.
								
								m_privateIntf.notifyVideoChannelError(EVideoChannelError.VCE_PUBLIC_NOTIFICATION_ERROR, theAppID, "Remote Exception: " + e.toString());
								dRet = false;
							}
						}
						
						if(!dRet && m_appPid == theAppID)
						{
							// If the notification to the client was unsuccessful
							// we should stop the notifications and revert the active app
							m_appPid = 0;
							m_sessionID = 0;
							m_appVideoPort = 0;
						}
					} finally {
						// Finish the broadcast
						if (N >= 0) {
							try {
								mCallbacks.finishBroadcast();
							} catch (Exception e) {
							}
						}
					}		
				}
			});
		}
		
		/**
		 * Raised by the proxy once the video bridge to the app's port is up; delivered only to the
		 * active app's listener.
		 */
		public void notifyVideoChannelReady()
		{
			MCSLogger.log(TAG, "notifyVideoChannelReady processId: " + m_appPid);
			final int theAppID = m_appPid;

			if(theAppID == 0) {
				return;
			}

			m_handler.post(new Runnable() {
				@Override
				public void run() {
					int N = -1;
					try {
						// Broadcast to all clients the change
						N = mCallbacks.beginBroadcast();
						boolean dRet = true;

						for (int i=0; i<N; i++) {
							IPProtocolDispatcherNotification broadcastItem = null;
							try {
								broadcastItem = mCallbacks.getBroadcastItem(i);
				    			Integer itemAppID = (Integer)mCallbacks.getBroadcastCookie(i);

				    			// Notify only the listener with the processes active
				    			if(itemAppID == theAppID)
				    			{
				    				broadcastItem.onVideoChannelReady();
				    				break;
				    			}
							} catch (RemoteException e) {
								// The RemoteCallbackList will take care of removing
								// the dead object for us.
								
								m_privateIntf.notifyVideoChannelError(EVideoChannelError.VCE_PUBLIC_NOTIFICATION_ERROR, theAppID, "Remote Exception: " + e.toString());
								dRet = false;
							}
						}
						
						if(!dRet && m_appPid == theAppID)
						{
							// If the notification to the client was unsuccessful
							// we should stop the notifications and revert the active app
							m_appPid = 0;
							m_sessionID = 0;
							m_appVideoPort = 0;
						}
					} finally {
						// Finish the broadcast
						if (N >= 0) {
							try {
								mCallbacks.finishBroadcast();
							} catch (Exception e) {
							}
						}
					}
				}
			});
		}
		
		/**
		 * Targets the app whose video socket the proxy opened last, not the current active app,
		 * because the socket can close after another app became active.
		 */
		public void notifyVideoChannelClosed()
		{
			MCSLogger.log(TAG, "notifyVideoChannelClosed processId: " + m_proxy.m_lastWLServerSocketAppID);
			final int theAppID = m_proxy.m_lastWLServerSocketAppID;

			if(theAppID == 0) {
				return;
			}

			m_handler.post(new Runnable() {
				@Override
				public void run() {
					int N = -1;
					try {
						// Broadcast to all clients the change
						N = mCallbacks.beginBroadcast();
						boolean dRet = true;

						for (int i=0; i<N; i++) {
							IPProtocolDispatcherNotification broadcastItem = null;
							try {
								broadcastItem = mCallbacks.getBroadcastItem(i);
				    			Integer itemAppID = (Integer)mCallbacks.getBroadcastCookie(i);

				    			// Notify only the listener with the processes active
				    			if(itemAppID == theAppID)
				    			{
									broadcastItem.onVideoChannelClosed();
									break;
				    			}
							} catch (RemoteException e) {
								// The RemoteCallbackList will take care of removing
								// the dead object for us.
								
								m_privateIntf.notifyVideoChannelError(EVideoChannelError.VCE_PUBLIC_NOTIFICATION_ERROR, theAppID, "Remote Exception: " + e.toString());
								dRet = false;
							}
						}
						
						if(!dRet && m_appPid == theAppID)
						{
							// If the notification to the client was unsuccessful
							// we should stop the notifications and revert the active app
							m_appPid = 0;
							m_sessionID = 0;
							m_appVideoPort = 0;
						}
					} finally {
						// Finish the broadcast
						if (N >= 0) {
							try {
								mCallbacks.finishBroadcast();
							} catch (Exception e) {
							}
						}
					}
				}
			});
		}
		
		/**
		 * Unlike the other events, this goes to each registered listener whatever its pid.
		 * beginBroadcast runs before the try, so finishBroadcast is reached only after a
		 * successful begin.
		 */
		public void notifyLoggingChanged(final boolean enabled) {
			MCSLogger.log(TAG, "notifyLoggingChanged: " +enabled);

			m_handler.post(new Runnable() {
				@Override
				public void run() {
					final int N = mCallbacks.beginBroadcast();
					try {
						for (int i=0; i<N; i++) {
							try {
								IPProtocolDispatcherNotification broadcastItem = mCallbacks.getBroadcastItem(i);
								broadcastItem.onLoggingChanged(enabled);
							}
							catch (RemoteException e) {
								// The RemoteCallbackList will take care of removing
								// the dead object for us.
							}
						}
					} finally {
						mCallbacks.finishBroadcast();
					}
				}
			});
        }		
	}

	/**
	 * Binder stub for the controlling side: selects the active app, forwards control messages and
	 * toggles, and broadcasts control-channel and video-error events to each private listener
	 * without filtering.
	 */
	private class PrivateProtocolDispatcherImpl extends IPProtocolDispatcherPrivate.Stub {
		private static final String TAG = "PrivateProtocolDispatcherImpl";
		/**
		 * This is a list of callbacks that have been registered with the
		 * service.
		 */
		private final RemoteCallbackList<IPProtocolDispatcherPrivateNotification> mCallbacks
			= new RemoteCallbackList<IPProtocolDispatcherPrivateNotification>();

		/******************************************************************************
		 * Public interface
		 ******************************************************************************/
		@Override
		public void setActiveApp(int processID) throws RemoteException {
			// A repeat call with the already active pid is ignored once that app has reported a
			// video port. Otherwise the old app, if any, is deactivated and cleared, and a
			// non-zero pid becomes active with a fresh session. Example: 100 active with port
			// 5000; setActiveApp(100) does nothing; setActiveApp(200) deactivates 100 and
			// activates 200 with the next session; setActiveApp(0) only deactivates. Any Throwable
			// is rethrown as RemoteException so it reaches the caller across Binder.
			try {
				
				MCSLogger.log(TAG, "setActiveApp() called. processID: " + processID);
				
				// Ignore the call if the same process ID is passed, and the apps video channel is running
				if ((m_appPid != processID) || (m_appVideoPort == 0)) {
					// Must be set before notifyApplicationDeactivated runs, since that method
					// reads it to choose the target.
					m_prevAppPid = m_appPid;

					if (m_appPid != 0) { // Is something active already?
						// Notify old active app that it will be deactivated
						MCSLogger.log(TAG, "setActiveApp calling onApplicationDeactivated() m_activeApp: " + m_appPid);
						m_publicIntf.notifyApplicationDeactivated();
						m_appPid = 0;
						m_sessionID = 0;
						m_appVideoPort = 0;
					}

					// Accept "0" for not active app
					if (processID != 0) {
						m_appPid = processID;
						// Post-increment: the app gets the current counter value and the next app
						// gets one more.
						m_sessionID = ms_nextSessionID++;
						MCSLogger.log(TAG, "setActiveApp calling onApplicationActivated() m_activeApp: " + m_appPid);
						m_publicIntf.notifyApplicationActivated();
					}
				}
			} catch (Throwable e) {
				throw new RemoteException("Inner exception message: "+e.getMessage());
			}
		}

		/**
		 * Returns 0 when no app is active.
		 */
		@Override
		public int getActiveApp() throws RemoteException
		{
			return m_appPid;
		}
		
		/**
		 * Only affects the current active app's listener; with none active it only logs.
		 */
		@Override
		public void pauseActiveApp() throws RemoteException
		{
			MCSLogger.log(TAG, "pauseActiveApp()");
			m_publicIntf.notifyApplicationPaused();
		}

		@Override
		public void resumeActiveApp() throws RemoteException
		{
			MCSLogger.log(TAG, "resumeActiveApp()");
			m_publicIntf.notifyApplicationResumed();
		}
		
		/**
		 * Only closes the client transport; all channel teardown and notifications follow from the
		 * close notification into onConnectionClosed.
		 */
		@Override
		public void disconnectFromClient() throws RemoteException
		{
			MCSLogger.log(TAG, "disconnectFromClient()");
			
			m_proxy.closeClientConnection();
		}
		
		/**
		 * Registered without a cookie, since private events go to every listener. If the control
		 * channel is already up, the ready event is delivered at once, because its broadcast may
		 * have happened before this registration.
		 */
		@Override
		public void registerNotificationListener(IPProtocolDispatcherPrivateNotification callback)
				throws RemoteException {
			mCallbacks.register(callback);
			
			// If the control channel is ready currently notify the client
			// to prevent the case where the control channel was connected
			// even before the first registration
			if (m_proxy.isControlChannelReady()) {
				try {
					callback.onControlChannelReady();
				} catch (RemoteException e) {
					// Only a dead object (process crash)
					// We can ignore it because it will not call the listeners.
				} 
			} 
		}

		@Override
		public void unregisterNotificationListener(IPProtocolDispatcherPrivateNotification callback)
				throws RemoteException {
			mCallbacks.unregister(callback);
		}

        /**
         * Returns false when no control channel is connected and the message was not written.
         */
        @Override
        public boolean sendControlMessage(byte[] msg) throws RemoteException {
        	return m_proxy.sendControlMessage(msg);
        }

		/**
		 * Broadcasts control-channel readiness to each private listener on the handler thread.
		 */
		public void notifyControlChannelReady() {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					int N = -1;
					try { 
						// Broadcast to all clients the change
						N = mCallbacks.beginBroadcast();
						for (int i=0; i<N; i++) {
							try {
								IPProtocolDispatcherPrivateNotification broadcastItem = mCallbacks.getBroadcastItem(i);
								broadcastItem.onControlChannelReady();
							} catch (RemoteException e) {
								// The RemoteCallbackList will take care of removing
								// the dead object for us.
							}
						}
					} finally {
						// Finish the broadcast
						if (N >= 0) {
							try {
								mCallbacks.finishBroadcast();
							} catch (Exception e) {
							}
						}
					}		
				}
			});
		}
		
		/**
		 * Broadcasts control-channel loss to each private listener; raised both when the control
		 * point itself closes and when the whole client link goes down.
		 */
		public void notifyControlChannelClosed() {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					int N = -1;
					try { 
						// Broadcast to all clients the change
						N = mCallbacks.beginBroadcast();
						for (int i=0; i<N; i++) {
							try {
								IPProtocolDispatcherPrivateNotification broadcastItem = mCallbacks.getBroadcastItem(i);
								broadcastItem.onControlChannelClosed();
							} catch (RemoteException e) {
								// The RemoteCallbackList will take care of removing
								// the dead object for us.
							}
						}
					} finally {
						// Finish the broadcast
						if (N >= 0) {
							try {
								mCallbacks.finishBroadcast();
							} catch (Exception e) {
							}
						}
					}		
				}
			});
		}
		
		/**
		 * The array passed in is already trimmed to the received length. Throwable is caught so a
		 * failure inside one broadcast does not propagate out of the handler's runnable.
		 */
		public void notifyControlMessageReceived(final byte[] data) {
			MCSLogger.log(TAG, "Notifying for new control message with length "+data.length);
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					int N = -1;
					try { 
						// Broadcast to all clients the change
						N = mCallbacks.beginBroadcast();
						for (int i=0; i<N; i++) {
							try {
								IPProtocolDispatcherPrivateNotification broadcastItem = mCallbacks.getBroadcastItem(i);
								broadcastItem.onControlMessageReceived(data);
								MCSLogger.log(TAG, "Notified for new control message");
							} catch (RemoteException e) {							
								MCSLogger.log(TAG, "Remote Exception while notifying for new control message", e);
								// The RemoteCallbackList will take care of removing
								// the dead object for us.
							}
						}
					} 
					catch (Throwable e) {
						MCSLogger.log(TAG, "Exception while notifying for new control message", e);
					}
					finally {
						// Finish the broadcast
						if (N >= 0) {
							try {
								mCallbacks.finishBroadcast();
							} catch (Exception e) {
							}
						}
					}		
				}
			});
		}

		/**
		 * A null info becomes an empty string and any other value is trimmed before posting, so
		 * the runnable always sends a non-null string.
		 */
		public void notifyVideoChannelError(final EVideoChannelError type, final int processID, final String info) {
			final String errorInfo = info==null? "": info.trim(); ;
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					int N = -1;
					try {
						// Broadcast to all clients the errors
						N = mCallbacks.beginBroadcast();
						for (int i=0; i<N; i++) {
							try {
								IPProtocolDispatcherPrivateNotification broadcastItem = mCallbacks.getBroadcastItem(i);
								broadcastItem.onVideoChannelError(type, processID, errorInfo);
							} catch (RemoteException e) {
								// The RemoteCallbackList will take care of removing
								// the dead object for us.
							}
						}
					} finally {
						// Finish the broadcast
						if (N >= 0) {
							try {
								mCallbacks.finishBroadcast();
							} catch (Exception e) {
							}
						}
					}
				}
			});
		}

		/**
		 * These getters read the flags through the synchronized helpers, so a value set on another
		 * Binder thread is seen.
		 */
		@Override
		public boolean getIsAOAEnabled() throws RemoteException {
			return getInternalIsAOAEnabled();
		}

		@Override
		public boolean getIsTCPIPEnabled() throws RemoteException {
			return getInternalIsTCPIPEnabled();
		}

		/**
		 * Read by the accessory discovery loop and onAccessoryAttached before each attempt;
		 * turning it off does not close a USB link that is already open.
		 */
		@Override
        public void setIsAOAEnabled(boolean enabled) throws RemoteException 
        {
        	MCSLogger.log(TAG, "setIsAOAEnabled("+enabled+")");
        	setInternalIsAOAEnabled(enabled);
        }

		/**
		 * Read by the socket accept thread once per select round; while false, pending connections
		 * are left unaccepted and the thread sleeps a second per round. An open connection is not
		 * closed.
		 */
		@Override
        public void setIsTCPIPEnabled(boolean enabled) throws RemoteException 
        {
        	MCSLogger.log(TAG, "setIsTCPIPEnabled("+enabled+")");
        	setInternalIsTCPIPEnabled(enabled);
        }

		/**
		 * Does nothing when the requested state already holds. Enabling registers a PDLogHandler
		 * with MCSLogger and logs the version; disabling unregisters it. After that, public
		 * listeners are told and dump output is toggled on each layer that currently exists.
		 */
		@Override
		public void setLoggingEnabled(boolean enabled) throws RemoteException {
			if ((m_logger != null) != enabled) {
				if (m_logger != null) {
					MCSLogger.unregisterLogger(m_logger);
					m_logger = null;
				} else {
					m_logger = new PDLogHandler();
					MCSLogger.registerLogger(m_logger);

					// Logged after registration so the version line goes through the new handler.
					MCSLogger.log(ProtocolDispatcherImpl.TAG, "Version: " + VersionInfo.VERSION + ", built on " + VersionInfo.BUILD_DATE);
				}
				m_publicIntf.notifyLoggingChanged(enabled);

				if (m_proxy.m_mtp != null) {
				 	m_proxy.m_mtp.setDumpInfo(m_logger != null);
				}

				// The client transport may be the USB accessory layer, so only the socket variant
				// is switched here and the USB layer is handled just below.
				if (m_proxy.m_wlClientTransportLayer != null && m_proxy.m_wlClientTransportLayer instanceof SocketChannelTransportLayer) {
					 ((SocketChannelTransportLayer)m_proxy.m_wlClientTransportLayer).setDumpInfo(m_logger != null);
				}

				if (m_proxy.m_usbAccessoryLayer != null) {
					m_proxy.m_usbAccessoryLayer.setDumpInfo(m_logger != null);
				}
			}
		}

        /**
         * Hands attach events to the proxy, which decides whether to open the accessory.
         */
        public void onAccessoryAttached()
        {
        	m_proxy.onAccessoryAttached();
        }
	}

	/**
	 * The proxy is built here, so MemoryPool setup and the USB manager lookup happen on
	 * construction rather than in start().
	 */
	public ProtocolDispatcherImpl(Context context) {
		m_proxy = new ProtocolDispatcherProxy(context);
	}
	
	public IPProtocolDispatcher getPublicPDInterface()
	{
		return m_publicIntf;
	}

	public IPProtocolDispatcherPrivate getPrivatePDInterface()
	{
		return m_privateIntf;
	}

	/**
	 * Registers the USB/power receiver and starts the socket accept thread; calling it twice
	 * registers the receiver twice.
	 */
	public void start()
	{
		m_proxy.start();
	}
	
	/**
	 * Stops the accept threads, unregisters the receiver and closes the client link;
	 * Context.unregisterReceiver throws if start() never registered it.
	 */
	public void stop()
	{
		m_proxy.stop();
	}
	
    /**
     * Reads under m_syncObject so threads such as the accept loops see values written by Binder
     * threads.
     */
    private boolean getInternalIsAOAEnabled()
    {
        boolean ret = false;
        synchronized (m_syncObject) {
        	ret = m_enableAOA;
		}
        return ret;
    } 

    private void setInternalIsAOAEnabled(boolean enabled)
    {
        synchronized (m_syncObject) {
        	m_enableAOA = enabled;
		}
    } 
    
    private boolean getInternalIsTCPIPEnabled()
    {
        boolean ret = false;
        synchronized (m_syncObject) {
        	ret = m_enableTCPIP;
		}
        return ret;
    } 

    private void setInternalIsTCPIPEnabled(boolean enabled)
    {
        synchronized (m_syncObject) {
        	m_enableTCPIP = enabled;
		}
    }

    /**
     * Sends every message to Log.i at info level; the one-argument form uses the outer class's
     * tag.
     */
    private class PDLogHandler implements IMCSLogHandler 
    {
        // IMCSLogHandler
        @Override
        public void log(String message)
        {
            Log.i(ProtocolDispatcherImpl.TAG, message);
        }
        
        @Override
        public void log(String tag, String message) 
        {
            Log.i(tag, message);
        }

        @Override
        public void log(String tag, String message, Throwable exception) 
        {
			Log.i(tag, message, exception);
        }
    };
    
	/**
	 * Owns the transport stack: one client transport (socket or USB accessory), the MTP layer on
	 * top and the per-channel layers. It receives new-connection requests from MTP, data from the
	 * control point and close notifications from each layer, and turns them into stub
	 * notifications.
	 */
	public class ProtocolDispatcherProxy implements  IMCSMultiPointLayerNotification, IMCSDataLayerNotification
	{
		private static final String TAG = "ProtocolDispatcherProxy";

		/**
		 * Used both as the port the socket accept thread binds and as the remote port in MTP
		 * requests that selects the video channel.
		 */
		public static final int WL_CLIENTPORT_VIDEO_CHANNEL = 12346;
		/**
		 * Remote port in an MTP connection request that selects the control channel.
		 */
		public static final int WL_CLIENTPORT_CONTROL_CHANNEL = 12347;
		public static final int SERVER_CONTROL_PORT = 44477;
		/**
		 * Identification strings an accessory must match exactly, by equals, before it is opened.
		 */
		private static final String AOA_MANUFACTURER = "Pioneer";
		private static final String AOA_MODEL = "jp.selvedex.ce.aam2.linkwith";	
		/**
		 * Action of the PendingIntent given to requestPermission; m_usbReceiver filters on it to
		 * get the user's answer.
		 */
		private static final String USB_PERMISSION = "com.solrelio.protocoldispatcher.USBPERMISSION";
		
		/**
		 * Checked first by startAccessoryDiscovery; while false no discovery thread is started.
		 */
		private boolean m_canRunAOA = true;

		private Context m_context = null;

	    /**
	     * The single client link. While non-null, the socket thread rejects further clients and
	     * accessory discovery stays idle. It holds either a SocketChannelTransportLayer or the
	     * same object as m_usbAccessoryLayer.
	     */
	    private IMCSDataLayer m_wlClientTransportLayer = null;
	    /**
	     * Socket to the app's local video port; while non-null, further video requests are
	     * ignored.
	     */
	    private IMCSDataLayer m_videoDataLayer = null;
	    /**
	     * Bridges the MTP video point and m_videoDataLayer; closed when the video socket closes.
	     */
	    private ConnectorLayer m_connectorLayerVideo = null;
	    /**
	     * MTP point carrying control messages; non-null means the control channel is ready.
	     */
	    private IMCSDataLayer m_controlLayer = null;
	    private MTPLayer m_mtp = null;
        private UsbAccessoryLayer m_usbAccessoryLayer = null;
        /**
         * Accessory for which permission was denied; discovery skips it until the accessory list
         * comes back empty or without an entry.
         */
        private UsbAccessory m_ignoredAccessory;
	    /**
	     * Process the video socket was last opened for, so close notices reach that app even after
	     * the active app changed.
	     */
	    private int m_lastWLServerSocketAppID = 0;
	    
	    private USBAccessoryAcceptThread m_aoaAcceptThread = null; 
	    private SocketAcceptThread m_socketThread = null;
	    private UsbManager m_usbManager;
	    private PendingIntent m_permissionIntent;
	    
	     /**
	      * MTP layer that, on each attach to a real data layer, sets m_bufferSize to 0 and
	      * switches the layer to interlocked writes; detaching with null skips the write-mode
	      * call.
	      */
	     private class PDMTPLayer extends MTPLayer
	     {
	    	 public PDMTPLayer() throws MCSException
	    	 {
	    		 super();
	    	 }
	    	 
	     	@Override
	     	public void attachToLayer(IMCSDataLayer dataLayer)
	     	{
	     		m_bufferSize = 0;
   		 		super.attachToLayer(dataLayer);
   		 		if (m_dataLayer != null) {
   		 			m_dataLayer.setWriteMode(IMCSDataLayer.EWriteMode.eInterlocked, 0);
   		 		}
	     	}
	     };
 
	    
	    /**
	     * Throws InvalidParameterException for a null context. The shared MemoryPool is
	     * initialized only if no one did it before, and a failure there is just logged. If the USB
	     * service or PendingIntent cannot be obtained, m_usbManager stays null and the accessory
	     * paths return early. The default compression mode 0 is set for all data layers built
	     * later.
	     */
	    public ProtocolDispatcherProxy(Context context)
	    {
	    	if (context == null) {
	    		throw new InvalidParameterException("Context is null");
	    	}
	    	
	    	if(!MemoryPool.isInitialized())
	    	{	
				try {
					MemoryPool.init(MemoryPool.BufferSizeBig, 1024);	// Create a memory pool
				} catch (MCSException e) {
					MCSLogger.log("MemoryPool.init", e.getMessage());
				}
	    	}
	    	
	    	m_context = context;
	    	
	    	try {
		    	m_usbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
		    	m_permissionIntent = PendingIntent.getBroadcast(m_context, 0, new Intent(USB_PERMISSION), 0);
	    	} catch (Throwable e) {
	    		// Allow to continue to work in this way. We will not be able to get
	    		// the AOA connection.
	    		MCSLogger.log(TAG, "Error conencting to the UsbManager! The AOA connection will not work! See details below...", e);
	    	}
	    	
	    	// Set the default compression mode that should be used by all data layers
	    	MCSCompressionControlDefaults.setDefaultCompressionMode(0);
	    }
	    
	    /**
	     * Handles the answer to a permission request. If permission is granted, it waits 500 ms
	     * and then re-checks and opens the accessory; if denied, it records the accessory so
	     * discovery skips it. Attach, detach and power events are only logged, and the power state
	     * is kept only to explain a failed open in the log.
	     */
	    private final BroadcastReceiver m_usbReceiver = new BroadcastReceiver() {
			private boolean m_isPowerConnected = false;
			
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				if (USB_PERMISSION.equals(action)) 
				{
					// The accessory extra may be missing, in which case the request is treated as
					// denied.
					UsbAccessory accessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
					if (accessory != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) 
					{
						m_handler.postDelayed(new Runnable() {
							@Override
							public void run() {	
								if (!m_isPowerConnected) {
									MCSLogger.log("====>", "====> Permission for accessory was granted but the accessory was disconnected (no power supplied).");
								}
								MCSLogger.log(TAG+" ====>", "====> Will try to open accessory");
								tryOpenAccessory();
							}
						}, 500);
					}
					else
					{
						MCSLogger.log(TAG+" ====>", "====> Permission denied for accessory: "+(accessory != null ? accessory.getModel() : null));
				    	// May store null, which clears any earlier ignored accessory.
				    	m_ignoredAccessory = accessory;
					}
				}
				else if(UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
					MCSLogger.log(TAG+" ====>", "====> USB_ACCESSORY_ATTACHED");
				}
				else if(UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
					MCSLogger.log(TAG+" ====>", "====> USB_ACCESSORY_DETACHED");
				}
				else if (Intent.ACTION_POWER_CONNECTED.equals(action))
				{
					m_isPowerConnected = true;
					MCSLogger.log(TAG+" ====>", "====> POWER_CONNECTED");
				}
				else if (Intent.ACTION_POWER_DISCONNECTED.equals(action))
				{
					m_isPowerConnected = false;
					MCSLogger.log(TAG+" ====>", "====> POWER_DISCONNECTED");
				}
			}
		};

		/**
		 * Single-client TCP acceptor on the video port. Each accepted socket becomes the client
		 * transport with an MTP stack; connections arriving while a link is open are closed at
		 * once.
		 */
		private class SocketAcceptThread extends Thread
		{
			private static final String TAG = "SocketAcceptThread";

			@Override
			public void run() {
				MCSLogger.log(TAG, "ControlMessageThread started");
				ServerSocketChannel server = null;
				Selector writeSelector = null;
				
				try {
						writeSelector = Selector.open();
						
						server = ServerSocketChannel.open();
						server.configureBlocking(false);
						// Binds on all interfaces with a backlog of 1; a bind failure ends the
						// thread through the IOException handler.
						server.socket().bind(new InetSocketAddress(WL_CLIENTPORT_VIDEO_CHANNEL), 1);
				        
						server.register(writeSelector, SelectionKey.OP_ACCEPT);

				    	// stopAcceptThreadSocket interrupts the thread, which also wakes a blocked
				    	// select; Thread.interrupted() then ends the loop.
				    	while(!Thread.interrupted()) 
				    	{
				    		// Wait for the socket to process events.
				    		writeSelector.select();

							Iterator<SelectionKey> it = writeSelector.selectedKeys().iterator();
							// Read once per round. When false, ready keys are drained without
							// accepting, so the pending connection keeps the key ready.
							boolean canAccept = getInternalIsTCPIPEnabled();

							while (it.hasNext()) 
							{
								SelectionKey key = it.next();
								// Removed from the selected set so the key is reported again only
								// when select finds it ready again.
								it.remove();
								
								if (canAccept && key.isValid() && key.isAcceptable()) 
								{
									ServerSocketChannel ssc = (ServerSocketChannel)key.channel();
									try {
										SocketChannel sc = ssc.accept();
										// Only one client link at a time; extra sockets are closed
										// immediately.
										if(m_wlClientTransportLayer == null)
										{
											SocketChannelTransportLayer client = new SocketChannelTransportLayer(sc);
											client.setDumpInfo(m_logger != null);
											// Assigned before createMTP, which registers for close
											// notifications on m_wlClientTransportLayer and
											// attaches MTP to it.
											m_wlClientTransportLayer = client;
											createMTP();
											MCSLogger.log("===> Proxy Accept Thread", "MCS Stack created");
										}
										else
										{
											MCSLogger.log(TAG, "Not accepting client connection because another client connection is still opened!");
											try {
												sc.close();
											} catch (Exception e) {
											}
										}
									} catch (MCSException e) {
										// Undoes a partial stack so the field is null again and
										// the next connection can be accepted.
										MCSLogger.log(TAG, "Proxy Accept Thread", e);
										closeMTP();
										if(m_wlClientTransportLayer != null)
										{
											m_wlClientTransportLayer.unregisterCloseNotification(ProtocolDispatcherProxy.this);
											m_wlClientTransportLayer.closeConnection();
											m_wlClientTransportLayer = null;
										}
									}
								}
							}
		
							// Sleep for a second to ensure we won't spin.
							if(!canAccept) {
								// An unaccepted pending connection would make select return at
								// once every round, so the thread sleeps a second instead of
								// spinning; an interrupt during the sleep ends the thread.
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									return;
								}
							}
				    	} 
				} catch (IOException e) {
					MCSLogger.log(TAG, "Error occured", e);
				} finally {
					// Closing the server channel and selector frees the port so a later start can
					// bind it again.
					if(server != null)
					{
						try {
							server.close();
						} catch (Exception e) {
						}
					}
					if(writeSelector != null)
					{
						try {
							writeSelector.close();
						} catch (Exception e) {
						}
					}
				}
				MCSLogger.log(TAG, "ControlMessageThread finished");
			}
		}

	    
	    public void start()
	    {
        	// Only the receiver and the socket thread are started here; accessory opening is
        	// driven by onAccessoryAttached and the receiver.
        	IntentFilter filter = new IntentFilter();
        	filter.addAction(USB_PERMISSION);
        	filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        	filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        	filter.addAction(Intent.ACTION_POWER_CONNECTED);
        	filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        	m_context.registerReceiver(m_usbReceiver, filter);        
	    	
			startAcceptThreadSocket();
	    }
	    
	    public void stop()
	    {
	    	// The accept thread is joined first so no new client can arrive while the link is
	    	// being closed below.
	    	stopAcceptThreadSocket();
	    	stopAccessoryDiscovery();
	    	
        	IntentFilter filter = new IntentFilter();
        	filter.addAction(USB_PERMISSION);
        	filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        	filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        	filter.addAction(Intent.ACTION_POWER_CONNECTED);
        	filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        	m_context.unregisterReceiver(m_usbReceiver); 
	    	
	    	closeClientConnection();
	    }

		
		public boolean isControlChannelReady() {
			return m_controlLayer != null;
		}
				
	    /**
	     * Only closes the transport; the layer's close notification drives the full teardown in
	     * onConnectionClosed.
	     */
	    public void closeClientConnection()
	    {
	    	if(m_wlClientTransportLayer != null)
	    	{
	    		m_wlClientTransportLayer.closeConnection();
	    	}
	    }

		/**
		 * Requires m_wlClientTransportLayer to be set. Any previous MTP is dropped first, then the
		 * proxy registers for the transport's close and for MTP connection requests before
		 * attaching MTP to the transport.
		 */
		private void createMTP() throws MCSException
		{
			closeMTP();
			
			m_wlClientTransportLayer.registerCloseNotification(this);
			m_mtp = new PDMTPLayer();
			m_mtp.registerNotification(this);
			m_mtp.setDumpInfo(m_logger != null);
			m_mtp.attachToLayer(m_wlClientTransportLayer);
		}
		
		/**
		 * Unregisters before detaching and closing so this proxy stops receiving requests from an
		 * MTP layer being torn down.
		 */
		private void closeMTP()
		{
			if(m_mtp != null)
			{
				m_mtp.unRegisterNotification(this);
				m_mtp.attachToLayer(null);
				m_mtp.closeConnections();
				m_mtp = null;
			}
		}
		
		/**
		 * Only TCPIP address pairs are handled, and the remote port selects the channel. Video
		 * needs an MTP layer, no existing video socket, an active app with a known port and empty
		 * initial data. It then creates an MTP point, connects to the app's port on localhost,
		 * bridges them and notifies the app. Control needs an MTP layer and no existing control
		 * point; the point is registered for data and private listeners are told.
		 */
		@Override
		public void newConnectionRequested(IMCSConnectionAddress localAddress, IMCSConnectionAddress remoteAddress, byte[] initialData)  {
			// Local copy so the method keeps working on the same MTP layer even if closeMTP clears
			// the field meanwhile.
			MTPLayer mtpLayer = m_mtp;
			
			if(!(localAddress instanceof TCPIPAddress) || !(remoteAddress instanceof TCPIPAddress)) {
				return;
			}
			
			TCPIPAddress tcpipRemote = (TCPIPAddress)remoteAddress;
			// A zero-length array is the first write on each new point.
			final byte[] examplePacket = new byte[0];
			// Snapshot of the active pid; it decides whether video may open and is the app
			// recorded for later close notices.
			int appID = m_appPid;

			if((tcpipRemote.getPort() == WL_CLIENTPORT_VIDEO_CHANNEL) && (mtpLayer != null) && (m_videoDataLayer == null)) {
				MCSLogger.log("==== ==== >"+TAG, "====  ==== > trying to open video channel to port " + m_appVideoPort);
				
				if((appID != 0) && (m_appVideoPort != 0) && (initialData == null || initialData.length==0 ))
				{
					IMCSDataLayer mcsConn = null;
					
					try {
						mcsConn = mtpLayer.createConnectionPoint(localAddress, remoteAddress);
						int connCount = mtpLayer.getConnectionPointCount();
						// More than two points only gets a log line; the new point is still used.
						if (connCount > 2) {
							MCSLogger.log("==== >>>>"+TAG, "==== >>>> Too many MTP connection points: " + connCount);
						}
					} catch (MCSException e) {
						MCSLogger.log(TAG, "PD Error creating MTP connection point", e);
						return;
					}
					
					try {
						// If this connect fails, private listeners get an open-socket error for
						// the active app and the MTP point just created is closed.
						m_videoDataLayer = new SocketChannelTransportLayer("localhost", m_appVideoPort);
					} catch (Throwable e) {
						m_videoDataLayer = null;
						MCSLogger.log(TAG, "PD Error Connecting to WL Server", e);
						m_privateIntf.notifyVideoChannelError(EVideoChannelError.VCE_ERROR_OPEN_SOCKET_CONNECTION, m_appPid, ""+e);
						
						mcsConn.closeConnection();
						return;
					}
						
					try {					
						m_videoDataLayer.registerCloseNotification(this);
						// Recorded before the bridge is built so a close arriving right away is
						// reported to this app.
						m_lastWLServerSocketAppID = appID;

						m_connectorLayerVideo = new ConnectorLayer(mcsConn,m_videoDataLayer);
						mcsConn.writeData(examplePacket, 0);
					}
					catch(Exception e) {
						MCSLogger.log(TAG, "PD Error Connecting to WL Server", e);
						// If an error occured here close all
						mcsConn.closeConnection();
						
						if(m_videoDataLayer != null)
						{
							m_videoDataLayer.unregisterCloseNotification(this);
							m_videoDataLayer.closeConnection();
							m_videoDataLayer = null;
						}
						m_connectorLayerVideo = null;
						return;
					}
					
						
					// Reached only when the bridge was built, so the app hears "ready" only for a
					// working channel.
					if(m_videoDataLayer != null)
					{
						m_publicIntf.notifyVideoChannelReady();
					}
				}
			}
			// Check for the port assigned for the control data
			else if((tcpipRemote.getPort() == WL_CLIENTPORT_CONTROL_CHANNEL) && (mtpLayer != null) && (m_controlLayer == null)) {
				MCSLogger.log(TAG, "Trying to connect the control channel...");
				IMCSDataLayer mcsConn;
				try {
					// Registered for data before being stored, so onDataReceived can match it by
					// reference once m_controlLayer is set.
					mcsConn = mtpLayer.createConnectionPoint(localAddress, remoteAddress);
					mcsConn.registerNotification(this);
					mcsConn.writeData(examplePacket, 0);
					m_controlLayer = mcsConn;
					MCSLogger.log(TAG, "Connected!");
				} catch (Exception e) {
					MCSLogger.log(TAG, "PD Error Connecting to Control Server", e);
					return;
				}				
				// After assigning the connection notify private listeners
				m_privateIntf.notifyControlChannelReady();
			}
		}

		/**
		 * Left empty; closes are handled by the single-argument overload.
		 */
		@Override
		public void onConnectionClosed(IMCSDataLayer connection, IMCSConnectionAddress localAddress,
				IMCSConnectionAddress remoteAddress) {
		}

		/**
		 * Identifies the closed layer by reference. Control point: drop it and tell private
		 * listeners. Video socket: drop it, close the bridge, notify the app and report a
		 * closed-socket error. Client transport: tear down control, video, MTP, transport and USB
		 * references in that order. Any other connection is ignored.
		 */
		@Override
		public void onConnectionClosed(IMCSDataLayer connection) {
			if(connection == null)
				return;
			
			if(m_controlLayer == connection)
			{
				MCSLogger.log(TAG, "Closing control channel connection");
				m_controlLayer.unRegisterNotification(this);
				m_controlLayer = null;
				m_privateIntf.notifyControlChannelClosed();
			}
			else if(m_videoDataLayer == connection)
			{
				MCSLogger.log(TAG, "Closing video channel connection");
				// Unregistered first so closing the connector does not send another notification
				// for this layer.
				connection.unregisterCloseNotification(this);
				m_videoDataLayer = null;
				
				if(m_connectorLayerVideo != null)
				{
					m_connectorLayerVideo.closeConnection();
					m_connectorLayerVideo = null;
				}
				
				m_publicIntf.notifyVideoChannelClosed();
				m_privateIntf.notifyVideoChannelError(EVideoChannelError.VCE_SOCKET_CONNECTION_CLOSED, m_lastWLServerSocketAppID, "Socket connection closed");
			}
			else if(m_wlClientTransportLayer == connection)
			{
				MCSLogger.log(TAG, "Closing main transport layer");

				if(m_wlClientTransportLayer != null)
				{
					m_wlClientTransportLayer.unregisterCloseNotification(this);
				}

				if(m_controlLayer != null)
				{
					m_controlLayer.unRegisterNotification(this);
					m_controlLayer.closeConnection();
					m_controlLayer = null;
					m_privateIntf.notifyControlChannelClosed();
				}

				// Cleared here and again inside the block so it is null whether or not a video
				// socket existed.
				m_connectorLayerVideo = null;
				if(m_videoDataLayer != null)
				{
					m_videoDataLayer.unregisterCloseNotification(this);
					m_videoDataLayer.closeConnection();
					m_videoDataLayer = null;
					m_connectorLayerVideo = null;
					m_publicIntf.notifyVideoChannelClosed();
					m_privateIntf.notifyVideoChannelError(EVideoChannelError.VCE_SOCKET_CONNECTION_CLOSED, m_lastWLServerSocketAppID, "Client connection lost (AOA or TCP/IP)");
				}
				
				// MTP is dropped after the channel points so its own teardown does not trigger
				// further requests on the proxy.
				closeMTP();
				
				if(m_wlClientTransportLayer != null)
				{
					m_wlClientTransportLayer.closeConnection();
					m_wlClientTransportLayer = null;
				}
				
				// Only the notification and the reference are dropped here; when this layer was
				// the client transport it was already closed through m_wlClientTransportLayer
				// above.
				if(m_usbAccessoryLayer != null)
				{
					m_usbAccessoryLayer.unregisterCloseNotification(this);
					m_usbAccessoryLayer = null;
					MCSLogger.log("AOA layer detached!");
				}
			}
		}

		private void startAccessoryDiscoveryWithDelay(int millis) {
			m_handler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			    }
			}, millis);
		}

		/**
		 * Acts only when AOA is enabled, no client link exists and the USB manager is available,
		 * and it looks only at the first listed accessory. A matching, non-ignored accessory is
		 * opened at once if permitted; otherwise after 5 s it is re-checked and either opened or a
		 * permission request is made, whose answer reaches m_usbReceiver. With no first accessory,
		 * the ignore mark is cleared.
		 */
		public void onAccessoryAttached()
		{
			if(ProtocolDispatcherImpl.this.getInternalIsAOAEnabled() && m_wlClientTransportLayer == null)
			{
				if (m_usbManager == null)
				{
					return;
				}
				
				UsbAccessory[] accessoriesList = m_usbManager.getAccessoryList();
				UsbAccessory accessory = (accessoriesList != null) ? accessoriesList[0] : null;
				
			    if (accessory != null) 
			    {
			        if(!accessory.equals(m_ignoredAccessory))
			        {
				    	MCSLogger.log(TAG, "Found accessory: " + accessory.getManufacturer());
				    	if (accessory.getManufacturer().equals(AOA_MANUFACTURER) && accessory.getModel().equals(AOA_MODEL)) 
				        {
				        	if (m_usbManager.hasPermission(accessory)) 
				        	{
				        		openAccessory(accessory);
				                
				        	} else {
				        		// Request permission after 5 seconds
				        		m_handler.postDelayed(new Runnable() {
				    				@Override
				    				public void run() {
				                		UsbAccessory[] accessoriesList = m_usbManager.getAccessoryList();
										UsbAccessory accessory = (accessoriesList != null) ? accessoriesList[0] : null;
										
				                		// Check if the accessory is still present
				                		if(accessory != null && accessory.getManufacturer().equals(AOA_MANUFACTURER) && accessory.getModel().equals(AOA_MODEL))
				                		{
				                			if (m_usbManager.hasPermission(accessory)) 
				                			{
				                				tryOpenAccessory();
				                			}
				                			else
				                			{
				                				MCSLogger.log(TAG+" ====> ", "Request permission for accessory: "+accessory.getManufacturer());
				                				m_usbManager.requestPermission(accessory, m_permissionIntent);
				                			}
				                		}
				                		else
				                		{
				                			MCSLogger.log(TAG+" ====> ", "Accessory was detached...");
				                		}
				    				}
				        		}, 5000);
				                
				        	} 
				        }
			        }
			    } else {
			    	MCSLogger.log(TAG+" ====", "The accessory is null");
			    	
			    	// Try again after accessory becomes available
			    	m_ignoredAccessory = null;
			    }
			}
		}
		
	    /**
	     * Starts the polling thread only when none is alive and no USB layer is open; any
	     * exception is logged rather than thrown.
	     */
	    private void startAccessoryDiscovery() {
			try {
				if (!m_canRunAOA) {
					return;
				}
				
				if (m_aoaAcceptThread == null || !m_aoaAcceptThread.isAlive()) {
					if(m_usbAccessoryLayer == null)
					{
						if(m_context != null) 
						{
							MCSLogger.log(TAG+" ====> ", "Created and started USBAccessoryAcceptThread");
							m_aoaAcceptThread = new USBAccessoryAcceptThread(); 
				    		m_aoaAcceptThread.setName("AOA accept thread");
				    		m_aoaAcceptThread.start();
						}
						else
						{
							MCSLogger.log(TAG, "Context is NULL!");
						}
					}
				}
			}
			catch(Exception e) {
				MCSLogger.log(TAG, "AOA Accept Thread could not be started!", e);
			}
	    }

	    /**
	     * Interrupts the polling thread and waits for it, except when called on that thread
	     * itself, where joining would never return.
	     */
	    private void stopAccessoryDiscovery() {
	    	if (m_aoaAcceptThread != null) {
				MCSLogger.log(TAG+" ====> ", "Stopped USBAccessoryAcceptThread");
	    		if (m_aoaAcceptThread.isAlive()) {
		    		m_aoaAcceptThread.interrupt();
		    		if (Thread.currentThread().getId() != m_aoaAcceptThread.getId()) {
						try {
							m_aoaAcceptThread.join();
						} catch (Exception e) {}
		    		}
	    		}
				m_aoaAcceptThread = null;
	    	}
	    }
	    
		/**
		 * Re-reads the accessory list so that an accessory unplugged after the permission prompt
		 * is not opened.
		 */
		private void tryOpenAccessory() {
			
			UsbAccessory[] accessoriesList = m_usbManager.getAccessoryList();
			UsbAccessory accessory = (accessoriesList != null) ? accessoriesList[0] : null;
    		
    		if(accessory != null
    				&& accessory.getManufacturer().equals(AOA_MANUFACTURER) 
    				&& accessory.getModel().equals(AOA_MODEL)
					&& m_usbManager.hasPermission(accessory)) 
    		{
    			openAccessory(accessory);
    		}
    		else
    		{
    			MCSLogger.log(TAG+" ====>", "====> Permission for accessory was granted but the accessory was disconnected. Exiting...");
    		}
		}
		
		/**
		 * Closes any previous USB layer, then confirms the accessory is still the first one listed
		 * by comparing manufacturer, model and version before opening a new layer. On success it
		 * becomes the client transport with an MTP stack, and two delayed checks watch it. If
		 * building MTP fails, both fields revert to null and the layer is closed.
		 */
		private void openAccessory(UsbAccessory accessory) {
			MCSLogger.log(TAG, "Opening USB accessory ...");

			if(m_usbAccessoryLayer != null)
			{
				m_usbAccessoryLayer.unRegisterNotification(this);
				m_usbAccessoryLayer.closeConnection();
				m_usbAccessoryLayer = null;
			}

			if(m_usbManager != null)
			{
				UsbAccessory[] accessoriesList = m_usbManager.getAccessoryList();
				UsbAccessory connectedAccessory = (accessoriesList != null) ? accessoriesList[0] : null;
				
				// Check if it was disconnected before
				if (connectedAccessory == null || 
					accessory.getManufacturer().compareTo(connectedAccessory.getManufacturer())!=0 ||
					accessory.getModel().compareTo(connectedAccessory.getModel())!=0 ||
					accessory.getVersion().compareTo(connectedAccessory.getVersion())!=0) {
					MCSLogger.log(TAG+"====>", "====> Accessory is disconnected in the meanwhile!!!");
					return;
				}
				
	            UsbAccessoryLayer aol = new UsbAccessoryLayer(m_usbManager);
	            
	            if(aol.open(accessory))
	            {
	            	m_usbAccessoryLayer = aol;
					MCSLogger.log(TAG+"====", "====> m_usbAccessoryLayer = layer");
	            	m_usbAccessoryLayer.setDumpInfo(m_logger != null);
					m_usbAccessoryLayer.registerCloseNotification(this);
					// The same object is held in both fields; onConnectionClosed relies on this to
					// take the full teardown branch for a USB link.
					m_wlClientTransportLayer = m_usbAccessoryLayer;
					MCSLogger.log(TAG+"====", "====> m_wlClientTransportLayer = m_usbAccessoryLayer");
	    			try {
	    				// Successfully attached
	    				createMTP();
		    			MCSLogger.log("AOA layers attached!");
		    			
						// After 100 ms, a layer that is still the client transport but not ready
						// is closed and torn down directly instead of waiting for a notification.
						m_handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								UsbAccessoryLayer currentAccessoryLayer = m_usbAccessoryLayer;
								if(currentAccessoryLayer != null 
						    			&& !currentAccessoryLayer.isReady()
		    							&& m_wlClientTransportLayer == currentAccessoryLayer)
						    	{
						    		MCSLogger.log("====>", "====> Overwhelming the closed AOA connection...");
						    		try {
						    			currentAccessoryLayer.closeConnection();
						    			onConnectionClosed(currentAccessoryLayer);
									} catch (Throwable e) {
										MCSLogger.log(TAG+" ====", "Error while overwhelming the closed AOA connection...");
									}
						    	}								
							}
						}, 100);

						// After 10 000 ms, a layer that is still the client transport and has read
						// no data (first read length 0) has its reading thread stopped, is closed
						// and is torn down.
						m_handler.postDelayed(new Runnable() {
							  @Override
							  public void run() {
								  MCSLogger.log("==== 5000", "0");
								  UsbAccessoryLayer currentAccessoryLayer = m_usbAccessoryLayer;
								  MCSLogger.log("==== 5000", "1");
								  if(currentAccessoryLayer != null
										  && currentAccessoryLayer.getFirstDataReadLength() == 0)
								  {
									  MCSLogger.log("==== 5000", "2");
									  if(m_wlClientTransportLayer == currentAccessoryLayer)
									  {
										  MCSLogger.log("====>", "====> Overwhelming a closed AOA connection...");
										  try {
											  currentAccessoryLayer.stopReadingThread();
											  MCSLogger.log("==== 5000", "3");
											  currentAccessoryLayer.closeConnection();
											  MCSLogger.log("==== 5000", "4");
											  onConnectionClosed(currentAccessoryLayer);
										  } catch (Throwable e) {
											  MCSLogger.log(TAG+" ====", "Error while overwhelming the closed AOA connection...", e);
										  }
									  }
								  }
							  }
						}, 1000*10);
	    			} catch (Throwable e) {
	    				MCSLogger.log(TAG, "Error creating MTP stack", e);
	    				m_wlClientTransportLayer = null;
	    				m_usbAccessoryLayer = null;
	    				
						try {
		    				aol.unregisterCloseNotification(this);
		    				aol.closeConnection();
						} catch (Throwable t) {
						}

						startAccessoryDiscoveryWithDelay(2000);
	    			}
	            }
			}
			else
			{
				MCSLogger.log(TAG, "UsbManager is NULL in openAccessory(). Check the logic please!");
			}
		}
		
	    /**
	     * With a video socket open it only closes it; the close notification then clears the
	     * channel so a later request can reopen it. With a client link but no video, it builds a
	     * request using the video port for both addresses and null initial data. That request
	     * passes newConnectionRequested's checks and uses the m_appVideoPort already updated by
	     * setPortNumber.
	     */
	    public void setVideoPort(int port)
	    {
	    	if(m_videoDataLayer != null)
	    	{
	    		// Close the existing connection
	    		m_videoDataLayer.closeConnection();
	    	} 
	    	else if(m_wlClientTransportLayer != null && m_videoDataLayer == null)	// connected, startup channel
	    	{
	    		// Force open the channel if not established already
				newConnectionRequested(new TCPIPAddress(WL_CLIENTPORT_VIDEO_CHANNEL),new TCPIPAddress(WL_CLIENTPORT_VIDEO_CHANNEL),null);
	    	}
	    }

		/**
		 * Only the control point is read. A big buffer is borrowed from MemoryPool, readData is
		 * repeated until it returns 0 or less, each message is handed on, and the buffer goes back
		 * to the pool in finally, even on failure.
		 */
		@Override
	    public void onDataReceived(IMCSDataLayer dataLayer) {
	    	if(dataLayer == m_controlLayer) {
	    		byte[] msg = null;
	    		
	    		try {
		    		msg = MemoryPool.getMem(MemoryPool.BufferSizeBig, "ControlLayer");
	    			int n = 0;

	    			while(msg != null && (n = dataLayer.readData(msg, msg.length)) > 0) {
						MCSLogger.log(TAG, "Received control message with length "+n);
	    				byte[] dataNew = msg;
	    				if (n <= msg.length) {
	    					// Copied because the buffer is reused for the next read and returned
	    					// to the pool; for n = 12 listeners get their own 12-byte array.
	    					dataNew = Arrays.copyOf(msg, n);
	    				}				
	    				
	    				m_privateIntf.notifyControlMessageReceived(dataNew);
	    			}
	    		} catch (Exception e) {
	    			MCSLogger.log(TAG, "Exception: "+e.getMessage());
	    		} finally {
	    			if(msg!= null)
	    				MemoryPool.freeMem(msg, "ControlLayer");
	    		}
	    	}
	    }		
	    
        /**
         * Writes the whole array on the control point; returns false, without writing, only when
         * no control channel exists.
         */
        public boolean sendControlMessage(byte[] msg) {
        	
        	boolean canPost = false;
        	
        	if (m_controlLayer != null) {
        		m_controlLayer.writeData(msg, msg.length);
        		canPost = true;
        	}
        	
        	return canPost;
        }
		    
		/**
		 * Returns true only when a new thread was started; a thread that is still alive is left
		 * running.
		 */
		private boolean startAcceptThreadSocket()
		{
			boolean started = false;
			try {
				if (m_socketThread == null || !m_socketThread.isAlive()) {
					m_socketThread = new SocketAcceptThread(); 
					m_socketThread.setName("PD Socket accept thread");
					m_socketThread.start();
					started = true;
				}
			}
			catch(Exception e) {
				MCSLogger.log(TAG, "AOA Accept Thread could not be started!", e);
			}
			
			return started;
		}

		/**
		 * Interrupts and joins, so on return the server socket has been closed by the thread's
		 * finally block.
		 */
		private void stopAcceptThreadSocket()
		{
	    	if (m_socketThread != null) {
	    		if (m_socketThread.isAlive()) {
		    		m_socketThread.interrupt();
						try {
							m_socketThread.join();
						} catch (Exception e) {}
	    		}
				m_socketThread = null;
	    	}
		}

		/**
		 * Polls the accessory list once a second while AOA is enabled and no client link exists.
		 * Each new matching accessory is opened or sent through the same delayed permission path
		 * as onAccessoryAttached.
		 */
		private class USBAccessoryAcceptThread extends Thread
		{
			private static final String TAG = "USBAccessoryAcceptThread";
			/**
			 * Last accessory already handled, so the same one is not reprocessed every second;
			 * cleared when the list is empty or its first entry is null.
			 */
			private UsbAccessory m_lastAccessory;

			@Override
			public void run() {
				UsbAccessory accessory;
				UsbAccessory[] accessoriesList;

				m_lastAccessory = null;
				MCSLogger.log(TAG, "USB accessory discoverry thread started");
				while(!Thread.interrupted()) 
				{	
					if(ProtocolDispatcherImpl.this.getInternalIsAOAEnabled() && m_wlClientTransportLayer == null && m_usbManager != null)
					{
						accessoriesList = m_usbManager.getAccessoryList();
						accessory = (accessoriesList != null) ? accessoriesList[0] : null;

						if (accessoriesList != null && accessoriesList.length > 0) {
						    if (accessory != null) 
						    {
						    	// Skips an accessory already handled or one whose permission was
						    	// denied.
						    	if(!accessory.equals(m_lastAccessory) && !accessory.equals(m_ignoredAccessory)) 
						    	{
						    		m_lastAccessory = accessory;
						    		
							    	MCSLogger.log(TAG, "Found accessory: " + accessory.getManufacturer());
									if (accessory.getManufacturer().equals(AOA_MANUFACTURER) && accessory.getModel().equals(AOA_MODEL)) 
									{
										if (m_usbManager.hasPermission(accessory)) 
										{
											openAccessory(accessory);
										} 
										else 
										{
											// Request permission after 5 seconds
											m_handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													UsbAccessory[] accessoriesList = m_usbManager.getAccessoryList();
													UsbAccessory accessory = (accessoriesList != null) ? accessoriesList[0] : null;
													
													// Check if the accessory is still present
													if(accessory != null && accessory.getManufacturer().equals(AOA_MANUFACTURER) && accessory.getModel().equals(AOA_MODEL))
													{
														if (m_usbManager.hasPermission(accessory)) 
														{
															tryOpenAccessory();
														}
														else
														{
															MCSLogger.log(TAG+" ====> ", "Request permission for accessory: "+accessory.getManufacturer());
															m_usbManager.requestPermission(accessory, m_permissionIntent);
														}
													}
													else
													{
														MCSLogger.log(TAG+" ====> ", "Accessory was detached...");
													}
												}
											}, 5000);
											
										} 
									}
						    	}
						    } 
						    else 
						    {
						    	MCSLogger.log(TAG+" ====", "The accessory is null");
						    	
						    	// Try again after accessory becomes available
						    	m_lastAccessory = null;
		        				m_ignoredAccessory = null;
						    }
						}
						else
						{
					    	MCSLogger.log(TAG+" =====", "The list USB accessories is empty");
					    	
					    	// If the accessories are disconnected immediately
					    	// try again even if connected before
					    	m_lastAccessory = null;
		        			m_ignoredAccessory = null;
						}
				    }
					
					// One-second poll interval; an interrupt during the sleep ends the loop.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						break;
				    }
				} 
				MCSLogger.log(TAG, "USB accessory discoverry thread exited");
			}

		}
	} 

}
