package jp.selvedex.mbg.appradio.AAM2Service.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.solrelio.protocoldispatcher.IPProtocolDispatcherPrivate;
import com.solrelio.protocoldispatcher.ProtocolDispatcherImpl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2Kit;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.IExtEventControl;
import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.ISppControl;
import jp.selvedex.mbg.appradio.AAM2Service.AOAUtility.AOAUtilityCommunication;
import jp.selvedex.mbg.appradio.AAM2Service.event.AAM2Frame;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.aam2headunit.AAM2HeadUnit;
import jp.selvedex.mbg.appradio.host.Host;

/**
 * Test wiring for the USB/TCP-side jobs: the program started as Host does it with the dispatcher's TCP
 * transport switched on through the kit (the debug switch), the stand-in head unit linked over TCP, kit apps
 * bound as other apps bind, the app in front as the task list reports it, and everything undone after each
 * test (Robolectric keeps the app's statics and the dispatcher's fixed port between the tests of a class).
 */
final class AAM2Run {

	/** A kit app on the phone that declares the AAM2 meta-data. */
	static final String CLIENT = "com.example.aam2client";
	static final int CLIENT_PID = 4242;
	static final String CMK_PREF = "jp.appradio.extdevice.service.cmk";
	static final int STATUSBAR_ID = 0xF002;

	private static boolean s_prepared = false;
	private static final List<AAM2HeadUnit> s_headUnits = new ArrayList<AAM2HeadUnit>();
	/** The app processes running: this app's and every app brought to front since the start. */
	private static final List<ActivityManager.RunningAppProcessInfo> s_processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();

	private AAM2Run() {
	}

	/**
	 * Program start up to the waiting screen, the kit bound and TCP on. The kit bound from Application.onCreate,
	 * before Host registered the service's binder, got none; Host's service controller delivered the service's
	 * BindFilter broadcast before the binder was registered too, so it is sent again here, as Android would have
	 * connected the waiting bind.
	 */
	static Activity start() {
		prepare();
		bindFilter();
		Activity screen = Host.follow(Host.startLauncher());
		front(screen);
		AAM2Kit.pChangeToDebugAOAService(true);
		return screen;
	}

	/** Host.prepare with the phone's default keyboard set (the launcher reads it). */
	static void prepare() {
		Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"com.android.inputmethod.latin/.LatinIME");
		Host.prepare();
		s_prepared = true;
	}

	/** What the service broadcasts when it starts: a started kit binds to it. */
	static void bindFilter() {
		Host.app().sendBroadcast(new Intent("jp.selvedex.mbg.appradio.aam2Serivce.BindFilter")
				.addCategory("android.intent.category.BindFilter"));
		Host.idle();
	}

	/** The head unit links over TCP; the service starts its authentication 1 s later. */
	static AAM2HeadUnit attach() throws Exception {
		AAM2HeadUnit hu = new AAM2HeadUnit();
		s_headUnits.add(hu);
		hu.connect("127.0.0.1", 5000);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return AOAUtilityCommunication.instance().isConnected(); }
		});
		return hu;
	}

	/** Links and authenticates; answers the result the head unit got (true: accepted). */
	static boolean authenticate(AAM2HeadUnit hu) throws Exception {
		return frameLater(hu, AAM2Frame.AUTH_RESULT).body[0] == 1;
	}

	/** The next frame with this id the head unit got, running the main looper while waiting. */
	static AAM2HeadUnit.Frame frame(final AAM2HeadUnit hu, final int id) throws Exception {
		final AAM2HeadUnit.Frame[] f = new AAM2HeadUnit.Frame[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception { return (f[0] = hu.await(id, 5)) != null; }
		});
		return f[0];
	}

	/** The next frame with this id, letting the fake clock run 100 ms a round while waiting (for timers). */
	static AAM2HeadUnit.Frame frameLater(final AAM2HeadUnit hu, final int id) throws Exception {
		final AAM2HeadUnit.Frame[] f = new AAM2HeadUnit.Frame[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				later(100);
				return (f[0] = hu.await(id, 5)) != null;
			}
		});
		return f[0];
	}

	/** Follows the screens the app starts (its own threads may start them a moment later) until one of this class is reached. */
	static Activity reach(Activity screen, final String simpleName) throws Exception {
		final Activity[] at = {screen};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				at[0] = Host.follow(at[0]);
				return at[0].getClass().getSimpleName().equals(simpleName);
			}
		});
		return at[0];
	}

	/** Forgets the activities the app asked to start so far (screens not under test). */
	static void drainStarted() {
		Host.idle();
		while (shadowOf(Host.app()).getNextStartedActivity() != null)
			;
	}

	/** The next activity the app asked to start (taken from the queue, not started). */
	static String started() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return shadowOf(Host.app()).peekNextStartedActivity() != null; }
		});
		return shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName();
	}

	/** Waits until a call starting with prefix was recorded. */
	static void called(final List<String> calls, final String prefix) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (calls) {
					for (String c : calls)
						if (c.startsWith(prefix))
							return true;
					return false;
				}
			}
		});
	}

	static int count(List<String> calls, String prefix) {
		int n = 0;
		synchronized (calls) {
			for (String c : calls)
				if (c.startsWith(prefix))
					n++;
		}
		return n;
	}

	/** Lets the fake clock run (delayed posts, retries, the front-app poll). */
	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		assertTrue("condition not met", Host.waitUntil(condition, 5000));
	}

	/** The text of the service's status notification, or null when it is not shown. */
	static String notification() {
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(STATUSBAR_ID);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Stores the head unit's serial as already matched (what the touchball matching saves). */
	static void matched(String serial) {
		Host.app().getSharedPreferences(CMK_PREF, Context.MODE_PRIVATE).edit().putString("HMISerial_Key", serial).commit();
	}

	/** The task list shows this activity in front, its process running beside the others; the front-app monitor sees it within a poll. */
	static void front(String pkg, String cls, int pid) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, cls);
		task.baseActivity = task.topActivity;
		ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		if (s_processes.isEmpty())
			s_processes.add(process(Host.app().getPackageName(), android.os.Process.myPid()));
		boolean running = false;
		for (ActivityManager.RunningAppProcessInfo p : s_processes)
			running |= p.processName.equals(pkg);
		if (!running)
			s_processes.add(process(pkg, pid));
		shadowOf(am).setProcesses(s_processes);
		later(600);
	}

	private static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = name;
		process.pid = pid;
		return process;
	}

	static void front(Activity activity) {
		front(activity.getPackageName(), activity.getClass().getName(), android.os.Process.myPid());
	}

	/** Installs a kit app with a launcher activity, an icon and the AAM2 meta-data. */
	static void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putBoolean(ExtBaseService.AppMode_ADVANCEDMODE_METADATA, true);
		shadowOf(Host.app().getPackageManager()).installPackage(info);
		shadowOf(Host.app().getPackageManager()).setApplicationIcon(pkg, Host.app().getDrawable(android.R.drawable.sym_def_app_icon));
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Main";
		ri.activityInfo.applicationInfo = info.applicationInfo;
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
	}

	/** Binds the service as a kit app does and registers a callback that records every call. */
	static ISppControl client(String pkg, List<String> calls) throws Exception {
		ISppControl service = ISppControl.Stub.asInterface(bind("jp.selvedex.ce.aam2.service.ExtScreenService",
				"jp.selvedex.mbg.appradio.AAM2Service.app.ExtScreenService"));
		service.registerCallback(recorder(calls), pkg);
		return service;
	}

	static IBinder bind(String action, String cls) {
		final IBinder[] binder = new IBinder[1];
		Host.app().bindService(new Intent(action).setComponent(new ComponentName(Host.app(), cls)), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder b) {
				binder[0] = b;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		Host.idle();
		assertNotNull(binder[0]);
		return binder[0];
	}

	/** An IExtEventControl that writes each call as "method[args]". */
	static IExtEventControl recorder(final List<String> calls) {
		final Binder binder = new Binder();
		return (IExtEventControl) Proxy.newProxyInstance(IExtEventControl.class.getClassLoader(),
				new Class<?>[] {IExtEventControl.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("asBinder"))
							return binder;
						if (m.getDeclaringClass() == Object.class)
							return m.getName().equals("equals") ? proxy == args[0]
									: m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
						synchronized (calls) {
							calls.add(m.getName() + (args == null ? "" : Arrays.deepToString(args)));
						}
						return m.getReturnType() == int.class ? 0 : null;
					}
				});
	}

	/**
	 * Undoes the run: head units unplugged, the kit unbound, the service destroyed (its exit trapped) with its
	 * once-only guard cleared, and the dispatcher stopped so that its port is free.
	 */
	static void finish() throws Exception {
		for (AAM2HeadUnit hu : s_headUnits)
			hu.close();
		s_headUnits.clear();
		s_processes.clear();
		if (!s_prepared) {
			GateWayConnect.stopPioneerKit(Host.app());
			return;
		}
		s_prepared = false;
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return !AOAUtilityCommunication.instance().isConnected(); }
		});
		Host.idle();
		ProtocolDispatcherImpl pd = dispatcher();
		GateWayConnect.stopPioneerKit(Host.app());
		ExtBaseService service = service();
		if (service != null) {
			try {
				service.onDestroy();
			} catch (Host.ExitCalled e) {
				// the service ends its process; the host goes on
			}
		}
		Field first = ExtBaseService.class.getDeclaredField("mbFirstCreated");
		first.setAccessible(true);
		first.set(null, false);
		pd.stop();
		RunableRetry.resetSymbol();
		Host.idle();
	}

	/** The running protocol dispatcher (the outer instance of the private binder Host registered). */
	static ProtocolDispatcherImpl dispatcher() throws Exception {
		IBinder binder = bind("solrelio.intent.action.bindProtocolDispatcherPrivateService",
				"com.solrelio.protocoldispatcher.ProtocolDispatcherService");
		Field outer = IPProtocolDispatcherPrivate.Stub.asInterface(binder).getClass().getDeclaredField("this$0");
		outer.setAccessible(true);
		return (ProtocolDispatcherImpl) outer.get(binder);
	}

	/** The running AAM2 service (the outer instance of its binder). */
	static ExtBaseService service() throws Exception {
		if (ExtBaseService.mService == null)
			return null;
		Field outer = ExtBaseService.mService.getClass().getDeclaredField("this$0");
		outer.setAccessible(true);
		return (ExtBaseService) outer.get(ExtBaseService.mService);
	}
}
