/*
 * Runs the phone side of an RFCOMM link. startToAccept opens a listening server socket and starts
 * a thread that runs serve, which accepts one peer, swaps the server socket for the connected
 * socket, then reads until the stream ends and hands each chunk to every DataListener. State moves
 * NONE, ACCEPT, CONNECTING, CONNECTED, and on a lost link goes through EXCEPTION back to ACCEPT,
 * with each step posted to the handler by setState. mServerSocket, mSocket, mOut and mThread are
 * guarded by the instance lock, and serve compares its own sockets with them to tell a close by
 * stop or StartBTToReady from a link failure.
 */
package jp.selvedex.mbg.appradio.AppRadioService.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.selvedex.mbg.appradio.AppRadioService.event.LocalDefine;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;

/**
 * The phone's SPP server: listens through the platform BluetoothAdapter, accepts one head unit at a
 * time, hands what it reads to the data listeners and writes frames for the sender. Each state
 * change goes to the handler as a message whose what is the state code.
 */
public class BluetoothCommunication {

	/**
	 * State codes, delivered as Message.what by setState; BtHandler maps each to a BTListener
	 * method and passes the raw value on to kit callbacks, so changing a value changes what those
	 * callbacks see.
	 */
	public static final int STATE_NONE = 0xFF00;
	public static final int STATE_ACCEPT = 0xFF01;
	public static final int STATE_CONNECTING = 0xFF02;
	public static final int STATE_CONNECTED = 0xFF03;
	public static final int STATE_EXCEPTION = 0xFF04;

	/**
	 * Service record name and UUID registered by listenUsingRfcommWithServiceRecord; a head unit
	 * has to connect with the same UUID.
	 */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final String SERVICE_NAME = "AppRadioService";
	/**
	 * Used both as the SharedPreferences file name and as the key of the saved address.
	 */
	static final String ADDRESS_PREF = "jp.selvedex.mbg.appradio.AppRadioService.bt.Address";

	/** Gets the bytes read from the head unit, on the reading thread. */
	public interface DataListener {
		/**
		 * data is the reader's 1024-byte buffer, which the next read overwrites, so only the first
		 * len bytes are valid and a listener that keeps them must copy them before returning.
		 */
		void onDataReceived(byte[] data, int len);
	}

	private static final BluetoothCommunication sInstance = new BluetoothCommunication();

	/**
	 * Lets serve iterate on its thread while listeners are added or removed elsewhere; add does no
	 * duplicate check, so a listener added twice gets each chunk twice.
	 */
	private final List<DataListener> mListeners = new CopyOnWriteArrayList<DataListener>();
	private Handler mHandler;
	/**
	 * volatile so getState and isConnected read it without the lock; it is written only in
	 * setState.
	 */
	private volatile int mState = STATE_NONE;
	/**
	 * Set while listening and cleared once a peer is accepted, when mSocket takes over; both null
	 * means idle, which startToAccept checks.
	 */
	BluetoothServerSocket mServerSocket;
	private BluetoothSocket mSocket;
	private OutputStream mOut;
	private Thread mThread;
	private String mAddress;
	/**
	 * When true, log appends a hex dump of every chunk read or written to bt_log.txt in the app's
	 * files directory.
	 */
	private boolean mWriteLogs = false;

	public static BluetoothCommunication instance() {
		return sInstance;
	}

	public synchronized void setHanlder(Handler handler) {
		mHandler = handler;
	}

	public void addListener(DataListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(DataListener listener) {
		mListeners.remove(listener);
	}

	public void clearListener() {
		mListeners.clear();
	}

	public int getState() {
		return mState;
	}

	public boolean isConnected() {
		return mState == STATE_CONNECTED;
	}

	public synchronized String getConnectedDevice() {
		// mAddress keeps its last value after close, so the mSocket check is what makes this null
		// once the link is gone.
		return mSocket != null ? mAddress : null;
	}

	public void setWriteLogsToFileEnable(boolean enable) {
		mWriteLogs = enable;
	}

	/** Listens for a head unit; false when Bluetooth is off or the server socket can't open. */
	public synchronized boolean startToAccept() {
		// Already listening or connected: repeat calls return true without opening a second server
		// socket.
		if (mServerSocket != null || mSocket != null)
			return true;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled())
			return false;
		try {
			mServerSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
		} catch (IOException e) {
			ExtScreenHelper.ExtLog_Debug("BT listen failed: " + e);
			return false;
		}
		// The thread gets its own reference so serve can later compare it with mServerSocket and
		// see whether it was closed or replaced.
		final BluetoothServerSocket server = mServerSocket;
		mThread = new Thread("BtAccept") {
			@Override
			public void run() {
				serve(server);
			}
		};
		// Posted before the thread starts, so the handler gets ACCEPT before the CONNECTING that
		// serve posts.
		setState(STATE_ACCEPT);
		mThread.start();
		return true;
	}

	/** Closes the server and the link. */
	public void stop() {
		synchronized (this) {
			// close touches the guarded fields, so it runs under the lock; setState runs after the
			// lock is released and takes it only briefly itself.
			close();
		}
		setState(STATE_NONE);
	}

	/** Drops the link and listens again. */
	public void StartBTToReady() {
		synchronized (this) {
			close();
		}
		// On success startToAccept has already posted ACCEPT; on failure the state ends at NONE.
		if (!startToAccept())
			setState(STATE_NONE);
	}

	public void SaveDeviceAddressToHistory() {
		Context context = LocalDefine.getContext();
		String address = getConnectedDevice();
		// Does nothing without a context from LocalDefine or without a connected socket; apply
		// writes asynchronously.
		if (context == null || address == null)
			return;
		context.getSharedPreferences(ADDRESS_PREF, Context.MODE_PRIVATE).edit()
				.putString(ADDRESS_PREF, address).apply();
	}

	/** Sends bytes to the head unit; false when there is no link or it broke. */
	public boolean write(byte[] data) {
		OutputStream out;
		synchronized (this) {
			// mOut is read under the lock, but the write runs outside it so a slow write does not
			// block close or state changes; if close runs meanwhile the write throws and this
			// returns false.
			out = mOut;
		}
		if (out == null)
			return false;
		try {
			// Locking on the stream keeps frames written from different threads from interleaving.
			synchronized (out) {
				out.write(data);
				out.flush();
			}
			// Logged only after the flush succeeded.
			log("W", data, data.length);
			return true;
		} catch (IOException e) {
			ExtScreenHelper.ExtLog_Debug("BT write failed: " + e);
			return false;
		}
	}

	private void serve(BluetoothServerSocket server) {
		BluetoothSocket socket = null;
		InputStream in;
		try {
			// Blocks until a peer connects; close() closing the server socket makes this throw
			// IOException, handled below.
			socket = server.accept();
			synchronized (this) {
				// The check and the swap to mSocket happen under one lock so close() cannot run
				// between them; a socket accepted on a server that was closed meanwhile belongs to
				// no one and is closed here.
				if (server != mServerSocket) {
					socket.close();
					return; // closed by stop() or StartBTToReady()
				}
				// Only one head unit at a time: the server socket is closed once a peer is
				// accepted, so no second connection is taken until startToAccept runs again.
				mServerSocket = null;
				server.close();
				mSocket = socket;
				mAddress = socket.getRemoteDevice().getAddress();
				mOut = socket.getOutputStream();
			}
			setState(STATE_CONNECTING);
			in = socket.getInputStream();
		} catch (IOException e) {
			synchronized (this) {
				// Before accept returned socket is null and the server socket is compared; after
				// it the connected socket is; a mismatch means close() already ran.
				if (socket == null ? server != mServerSocket : socket != mSocket)
					return; // closed on purpose
				close();
			}
			setState(STATE_NONE); // e.g. Bluetooth turned off
			return;
		}
		// CONNECTED is posted only after both streams were obtained.
		setState(STATE_CONNECTED);
		byte[] buf = new byte[1024];
		try {
			int n;
			// read returns -1 at end of stream; an IOException from a lost link or a closed socket
			// also ends the loop.
			while ((n = in.read(buf)) >= 0) {
				log("R", buf, n);
				// Listeners run on this thread, in the order added, before the next read refills
				// buf.
				for (DataListener l : mListeners)
					l.onDataReceived(buf, n);
			}
		} catch (IOException e) {
			ExtScreenHelper.ExtLog_Debug("BT read ended: " + e);
		}
		synchronized (this) {
			// If stop or StartBTToReady already closed this link, mSocket no longer matches and
			// the thread just ends.
			if (socket != mSocket)
				return; // closed on purpose
			close();
		}
		// A lost link is reported as EXCEPTION and listening restarts; close has already cleared
		// mThread, so startToAccept starts a fresh accept thread while this one ends.
		setState(STATE_EXCEPTION);
		if (!startToAccept())
			setState(STATE_NONE);
	}

	/**
	 * Caller must hold the lock. Closes whatever is open, interrupts the worker thread and clears
	 * every field, so startToAccept can open a new server afterwards.
	 */
	private void close() {
		try {
			if (mServerSocket != null)
				mServerSocket.close();
			if (mSocket != null) {
				mOut.close();
				mSocket.close();
			}
		} catch (IOException e) {
			ExtScreenHelper.ExtLog_Debug("BT close: " + e);
		}
		// serve calls close on its own thread after the read loop and must keep running to post
		// its state and listen again, so it is not interrupted.
		if (mThread != null && mThread != Thread.currentThread())
			mThread.interrupt();
		mServerSocket = null;
		mSocket = null;
		mOut = null;
		mThread = null;
	}

	/**
	 * The state and handler are read together under the lock and the message is sent outside it;
	 * with no handler the state still changes but nobody is told.
	 */
	private void setState(int state) {
		Handler handler;
		synchronized (this) {
			mState = state;
			handler = mHandler;
		}
		if (handler != null)
			handler.obtainMessage(state).sendToTarget();
	}

	/**
	 * Appends one line per call: the direction, R or W, then len bytes as two-digit hex, e.g. "W
	 * A5 02 00 01 01"; the file is opened and closed on each call.
	 */
	private void log(String dir, byte[] data, int len) {
		Context context = LocalDefine.getContext();
		if (!mWriteLogs || context == null)
			return;
		StringBuilder sb = new StringBuilder(dir);
		for (int i = 0; i < len; i++)
			sb.append(String.format(" %02X", data[i]));
		try (FileWriter w = new FileWriter(new File(context.getFilesDir(), "bt_log.txt"), true)) {
			w.write(sb.append('\n').toString());
		} catch (IOException e) {
			ExtScreenHelper.ExtLog_Debug("BT log: " + e);
		}
	}
}
