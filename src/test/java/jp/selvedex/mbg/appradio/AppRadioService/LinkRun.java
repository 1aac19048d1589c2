package jp.selvedex.mbg.appradio.AppRadioService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.AppRadioService.app.ExtBaseService;
import jp.selvedex.mbg.appradio.AppRadioService.app.FrontAplMonitor;
import jp.selvedex.mbg.appradio.AppRadioService.bt.BluetoothCommunication;
import jp.selvedex.mbg.appradio.AppRadioService.bt.SppTestLink;
import jp.selvedex.mbg.appradio.AppRadioService.event.PFFrame;
import jp.selvedex.mbg.appradio.headunit.HeadUnitStandIn;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtDeviceSpecInfoIner;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtLocationInfo;
import jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl;
import jp.selvedex.mbg.pioneerkit.common.aidl.ISppControl;

/**
 * Test wiring for the Bluetooth-side jobs: the program started as Host does it, the head unit
 * attached once the service listens, kit clients bound as other apps bind, the app in front as
 * the task list reports it, and the service and kit undone after each test (Robolectric keeps
 * the app's statics between the tests of a class).
 */
final class LinkRun {

	/** A kit app on the phone that declares the advanced-app-mode and AV-app-control meta-data. */
	static final String CLIENT = "com.example.kitclient";
	static final String CMK_PREF = "jp.appradio.extdevice.service.cmk";

	/** The last kit client bound and the last head unit attached. */
	static ISppControl kit;
	static HeadUnitStandIn unit;

	private LinkRun() {
	}

	/** Program start: adapter on, services bound, launcher up; returns the screen reached. */
	static Activity start() {
		// a phone has a default keyboard; the launcher home reads it
		android.provider.Settings.Secure.putString(Host.app().getContentResolver(),
				android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
		Host.prepare();
		return Host.follow(Host.startLauncher());
	}

	/**
	 * The whole way to advanced mode: the unit's serial stored as matched, CLIENT installed and bound
	 * (recording into calls), the launcher started and in front, the unit linked and authenticated,
	 * then the launcher's greeting until MainActivity, which is returned in front.
	 */
	static Activity advanced(List<String> calls) throws Exception {
		matched("HU-SERIAL-0001");
		installClient();
		Activity screen = start();
		front(screen);
		client(CLIENT, calls);
		authenticate(attach());
		called(calls, "onStartAdvancedAppMode");
		Host.follow(screen);
		later(2100);
		Activity main = reach(screen, "MainActivity");
		front(main);
		return main;
	}

	/** The head unit links; its settings can still change until the service authenticates it. */
	static HeadUnitStandIn attach() throws Exception {
		final HeadUnitStandIn hu = unit = SppTestLink.attach();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return BluetoothCommunication.instance().isConnected(); }
		});
		return hu;
	}

	/** The service starts the authentication 1 s after the link; waits for the unit's result. */
	static void authenticate(final HeadUnitStandIn hu) throws Exception {
		later(1000);
		frame(hu, PFFrame.AUTH_RESULT);
	}

	/** The next frame with this id the head unit got, running the main looper while waiting. */
	static PFFrame frame(final HeadUnitStandIn hu, final int id) throws Exception {
		final PFFrame[] f = new PFFrame[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception { return (f[0] = hu.next(id, 0)) != null; }
		});
		return f[0];
	}

	/** Runs the fake clock in 100 ms steps (at most ms of it) until the condition holds. */
	static void runUntil(Callable<Boolean> condition, long ms) throws Exception {
		for (long t = 0; t <= ms; t += 100) {
			later(100);
			Thread.sleep(5);
			if (condition.call())
				return;
		}
		waitFor(condition);
	}

	/** Runs the fake clock (at most ms of it) until the head unit gets a frame with this id. */
	static PFFrame frameWithin(final HeadUnitStandIn hu, final int id, long ms) throws Exception {
		final PFFrame[] f = new PFFrame[1];
		runUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception { return (f[0] = hu.next(id, 0)) != null; }
		}, ms);
		return f[0];
	}

	/** Starts the screens the app asks for until one of the named class is in front. */
	static Activity reach(Activity current, final String simpleName) throws Exception {
		final Activity[] a = {current};
		assertTrue(simpleName + " not reached: " + Host.started, Host.waitUntil(new Callable<Boolean>() {
			public Boolean call() { return (a[0] = Host.follow(a[0])).getClass().getSimpleName().equals(simpleName); }
		}, 5000));
		return a[0];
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

	/** Lets the fake clock run (delayed posts, retries, the front-app poll). */
	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int t = 0; t < 5000; t += 20) {
			later(20);
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		assertTrue("condition not met", condition.call());
	}

	/** Stores the head unit's serial as already matched (what the touchball matching saves). */
	static void matched(String serial) {
		Host.app().getSharedPreferences(CMK_PREF, Context.MODE_PRIVATE).edit().putString("HMISerial_Key", serial).commit();
	}

	/** The task list and the usage events show this activity in front; waits for the service's front-app monitor to see it. */
	static void front(final String pkg, String cls) throws Exception {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, cls);
		task.baseActivity = task.topActivity;
		ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = pkg;
		shadowOf(am).setProcesses(Collections.singletonList(process));
		shadowOf((UsageStatsManager) Host.app().getSystemService(Context.USAGE_STATS_SERVICE))
				.addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				later(100);
				return FrontAplMonitor.getForegroundTaskInfo().equals(pkg);
			}
		});
	}

	static void front(Activity activity) throws Exception {
		front(activity.getPackageName(), activity.getClass().getName());
	}

	/** Installs the kit app CLIENT with a launcher activity, an icon and the mode meta-data. */
	static void installClient() {
		install(CLIENT, "Kit Client");
	}

	/** Installs a kit app that asks for the advanced-app-mode permission, with a launcher activity, an icon and the mode meta-data. */
	static void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.requestedPermissions = new String[] {"pioneer.permission.appradio.ADVANCED_APPMODE"};
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putBoolean("pioneer_supported_aam", true);
		info.applicationInfo.metaData.putBoolean("pioneer_supported_aacm", true);
		shadowOf(Host.app().getPackageManager()).installPackage(info);
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		java.util.Random noise = new java.util.Random(1);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				icon.setPixel(x, y, 0xFF000000 | noise.nextInt(0x1000000));
		shadowOf(Host.app().getPackageManager()).setApplicationIcon(pkg, new BitmapDrawable(Host.app().getResources(), icon));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Main";
		ri.activityInfo.applicationInfo = info.applicationInfo;
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(main, ri);
	}

	/** Binds the service as a kit app does and registers a callback that records every call. */
	static ISppControl client(String pkg, List<String> calls) throws Exception {
		final ISppControl[] service = new ISppControl[1];
		Intent intent = new Intent("com.extscreen.service").setComponent(
				new ComponentName(Host.app(), "jp.selvedex.mbg.appradio.AppRadioService.app.ExtScreenService"));
		Host.app().bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = ISppControl.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		Host.idle();
		service[0].registerCallback(recorder(calls), pkg);
		return kit = service[0];
	}

	/** An IExtEventControl that writes each call as "method[args]" (a spec as spec(id,mode)). */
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
						if (args != null && args.length == 1 && args[0] instanceof ExtDeviceSpecInfoIner) {
							ExtDeviceSpecInfoIner spec = (ExtDeviceSpecInfoIner) args[0];
							args = new Object[] {"spec(" + spec.getExtDeviceID() + "," + spec.getConnectedMode() + ")"};
						} else if (args != null && args.length == 1 && args[0] instanceof ExtLocationInfo) {
							ExtLocationInfo loc = (ExtLocationInfo) args[0];
							args = new Object[] {"loc(" + loc.latitude + "," + loc.longitude + "," + loc.speed + ")"};
						}
						synchronized (calls) {
							calls.add(m.getName() + (args == null ? "" : Arrays.deepToString(args)));
						}
						return null;
					}
				});
	}

	/**
	 * Undoes the run: the screens paused (their kit registrations go), the kit unbound, the service
	 * destroyed (its exit trapped) with its once-only guard cleared, the launcher's mode reset.
	 */
	static void finish() throws Exception {
		for (Activity a : Host.started)
			if (!a.isFinishing() && !a.isDestroyed())
				try {
					new Instrumentation().callActivityOnPause(a);
				} catch (RuntimeException e) {
					// already paused
				}
		Host.started.clear();
		SDKStateManager.setAdvancedAppMode(false);
		GateWayConnect.stopPioneerKit(Host.app());
		BluetoothCommunication.instance().stop(); // the service hears the link go before it goes itself
		Host.idle();
		Field f = ExtBaseService.class.getDeclaredField("mService");
		f.setAccessible(true);
		Object wrapper = f.get(null);
		if (wrapper != null) {
			Field outer = wrapper.getClass().getDeclaredField("this$0");
			outer.setAccessible(true);
			try {
				((ExtBaseService) outer.get(wrapper)).onDestroy();
			} catch (Host.ExitCalled e) {
				// the service ends its process; the host goes on
			}
		}
		Field first = ExtBaseService.class.getDeclaredField("mbFirstCreated");
		first.setAccessible(true);
		first.set(null, false);
		SppTestLink.close();
		Host.idle();
	}
}
