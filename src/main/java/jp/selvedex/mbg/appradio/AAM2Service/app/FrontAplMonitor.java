package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Collections;
import java.util.List;

import jp.selvedex.mbg.appradio.AAM2Service.AOAUtility.AOAUtilityManager;

/**
 * Watches which app is in front. When it changes, the new front app gets the remote-control focus
 * (ExtBaseService.changeCallbackOrder), and the old one's callbacks are cleaned up if its process has ended.
 * getForegroundTaskInfo answers the literal "" when nothing is known (callers compare with != "").
 */
public class FrontAplMonitor {

	private static final int POLL_MS = 500;

	private static Context s_context;

	private HandlerThread mThread;
	private Handler mHandler;
	private String mLastFront = "";

	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			String front = getForegroundTaskInfo();
			if (!front.equals(mLastFront)) {
				if (mLastFront.length() > 0 && !isRunning(mLastFront)) {
					ExtBaseService.cleanExitAplCallback(mLastFront);
				}
				if (front.length() > 0) {
					ExtBaseService.changeCallbackOrder(front);
				}
				mLastFront = front;
			}
			mHandler.postDelayed(this, POLL_MS);
		}
	};

	public void start(Context context) {
		s_context = context.getApplicationContext();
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

	public boolean isFrontApl(String pkg) {
		return pkg != null && pkg.equals(getForegroundTaskInfo());
	}

	/** Tells the protocol dispatcher which app is in front (its process id; 0 when unknown). */
	public void setActiveApp() {
		String front = getForegroundTaskInfo();
		int pid = 0;
		if (front.length() > 0) {
			for (RunningAppProcessInfo info : runningProcesses()) {
				if (info.processName.equals(front)) {
					pid = info.pid;
					break;
				}
			}
		}
		AOAUtilityManager.getInstance().setActiveApp(pid);
	}

	public static RunningTaskInfo getTopTaskInfo(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		return (tasks != null && !tasks.isEmpty()) ? tasks.get(0) : null;
	}

	/** The front app's package, or "" (this literal) when there is none or the monitor has not started. */
	public static String getForegroundTaskInfo() {
		Context context = s_context;
		RunningTaskInfo top = (context != null) ? getTopTaskInfo(context) : null;
		if (top == null || top.topActivity == null || top.topActivity.getPackageName().length() == 0) {
			return "";
		}
		return top.topActivity.getPackageName();
	}

	private static List<RunningAppProcessInfo> runningProcesses() {
		List<RunningAppProcessInfo> list = ((ActivityManager) s_context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		return list != null ? list : Collections.<RunningAppProcessInfo>emptyList();
	}

	private static boolean isRunning(String pkg) {
		for (RunningAppProcessInfo info : runningProcesses()) {
			if (info.processName.equals(pkg)) {
				return true;
			}
		}
		return false;
	}
}
