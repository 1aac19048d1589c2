package jp.selvedex.mbg.appradio.AAM2Service.AOAUtility;

import android.content.Context;
import android.os.Handler;

import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.selvedex.ce.aam2.AAM2Kit.common.ExtScreenHelper;
import jp.selvedex.mbg.appradio.AAM2Service.event.AOAPFDataReceiver;

/**
 * The head-unit link as the AAM2 service sees it, over the protocol dispatcher's control channel: its state
 * (0xFF00 none, 0xFF01 waiting for a head unit, 0xFF02 connecting: channel up, 0xFF03 connected: authenticated,
 * 0xFF04 dispatcher lost), posted to the handler on every change; the bytes that arrive, handed to the
 * receivers; writes; the connected head unit's name and its history; an optional log file.
 */
public class AOAUtilityCommunication {

	public static final int STATE_NONE = 0xff00;
	public static final int STATE_ACCEPT = 0xff01;
	public static final int STATE_CONNECTING = 0xff02;
	public static final int STATE_CONNECTED = 0xff03;
	public static final int STATE_EXCEPTION = 0xff04;

	static final String HISTORY_FILE = "aoa.device.history";
	static final String LOG_FILE = "aoa_log.txt";
	/** Name under which a head unit is known on this link; the dispatcher does not name its peer. */
	static final String DEVICE_NAME = "AAM2 head unit";

	private static final AOAUtilityCommunication s_instance = new AOAUtilityCommunication();
	private static boolean s_writeLogs = false;
	private static Context s_context;

	private final CopyOnWriteArrayList<AOAPFDataReceiver> mListeners = new CopyOnWriteArrayList<AOAPFDataReceiver>();
	private Handler mHandler;
	private int mState = STATE_NONE;

	public static AOAUtilityCommunication instance() {
		return s_instance;
	}

	static void setContext(Context context) {
		s_context = context.getApplicationContext();
	}

	public void setHanlder(Handler handler) {
		mHandler = handler;
	}

	public void addListener(AOAPFDataReceiver listener) {
		mListeners.addIfAbsent(listener);
	}

	public void removeListener(AOAPFDataReceiver listener) {
		mListeners.remove(listener);
	}

	public void clearListener() {
		mListeners.clear();
	}

	public synchronized int getState() {
		return mState;
	}

	public void setState(int state) {
		synchronized (this) {
			mState = state;
		}
		writeAOAlogfile("state " + Integer.toHexString(state), null, 0);
		Handler h = mHandler;
		if (h != null) {
			h.sendEmptyMessage(state);
		}
	}

	/** The control channel is up (connecting or connected). */
	public synchronized boolean isConnected() {
		return mState == STATE_CONNECTING || mState == STATE_CONNECTED;
	}

	/** Starts waiting for a head unit. */
	public boolean startToAccept() {
		if (!isConnected()) {
			setState(STATE_ACCEPT);
		}
		return true;
	}

	/** Stops: the link is dropped and head units are refused until startToAccept. */
	public void stop() {
		boolean connected = isConnected();
		setState(STATE_NONE);
		if (connected) {
			close();
		}
	}

	/** Ready for the next head unit after a link ended. */
	public void StartAOAToReady() {
		setState(STATE_ACCEPT);
	}

	public void close() {
		AOAUtilityManager.getInstance().disconnectFromClient();
	}

	public boolean write(byte[] data) {
		writeAOAlogfile("write", data, data.length);
		return AOAUtilityManager.getInstance().sendControlMessage(data);
	}

	public String getConnectedDevice() {
		return getState() == STATE_CONNECTED ? DEVICE_NAME : null;
	}

	/** Remembers the connected head unit and when it connected. */
	public void SaveDeviceAddressToHistory() {
		if (s_context != null) {
			s_context.getSharedPreferences(HISTORY_FILE, Context.MODE_PRIVATE).edit()
					.putString("LAST_DEVICE", DEVICE_NAME).putLong("LAST_CONNECTED", System.currentTimeMillis()).apply();
		}
	}

	public void setWriteLogsToFileEnable(boolean enable) {
		s_writeLogs = enable;
	}

	/** Logs a line; while enabled, also to the log file with len bytes of data in hex when data is given. */
	public static void writeAOAlogfile(String msg, byte[] data, int len) {
		ExtScreenHelper.ExtLog_Debug("AOA " + msg);
		if (s_writeLogs && s_context != null) {
			StringBuilder line = new StringBuilder(msg);
			for (int i = 0; data != null && i < len; i++) {
				line.append(String.format(" %02x", data[i] & 0xff));
			}
			try (FileWriter w = new FileWriter(s_context.getFileStreamPath(LOG_FILE), true)) {
				w.write(System.currentTimeMillis() + " " + line + "\n");
			} catch (IOException e) {
				ExtScreenHelper.ExtLog_Debug("AOA log file: " + e);
			}
		}
	}

	// from the dispatcher (AOAUtilityManager)

	void onControlChannelReady() {
		if (getState() == STATE_NONE) {
			close();
		} else {
			setState(STATE_CONNECTING);
		}
	}

	void onControlChannelClosed() {
		if (getState() != STATE_NONE) {
			setState(STATE_ACCEPT);
		}
	}

	void onDispatcherLost() {
		setState(STATE_EXCEPTION);
	}

	void onDataReceived(byte[] data) {
		writeAOAlogfile("read", data, data.length);
		for (AOAPFDataReceiver l : mListeners) {
			l.onDataReceived(data);
		}
	}
}
