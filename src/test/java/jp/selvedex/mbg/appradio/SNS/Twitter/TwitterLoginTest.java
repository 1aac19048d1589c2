/*
 * Checks TwitterLogin's stored token and its kept user. isTwitterOn follows whether a token is
 * stored, and loadAccessToken returns the pair, or null after clearAccessToken. getLoginUser asks
 * the server and keeps the user it gets, or null when the token is refused. tearDown stops the
 * server and clears the kept user, which getUser reads from TwitterLogin's static state.
 */
package jp.selvedex.mbg.appradio.SNS.Twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import jp.selvedex.mbg.appradio.twitterservice.TwitterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twitter4j.User;
import twitter4j.auth.AccessToken;

/** The linked account: its token in preferences, and the user Twitter (the local stand-in) names for it. */
@RunWith(RobolectricTestRunner.class)
public class TwitterLoginTest {
	/**
	 * Robolectric's application context; every token call here stores into and reads from it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private TwitterServer twitter;

	@Before
	public void setUp() throws Exception {
		twitter = new TwitterServer();
	}

	@After
	public void tearDown() {
		twitter.stop();
		// The kept user is static, so it is cleared after every test; otherwise getUser in a later
		// test could return this test's user.
		TwitterLogin.clearUser();
	}

	@Test
	public void aStoredTokenLinksTheAccountUntilCleared() {
		assertFalse(TwitterLogin.isTwitterOn(context));
		TwitterLogin.storeAccessToken(context, new AccessToken("12-abc", "s3cret"));

		assertTrue(TwitterLogin.isTwitterOn(context));
		AccessToken loaded = TwitterLogin.loadAccessToken(context);
		assertEquals("12-abc", loaded.getToken());
		assertEquals("s3cret", loaded.getTokenSecret());

		TwitterLogin.clearAccessToken(context);
		assertFalse(TwitterLogin.isTwitterOn(context));
		assertNull(TwitterLogin.loadAccessToken(context));
	}

	@Test
	public void getLoginUserAsksTwitterAndKeepsTheUser() {
		TwitterLogin.storeAccessToken(context, new AccessToken(TwitterServer.TOKEN, TwitterServer.TOKEN_SECRET));
		User user = TwitterLogin.getLoginUser(context);
		assertEquals(TwitterServer.USER_NAME, user.getName());
		assertSame(user, TwitterLogin.getUser());

		// Cleared first, so the null from getUser below comes from the refused token and not from
		// the earlier call.
		TwitterLogin.clearUser();
		// A token the server does not know: getLoginUser gives null and keeps no user.
		TwitterLogin.storeAccessToken(context, new AccessToken("99-revoked", "x"));
		assertNull(TwitterLogin.getLoginUser(context));
		assertNull(TwitterLogin.getUser());
	}
}
