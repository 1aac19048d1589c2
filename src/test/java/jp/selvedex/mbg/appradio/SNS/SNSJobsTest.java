/*
 * Drives the SNS screens end to end under Robolectric. It covers linking Twitter from the post
 * screen through the settings list, posting a position and unlinking, posting a GPS fix from the
 * launcher menu once Facebook is linked, and dropping links on unlink, on a locale change and on
 * the start screen. A TwitterServer is created before each test and stopped after it, and the
 * posting test reads the tweets it received. Each test calls Host.prepare first, directly or
 * through startMain, and moves between screens with Host.follow on the screen that launched the
 * next one. Dialogs are answered through ShadowAlertDialog's latest dialog, each followed by
 * Host.idle before the next check.
 */
package jp.selvedex.mbg.appradio.SNS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import com.facebook.AccessToken;
import com.facebook.Profile;


import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.SNS.Twitter.TwitterLogin;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.appradio.twitterservice.TwitterServer;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Linking, posting the position and unlinking Twitter and Facebook, from the launcher's menu and the SNS settings. */
@RunWith(RobolectricTestRunner.class)
public class SNSJobsTest {
	/**
	 * Per-test server object; getTweets lists what it received, and tearDown stops it after every
	 * test, pass or fail.
	 */
	private TwitterServer twitter;

	@Before
	public void setUp() throws Exception {
		// A new instance for each test, built before any screen is started.
		twitter = new TwitterServer();
	}

	@After
	public void tearDown() {
		twitter.stop();
	}

	@Test
	public void anUnlinkedTwitterIsLinkedFromThePostScreenThroughTheSettings() throws Exception {
		// Host.prepare comes before any screen is started, as in every test here (startMain calls
		// it too).
		Host.prepare();
		// as MainActivity's location listener starts it after a fix
		Intent post = new Intent(Host.app(), PostPositionActivity.class)
				.putExtra("jp.selvedex.mbg.appradio.SNS.Location_lat", 35.681236)
				.putExtra("jp.selvedex.mbg.appradio.SNS.Location_lon", 139.767125);
		// Starts PostPositionActivity directly with lat 35.681236 and lon 139.767125 in the
		// extras, without waiting for a location fix.
		PostPositionActivity screen = (PostPositionActivity) Host.start(post);
		// No token is stored, so ticking the Twitter box is expected to raise the dialog checked
		// below rather than just select Twitter.
		screen.findViewById(R.id.checkBox_for_twitter).performClick();
		Host.idle();
		assertEquals(screen.getString(R.string.STR_01_01_13_ID_06),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Accepting the dialog starts SNSSetting, which Host.follow returns as the screen started
		// from the post screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		SNSSetting settings = (SNSSetting) Host.follow(screen);

		// the Twitter row opens the sign-in page; the page sends the browser back to the app's callback
		ListView rows = settings.findViewById(R.id.listViewSNSSetting);
		// In every test of this class, row 1 of the settings list is Twitter and row 0 is
		// Facebook; the row index is passed as both position and id.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		// A one-element array lets the lambda keep the intent it polls for, so it can be read
		// after waitUntil returns.
		Intent[] browser = new Intent[1];
		assertTrue(Host.waitUntil(() -> (browser[0] = shadowOf(Host.app()).getNextStartedActivity()) != null, 10000));
		assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
		HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
		// Redirects are not followed, so the Location header of the reply is the callback URL
		// itself and not the page it points to.
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		// Hands the callback to the settings screen as a new VIEW intent, as a browser returning
		// to the app would.
		new Instrumentation().callActivityOnNewIntent(settings, new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
		// The link may only show after background work, so both checks wait with a limit of 10000
		// instead of asserting at once.
		assertTrue(Host.waitUntil(() -> TwitterLogin.isTwitterOn(settings), 10000));
		// If the check fails, its message lists every visible text of the settings screen.
		assertTrue(Host.texts(settings).toString(),
				Host.waitUntil(() -> Host.texts(settings).contains(settings.getString(R.string.STR_01_01_11_ID_06)), 10000));
	}

	@Test
	public void aLinkedTwitterGetsThePositionPostedAndIsUnlinkedFromTheSettings() throws Exception {
		Host.prepare();
		// Stores the token pair the server defines, so Twitter counts as linked without going
		// through the browser.
		TwitterLogin.storeAccessToken(Host.app(), new twitter4j.auth.AccessToken(TwitterServer.TOKEN, TwitterServer.TOKEN_SECRET));
		Intent post = new Intent(Host.app(), PostPositionActivity.class)
				.putExtra("jp.selvedex.mbg.appradio.SNS.Location_lat", 35.681236)
				.putExtra("jp.selvedex.mbg.appradio.SNS.Location_lon", 139.767125);
		SNSSetting.setSNSStatus(1, false, Host.app());
		PostPositionActivity screen = (PostPositionActivity) Host.start(post);
		screen.findViewById(R.id.ok_button).performClick();
		// Exactly one tweet must arrive, and it must carry the latitude from the extras, compared
		// to within 1e-9.
		assertTrue(Host.waitUntil(() -> twitter.getTweets().size() == 1, 10000));
		assertEquals(35.681236, twitter.getTweets().get(0).lat, 1e-9);
		// The post screen finishes itself after posting.
		assertTrue(Host.waitUntil(screen::isFinishing, 10000));

		SNSSetting settings = (SNSSetting) Host.start(new Intent(Host.app(), SNSSetting.class));
		ListView rows = settings.findViewById(R.id.listViewSNSSetting);
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		// With Twitter linked, the same row now opens UnlinkActivity instead of the sign-in page.
		UnlinkActivity unlink = (UnlinkActivity) Host.follow(settings);
		unlink.findViewById(R.id.unlink_button).performClick();
		Host.idle();
		// The unlink button only asks for confirmation; the token is expected gone, and the screen
		// finishing, after the positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(TwitterLogin.isTwitterOn(Host.app()));
		assertTrue(unlink.isFinishing());
	}

	@Test
	public void theMenuPostsAGpsFixToFacebookOnceItIsLinked() throws Exception {
		MainActivity main = startMain();
		// Facebook is not linked yet, so the menu row raises the dialog checked against
		// STR_01_01_01_ID_25, and accepting it opens SNSSetting.
		snsMenuRow(main);
		assertEquals(main.getString(R.string.STR_01_01_01_ID_25),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		SNSSetting settings = (SNSSetting) Host.follow(main);
		ListView rows = settings.findViewById(R.id.listViewSNSSetting);
		// One tap on row 0 links Facebook, shown by STR_01_01_11_ID_06 appearing in the list.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		assertTrue(Host.waitUntil(() -> Host.texts(settings).contains(settings.getString(R.string.STR_01_01_11_ID_06)), 10000));

		LocationManager gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, the menu row no longer raises the dialog; the fix simulated after the
		// tap, followed by an idle loop, leads to PostPositionActivity starting from main.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		snsMenuRow(main);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.5);
		fix.setLongitude(139.25);
		shadowOf(gps).simulateLocation(fix);
		Host.idle();
		PostPositionActivity post = (PostPositionActivity) Host.follow(main);
		post.findViewById(R.id.ok_button).performClick();
		assertTrue(Host.waitUntil(post::isFinishing, 10000));
		// The Facebook post is checked through the log lines under that tag: one must carry the
		// query maps?q=35.5,139.25 built from the fix.
		assertTrue(ShadowLog.getLogsForTag("FacebookStandIn").stream().anyMatch(l -> l.msg.contains("maps?q=35.5,139.25")));
	}

	@Test
	public void facebookIsUnlinkedAndTheStartScreenAndALocaleChangeDropTheLinks() throws Exception {
		MainActivity main = startMain();
		SNSSetting settings = (SNSSetting) Host.start(new Intent(Host.app(), SNSSetting.class));
		ListView rows = settings.findViewById(R.id.listViewSNSSetting);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		// The first tap links Facebook as in the previous test, and the second, on the now-linked
		// row, opens UnlinkActivity.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		UnlinkActivity unlink = (UnlinkActivity) Host.follow(settings);
		// The page shows STR_01_01_12_ID_03 followed by the profile name; if the check fails, its
		// message lists all texts.
		assertTrue(Host.texts(unlink).toString(), Host.texts(unlink).contains(unlink.getString(R.string.STR_01_01_12_ID_03) + " Local User"));
		unlink.findViewById(R.id.unlink_button).performClick();
		Host.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Unlinking clears the current Facebook profile.
		assertNull(Profile.getCurrentProfile());
		assertTrue(unlink.isFinishing());

		// Twitter keys differ in Japan: a token from another locale is dropped when the launcher comes back
		TwitterLogin.storeAccessToken(Host.app(), new twitter4j.auth.AccessToken(TwitterServer.TOKEN, TwitterServer.TOKEN_SECRET));
		// The Japan locale is set only around the resume, and finally restores US, so a failing
		// resume cannot leave later tests in the Japanese locale.
		Locale.setDefault(Locale.JAPAN);
		try {
			new Instrumentation().callActivityOnResume(main);
		} finally {
			Locale.setDefault(Locale.US);
		}
		assertFalse(TwitterLogin.isTwitterOn(Host.app()));

		// the start screen logs out of both
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		// With Facebook linked again by the tap above and a Twitter token stored, both accounts
		// are linked before GateWayConnect starts.
		TwitterLogin.storeAccessToken(Host.app(), new twitter4j.auth.AccessToken(TwitterServer.TOKEN, TwitterServer.TOKEN_SECRET));
		Host.start(new Intent(Host.app(), GateWayConnect.class));
		assertNull(AccessToken.getCurrentAccessToken());
		assertFalse(TwitterLogin.isTwitterOn(Host.app()));
	}

	/**
	 * Prepares the host and starts MainActivity through Host.startHome; used by the two tests that
	 * begin from the launcher.
	 */
	private static MainActivity startMain() {
		Host.prepare();
		return Host.startHome();
	}

	/**
	 * Opens the menu with buttonMenu, taps linearLayout3 in the latest popup window, then idles so
	 * the dialog or screen it brings up is in place.
	 */
	private static void snsMenuRow(MainActivity main) {
		main.findViewById(R.id.buttonMenu).performClick();
		shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.linearLayout3).performClick();
		Host.idle();
	}
}
