/*
 * Covers requests from the head unit about the phone's apps. Each test starts from linked().
 * linked() installs the kit client, marks head unit HU-0001 as matched and starts the service. It
 * then binds the client's ISppControl, with its callbacks recorded in calls, before attaching and
 * authenticating the head unit. Finally it waits for advanced mode and drops the activities
 * started so far. Replies are read as AAM2Frame bodies through AAM2Run.frame. App names are first
 * sent with a 16-bit token, and later launch, name, icon and package requests use that token.
 */
package jp.selvedex.mbg.appradio.AAM2Service.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.selvedex.ce.aam2.AAM2Kit.common.aidl.ISppControl;
import jp.selvedex.mbg.appradio.AAM2Service.event.AAM2Frame;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningActivity;
import jp.selvedex.mbg.appradio.aam2headunit.AAM2HeadUnit;
import jp.selvedex.mbg.appradio.host.Host;

/** The head unit's requests about the phone's apps: launch, names, icons, remote-control focus and track info, home, audio focus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AAM2AppJobsTest {

	/**
	 * A second installed app, used to move remote-control focus away from the client.
	 */
	private static final String OTHER = "com.example.aam2other";

	private final List<String> calls = new ArrayList<String>();
	private AAM2HeadUnit hu;
	private ISppControl service;

	@After
	public void tearDown() throws Exception {
		AAM2Run.finish();
	}

	/**
	 * From the start to an authenticated, matched head unit in advanced mode with the kit app CLIENT installed and bound;
	 * the launcher screens that advanced mode asks for are dropped.
	 */
	private void linked() throws Exception {
		AAM2Run.install(AAM2Run.CLIENT, "Kit Client");
		AAM2Run.matched("HU-0001");
		AAM2Run.start();
		service = AAM2Run.client(AAM2Run.CLIENT, calls);
		hu = AAM2Run.attach();
		assertTrue(AAM2Run.authenticate(hu));
		AAM2Run.called(calls, "onAAM2StartAdvancedAppMode");
		AAM2Run.drainStarted();
	}

	/** The token the head unit learns with an app's name. */
	private int tokenOf(String pkg) throws Exception {
		service.sendAppName(pkg);
		// The APP_NAME body starts with a 16-bit token, read in ByteBuffer's default big-endian
		// order. Masking with 0xffff keeps a token above 32767 positive; for example, the bytes
		// 0x80 0x01 read as short -32767 become 32769.
		return ByteBuffer.wrap(AAM2Run.frame(hu, AAM2Frame.APP_NAME).body).getShort() & 0xffff;
	}

	@Test
	public void headUnitLaunchesAppsByPackageAndTokenAndLearnsTheirNames() throws Exception {
		linked();
		int token = tokenOf(AAM2Run.CLIENT);
		hu.launchPackage(AAM2Run.CLIENT);
		assertEquals(AAM2Run.CLIENT + ".Main", AAM2Run.started());
		hu.launchToken(token);
		assertEquals(AAM2Run.CLIENT + ".Main", AAM2Run.started());
		hu.launchPackage("com.example.missing");
		// An unknown package is answered with ERROR_REPLY body {1, 2}, while launching by a token
		// whose package has been removed gives {2, 2} below.
		assertArrayEquals(new byte[] {1, 2}, AAM2Run.frame(hu, AAM2Frame.ERROR_REPLY).body);

		hu.requestAppName(token);
		byte[] name = AAM2Run.frame(hu, AAM2Frame.APP_NAME).body;
		// The name body is the 2-byte token followed by the UTF-8 name, so decoding starts at
		// offset 2.
		assertEquals("Kit Client", new String(name, 2, name.length - 2, StandardCharsets.UTF_8));
		hu.send(AAM2Frame.PACKAGE_NAME_REQUEST, new AAM2Frame.Body().u16(token).get());
		byte[] pkg = AAM2Run.frame(hu, AAM2Frame.PACKAGE_NAME).body;
		assertEquals(AAM2Run.CLIENT, new String(pkg, 2, pkg.length - 2, StandardCharsets.UTF_8));
		hu.requestAppName(777);
		// An unknown token, 777 here, gets an APP_NAME body of just 0xff 0xff and no name.
		assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xff}, AAM2Run.frame(hu, AAM2Frame.APP_NAME).body);

		shadowOf(Host.app().getPackageManager()).deletePackage(AAM2Run.CLIENT);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + AAM2Run.CLIENT)));
		Host.idle();
		hu.launchToken(token);
		assertArrayEquals(new byte[] {2, 2}, AAM2Run.frame(hu, AAM2Frame.ERROR_REPLY).body);
	}

	@Test
	public void iconsGoIn512ByteChunksAndAnUnansweredChunkIsSentAgain() throws Exception {
		linked();
		int token = tokenOf(AAM2Run.CLIENT);
		// With dropIconReplies set to 1, the test expects the first ICON_DATA chunk to arrive a
		// second time with identical bytes.
		hu.dropIconReplies = 1;
		hu.requestIcon(token, 256, 256);
		// The ICON_START_REPLY body is a 2-byte token, a status byte (0 here) and a 4-byte length.
		// A length over 512 guarantees more than one 512-byte chunk.
		ByteBuffer start = ByteBuffer.wrap(AAM2Run.frame(hu, AAM2Frame.ICON_START_REPLY).body);
		start.getShort();
		assertEquals(0, start.get());
		int length = start.getInt();
		assertTrue(length > 512);
		byte[] first = AAM2Run.frame(hu, AAM2Frame.ICON_DATA).body;
		assertArrayEquals(first, AAM2Run.frameLater(hu, AAM2Frame.ICON_DATA).body);
		AAM2Run.frame(hu, AAM2Frame.ICON_END);
		byte[] icon = hu.icon();
		assertEquals(length, icon.length);
		// The reassembled icon has exactly the announced length and begins with the PNG signature
		// bytes.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));

		// A hand-built request with bytes 16 and 17 gets status 3 at offset 2, and an unknown
		// token gets status 2.
		hu.send(AAM2Frame.ICON_REQUEST, new AAM2Frame.Body().u16(token).u8(16).u8(17).u16(64).u16(64).get());
		assertEquals(3, AAM2Run.frame(hu, AAM2Frame.ICON_START_REPLY).body[2]);
		hu.requestIcon(777, 64, 64);
		assertEquals(2, AAM2Run.frame(hu, AAM2Frame.ICON_START_REPLY).body[2]);
	}

	@Test
	public void remoteControlFocusFollowsTheAppInFrontWhileInAdvancedMode() throws Exception {
		List<String> other = new ArrayList<String>();
		AAM2Run.install(OTHER, "Other");
		linked();
		AAM2Run.called(calls, "onAAM2StartAdvancedAppMode");
		for (String pkg : new String[] {AAM2Run.CLIENT, OTHER}) {
			// == works here because pkg comes from an array that holds the OTHER constant itself.
			List<String> to = pkg == OTHER ? other : calls;
			service.registerRemoteCallBack(AAM2Run.recorder(to), pkg);
			service.registerAppFocusCallBack(AAM2Run.recorder(to), pkg);
		}
		AAM2Run.front(AAM2Run.CLIENT, AAM2Run.CLIENT + ".Main", AAM2Run.CLIENT_PID);
		AAM2Run.called(calls, "onAAM2StartFocus");
		hu.remoteCtrl(5);
		AAM2Run.called(calls, "onAAM2ReceiveRemoteCtrl[5]");
		hu.send(AAM2Frame.TRACK_REQUEST, new byte[] {1, 9});
		// Before AV_APP_CONTROL, a track request is refused with TRACK_ERROR {1, -1}; afterwards
		// the same request reaches the focused client with 1 and [9].
		assertArrayEquals(new byte[] {1, -1}, AAM2Run.frame(hu, AAM2Frame.TRACK_ERROR).body);
		hu.send(AAM2Frame.AV_APP_CONTROL, new byte[0]);
		hu.send(AAM2Frame.TRACK_REQUEST, new byte[] {1, 9});
		AAM2Run.called(calls, "onAAM2ReceiveTrackInfoRequest[1, [9]]");

		// Bringing OTHER to the front stops the client's focus and starts OTHER's, so
		// remote-control code 6 reaches only OTHER.
		AAM2Run.front(OTHER, OTHER + ".Main", 4343);
		AAM2Run.called(calls, "onAAM2StopFocus");
		AAM2Run.called(other, "onAAM2StartFocus");
		assertTrue(service.isFocused(OTHER));
		hu.remoteCtrl(6);
		AAM2Run.called(other, "onAAM2ReceiveRemoteCtrl[6]");
		assertEquals(0, AAM2Run.count(calls, "onAAM2ReceiveRemoteCtrl[6]"));

		hu.close();
		// When the link ends, both apps receive remote-control code 2, focused or not.
		AAM2Run.called(calls, "onAAM2ReceiveRemoteCtrl[2]");
		AAM2Run.called(other, "onAAM2ReceiveRemoteCtrl[2]");
	}

	@Test
	public void appsRequestBringsTheLauncherAndAudioFocusIsTakenUntilTheLinkEnds() throws Exception {
		linked();
		AAM2Run.called(calls, "onAAM2StartAdvancedAppMode");
		AAM2Run.drainStarted();
		AAM2Run.front(AAM2Run.CLIENT, AAM2Run.CLIENT + ".Main", AAM2Run.CLIENT_PID);
		hu.apps();
		// The apps request starts OpeningActivity and stores onRemoteApps as true in
		// setting_infos.
		assertEquals(OpeningActivity.class.getName(), AAM2Run.started());
		assertTrue(Host.app().getSharedPreferences("setting_infos", Context.MODE_PRIVATE).getBoolean("onRemoteApps", false));

		AudioManager am = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		hu.audioFocus();
		// The reply's first byte carries AUDIOFOCUS_REQUEST_GRANTED. After the close, the focus is
		// abandoned later, so the check polls for it.
		assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, AAM2Run.frame(hu, AAM2Frame.AUDIO_FOCUS_REPLY).body[0]);
		assertNotNull(shadowOf(am).getLastAudioFocusRequest());
		hu.close();
		AAM2Run.waitFor(() -> shadowOf(am).getLastAbandonedAudioFocusListener() != null);
	}
}
