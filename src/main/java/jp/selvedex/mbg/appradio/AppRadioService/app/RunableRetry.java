package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvedex.mbg.appradio.AppRadioService.event.PFFrame;
import jp.selvedex.mbg.appradio.AppRadioService.event.SmartPhonePFEventSender;

/**
 * Sends a message to the head unit again and again until its reply arrives. Ids:
 * 1 REQ_DISPLAY_INFO, 2 REQ_SPEC_INFO, 3 REQ_HDMI_SERIAL, 4 REQ_INITIAL_APPINFO, 7 REQ_UNIT_INFO
 * (BtPFDataReceiver stops them when the reply comes); 8 the icon acquisition-start reply, 9 the
 * last icon chunk or transfer end, 10 the error transfer end (the service stops them).
 * Pushed ids wait in a queue; stopping one starts the next that waits.
 */
public class RunableRetry {

	public static boolean isDealEndApplicationinfoReply = false;
	static final int DEFAULT_INTERVAL = 3000;

	private static final List<Integer> sQueue = new ArrayList<Integer>();
	private static final Map<Integer, Runnable> sRunning = new HashMap<Integer, Runnable>();
	private static Handler sHandler;

	public static synchronized void PushRunable(int id) {
		if (!sQueue.contains(id))
			sQueue.add(id);
	}

	/** Sends now, then every DEFAULT_INTERVAL ms. */
	public static synchronized void StartRunable(int id) {
		start(id, 0, DEFAULT_INTERVAL);
	}

	/** The message went already: sends again every interval ms. */
	public static synchronized void StartRunable(int id, int interval) {
		start(id, interval, interval);
	}

	/** The reply for id came; startNext 1 starts the next waiting id. */
	public static synchronized void stopRunable(int id, int startNext) {
		cancel(id);
		sQueue.remove(Integer.valueOf(id));
		if (startNext == 1 && !sQueue.isEmpty() && !sRunning.containsKey(sQueue.get(0)))
			start(sQueue.get(0), 0, DEFAULT_INTERVAL);
	}

	/** A new session: nothing waits, nothing runs. */
	public static synchronized void resetSymbol() {
		for (Integer id : new ArrayList<Integer>(sRunning.keySet()))
			cancel(id);
		sQueue.clear();
		isDealEndApplicationinfoReply = false;
	}

	private static void start(final int id, int delay, final int interval) {
		cancel(id);
		if (sHandler == null) {
			HandlerThread t = new HandlerThread("RunableRetry");
			t.start();
			sHandler = new Handler(t.getLooper());
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				send(id);
				synchronized (RunableRetry.class) {
					if (sRunning.get(id) == this)
						sHandler.postDelayed(this, interval);
				}
			}
		};
		sRunning.put(id, r);
		sHandler.postDelayed(r, delay);
	}

	private static void cancel(int id) {
		Runnable r = sRunning.remove(id);
		if (r != null)
			sHandler.removeCallbacks(r);
	}

	private static void send(int id) {
		SmartPhonePFEventSender sender = SmartPhonePFEventSender.instance();
		switch (id) {
		case 1: sender.sendRequest(PFFrame.REQ_DISPLAY_INFO); break;
		case 2: sender.sendRequest(PFFrame.REQ_SPEC_INFO); break;
		case 3: sender.sendRequest(PFFrame.REQ_HDMI_SERIAL); break;
		case 4: sender.sendRequest(PFFrame.REQ_INITIAL_APPINFO); break;
		case 7: sender.sendRequest(PFFrame.REQ_UNIT_INFO); break;
		case 8: sender.resendAcquisitionStartReply(); break;
		case 9:
		case 10: sender.resendImageFrame(); break;
		}
	}
}
