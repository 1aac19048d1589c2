/*
 * Exercises the ways into the app other than the launcher icon, using the Host helpers to prepare
 * the app, start activities and follow the activity each one starts next. Each test calls
 * Host.prepare first and then gives one outside trigger: a USB accessory attach intent, the
 * AppRadio broadcast, the content intent of the posted notification, or a direct start of
 * LogCatViewer. The log viewer test also moves the main looper clock forward to check the viewer's
 * periodic refresh against the log buffer of SDKStateManager.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's other ways in: USB accessory attach, the AppRadio broadcast, the notification, the log viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EntryPointsTest {

	@Test
	public void usbAccessoryAttachBringsUpTheWaitingScreen() {
		Host.prepare();
		Intent attach = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setPackage(Host.app().getPackageName());
		// The attach action is resolved through the package manager instead of a fixed class, so
		// the test follows whichever activity the manifest declares for it.
		ResolveInfo target = Host.app().getPackageManager().queryIntentActivities(attach, 0).get(0);
		Activity accessory = Host.start(attach.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		// The accessory activity finishes itself after saving StartUSB and starting the next
		// screen with FLAG_ACTIVITY_CLEAR_TOP.
		assertTrue(accessory.isFinishing());
		assertTrue(Host.app().getSharedPreferences(BaseActivity.SETTING_INFO, 0).getBoolean("StartUSB", false));
		// The intent is peeked rather than taken, so it stays queued for Host.follow below.
		Intent open = shadowOf(Host.app()).peekNextStartedActivity();
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(Host.follow(accessory) instanceof GateWayConnect);
	}

	@Test
	public void appRadioBroadcastOpensTheLauncherOnItsWayHome() {
		Host.prepare();
		// The broadcast carries both the action and the AppRadio category. After idling, the start
		// that the receiver makes must carry FLAG_ACTIVITY_NEW_TASK, which Android requires when
		// an activity is started from outside an activity.
		Host.app().sendBroadcast(new Intent("android.intent.action.AppRadioLauncher").addCategory("android.intent.category.AppRadio"));
		Host.idle();
		Intent open = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(GateWayConnect.class.getName(), open.getComponent().getClassName());
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Started, GateWayConnect forwards to OpeningActivity, and its go-to-main flag reads false
		// afterwards.
		Host.start(open);
		assertEquals(OpeningActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		assertFalse("asked once", GateWayConnect.isbGotoMain());
	}

	@Test
	public void notificationTapOpensTheApp() {
		Host.prepare();
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The loop keeps the saved intent of the last notification that has a content intent,
		// which is the intent wrapped in its PendingIntent.
		Intent tap = null;
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (n.contentIntent != null)
				tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SettingReceiver.class.getName(), tap.getComponent().getClassName());
		Activity receiver = Host.start(tap);
		// SettingReceiver finishes at once and hands over to the waiting screen.
		assertTrue(receiver.isFinishing());
		assertTrue(Host.follow(receiver) instanceof GateWayConnect);
	}

	@Test
	public void logViewerShowsTheKitLogAndRefreshesIt() throws Exception {
		Host.prepare();
		// The buffer collects lines only while this switch is on.
		SDKStateManager.pSetIsSaveLogBufferStatus(true); // "Save Exception log" on
		SDKStateManager.addLog("first line");
		Activity viewer = Host.start(new Intent(Host.app(), LogCatViewer.class));
		final TextView text = (TextView) viewer.findViewById(R.id.logcatviewer);
		assertTrue(text.getText().toString().contains("first line"));
		// Lines that are shown are drained from the buffer, so each refresh replaces the text with
		// the lines added since the previous refresh.
		assertTrue("shown lines leave the buffer", SDKStateManager.pgetLogcat().isEmpty());

		SDKStateManager.addLog("second line");
		// Moving the looper clock one second forward triggers a refresh. waitUntil allows for the
		// text to change a little later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(Host.waitUntil(() -> text.getText().toString().contains("second line"), 3000));
		assertFalse(text.getText().toString().contains("first line"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// A refresh with an empty buffer keeps the text instead of clearing it, and the following
		// tick shows that the refresh keeps running.
		assertTrue("a tick without new lines keeps them", text.getText().toString().contains("second line"));
		SDKStateManager.addLog("third line");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue("the refresh goes on", Host.waitUntil(() -> text.getText().toString().contains("third line"), 3000));
	}
}
