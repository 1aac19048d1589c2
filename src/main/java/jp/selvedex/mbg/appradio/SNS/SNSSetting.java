/*
 * Runs a settings screen with two fixed rows, Facebook at index 0 and Twitter at index 1. Tapping
 * a row either starts that network's login or, when already linked, opens UnlinkActivity. Facebook
 * login goes through the SDK's LoginManager, and its result comes back via onActivityResult into
 * the CallbackManager set up in onCreate. Twitter uses OAuth on worker threads: loginTwitter
 * obtains a request token and opens the browser, and onNewIntent finishes when the callback URI
 * returns. The static twitter field is shared by the login, post, logout and cancel paths. Static
 * helpers also post a located tweet, store per-network enable flags and test connectivity.
 */
package jp.selvedex.mbg.appradio.SNS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Locale;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.SNS.Twitter.TwitterLogin;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import twitter4j.GeoLocation;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.RequestToken;

public class SNSSetting extends Activity{
	/**
	 * Serves as both the SharedPreferences file name and the boolean key inside it, recording that
	 * a Facebook login has succeeded at least once.
	 */
	private final static String KEY = "facebook-first-linked";

	/**
	 * Requested on Facebook login and checked by hasPublishPermission; a token lacking it makes
	 * the Facebook row count as not linked.
	 */
	private final static String PERMISSION = "publish_actions";

	/**
	 * Keys stored in the PREF_SNS_STATUS preferences file by setSNSStatus and read back by
	 * getSNSStatus.
	 */
	public static final String PREF_TWITTER_ENABLE = "jp.selvedex.mbg.appradio.SNS.twitter.enable";
	public static final String PREF_FACEBOOK_ENABLE = "jp.selvedex.mbg.appradio.SNS.facebook.enable";
	public static final String PREF_SNS_STATUS = "jp.selvedex.mbg.appradio.SNS.status"; 

	// Constants for facebook
	public static final String APP_ID_FOR_FACEBOOK = "YOUR_FACEBOOK_APP_ID";
	public static final String APP_ID_FOR_FACEBOOK_DOP = "YOUR_FACEBOOK_APP_ID_DOP";

	// Dialog ID
	public static final int DIALOG_CONFIRM_NETWORK_ERR = 0;				// network is unavailable.

	// Constants for Twitter
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static final String CONSUMER_KEY_JP = "YOUR_TWITTER_CONSUMER_KEY_JP";
	public static final String CONSUMER_SECRET_JP = "YOUR_TWITTER_CONSUMER_SECRET_JP";
	public static final String CONSUMER_KEY_DOP = "YOUR_TWITTER_CONSUMER_KEY_DOP";
	public static final String CONSUMER_SECRET_DOP = "YOUR_TWITTER_CONSUMER_SECRET_DOP";

	public static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;

	public final static String OAUTH_CALLBACK_SCHEME	= "x-oauthflow-twitter-appradio";
	public final static String OAUTH_CALLBACK_HOST		= "callback";
	/**
	 * Passed as the callback when requesting the token; onNewIntent acts only on intents whose
	 * data starts with this string.
	 */
	public final static String OAUTH_CALLBACK_URL		= OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;

	/**
	 * Holds the instance that obtained the request token, so onNewIntent can exchange the verifier
	 * on that same instance; cancel, logout and failed requests reset it to null.
	 */
	private static Twitter twitter;
	private ProgressDialog mSpinner;
	private CallbackManager callbackManager;
	SettingAdapter mAdapter = null;
	private ProfileTracker profileTracker;
	private ListView listView;
	SNSLoginProgressListener snsLoginProgressListener;

	class SNSLoginProgressListener implements TwitterLogin.ProgressListener{

		@Override
		public void onProgressCancel(int id) {

			// Id 1 marks the Twitter progress; dropping the shared instance makes any later
			// callback build a fresh one.
			if(1 == id)//Twitter progress
				if(twitter != null)
					twitter = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Runs before the layout so callbackManager exists before any onActivityResult can reach
		// it.
		setupFacebook();

		// Each resolution code selects the layout of the matching size; codes not listed fall to
		// the 2560x1440 layout.
		switch(ScreenInfo.SCREEN_RESOULUTION){

		case 3:
			this.setContentView(R.layout.sns_setting_1280x720);
			break;
		case 0:
			this.setContentView(R.layout.sns_setting_800x480);
			break;
		case 2:
			this.setContentView(R.layout.sns_setting_960x540);
			break;
		case 5:
			this.setContentView(R.layout.sns_setting_1920x1080);
			break;
		case 4:
			this.setContentView(R.layout.sns_setting_1184x720);
			break;
		case 1/*854x480*/:
			this.setContentView(R.layout.sns_setting);
			break;
		default:
			this.setContentView(R.layout.sns_setting_2560x1440);
			break;
		}

		((AppRadiaoLauncherApp) getApplicationContext()).add(this);

		listView = (ListView) findViewById(R.id.listViewSNSSetting);
		mAdapter = new SettingAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {

				// Row indices match the adapter's positions, so index 0 is Facebook and index 1 is
				// Twitter.
				if (index == 0) {
					if(!isNetworkAvailable(SNSSetting.this)){
						//If no network, notify the user. 
						showDialog(DIALOG_CONFIRM_NETWORK_ERR);
					}else{
						Profile profile = Profile.getCurrentProfile();

						// Counts as linked only with a current profile and a token carrying the
						// publish permission. The middle name is added only when present, e.g.
						// "Ann Lee" or "Ann B Lee", and kind 1 tells UnlinkActivity this is
						// Facebook.
						if (profile != null && hasPublishPermission()) {

							Intent i = new Intent();
							i.setClass(getApplicationContext(),UnlinkActivity.class);
							i.putExtra("jp.selvedex.mbg.appradio.SNS.user_name", profile.getFirstName()+ " " + (profile.getMiddleName() == null ? "" : profile.getMiddleName() + " ") + profile.getLastName());
							i.putExtra("jp.selvedex.mbg.appradio.SNS.sns_kind", 1);
							startActivity(i);
						}else{
							LoginManager.getInstance()
							.logInWithPublishPermissions(
									SNSSetting.this,
									Arrays.asList(PERMISSION));

						}
					}
				} else if (index == 1) {
					if(!isNetworkAvailable(SNSSetting.this)){
						//If no network, notify the user. 
						showDialog(DIALOG_CONFIRM_NETWORK_ERR);
					}else{	
						// Kind 2 marks Twitter; the user name extra is left out when no cached
						// user is available.
						if (TwitterLogin.isTwitterOn(SNSSetting.this)) {
							Intent intentUnlink = new Intent();
							intentUnlink.setClass(getApplicationContext(),
									UnlinkActivity.class);
							User user = TwitterLogin.getUser();
							if (user != null)
								intentUnlink.putExtra("jp.selvedex.mbg.appradio.SNS.user_name",user.getName());
							intentUnlink.putExtra("jp.selvedex.mbg.appradio.SNS.sns_kind", 2);
							startActivity(intentUnlink);
						} else {
							loginTwitter(SNSSetting.this);
						}
					}
				}
			}
		});

		listView.setVisibility(View.VISIBLE);

		// Redraws the rows whenever the current Facebook profile changes, so the status text
		// follows login and logout; stopped in onDestroy.
		profileTracker = new ProfileTracker() {

			@Override
			protected void onCurrentProfileChanged(Profile oldProfile,
					Profile newProfile) {
				listView.invalidateViews();
			}
		};

	}

	/**
	 * Feeds the two fixed rows. getItem and getItemId carry no data because the click listener
	 * works from the index alone.
	 */
	class SettingAdapter extends BaseAdapter {

		Context mContext;

		public SettingAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates only when no recycled view is passed in. Both rows share one layout, so a
			// recycled row can serve either position because it is fully refilled below.
			if (convertView == null) {

				switch (ScreenInfo.SCREEN_RESOULUTION) {
				case 1/*854x480*/:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.sns_settingitem, null);
					break;
				case 3:	
					convertView = LayoutInflater.from(mContext).inflate(R.layout.sns_settingitem_1280x720, null);
					break;
				case 4:	
					convertView = LayoutInflater.from(mContext).inflate(R.layout.sns_settingitem_1184x720, null);
					break;
				case 2:	
					convertView = LayoutInflater.from(mContext).inflate(R.layout.sns_settingitem_960x540, null);
					break;
				case 5:
				case 6:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.sns_settingitem_1920x1080, null);
					break;
				case 0:	
					convertView = LayoutInflater.from(mContext).inflate(R.layout.sns_settingitem_800x480, null);
					break;

				default:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.sns_settingitem_2560x1440, null);
					break;
				}
			}

			ImageView imageView = (ImageView) convertView.findViewById(R.id.sns_icon_ImageView);
			TextView snsType = (TextView) convertView.findViewById(R.id.sns_type_TextView);
			TextView status = (TextView) convertView.findViewById(R.id.link_status_TextView);

			if (position == 0) {
				imageView.setVisibility(View.VISIBLE);
				status.setVisibility(View.VISIBLE);

				imageView.setImageResource(R.drawable.fb_icon);
				snsType.setText(R.string.STR_01_01_11_ID_02);

				// A publish-capable token shows the linked text. Otherwise the first-linked flag
				// chooses between the not-linked text (no successful login yet) and the ID_05 text
				// (a login has succeeded before).
				if(hasPublishPermission()){

					status.setText(R.string.STR_01_01_11_ID_06);

				}else{
					if(!getIsFirstLinkedStatus(getApplicationContext())){

						status.setText(R.string.STR_01_01_11_ID_04);	//notlinked
					}else{

						status.setText(R.string.STR_01_01_11_ID_05);
					}
				}
			} else if (position == 1) {
				imageView.setVisibility(View.VISIBLE);
				status.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.twitter_icon);

				snsType.setText(R.string.STR_01_01_11_ID_03);			
				// While the first flag is set, the row reads not-linked even if a token exists.
				// Once Twitter is on, the row shows linked and the flag is cleared, so any later
				// unlinked state shows the ID_05 text instead.
				if(TwitterLogin.isTwitterFist(SNSSetting.this)){
					status.setText(R.string.STR_01_01_11_ID_04);	//notlinked
				}
				else if (TwitterLogin.isTwitterOn(SNSSetting.this)) {
					status.setText(R.string.STR_01_01_11_ID_06);	//linked
					TwitterLogin.setTwitterFist(SNSSetting.this, false);
				} else
					status.setText(R.string.STR_01_01_11_ID_05);
			}

			return convertView;
		}
	}

	/**
	 * True only when a current token exists and its permission set contains PERMISSION.
	 */
	public static boolean hasPublishPermission(){

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if(accessToken != null && accessToken.getPermissions().contains(PERMISSION))
			return true;
		else
			return false;
	}
	@Override
	public void onResume() {
		super.onResume();

		// loginTwitter and postTwitter choose the consumer pair with this same locale test. When
		// the locale switches between ja_JP and anything else, the stored token belongs to the
		// other pair and is cleared; the flag then records the locale seen this time.
		if (Locale.getDefault().toString().equalsIgnoreCase("ja_JP")){

			if(!TwitterLogin.isJapanLocal(SNSSetting.this))
				clearTwitterInfo(SNSSetting.this);

			TwitterLogin.setJapanLocal(SNSSetting.this, true);
		}
		else{ 
			if(TwitterLogin.isJapanLocal(SNSSetting.this))
				clearTwitterInfo(SNSSetting.this);

			TwitterLogin.setJapanLocal(SNSSetting.this, false);

		}

		//Ensure the correct status display when re-enter SNSSetting.

		listView.invalidateViews();
	}

	/**
	 * Resets the shared instance and removes the stored token and cached user; does the same work
	 * as logouTwitter.
	 */
	public static void clearTwitterInfo(Context context){

		if (twitter != null) {
			twitter = null;
		}

		TwitterLogin.clearAccessToken(context);

		TwitterLogin.clearUser();

	}
	@Override
	protected void onDestroy() {

		// Closes a still-showing spinner before the activity is torn down.
		if(mSpinner!=null && mSpinner.isShowing()) {
			mSpinner.dismiss();
		}
		profileTracker.stopTracking();
		super.onDestroy();

		((AppRadiaoLauncherApp) getApplicationContext()).remove(this);
	}
	//-----------facebook integration-------
	public void setupFacebook(){

		callbackManager = CallbackManager.Factory.create();
		// Success sets the first-linked flag the first time only. Success, cancel and error all
		// close any spinner and redraw the rows so the status text is re-read.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {

				if(!getIsFirstLinkedStatus(getApplicationContext())){//If it's the first time linked

					setIsFirstLinkedStatus(getApplicationContext(), true);
				}

				if(mSpinner != null){

					mSpinner.dismiss();
				}
				getListView().invalidateViews();	//Refresh the status.
			}

			@Override
			public void onCancel() {

				if(mSpinner != null){

					mSpinner.dismiss();
				}
				getListView().invalidateViews();	//Refresh the status.
			}

			@Override
			public void onError(FacebookException e) {

				if(mSpinner != null){

					mSpinner.dismiss();
				}
				getListView().invalidateViews();	//Refresh the status.
			}
		});
	}
	/**
	 * commit writes synchronously and returns whether the write reached storage.
	 */
	public boolean setIsFirstLinkedStatus(Context context, boolean isFirst){

		SharedPreferences mPreferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(KEY, isFirst);
		return editor.commit();
	}
	public boolean  getIsFirstLinkedStatus(Context context){

		SharedPreferences mPreferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		return mPreferences.getBoolean(KEY, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Without this forwarding, the Facebook login result never reaches the callbacks
		// registered in setupFacebook.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}	

	void loginTwitter(Context context) {

		snsLoginProgressListener = new SNSLoginProgressListener();

		// Above API 15, this lifts the thread policy restrictions for the calling thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		TwitterLogin.showProgress(this, getResources().getString(R.string.STR_01_01_11_ID_18),snsLoginProgressListener);


		// The network work runs off the UI thread. The consumer pair is chosen with DOP taking
		// precedence, then ja_JP, then the default pair.
		new Thread() {
			public void run() {
				Looper.prepare();
				final Twitter tw = new TwitterFactory().getInstance();
				twitter = tw;

				RequestToken requestToken = null;

				String country = Locale.getDefault().toString();
				if(AppRadiaoLauncherApp.isDOP()){

					tw.setOAuthConsumer(CONSUMER_KEY_DOP, CONSUMER_SECRET_DOP);

				}else{

					if (country.equalsIgnoreCase("ja_JP")) {
						tw.setOAuthConsumer(CONSUMER_KEY_JP, CONSUMER_SECRET_JP);
					}
					else{
						tw.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
					}

				}

				try {
					// A failed request closes the progress here and leaves requestToken null for
					// the check below.
					requestToken = tw.getOAuthRequestToken(OAUTH_CALLBACK_URL);
				} catch (TwitterException e1) {

					e1.printStackTrace();
					TwitterLogin.closeProgress();

				}

				// Null only after an exception; the shared instance is dropped so onNewIntent
				// cannot reuse a half-started login.
				if (requestToken == null){

					if(twitter != null)
						twitter = null;

					return;
				}

				ExtScreenHelper.ExtLog_Debug("out url:"+requestToken.getAuthenticationURL());
				ExtScreenHelper.ExtLog_Debug("Got request token.");
				ExtScreenHelper.ExtLog_Debug("Request token: "+ requestToken.getToken());
				TwitterLogin.closeProgress();

				// Opens the authentication URL in a browser with force_login=true appended to its
				// query. The browser later returns to this activity through the callback URL.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL()+ "&force_login=true")));
			}
		}.start();
	}

	/**
	 * Resets the shared instance, then removes the stored access token and the cached user.
	 */
	public static void logouTwitter(Context context) {

		if (twitter != null) {

			twitter = null;
		}

		TwitterLogin.clearAccessToken(context);

		TwitterLogin.clearUser();
	}

	/**
	 * Builds the tweet text and returns 0 after the first successful post, or -1 after the retry
	 * loop ends. Only TwitterException leads to another attempt; any other exception propagates to
	 * the caller.
	 */
	public static int postTwitter(Double latitude, Double longitude,Context context) {

		String country = Locale.getDefault().toString();

		// Doubles concatenate with their decimal form, so 35.0 and 139.0 give a query of
		// q=35.0,139.0.
		String urlAddr = "http://maps.google.com/maps?q="+ latitude + "," + longitude;
		String tweet = "";
		String tag = "";

		// Under DOP, the tweet is the tag and the map link. Under ja_JP, it is the message, the
		// link and the ja tag. Under any other locale, it is the message and the link. The pieces
		// are joined by " \n ".
		if(AppRadiaoLauncherApp.isDOP()){

			tag = context.getString(R.string.STR_01_01_13_ID_19_01);
			tweet = tag+" \n "+ urlAddr;
		}else{

			if (country.equalsIgnoreCase("ja_JP")) {

				tag = context.getString(R.string.STR_01_01_13_ID_19_02);
				String s = context.getString(R.string.STR_01_01_13_ID_19);	

				tweet = s+" \n "+ urlAddr +" \n "+tag;
			}
			else{

				String s = context.getString(R.string.STR_01_01_13_ID_19);	

				tweet = s + " \n " + urlAddr;
			}

		}


		StatusUpdate status = new StatusUpdate(tweet);	
		status.setLocation(new GeoLocation(latitude, longitude));

		// Up to three attempts; 0 on success, -1 if all fail.
		for (int i = 0; i < 3; i++) {
			try {

				// Each attempt builds a fresh instance with the locale-matched consumer pair and
				// the stored access token, replacing the shared instance.
				final Twitter tw = new TwitterFactory().getInstance();
				twitter = tw;

				if(AppRadiaoLauncherApp.isDOP()){

					tw.setOAuthConsumer(CONSUMER_KEY_DOP, CONSUMER_SECRET_DOP);

				}else{

					if (country.equalsIgnoreCase("ja_JP")) {
						tw.setOAuthConsumer(CONSUMER_KEY_JP, CONSUMER_SECRET_JP);
					}
					else {
						tw.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);

					}

				}

				twitter4j.auth.AccessToken accessToken = TwitterLogin.loadAccessToken(context);

				tw.setOAuthAccessToken(accessToken);
				tw.updateStatus(status);

			}

			catch (TwitterException te) {
				continue;
			}
			return 0;
		}
		return -1;
	}

	public static void cancelTwitter(){

		if (twitter != null) {

			twitter = null;
		}
	}

	/**
	 * An stName of 1 writes the Facebook flag and 2 writes the Twitter flag; any other value
	 * writes nothing, though apply still runs.
	 */
	public static void setSNSStatus(int stName, boolean status,Context context){

		SharedPreferences settings = context.getSharedPreferences(PREF_SNS_STATUS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if(stName == 1)
			editor.putBoolean(PREF_FACEBOOK_ENABLE, status);

		else if(stName == 2)
			editor.putBoolean(PREF_TWITTER_ENABLE, status);

		editor.apply();
	}

	public static boolean getSNSStatus(int stName, Context context){

		SharedPreferences settings = context.getSharedPreferences(PREF_SNS_STATUS, Context.MODE_PRIVATE);
		// Missing keys and unknown stName values both read as enabled.
		boolean status = true;

		if(stName == 1)
			status = settings.getBoolean(PREF_FACEBOOK_ENABLE, true);

		else if(stName == 2)
			status = settings.getBoolean(PREF_TWITTER_ENABLE, true);

		return status;
	}

	@Override
	protected void onNewIntent(Intent intent) {

		Log.d("SNSSetting", "SNSSetting onNewIntent: ");
		super.onNewIntent(intent);
		// The browser returns here with the callback URI; without an oauth_verifier query
		// parameter, nothing happens.
		Uri uri = intent.getData();
		// check if the callback url
		if (uri != null&& uri.toString().startsWith(OAUTH_CALLBACK_URL)) {
			String verifier = uri.getQueryParameter("oauth_verifier");
			if (verifier == null) {
				return;
			}

			try{

				// The listener may be null if the activity was recreated after loginTwitter ran,
				// so one is made before the progress is shown.
				if (snsLoginProgressListener == null)
					snsLoginProgressListener = new SNSLoginProgressListener();

				TwitterLogin.showProgress(this, getResources().getString(R.string.STR_01_01_11_ID_18),snsLoginProgressListener);

				new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						twitter4j.auth.AccessToken accessToken = null;

						try {

							// Reuses the instance that holds the request token. If it was dropped,
							// a new one gets the consumer pair chosen by the same DOP and locale
							// rules.
							Twitter tw = twitter;
							if (tw == null) {
								tw = new TwitterFactory().getInstance();
								twitter = tw;

								String country = Locale.getDefault().toString();

								if(AppRadiaoLauncherApp.isDOP()){

									tw.setOAuthConsumer(CONSUMER_KEY_DOP, CONSUMER_SECRET_DOP);

								}else {

									if (country.equalsIgnoreCase("ja_JP"))
										tw.setOAuthConsumer(CONSUMER_KEY_JP, CONSUMER_SECRET_JP);
									else 
										tw.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
								} 
							}

							// On success, the token is saved and the first flag is cleared, so the
							// Twitter row reads linked on redraw.
							accessToken = tw.getOAuthAccessToken(verifier);
							if (accessToken != null) {

								TwitterLogin.storeAccessToken(SNSSetting.this, accessToken);

								TwitterLogin.setTwitterFist(SNSSetting.this, false);
							}

							// The list may only be touched on the UI thread, so the redraw is
							// posted there.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if(listView != null)
										listView.invalidateViews();
								}
							});

						} catch (TwitterException e) {
							e.printStackTrace();
							TwitterLogin.closeProgress();
						} catch (IllegalStateException e) {
							e.printStackTrace();
							TwitterLogin.closeProgress();
						}

						// The progress is closed in the catch blocks on failure and on this line
						// only after a token was obtained.
						if (accessToken == null) {
							return;
						}
						TwitterLogin.closeProgress();
					}
				}.start();

			}catch(Exception e){

				e.printStackTrace();
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	public ListView getListView(){

		return listView;
	}

	/**
	 * Returns true for Wi-Fi that is enabled with a non-zero IP address; otherwise it falls back
	 * to the active network. For example, Wi-Fi that is on but not associated has IP 0 and goes on
	 * to the second check.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if(isWiFiActive(context) == true) {
			return true;
		}
		if(is3GNetworkAvailable(context) == true) {
			return true;
		}
		return false;
	}
	public static boolean isWiFiActive(Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		int ipAddr = (info==null) ? 0 : info.getIpAddress();
		return (wifiManager.isWifiEnabled() && ipAddr != 0) ? true:false;
	}
	/**
	 * Reports false when there is no connectivity service or no active network; otherwise reports
	 * whether the active network is available.
	 */
	public static boolean is3GNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null) {
			return false;
		}
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni==null) {
			return false;
		}
		return (ni.isAvailable()) ? true:false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		return createConfirmDialog(id);
	}

	/**
	 * Only DIALOG_CONFIRM_NETWORK_ERR configures the builder; any other id produces a dialog with
	 * nothing set. The OK button just dismisses it.
	 */
	protected Dialog createConfirmDialog(int dialogId) {

		AlertDialog.Builder builder	= new AlertDialog.Builder(this);

		switch(dialogId) {
		case DIALOG_CONFIRM_NETWORK_ERR:
			builder	.setTitle(R.string.STR_01_01_11_ID_15)
			.setIcon(R.drawable.message_icon_check)
			.setMessage(R.string.STR_01_01_11_ID_16)
			.setPositiveButton(R.string.STR_01_01_11_ID_17, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		}
		return builder.create();
	}
}
