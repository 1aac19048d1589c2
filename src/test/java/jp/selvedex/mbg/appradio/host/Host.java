package jp.selvedex.mbg.appradio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.contentserver.ContentServer;
import jp.selvedex.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtDeviceSpecInfoIner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric as the program's host: does the part of Android that the app relies on and no more
 * (the Bluetooth adapter on, the services the kits bind created with their binders registered,
 * activities started when the app asks for them) and keeps System.exit from ending the JVM.
 */
public final class Host {

	/** Thrown where the app calls System.exit, so that the host's JVM goes on. */
	public static class ExitCalled extends SecurityException {
		public ExitCalled() {
			super("System.exit");
		}
	}

	public static final List<Activity> started = new ArrayList<Activity>();

	/** The content-server stand-in; pom.xml points appradio.fileserver at its port. */
	public static final File CONTENT = new File("target/contentserver");
	private static ContentServer contentServer;

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The adapter on, then the protocol dispatcher and both link services created and bound as Android would. */
	public static void prepare() {
		trapExit();
		startContentServer();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		bind(com.solrelio.protocoldispatcher.ProtocolDispatcherService.class,
				"solrelio.intent.action.bindProtocolDispatcherPrivateService");
		bind(jp.selvedex.mbg.appradio.AppRadioService.app.ExtScreenService.class, "com.extscreen.service");
		bind(jp.selvedex.mbg.appradio.AAM2Service.app.ExtScreenService.class,
				"jp.selvedex.ce.aam2.service.ExtScreenService");
		// The services announced themselves while being created, before their binders were registered
		// here; announce them again so that the kits bind now, as they would have on a device.
		announce("jp.selvedex.mbg.appradio.AppRadioLauncher.BindFilter");
		announce("jp.selvedex.mbg.appradio.aam2Serivce.BindFilter");
		idle();
	}

	private static void announce(String action) {
		app().sendBroadcast(new Intent(action).addCategory("android.intent.category.BindFilter"));
	}

	private static void bind(Class<? extends Service> cls, String action) {
		ComponentName cn = new ComponentName(app(), cls);
		Intent intent = new Intent(action).setComponent(cn);
		Service service = Robolectric.buildService(cls, intent).create().get();
		IBinder binder = service.onBind(intent);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, cn, binder);
	}

	private static void startContentServer() {
		if (contentServer != null)
			return;
		CONTENT.mkdirs();
		contentServer = new ContentServer(CONTENT);
		try {
			contentServer.start(Integer.parseInt(System.getProperty("appradio.fileserver").replaceAll(".*:(\\d+)/?$", "$1")));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void trapExit() {
		if (System.getSecurityManager() != null)
			return;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				StackTraceElement[] stack = Thread.currentThread().getStackTrace();
				for (int i = 0; i + 1 < stack.length; i++)
					if (stack[i].getClassName().equals("java.lang.System") && stack[i].getMethodName().equals("exit")) {
						String caller = stack[i + 1].getClassName();
						if (caller.startsWith("jp.selvedex.") || caller.startsWith("com.solrelio."))
							throw new ExitCalled();
						return;
					}
			}
		});
	}

	/** Starts the activity that the manifest names for MAIN/LAUNCHER, as the home screen would. */
	public static Activity startLauncher() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		return start(main);
	}

	/** The head unit of the given model reports advanced app mode through the AAM1 kit. */
	public static void advancedMode(int model) {
		ExtDeviceSpecInfoIner spec = new ExtDeviceSpecInfoIner();
		spec.setExtDeviceID(model);
		RequiredListener.Instance().onStartAdvancedAppMode(new ExtDeviceSpecInfo(spec));
	}

	/** Starts the launcher home with the car keyboard as the phone's keyboard; the screens it asks for at start are dropped. */
	public static MainActivity startHome() {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"jp.selvedex.mbg.appradio.carkeyboard/.CarKeyboard");
		MainActivity main = (MainActivity) start(new Intent(app(), MainActivity.class));
		while (shadowOf(app()).getNextStartedActivity() != null)
			;
		return main;
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			started.add(c.get());
			idle();
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts, in order, the app's own activities that it asked for; returns the last one (or current). */
	public static Activity follow(Activity current) {
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app().getPackageName()))
				continue;
			current = start(next);
		}
		return current;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most the given time. */
	public static boolean waitUntil(java.util.concurrent.Callable<Boolean> condition, long ms) throws Exception {
		for (long t = 0; t < ms; t += 20) {
			idle();
			if (condition.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/** The texts of the visible TextViews (buttons included) of the activity's window, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
