/*
 * Checks SNSSetting.postTwitter against TwitterServer, which records the tweets it receives. With
 * the token TwitterServer accepts, posting returns 0 and yields one tweet. That tweet carries the
 * coordinates both as geo values and in a map link at the end of its text. With a token it
 * refuses, posting returns -1 and nothing is recorded.
 */
package jp.selvedex.mbg.appradio.SNS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import jp.selvedex.mbg.appradio.SNS.Twitter.TwitterLogin;
import jp.selvedex.mbg.appradio.twitterservice.TwitterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twitter4j.auth.AccessToken;

/** Posting the position to Twitter through twitter4j; Twitter is the local stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PostTwitterTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TwitterServer twitter;

	@Before
	public void setUp() throws Exception {
		// A fresh server for each test, stopped in tearDown, so recorded tweets do not carry over.
		twitter = new TwitterServer();
	}

	@After
	public void tearDown() {
		twitter.stop();
	}

	@Test
	public void theTweetWithTheLocationReachesTwitter() {
		// The token is stored through TwitterLogin before posting.
		TwitterLogin.storeAccessToken(context, new AccessToken(TwitterServer.TOKEN, TwitterServer.TOKEN_SECRET));

		assertEquals(0, SNSSetting.postTwitter(35.681236, 139.767125, context));

		List<TwitterServer.Tweet> tweets = twitter.getTweets();
		assertEquals(1, tweets.size());
		// The message argument prints the whole text if the ending does not match.
		assertTrue(tweets.get(0).text, tweets.get(0).text.endsWith("http://maps.google.com/maps?q=35.681236,139.767125"));
		// Latitude and longitude must match to 1e-9, so the six-decimal inputs arrive unrounded.
		assertEquals(35.681236, tweets.get(0).lat, 1e-9);
		assertEquals(139.767125, tweets.get(0).lon, 1e-9);
	}

	@Test
	public void aRefusedTokenGivesUpWithoutATweet() {
		TwitterLogin.storeAccessToken(context, new AccessToken("99-revoked", "x"));

		assertEquals(-1, SNSSetting.postTwitter(35.681236, 139.767125, context));
		assertTrue(twitter.getTweets().isEmpty());
	}
}
