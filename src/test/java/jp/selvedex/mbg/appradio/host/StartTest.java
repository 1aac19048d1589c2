package jp.selvedex.mbg.appradio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.touchball;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.AppRadioService.bt.BluetoothCommunication;
import jp.selvedex.mbg.appradio.AppRadioService.bt.SppTestLink;
import jp.selvedex.mbg.appradio.headunit.HeadUnitStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: the Application from the manifest, then the LAUNCHER activity, under Robolectric.
 * Run alone (README) it saves target/screen.png and prints the texts of the screen reached. With
 * -Dheadunit=bt the Bluetooth head-unit stand-in connects once the service listens, and the run goes on
 * as in a car (matching on the touchball screen the first time, advanced mode, the greeting) to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {

	@Test
	public void start() throws Exception {
		prepare();
		Activity screen = Host.follow(Host.startLauncher());
		boolean car = "bt".equals(System.getProperty("headunit"));
		if (car)
			screen = runUntil(MainActivity.class, connectHeadUnit(), 20000);
		Host.screenshot(screen, new File("target/screen.png"));
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : Host.texts(screen))
			System.out.println("  " + text);
		assertEquals(car ? MainActivity.class : GateWayConnect.class, screen.getClass());
	}

	// ---- the host's part in a car run (also used by the head-unit job tests) ----

	private static final long STEP = 50;
	private static Activity sFront;
	private static final Set<Activity> sPaused = new HashSet<Activity>();

	/** Host.prepare() on a phone whose stock keyboard is the default input method (MainActivity reads it). */
	static void prepare() {
		Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"com.android.inputmethod.latin/.LatinIME");
		Host.prepare();
	}

	/** The head-unit stand-in on the SPP link, once the service listens. */
	static HeadUnitStandIn connectHeadUnit() throws Exception {
		assertTrue("service listens", Host.waitUntil(() -> BluetoothCommunication.instance().getState() == 0xFF01, 5000));
		return SppTestLink.attach();
	}

	/**
	 * Runs the program's clock in steps until the screen in front is of the given class (at most ms of
	 * that clock) and answers it. Meanwhile it does Android's part: starts the activities the app asks
	 * for, pauses the one covered and resumes the one below when the front one finishes, keeps the front
	 * app known (running tasks, usage events); and the user's: on the touchball screen the head unit
	 * touches the ball.
	 */
	static Activity runUntil(Class<? extends Activity> target, HeadUnitStandIn unit, long ms) throws Exception {
		for (long t = 0; t < ms; t += STEP) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
			Thread.sleep(5);
			Host.follow(Host.started.get(Host.started.size() - 1));
			Activity front = front();
			if (front != sFront)
				moveToFront(front, unit);
			if (target.isInstance(front))
				return front;
		}
		throw new AssertionError(target.getSimpleName() + " not reached; in front: " + sFront);
	}

	private static Activity front() {
		for (int i = Host.started.size() - 1; i >= 0; i--)
			if (!Host.started.get(i).isFinishing())
				return Host.started.get(i);
		return null;
	}

	private static void moveToFront(Activity front, HeadUnitStandIn unit) {
		Instrumentation instrumentation = new Instrumentation();
		if (sFront != null && !sFront.isFinishing() && sPaused.add(sFront))
			instrumentation.callActivityOnPause(sFront);
		sFront = front;
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(front, front.getClass());
		shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		shadowOf((UsageStatsManager) Host.app().getSystemService(Context.USAGE_STATS_SERVICE))
				.addEvent(front.getPackageName(), System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
		if (sPaused.remove(front))
			instrumentation.callActivityOnResume(front);
		if (front instanceof touchball)
			touchBall(front, unit);
	}

	/** The user touches the ball on the head unit's screen (same size as the phone's here). */
	private static void touchBall(Activity screen, HeadUnitStandIn unit) {
		View ball = ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		int[] at = new int[2];
		ball.getLocationInWindow(at);
		int x = at[0] + ball.getWidth() / 2, y = at[1] + ball.getHeight() / 2;
		unit.sendTouch(MotionEvent.ACTION_DOWN, x, y);
		unit.sendTouch(MotionEvent.ACTION_UP, x, y);
	}
}
