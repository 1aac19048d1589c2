package jp.selvedex.mbg.appradio.SNS.Twitter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.SNS.SNSSetting;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * The linked Twitter account: its access token and flags in preferences, the signed-in user, and
 * the one progress dialog the SNS screens share while they talk to Twitter.
 */
public class TwitterLogin {
	private static final String PREF_NAME = "jp.selvedex.mbg.appradio.SNS.twitter";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_SECRET = "access_token_secret";
	private static final String KEY_FIRST = "twitter_first";
	private static final String KEY_JAPAN = "japan_local";

	/** The type onProgressCancel gets when the user cancels the progress dialog. */
	private static final int CANCEL_BY_USER = 1;

	public interface ProgressListener {
		void onProgressCancel(int type);
	}

	private static volatile ProgressDialog mProgress;
	private static volatile User mUser;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** On the UI thread. A dialog still showing is replaced. */
	public static void showProgress(Context context, String message, final ProgressListener listener) {
		if (mProgress != null) {
			mProgress.dismiss();
		}
		mProgress = new ProgressDialog(context);
		mProgress.setMessage(message);
		mProgress.setIndeterminate(true);
		mProgress.setCancelable(true);
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onProgressCancel(CANCEL_BY_USER);
				}
			}
		});
		mProgress.show();
	}

	/** From any thread: the dialog showing now is dismissed on the UI thread. */
	public static void closeProgress() {
		final ProgressDialog dialog = mProgress;
		if (dialog == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (mProgress == dialog) {
					mProgress = null;
				}
			}
		});
	}

	public static void storeAccessToken(Context context, AccessToken accessToken) {
		prefs(context).edit().putString(KEY_TOKEN, accessToken.getToken())
				.putString(KEY_SECRET, accessToken.getTokenSecret()).commit();
	}

	/** null when no account is linked. */
	public static AccessToken loadAccessToken(Context context) {
		SharedPreferences sp = prefs(context);
		String token = sp.getString(KEY_TOKEN, null);
		String secret = sp.getString(KEY_SECRET, null);
		if (token == null || secret == null) {
			return null;
		}
		return new AccessToken(token, secret);
	}

	public static void clearAccessToken(Context context) {
		prefs(context).edit().remove(KEY_TOKEN).remove(KEY_SECRET).commit();
	}

	public static boolean isTwitterOn(Context context) {
		return loadAccessToken(context) != null;
	}

	/** The user last fetched by getLoginUser, or null. */
	public static User getUser() {
		return mUser;
	}

	public static void clearUser() {
		mUser = null;
	}

	/**
	 * Asks Twitter who the linked account is (network, so on a worker thread) and keeps the
	 * answer for getUser. null when not linked or when Twitter refuses.
	 */
	public static User getLoginUser(Context context) {
		AccessToken accessToken = loadAccessToken(context);
		if (accessToken == null) {
			return null;
		}
		Twitter twitter = new TwitterFactory().getInstance();
		// Same consumer key choice as SNSSetting.
		if (AppRadiaoLauncherApp.isDOP()) {
			twitter.setOAuthConsumer(SNSSetting.CONSUMER_KEY_DOP, SNSSetting.CONSUMER_SECRET_DOP);
		} else if (Locale.getDefault().toString().equalsIgnoreCase("ja_JP")) {
			twitter.setOAuthConsumer(SNSSetting.CONSUMER_KEY_JP, SNSSetting.CONSUMER_SECRET_JP);
		} else {
			twitter.setOAuthConsumer(SNSSetting.CONSUMER_KEY, SNSSetting.CONSUMER_SECRET);
		}
		twitter.setOAuthAccessToken(accessToken);
		try {
			mUser = twitter.verifyCredentials();
		} catch (TwitterException e) {
			e.printStackTrace();
			return null;
		}
		return mUser;
	}

	/** True until an account has been linked once. */
	public static boolean isTwitterFist(Context context) {
		return prefs(context).getBoolean(KEY_FIRST, true);
	}

	public static void setTwitterFist(Context context, boolean first) {
		prefs(context).edit().putBoolean(KEY_FIRST, first).commit();
	}

	/** Whether the token was got under the ja_JP consumer key. */
	public static boolean isJapanLocal(Context context) {
		return prefs(context).getBoolean(KEY_JAPAN, false);
	}

	public static void setJapanLocal(Context context, boolean japan) {
		prefs(context).edit().putBoolean(KEY_JAPAN, japan).commit();
	}
}
