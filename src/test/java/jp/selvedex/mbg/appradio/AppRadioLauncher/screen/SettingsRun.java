package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioService.bt.SppTestLink;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.robolectric.shadows.ShadowDialog;

/**
 * Test wiring for the settings and debug screens: the program started as Host does it with both
 * kits on their services, the user's taps on rows and preferences, other apps binding the
 * services, and the run undone after each test (Robolectric keeps the app's statics between the
 * tests of a class).
 */
public final class SettingsRun {

	/** What the waiting screen asks for at start; granted, so that its start-up chain goes on. */
	static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR, Manifest.permission.RECORD_AUDIO};

	public static final String AAM1_SERVICE = "jp.selvedex.mbg.appradio.AppRadioService.app.ExtScreenService";
	public static final String AAM2_SERVICE = "jp.selvedex.mbg.appradio.AAM2Service.app.ExtScreenService";

	private SettingsRun() {
	}

	/** Program start with the permissions granted; returns the waiting screen. */
	public static Activity start() {
		shadowOf(Host.app()).grantPermissions(PERMISSIONS);
		Host.prepare();
		// The services announce themselves (BindFilter) before Host has registered their binders;
		// they announce again here, as a restarted service does, so the kits bind them.
		Host.app().sendBroadcast(new Intent("jp.selvedex.mbg.appradio.AppRadioLauncher.BindFilter")
				.addCategory("android.intent.category.BindFilter"));
		Host.app().sendBroadcast(new Intent("jp.selvedex.mbg.appradio.aam2Serivce.BindFilter")
				.addCategory("android.intent.category.BindFilter"));
		Host.idle();
		return Host.follow(Host.startLauncher());
	}

	/** The settings button of the waiting screen; returns the settings top page. */
	public static Activity settings(Activity gate) {
		gate.findViewById(R.id.Setting).performClick();
		return Host.follow(gate);
	}

	/** The hidden entry: Btn_debug_01 and Btn_debug_02 tapped alternately, twelve taps. */
	public static Activity debugMenu(Activity gate) {
		for (int i = 0; i < 6; i++) {
			gate.findViewById(R.id.Btn_debug_01).performClick();
			gate.findViewById(R.id.Btn_debug_02).performClick();
		}
		return Host.follow(gate);
	}

	/** The user backs out of each start-up dialog of the waiting screen. */
	public static void passStartDialogs() {
		Dialog dialog;
		while ((dialog = ShadowDialog.getLatestDialog()) != null && dialog.isShowing()) {
			dialog.cancel();
			Host.idle();
		}
	}

	/** Taps row position of a list; returns the next activity the app asked for (or null). */
	public static Intent tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		Host.idle();
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	/** Taps the preference with this key; returns the next activity the app asked for (or null). */
	public static Intent tap(PreferenceActivity screen, String key) {
		Host.idle();
		ListView list = screen.getListView();
		Preference preference = screen.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				return tap(list, i);
		throw new AssertionError("no preference " + key);
	}

	/** Taps row position of a list and starts the app's own screen it asked for. */
	public static Activity open(ListView list, int position) {
		return Host.start(tap(list, position));
	}

	/** Taps the preference and starts the app's own screen it asked for. */
	public static Activity open(PreferenceActivity screen, String key) {
		return Host.start(tap(screen, key));
	}

	/** Binds the service as another app's kit does and registers a do-nothing callback under pkg. */
	public static Object client(String serviceClass, String action, Class<?> control, Class<?> callback, String pkg)
			throws Exception {
		final IBinder[] binder = new IBinder[1];
		Host.app().bindService(new Intent(action).setComponent(new ComponentName(Host.app(), serviceClass)),
				new ServiceConnection() {
					public void onServiceConnected(ComponentName name, IBinder service) {
						binder[0] = service;
					}

					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
		Host.idle();
		Object service = Class.forName(control.getName() + "$Stub").getMethod("asInterface", IBinder.class)
				.invoke(null, binder[0]);
		control.getMethod("registerCallback", callback, String.class).invoke(service, silent(callback), pkg);
		return service;
	}

	private static Object silent(Class<?> callback) {
		final Binder binder = new Binder();
		return Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[] {callback}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if (m.getName().equals("asBinder"))
					return binder;
				if (m.getName().equals("equals"))
					return proxy == args[0];
				if (m.getName().equals("hashCode"))
					return System.identityHashCode(proxy);
				return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	/** Undoes the run: kits unbound, both services destroyed (their exit trapped), statics reset. */
	public static void finish() throws Exception {
		GateWayConnect.stopPioneerKit(Host.app());
		destroy(jp.selvedex.mbg.appradio.AppRadioService.app.ExtBaseService.class);
		destroy(jp.selvedex.mbg.appradio.AAM2Service.app.ExtBaseService.class);
		SppTestLink.close();
		App_Debug_MainMenu.setToLauncherHome(false);
		AppSettingPrefenrence.bisDebugMode = false;
		Host.idle();
	}

	private static void destroy(Class<?> base) throws Exception {
		Field field = base.getDeclaredField("mService");
		field.setAccessible(true);
		Object wrapper = field.get(null);
		if (wrapper != null) {
			Field outer = wrapper.getClass().getDeclaredField("this$0");
			outer.setAccessible(true);
			try {
				((android.app.Service) outer.get(wrapper)).onDestroy();
			} catch (Host.ExitCalled e) {
				// the service ends its process; the host goes on
			}
		}
		field.set(null, null);
		Field first = base.getDeclaredField("mbFirstCreated");
		first.setAccessible(true);
		first.set(null, false);
	}
}
