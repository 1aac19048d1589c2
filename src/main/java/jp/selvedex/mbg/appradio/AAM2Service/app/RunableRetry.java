package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import jp.selvedex.mbg.appradio.AAM2Service.event.SmartPhonePFEventSender;

/**
 * Jobs that wait for the head unit's answer, by id:
 *   4  after authentication: asks for the head unit's spec until it has come
 *   7  after the first initial-end app-info reply: reports the phone's status once
 *   8  an icon transfer was offered and the head unit did not start it in time: the transfer is dropped
 *   9  an icon chunk (or, after the last one, the transfer end) got no reply in time: it is sent again
 *   10 a failed transfer's end got no reply in time: it is sent again
 * PushRunable marks a job pending (once more); StartRunable runs it now or after a delay. A job that runs
 * while pending does its work and, while it waits further, runs again after the same delay, at most MAX_TRIES
 * times. stopRunable(id, n) takes n pending marks away; with none left the job stops.
 */
public class RunableRetry {

	public static boolean isDealEndApplicationinfoReply = false;

	private static final int MAX_TRIES = 3;
	private static final int RETRY_DELAY = 1000;

	private static final Handler s_handler = new Handler(Looper.getMainLooper());
	private static final HashMap<Integer, Integer> s_pending = new HashMap<Integer, Integer>();
	private static final HashMap<Integer, Job> s_jobs = new HashMap<Integer, Job>();

	private static class Job implements Runnable {
		final int mId;
		int mDelay;
		int mTries;

		Job(int id) {
			mId = id;
		}

		@Override
		public void run() {
			synchronized (RunableRetry.class) {
				if (!s_pending.containsKey(mId)) {
					return;
				}
				mTries++;
			}
			// The work runs outside the lock: it takes the service's icon lock, under which the service calls here.
			boolean waits = work(mId);
			boolean givenUp = false;
			synchronized (RunableRetry.class) {
				if (waits && mTries < MAX_TRIES && s_pending.containsKey(mId)) {
					s_handler.postDelayed(this, mDelay);
				} else {
					givenUp = s_pending.remove(mId) != null && waits;
				}
			}
			if (givenUp && (mId == 9 || mId == 10)) {
				ExtBaseService.resetSendingStatus();
			}
		}
	}

	/** Does job id's work; answers whether it waits for the head unit further. */
	private static boolean work(int id) {
		SmartPhonePFEventSender sender = SmartPhonePFEventSender.instance();
		switch (id) {
		case 4:
			if (sender.hasSpecInfo()) {
				return false;
			}
			sender.sendSpecRequest();
			return true;
		case 7:
			sender.sendSmartPhoneStatus();
			return false;
		case 8:
			ExtBaseService.resetSendingStatus();
			return false;
		case 9: {
			byte[] chunk = ExtBaseService.getImageDatabyte();
			if (chunk != null) {
				sender.sendAppImageDataTransfer(ExtBaseService.getImageDataToken(), ExtBaseService.getImageDataIndex(), chunk);
			} else {
				sender.sendAppImageDataTransferEnd(ExtBaseService.getImageDataToken(), 0);
			}
			return true;
		}
		case 10:
			sender.sendAppImageDataTransferEnd(ExtBaseService.getImageDataToken(), 1);
			return true;
		default:
			return false;
		}
	}

	public static synchronized void resetSymbol() {
		for (Job job : s_jobs.values()) {
			s_handler.removeCallbacks(job);
		}
		s_pending.clear();
		isDealEndApplicationinfoReply = false;
	}

	public static synchronized void PushRunable(int id) {
		Integer n = s_pending.get(id);
		s_pending.put(id, n == null ? 1 : n + 1);
	}

	public static void StartRunable(int id) {
		StartRunable(id, 0);
	}

	public static synchronized void StartRunable(int id, int delayMs) {
		Job job = s_jobs.get(id);
		if (job == null) {
			job = new Job(id);
			s_jobs.put(id, job);
		}
		s_handler.removeCallbacks(job);
		job.mDelay = delayMs > 0 ? delayMs : RETRY_DELAY;
		job.mTries = 0;
		s_handler.postDelayed(job, delayMs);
	}

	public static synchronized void stopRunable(int id, int n) {
		Integer left = s_pending.get(id);
		if (left == null) {
			return;
		}
		if (left - n > 0) {
			s_pending.put(id, left - n);
		} else {
			s_pending.remove(id);
			Job job = s_jobs.get(id);
			if (job != null) {
				s_handler.removeCallbacks(job);
			}
		}
	}
}
