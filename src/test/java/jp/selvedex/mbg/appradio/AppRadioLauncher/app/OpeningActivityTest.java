/*
 * Checks when OpeningActivity hands over to the app saved for active mode and when it shows the
 * OpeningMessage greeting instead. Each case is set up through the setting_infos preferences and
 * packages added to the shadow package manager. The running-app case also uses shadow process and
 * task lists. The local follow helper drains the queue of started intents: intents for other
 * packages are collected in mOtherApps, which the tests count as launches, while this app's
 * activities are built and appended to Host.started, which count and names inspect. The greeting
 * helper wraps the expectation shared by most cases: one more OpeningMessage appears and no other
 * app is started.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtDeviceSpecInfoIner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** OpeningActivity in advanced mode: the launch-through of the saved app in active mode, else the greeting. */
@RunWith(RobolectricTestRunner.class)
public class OpeningActivityTest {

	private static final String NAVI = "com.example.carnavi";   // in the shipped compatible-apps list
	private static final String WEATHER = "com.example.weather"; // listed, but not for model 0x2003
	private static final String RADIO = "com.example.radio";     // listed, not installed
	private static final String OTHER = "com.example.other";     // installed, not listed
	private static final String SERVICE = "com.example.service"; // installed, no launcher activity

	/**
	 * Every intent for another package seen by follow, in order. It keeps growing across the
	 * follow calls of one test, so later indexes count earlier launches too.
	 */
	private final List<Intent> mOtherApps = new ArrayList<Intent>();

	@Test
	public void usbStartInAdvancedAndActiveModeLaunchesTheSavedAppInsteadOfTheGreeting() throws Exception {
		Host.prepare();
		install(NAVI);
		settings().edit().putBoolean("ACTIVE_MODE", true).putString("ACTIVE_MODE_PACKAGENAME", NAVI).commit();
		// RequiredListener is told that advanced mode has started, with spec info built from a
		// default-constructed inner object, before the USB attach happens.
		RequiredListener.Instance().onStartAdvancedAppMode(new ExtDeviceSpecInfo(new ExtDeviceSpecInfoIner()));
		// Only the activities started after this point are checked below.
		int from = Host.started.size();

		follow(Host.start(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setClass(Host.app(), AccessoryActivity.class)));

		List<Activity> shown = Host.started.subList(from, Host.started.size());
		// The attach leads through GateWayConnect to OpeningActivity, which launches NAVI instead
		// of starting OpeningMessage.
		assertEquals("[AccessoryActivity, GateWayConnect, OpeningActivity]", names(shown));
		assertEquals(NAVI, mOtherApps.get(0).getComponent().getPackageName());
		for (Activity a : shown)
			assertTrue(a + " finished", a.isFinishing());
		// Because the default is true, this passes only if StartUSB was written as false, not if
		// it was merely removed.
		assertFalse(settings().getBoolean("StartUSB", true));
	}

	@Test
	public void otherwiseTheGreetingComes() throws Exception {
		install(NAVI);
		install(WEATHER);
		// started from the Launcher button: the normal way, the one-shot flags used up
		greeting(active(NAVI).putBoolean("Launcher", true).putBoolean("StartUSB", true));
		// Launcher and StartUSB are one-shot flags: both must read false after the start, even
		// though the saved app is installed.
		assertFalse(settings().getBoolean("Launcher", true));
		assertFalse(settings().getBoolean("StartUSB", true));
		// active mode off; neither a USB nor a head-unit start
		greeting(active(NAVI).putBoolean("ACTIVE_MODE", false).putBoolean("onRemoteApps", true));
		// The greeting comes both with active mode off and with active mode on when the start came
		// neither from USB nor from the head unit.
		greeting(active(NAVI));
		// the saved app not installed; not for the head unit's model
		greeting(active(RADIO).putBoolean("onRemoteApps", true));
		// RADIO is listed but was never installed. The head-unit model is then stored under
		// NaviType before WEATHER is tried.
		Host.app().getSharedPreferences("jp.appradio.extdevice.type", Context.MODE_PRIVATE).edit().putInt("NaviType", 0x2003).commit();
		greeting(active(WEATHER).putBoolean("onRemoteApps", true));
		// None of the five greeting cases started another app.
		assertEquals(0, mOtherApps.size());
	}

	@Test
	public void aRunningSavedAppIsBroughtToFrontAndTheDebugSwitchLetsAnyInstalledAppThrough() throws Exception {
		install(NAVI);
		install(OTHER);
		ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = NAVI;
		shadowOf(am).setProcesses(Collections.singletonList(process));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(NAVI, NAVI + ".RouteScreen");
		// Together, the shadow lists make NAVI look like a running process whose task has
		// RouteScreen on top.
		shadowOf(am).setTasks(Collections.singletonList(task));
		active(NAVI).putBoolean("onRemoteApps", true).commit();
		follow(Host.start(new Intent(Host.app(), OpeningActivity.class)));
		assertEquals(task.topActivity, mOtherApps.get(0).getComponent());
		// The running app is brought back at its top activity with FLAG_ACTIVITY_REORDER_TO_FRONT,
		// not started again at its launcher entry.
		assertTrue((mOtherApps.get(0).getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

		active(OTHER).putBoolean("onRemoteApps", true).commit();
		// OTHER is not in the compatible-apps list, so the greeting comes. An empty editor is
		// passed because active(OTHER) was already committed.
		greeting(settings().edit());
		// With the third-party switch on in the debug preferences, an installed app that is not in
		// the list is launched.
		Host.app().getSharedPreferences("jp.appradio.extdevice.service.debugsetting", Context.MODE_PRIVATE).edit()
				.putBoolean(App_Debug_MainMenu.ThirdPartyShow_key, true).commit();
		active(OTHER).putBoolean("onRemoteApps", true).commit();
		follow(Host.start(new Intent(Host.app(), OpeningActivity.class)));
		assertEquals(OTHER, mOtherApps.get(1).getComponent().getPackageName());
		// an app without a launcher activity: nothing to start
		PackageInfo service = new PackageInfo();
		// SERVICE gets no launcher ResolveInfo, so nothing is started and the count of outside
		// launches stays at 2.
		service.packageName = SERVICE;
		shadowOf(Host.app().getPackageManager()).installPackage(service);
		active(SERVICE).putBoolean("onRemoteApps", true).commit();
		follow(Host.start(new Intent(Host.app(), OpeningActivity.class)));
		assertEquals(2, mOtherApps.size());
	}

	/** Starts OpeningActivity with these settings and checks that it leads to the greeting only. */
	private void greeting(SharedPreferences.Editor settings) throws Exception {
		// Committed before the start so that OpeningActivity reads the new values.
		settings.commit();
		// Both counts are taken first because Host.started and mOtherApps keep the entries of
		// earlier calls.
		int before = count(OpeningMessage.class), others = mOtherApps.size();
		follow(Host.start(new Intent(Host.app(), OpeningActivity.class)));
		assertEquals(before + 1, count(OpeningMessage.class));
		assertEquals(others, mOtherApps.size());
	}

	private static SharedPreferences settings() {
		return Host.app().getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
	}

	/** Active mode on with this app saved, as the launch-through setting stores it. */
	private static SharedPreferences.Editor active(String pkg) {
		return settings().edit().putBoolean("ACTIVE_MODE", true).putString("ACTIVE_MODE_PACKAGENAME", pkg);
	}

	/**
	 * Like Host.follow, but keeps the other apps' activities that were asked for, and, as Android does,
	 * an activity that finishes in onCreate goes no further (Host.start would resume it).
	 */
	@SuppressWarnings("unchecked")
	private void follow(Activity current) throws ClassNotFoundException {
		Intent next;
		// Takes one started intent at a time until the queue is empty. Each activity built here
		// may queue further starts, so the whole chain is followed.
		while ((next = shadowOf(Host.app()).getNextStartedActivity()) != null) {
			// An intent without a component is counted as a start of an outside app.
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(Host.app().getPackageName())) {
				mOtherApps.add(next);
				continue;
			}
			// Built with the intent so that the activity's getIntent returns its extras and flags.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).create();
			// An activity that finished in onCreate does not go through start and resume.
			if (!c.get().isFinishing())
				c.start().postCreate(null).resume().visible();
			// The activity is recorded even when it finished. Idling then runs posted work that
			// may queue the next start.
			Host.started.add(c.get());
			Host.idle();
		}
	}

	private static String names(List<Activity> activities) {
		List<String> names = new ArrayList<String>();
		for (Activity a : activities)
			names.add(a.getClass().getSimpleName());
		return names.toString();
	}

	private static int count(Class<? extends Activity> cls) {
		int n = 0;
		for (Activity a : Host.started)
			if (cls.isInstance(a))
				n++;
		return n;
	}

	/** Installs an app with a launcher activity. */
	private static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(Host.app().getPackageManager()).installPackage(info);
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = pkg;
		main.activityInfo.name = pkg + ".Main";
		main.activityInfo.applicationInfo = info.applicationInfo;
		// The ResolveInfo is registered for the MAIN/LAUNCHER intent restricted to this package,
		// so a launch lookup for pkg resolves to pkg.Main.
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), main);
	}
}
