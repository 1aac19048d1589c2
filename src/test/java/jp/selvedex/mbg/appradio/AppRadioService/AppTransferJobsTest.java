package jp.selvedex.mbg.appradio.AppRadioService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.selvedex.mbg.appradio.AppRadioService.event.PFFrame;
import jp.selvedex.mbg.appradio.headunit.HeadUnitStandIn;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.pioneerkit.common.aidl.ISppControl;

/** Apps as the head unit sees them: certification, launching, names and icons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppTransferJobsTest {

	/**
	 * Handed to the client binding in linked().
	 */
	private final List<String> calls = new ArrayList<String>();
	private ISppControl kit;
	private HeadUnitStandIn hu;

	@After
	public void tearDown() throws Exception {
		LinkRun.finish();
	}

	/**
	 * The order matters: the package is installed before the program starts and the link is
	 * authenticated before any frame test.
	 */
	private void linked() throws Exception {
		LinkRun.installClient();
		LinkRun.start();
		kit = LinkRun.client(LinkRun.CLIENT, calls);
		hu = LinkRun.attach();
		LinkRun.authenticate(hu);
	}

	/** The token the phone gives the app, as it tells the head unit the app's name. */
	private int token(String pkg) throws Exception {
		// The APP_NAME body is the token as an int, then the label as the rest of the body.
		kit.sendAppName(pkg);
		ByteBuffer name = LinkRun.frame(hu, PFFrame.APP_NAME).body();
		int token = name.getInt();
		assertEquals("Kit Client", PFFrame.restString(name));
		return token;
	}

	private Intent nextStarted() {
		Intent i;
		// Skips started Intents with neither a component nor a package.
		while ((i = shadowOf(Host.app()).getNextStartedActivity()) != null)
			if (i.getComponent() != null || i.getPackage() != null)
				return i;
		return null;
	}

	/** The SmartPhoneStatus frames until one that tells this foreground type. */
	private ByteBuffer status(final int type) throws Exception {
		// A one-element array, so the lambda can hand out the matching frame; byte 0 of a status
		// body is the foreground type, and polling stops after 3000.
		final ByteBuffer[] b = new ByteBuffer[1];
		LinkRun.runUntil(() -> {
			PFFrame f = hu.next(PFFrame.SMARTPHONE_STATUS, 0);
			return f != null && (b[0] = f.body()).get(0) == type;
		}, 3000);
		return b[0];
	}

	@Test
	public void certifiedAppInFrontIsReportedAsPriorityApp() throws Exception {
		linked();
		// An empty certificate is refused and "CERT-1" accepted; with the client in front, the
		// status has type 2 followed by a positive int.
		assertFalse(kit.setCertifiedPriority("", LinkRun.CLIENT, "pw"));
		assertTrue(kit.setCertifiedPriority("CERT-1", LinkRun.CLIENT, "pw"));
		LinkRun.front(LinkRun.CLIENT, LinkRun.CLIENT + ".Main");
		ByteBuffer priority = status(2);
		priority.get();
		assertTrue(priority.getInt() > 0);

		// Once the client is registered without priority, the status stays type 3 whether another
		// app or the client is in front.
		assertTrue(kit.setUnCertifiedPriority("ID-1", LinkRun.CLIENT, "pw")); // known, no priority
		LinkRun.front("com.example.other", "com.example.other.Main"); // the status follows the front app
		status(3);
		LinkRun.front(LinkRun.CLIENT, LinkRun.CLIENT + ".Main");
		status(3);
	}

	@Test
	public void headUnitLaunchesAppsByPackageAndToken() throws Exception {
		linked();
		// Clears earlier starts so that waitFor only matches a launch caused here.
		shadowOf(Host.app()).clearNextStartedActivities();
		hu.sendLaunchPackage(LinkRun.CLIENT);
		LinkRun.waitFor(() -> {
			Intent i = nextStarted();
			return i != null && LinkRun.CLIENT.equals(i.getComponent().getPackageName());
		});
		hu.sendLaunchPackage("com.example.missing");
		// An unknown package is answered with an ERROR_REPLY whose first two ints are 1 and 2.
		ByteBuffer error = LinkRun.frame(hu, PFFrame.ERROR_REPLY).body();
		assertEquals(1, error.getInt());
		assertEquals(2, error.getInt());

		int token = token(LinkRun.CLIENT);
		hu.sendLaunchToken(token);
		LinkRun.waitFor(() -> {
			Intent i = nextStarted();
			return i != null && LinkRun.CLIENT.equals(i.getComponent().getPackageName());
		});
		// After deletion and the PACKAGE_REMOVED broadcast, launching by the old token answers 2
		// and 2, and a name request answers 65535 as its first int.
		shadowOf(Host.app().getPackageManager()).deletePackage(LinkRun.CLIENT); // uninstalled: its token is void
		Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + LinkRun.CLIENT)));
		Host.idle();
		hu.sendLaunchToken(token);
		error = LinkRun.frame(hu, PFFrame.ERROR_REPLY).body();
		assertEquals(2, error.getInt());
		assertEquals(2, error.getInt());
		hu.send(PFFrame.APP_NAME_REQUEST, token);
		assertEquals(65535, LinkRun.frame(hu, PFFrame.APP_NAME).body().getInt());

		hu.sendApps(); // the unit's apps button brings the launcher
		LinkRun.waitFor(() -> {
			Intent i = nextStarted();
			// replaceAll keeps only what follows the last dot, e.g. ".app.GateWayConnect" gives
			// "GateWayConnect".
			return i != null && "GateWayConnect".equals(i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		});
	}

	@Test
	public void appNamePackageNameAndIconGoToTheHeadUnit() throws Exception {
		linked();
		int token = token(LinkRun.CLIENT);
		// Name and package-name replies both echo the token before the string; an unknown token
		// such as 999 gets 65535 instead.
		hu.send(PFFrame.APP_NAME_REQUEST, token);
		ByteBuffer name = LinkRun.frame(hu, PFFrame.APP_NAME).body();
		assertEquals(token, name.getInt());
		assertEquals("Kit Client", PFFrame.restString(name));
		hu.send(PFFrame.PACKAGE_NAME_REQUEST, token);
		ByteBuffer pkg = LinkRun.frame(hu, PFFrame.PACKAGE_NAME).body();
		assertEquals(token, pkg.getInt());
		assertEquals(LinkRun.CLIENT, PFFrame.restString(pkg));
		hu.send(PFFrame.APP_NAME_REQUEST, 999);
		assertEquals(65535, LinkRun.frame(hu, PFFrame.APP_NAME).body().getInt());

		hu.sendIconRequest(token, 256, 256);
		// The start reply gives token, 0 and the byte length; the end frame gives token and 0, and
		// the collected icon has that length and starts with the PNG signature.
		ByteBuffer start = LinkRun.frame(hu, PFFrame.IMAGE_ACQ_START_REPLY).body();
		assertEquals(token, start.getInt());
		assertEquals(0, start.getInt());
		int length = start.getInt();
		ByteBuffer end = LinkRun.frame(hu, PFFrame.IMAGE_TRANSFER_END).body();
		assertEquals(token, end.getInt());
		assertEquals(0, end.getInt());
		byte[] icon = hu.icon();
		assertEquals(length, icon.length);
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
		int chunks = 0;
		PFFrame chunk;
		// Each IMAGE_DATA payload carries at most 512 bytes beyond eight; the count is length
		// rounded up to 512s, e.g. 1025 bytes give (1025 + 511) / 512 = 3 chunks.
		while ((chunk = hu.next(PFFrame.IMAGE_DATA, 0)) != null) {
			assertTrue(chunk.payload.length - 8 <= 512);
			chunks++;
		}
		assertEquals((length + 511) / 512, chunks);

		// what the phone refuses: colour format, picture format, size, unknown app
		int[][] refused = {{token, 15, 18, 96, 96, 4}, {token, 16, 17, 96, 96, 3}, {token, 16, 18, 5000, 96, 5},
				{token, 16, 18, 96, 5000, 6}, {999, 16, 18, 96, 96, 2}};
		for (int[] r : refused) {
			hu.send(PFFrame.IMAGE_ACQUISITION, r[0], r[1], r[2], r[3], r[4]);
			ByteBuffer reply = LinkRun.frame(hu, PFFrame.IMAGE_ACQ_START_REPLY).body();
			reply.getInt();
			assertEquals(r[5], reply.getInt());
		}
		// A cancel is answered with its token, and no IMAGE_DATA arrives within 200 afterwards.
		hu.send(PFFrame.IMAGE_TRANSFER_CANCEL, token);
		assertEquals(token, LinkRun.frame(hu, PFFrame.IMAGE_CANCEL_REPLY).body().getInt());
		assertNull(hu.next(PFFrame.IMAGE_DATA, 200));
	}
}
