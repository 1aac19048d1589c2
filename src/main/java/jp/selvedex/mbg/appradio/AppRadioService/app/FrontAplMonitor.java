/*
 * Runs a poll on its own background thread every POLL ms from start until stop. Each poll finds
 * the front package, stores it in a static field read from other threads, then pushes the status
 * to the sender only when the type or token changed, and last drops callbacks whose binder no
 * longer answers a ping. start must come before any poll, since the poll reads the context and
 * handler it sets.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.AppRadioService.event.SmartPhonePFEventSender;
import jp.selvedex.mbg.appradio.AppRadioService.protocol.CertificationProtocolMachine;
import jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl;

/**
 * Watches which app is in front (usage stats when allowed, else the top task) once a POLL ms. On a
 * change it moves remote control to that app and updates the SmartPhoneStatus (foreground type
 * 1 own / 2 priority / 3 other / 6 locked, and the app's token); it also drops the callbacks of
 * bound apps whose process died.
 */
public class FrontAplMonitor {

	static final int POLL = 1000;

	private static volatile String sForeground = "";

	private Context mContext;
	private HandlerThread mThread;
	private Handler mHandler;
	private long mLastQuery;
	/**
	 * Re-posts itself after each run, so the single post in start keeps the loop going until stop
	 * removes it.
	 */
	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			poll();
			mHandler.postDelayed(this, POLL);
		}
	};

	public void start(Context context) {
		mContext = context.getApplicationContext();
		// The first usage-stats query looks back one minute, so an app that came to front just
		// before start is still found.
		mLastQuery = System.currentTimeMillis() - 60 * 1000;
		mThread = new HandlerThread("FrontAplMonitor");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
		mHandler.post(mPoll);
	}

	public void stop() {
		if (mThread != null) {
			mHandler.removeCallbacks(mPoll);
			mThread.quit();
			mThread = null;
		}
	}

	public boolean isFrontApl(String pkgName) {
		return pkgName != null && pkgName.equals(sForeground);
	}

	public static RunningTaskInfo getTopTaskInfo(Context context) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningTaskInfo> tasks = am.getRunningTasks(1);
			return tasks != null && !tasks.isEmpty() ? tasks.get(0) : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The package in front, or the literal "" when unknown (callers compare with != ""). */
	public static String getForegroundTaskInfo() {
		return sForeground;
	}

	private void poll() {
		String top = foreground();
		if (!top.equals(sForeground)) {
			// An empty result is stored as the literal "", so identity comparisons against "" keep
			// working.
			sForeground = top.length() == 0 ? "" : top;
			// An unknown front app leaves the callback order as it is.
			if (top.length() > 0)
				ExtBaseService.changeCallbackOrder(top);
		}
		// Runs on every poll, not only on a change, so locking or unlocking is caught even while
		// the front package stays the same.
		updateStatus(sForeground);
		cleanExited();
	}

	private String foreground() {
		if (FunctionSupport.isUsageStatsAllowed(mContext)) {
			UsageStatsManager usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
			long now = System.currentTimeMillis();
			// Only events since the last query are read; when none came, the previous front
			// package is kept.
			UsageEvents events = usm.queryEvents(mLastQuery, now);
			mLastQuery = now;
			String last = sForeground;
			UsageEvents.Event e = new UsageEvents.Event();
			// The last MOVE_TO_FOREGROUND in the window wins: if A and then B came to front, B is
			// returned.
			while (events != null && events.hasNextEvent()) {
				events.getNextEvent(e);
				if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
					last = e.getPackageName();
			}
			return last;
		}
		RunningTaskInfo task = getTopTaskInfo(mContext);
		// Falls back to the top task; without one, or when getTopTaskInfo hit a SecurityException,
		// the result is "".
		return task != null && task.topActivity != null ? task.topActivity.getPackageName() : "";
	}

	private void updateStatus(String top) {
		byte type;
		KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
		// The lock check comes first, so a locked phone reports 6 whatever app is in front.
		if (km.inKeyguardRestrictedInputMode())
			type = 6;
		else if (top.equals(mContext.getPackageName()))
			type = 1;
		else if (CertificationProtocolMachine.instance().isAplPriority(top))
			type = 2;
		else
			type = 3;
		// No token is taken while locked or while the front app is unknown; the token is 0 then.
		int token = (type != 6 && top.length() > 0) ? ExtBaseService.AddRecToAppTokenList(top) : 0;
		SmartPhonePFEventSender sender = SmartPhonePFEventSender.instance();
		// A status is sent only when the type or the token differs from what the sender holds.
		if (sender.getForegroundInfo() != type || sender.getApplicationToken() != token) {
			sender.setApplicationToken(token);
			sender.setForegroundInfo(type);
			sender.sendSmartPhoneStatus();
		}
	}

	private void cleanExited() {
		ExtBaseService.IIRemoteServiceWrapper service = ExtBaseService.mService;
		if (service == null)
			return;
		List<String> gone = new ArrayList<String>();
		// Pings run under the callback lock, but cleanExitAplCallback runs after the lock is
		// released, on the gathered list, so the map is not changed while it is walked.
		synchronized (ExtBaseService.mCallBackLock) {
			for (Map.Entry<String, IExtEventControl> e : service.mHashMapCallback.entrySet()) {
				if (!e.getValue().asBinder().pingBinder())
					gone.add(e.getKey());
			}
		}
		for (String pkg : gone)
			ExtBaseService.cleanExitAplCallback(pkg);
	}
}
