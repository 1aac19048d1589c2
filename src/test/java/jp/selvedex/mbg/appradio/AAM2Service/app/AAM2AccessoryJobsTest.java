/*
 * Drives the app's startup paths through the AAM2Run and Host helpers. The USB test builds the
 * head unit's accessory from constants read out of the dispatcher by reflection, then attaches it
 * and launches AccessoryActivity. It follows the permission request, the refusals and the grant by
 * counting the dispatcher's log lines. The video test registers a public-interface listener for a
 * fixed pid. On activation that listener points the dispatcher at a local ServerSocket, and the
 * test then checks that bytes flow both ways between that socket and the head unit. The last test
 * checks that boot starts ExtScreenService and that a package added twice is announced once.
 */
package jp.selvedex.mbg.appradio.AAM2Service.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.Uri;

import com.solrelio.protocoldispatcher.IPProtocolDispatcher;
import com.solrelio.protocoldispatcher.IPProtocolDispatcherNotification;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2Kit;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AccessoryActivity;
import jp.selvedex.mbg.appradio.aam2headunit.AAM2HeadUnit;
import jp.selvedex.mbg.appradio.host.Host;

/** How the link starts: USB attach through the kit to the dispatcher, the active app's video channel, boot and package changes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AAM2AccessoryJobsTest {

	private static final String VIDEO_APP = "com.example.aam2video";
	/**
	 * The same pid goes to front, to registerNotificationListener and to setPortNumber, so the
	 * dispatcher can tie the listener to the app in front.
	 */
	private static final int VIDEO_PID = 4545;

	@After
	public void tearDown() throws Exception {
		AAM2Run.finish();
	}

	/** The head unit on USB: the accessory the dispatcher's filter names (read from the dispatcher, not written here). */
	private static UsbAccessory headUnitAccessory() throws Exception {
		// The $ names the nested proxy class. Reading its static fields by reflection keeps the
		// accessory matched to whatever the dispatcher filters on.
		Class<?> proxy = Class.forName("com.solrelio.protocoldispatcher.ProtocolDispatcherImpl$ProtocolDispatcherProxy");
		String manufacturer = ReflectionHelpers.getStaticField(proxy, "AOA_MANUFACTURER");
		String model = ReflectionHelpers.getStaticField(proxy, "AOA_MODEL");
		// UsbAccessory's constructor is not public, so it is called by reflection with
		// manufacturer, model, description, version, a null URI and serial "0001".
		return ReflectionHelpers.callConstructor(UsbAccessory.class, ClassParameter.from(String.class, manufacturer),
				ClassParameter.from(String.class, model), ClassParameter.from(String.class, "head unit"),
				ClassParameter.from(String.class, "1.0"), ClassParameter.from(String.class, null),
				ClassParameter.from(String.class, "0001"));
	}

	/**
	 * Lines of the dispatcher's log (switched on through the kit) that start so: it asks the system's UsbManager
	 * and opens the accessory, which the host does not record.
	 */
	private static int logged(String start) {
		// Counts over the whole ShadowLog, so the count accumulates across the test. That is why
		// later assertions can still expect exactly 1.
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.startsWith(start))
				n++;
		return n;
	}

	@Test
	public void usbAttachGoesFromAccessoryActivityThroughTheKitToTheDispatchersPermissionRequest() throws Exception {
		AAM2Run.prepare();
		UsbAccessory accessory = headUnitAccessory();
		UsbManager usb = (UsbManager) Host.app().getSystemService(Context.USB_SERVICE);
		shadowOf(usb).setAttachedUsbAccessory(accessory);
		Activity screen = Host.follow(Host.start(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
				.setClassName(Host.app(), AccessoryActivity.class.getName())));
		// The attach lands on GateWayConnect and stores StartUSB as true in setting_infos before
		// the kit has bound.
		assertEquals("GateWayConnect", screen.getClass().getSimpleName());
		assertTrue(Host.app().getSharedPreferences("setting_infos", 0).getBoolean("StartUSB", false));
		AAM2Run.bindFilter(); // the kit binds only now: the attach waited for it
		AAM2Kit.pSetPDServiceLog(true);
		AAM2Run.later(5000);
		assertEquals(1, logged("Request permission for accessory"));

		// an answer that names no accessory is a refusal too
		Host.app().sendBroadcast(new Intent("com.solrelio.protocoldispatcher.USBPERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		Host.idle();
		Host.app().sendBroadcast(new Intent("com.solrelio.protocoldispatcher.USBPERMISSION")
				.putExtra(UsbManager.EXTRA_ACCESSORY, accessory).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		Host.idle();
		Host.start(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setClassName(Host.app(), AccessoryActivity.class.getName()));
		AAM2Run.later(5000);
		// Even a fresh attach after the two refusals leaves the count of permission requests at 1.
		assertEquals(1, logged("Request permission for accessory"));

		// granted: the dispatcher opens the accessory, whose stream ends at once, and detaches its layers
		shadowOf(usb).grantPermission(accessory);
		Host.app().sendBroadcast(new Intent("com.solrelio.protocoldispatcher.USBPERMISSION")
				.putExtra(UsbManager.EXTRA_ACCESSORY, accessory).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		AAM2Run.later(1000);
		assertEquals(1, logged("Accessory opened successfully"));
		// The detach follows the stream's end only later, so this waits for it instead of checking
		// once.
		AAM2Run.waitFor(() -> logged("AOA layer detached!") == 1);
	}

	@Test
	public void theAppInFrontGetsTheVideoChannelToTheHeadUnit() throws Exception {
		final List<String> events = new ArrayList<String>();
		// Port 0 lets the system choose a free port, which onApplicationActivated passes on to the
		// dispatcher.
		final ServerSocket server = new ServerSocket(0);
		AAM2Run.matched("HU-0001");
		AAM2Run.start();
		AAM2Run.front(VIDEO_APP, VIDEO_APP + ".Main", VIDEO_PID);
		final IPProtocolDispatcher pd = AAM2Run.dispatcher().getPublicPDInterface();
		pd.registerNotificationListener(new IPProtocolDispatcherNotification.Stub() {
			public void onApplicationActivated(int sessionID) throws android.os.RemoteException {
				events.add("activated");
				// Tells the dispatcher, for this pid and session, which local port the app listens
				// on; server.accept below returns once the dispatcher connects there.
				pd.setPortNumber(VIDEO_PID, sessionID, server.getLocalPort());
			}

			public void onApplicationDeactivated() {
				events.add("deactivated");
			}

			public void onApplicationPaused() {
			}

			public void onApplicationResumed() {
			}

			public void onVideoChannelReady() {
				events.add("ready");
			}

			public void onVideoChannelClosed() {
				events.add("closed");
			}

			public void onLoggingChanged(boolean enabled) {
				events.add("logging " + enabled);
			}
		}, VIDEO_PID);
		AAM2HeadUnit hu = AAM2Run.attach();
		assertTrue(AAM2Run.authenticate(hu));
		AAM2Run.waitFor(() -> events.contains("ready"));
		// The expected order puts the logging notice first, then activation, then the ready video
		// channel.
		assertEquals(Arrays.asList("logging false", "activated", "ready"), events);

		Socket app = server.accept();
		// Bytes the app writes on its socket must appear as the head unit's video, and the head
		// unit's bytes must come back on the same socket.
		app.getOutputStream().write("picture".getBytes());
		AAM2Run.waitFor(() -> new String(hu.video()).equals("picture"));
		hu.sendVideo("touch".getBytes());
		byte[] in = new byte[5];
		InputStream is = app.getInputStream();
		// A read may return fewer bytes than asked for, so the loop continues until all five bytes
		// of "touch" are in.
		for (int n = 0; n < 5;)
			n += is.read(in, n, 5 - n);
		assertArrayEquals("touch".getBytes(), in);

		hu.close();
		// Closing the head unit must close the video channel, which the listener sees as "closed".
		AAM2Run.waitFor(() -> events.contains("closed"));
		app.close();
		server.close();
	}

	@Test
	public void bootStartsTheServiceAndPackageChangesAreAnnouncedOnce() throws Exception {
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		List<String> started = new ArrayList<String>();
		Intent service;
		// Takes every started service intent off the shadow's queue until getNextStartedService
		// returns null.
		while ((service = shadowOf(Host.app()).getNextStartedService()) != null)
			started.add(service.getComponent().getClassName());
		assertTrue(started.contains(ExtScreenService.class.getName()));

		AAM2Run.install(AAM2Run.CLIENT, "Kit Client");
		PackageChangeReceiver receiver = new PackageChangeReceiver();
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + AAM2Run.CLIENT));
		// The same ACTION_PACKAGE_ADDED is delivered twice straight to the receiver, yet only one
		// AppsChanged broadcast may be sent.
		receiver.onReceive(Host.app(), added);
		receiver.onReceive(Host.app(), added);
		int announced = 0;
		for (Intent sent : shadowOf(Host.app()).getBroadcastIntents())
			if ("com.pset.extscreenevent.app.AppsChanged".equals(sent.getAction()))
				announced++;
		assertEquals(1, announced);
	}
}
