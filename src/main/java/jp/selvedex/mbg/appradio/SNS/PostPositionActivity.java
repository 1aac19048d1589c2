/*
 * Shows a screen for posting a location, taken from intent extras, to Facebook and Twitter, and
 * posts a map link to whichever services are both linked and checked. On some devices, where
 * getIsOverSeasDevice() is true, it also shows a map centred on the point with a pin and looks up
 * an address name on a worker thread. Pressing OK starts a background thread that prepares its own
 * Looper so the Facebook share callback can arrive. The thread posts to Twitter synchronously,
 * then waits in Looper.loop() until quitPostLooper() ends it. The post flags, finish flags and
 * error codes are shared by that thread, the share callback and dismissDialog(), which closes the
 * progress dialog and then shows a toast and finishes, or shows an error dialog.
 */
package jp.selvedex.mbg.appradio.SNS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.SNS.Twitter.TwitterLogin;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.json.JSONArray;

/**
 * 現在地投稿画面
 */
public class PostPositionActivity extends MapActivity {
    /**
     * Keys of the extras read in onCreate. The latitude and longitude must be stored as doubles,
     * because Bundle.getDouble returns 0.0 when a key is missing or holds another type.
     */
    public static final String LOCATION_LON = "jp.selvedex.mbg.appradio.SNS.Location_lon";
    public static final String LOCATION_LAT = "jp.selvedex.mbg.appradio.SNS.Location_lat";
    public static final String LOCATION_NAME = "jp.selvedex.mbg.appradio.SNS.Location_Name";
    private MapView mapView;
    private MapController mc;
    private GeoPoint point;
    private TextView mPostLocation = null;
    /**
     * These start at 0 and stay 0 when no extras arrive, which puts the map centre and the posted
     * link at 0,0.
     */
    private Double mlat = (double) 0;
    private Double mlon = (double) 0;
    private String mLocationName;
    private String mGoogleLinkURL = null;
    /**
     * Finish flags and error codes written by the post thread and the share callback and read by
     * dismissDialog(). An error code of 0 means success and 1 means failure; any nonzero value
     * counts as failure.
     */
    private boolean isTwitterMessageFinish = false;
    private int TwitterError = 0;
    private int FaceBookError = 0;
    private boolean isFacebookMessageFinish = false;
    /**
     * Recomputed on every OK press; together they pick which branch of dismissDialog() runs.
     */
    private boolean isFaceBookPost;// facebookの連携が選択されています
    private boolean isTwitterPost;// twitterの連携が選択されています
    private ImageButton imagebtn_twitter;
    private ImageButton imagebtn_facebook;
    private ImageButton mCheckBoxForFacebook = null;// チェックボクス for facebook設定
    private ImageButton mCheckBoxForTwitter = null;// チェックボクス for twitter設定
    protected ProgressDialog dialog;
    private ProgressListener ProgressListener;
    /**
     * Set by ProgressListener when progress type 1 is cancelled, which stops the address retry
     * loop in getSNSAddressName.
     */
    private boolean isSNSCancel = false;
    private Handler mHandler;
    public boolean mIsUsedInJP = false;
    protected LocationManager lm;
    protected static JSONArray jsonArray;
    private ImageView mDefaultMapImage = null;
    /**
     * Set when the user cancels the posting progress dialog so that onError shows no Facebook
     * error dialog; each OK press resets it.
     */
    private boolean mIsFacebookCancelled = false;
    /**
     * Volatile because the post thread writes it while the UI thread reads it in share callbacks
     * and onDestroy.
     */
    private volatile Looper mPostLooper;

    /**
     * Dialog ids passed to showDialog and handled in createConfirmDialog.
     */
    public static final int DIALOG_CONFIRM_ACCOUNT_SETTING = 0;
    public static final int DIALOG_CONFIRM_FACEBOOK_POSTERR = 1;
    public static final int DIALOG_CONFIRM_TWITTER_POSTERR = 2;
    public static final int DIALOG_CONFIRM_NETWORK_ERR = 3;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any SCREEN_RESOULUTION value outside 0 to 6 falls through to the default layout.
        switch (ScreenInfo.SCREEN_RESOULUTION) {
            case 0:
                setContentView(R.layout.post_position800);
                break;
            case 1:
                setContentView(R.layout.post_position);
                break;
            case 2:
                setContentView(R.layout.post_position960);
                break;
            case 3:
                setContentView(R.layout.post_position1280);
                break;
            case 4:
                setContentView(R.layout.post_position1184);
                break;
            case 5:
                setContentView(R.layout.post_position1920);
                break;
            case 6:
                setContentView(R.layout.post_position1794);
                break;
            default:
                setContentView(R.layout.post_position2560);
                break;
        }

        ((AppRadiaoLauncherApp) getApplicationContext()).add(this);

        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        }
        // Without extras the name stays null and the coordinates keep their 0 defaults.
        if (bundle != null) {
            mLocationName = bundle.getString(LOCATION_NAME);
            mlat = bundle.getDouble(LOCATION_LAT);
            mlon = bundle.getDouble(LOCATION_LON);
        }

        mHandler = new Handler();
        mPostLocation = (TextView) findViewById(R.id.post_location);
        // A null name falls back to a string resource; on map devices the address thread may
        // replace the text later.
        if (mLocationName != null) {
            mPostLocation.setText(mLocationName);
        } else {
            mPostLocation.setText(getResources().getString(R.string.STR_01_01_13_ID_03));
        }

        // The label is hidden unless the map is used; only the address runnable makes it visible,
        // and only in that case.
        if (!getIsOverSeasDevice()) {
            mPostLocation.setVisibility(View.GONE);
        }

        mDefaultMapImage = (ImageView) findViewById(R.id.imageView_default_map_image);
        mapView = (MapView) findViewById(R.id.mapview);

        // The placeholder image is hidden in both branches, so only the MapView can ever be shown.
        if (getIsOverSeasDevice()) {
            mDefaultMapImage.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);

            mc = mapView.getController();
            // GeoPoint takes integer microdegrees: a latitude of 35.681236 becomes 35681236. The
            // cast truncates toward zero.
            point = new GeoPoint((int) (mlat * 1e6), (int) (mlon * 1e6));
            mc.setZoom(15);
            mc.setCenter(point);
            // Not clickable, so the map stays fixed on the posted point.
            mapView.setClickable(false);

            // A single pin is placed at the same point the map is centred on.
            List<Overlay> mapOverlays = mapView.getOverlays();
            Drawable drawableSearch = getResources().getDrawable(R.drawable.search_pin);
            PosPinOverlay searchItemizedoverlay = new PosPinOverlay(drawableSearch);
            OverlayItem overlayitem = new OverlayItem(point, "", "");
            searchItemizedoverlay.addOverlay(overlayitem);
            mapOverlays.add(searchItemizedoverlay);

            // Redraws the map so the added overlay appears at once.
            mapView.invalidate();
        } else {
            mDefaultMapImage.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
        }

        // Stored enable flags: key 1 goes with the Facebook controls and key 2 with the Twitter
        // ones throughout this class.
        boolean FacebookStaus = SNSSetting.getSNSStatus(1, this);
        boolean TwitterStaus = SNSSetting.getSNSStatus(2, this);
        mCheckBoxForFacebook = (ImageButton) findViewById(R.id.checkBox_for_facebook);
        // The box shows on only when the account is linked and the stored flag is true. An
        // unlinked account shows off whatever is stored.
        if (!getIsFacebookLinked()) {
            mCheckBoxForFacebook.setBackgroundResource(R.drawable.post_position_checkbox_off);
        } else {
            if (FacebookStaus) {
                mCheckBoxForFacebook.setBackgroundResource(R.drawable.post_position_checkbox_on);
            } else {
                mCheckBoxForFacebook.setBackgroundResource(R.drawable.post_position_checkbox_off);
            }
        }

        // When linked, a click inverts the stored flag and repaints the box to match. When
        // unlinked, it opens the account setting dialog, forces the box off and leaves the stored
        // flag unchanged.
        mCheckBoxForFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getIsFacebookLinked()) {
                    showDialog(DIALOG_CONFIRM_ACCOUNT_SETTING);
                    mCheckBoxForFacebook.setBackgroundResource(R.drawable.post_position_checkbox_off);
                } else {
                    // Reads the flag again instead of using the value from onCreate, because the
                    // icon button may have changed it since.
                    boolean FacebookStaus = SNSSetting.getSNSStatus(1, PostPositionActivity.this);
                    SNSSetting.setSNSStatus(1, !FacebookStaus, PostPositionActivity.this);
                    if (FacebookStaus) {
                        mCheckBoxForFacebook.setBackgroundResource(R.drawable.post_position_checkbox_off);
                    } else {
                        mCheckBoxForFacebook.setBackgroundResource(R.drawable.post_position_checkbox_on);
                    }
                }
            }
        });

        mCheckBoxForTwitter = (ImageButton) findViewById(R.id.checkBox_for_twitter);
        if (!getIsTwitterLinked()) {
            mCheckBoxForTwitter.setBackgroundResource(R.drawable.post_position_checkbox_off);
        } else {
            if (TwitterStaus) {
                mCheckBoxForTwitter.setBackgroundResource(R.drawable.post_position_checkbox_on);
            } else {
                mCheckBoxForTwitter.setBackgroundResource(R.drawable.post_position_checkbox_off);
            }
        }
        mCheckBoxForTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getIsTwitterLinked()) {
                    showDialog(DIALOG_CONFIRM_ACCOUNT_SETTING);
                    mCheckBoxForTwitter.setBackgroundResource(R.drawable.post_position_checkbox_off);
                } else {
                    boolean TwitterStaus = SNSSetting.getSNSStatus(2, PostPositionActivity.this);
                    SNSSetting.setSNSStatus(2, !TwitterStaus, PostPositionActivity.this);
                    if (TwitterStaus) {
                        mCheckBoxForTwitter.setBackgroundResource(R.drawable.post_position_checkbox_off);
                    } else {
                        mCheckBoxForTwitter.setBackgroundResource(R.drawable.post_position_checkbox_on);
                    }
                }
            }
        });

        imagebtn_facebook = (ImageButton) findViewById(R.id.facebook_btn);
        // The Facebook icon toggles the same stored flag as its checkbox, so both controls stay in
        // step. It computes the new value, repaints the box, then stores the value.
        imagebtn_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if(!getIsFacebookLinked()){
					showDialog(DIALOG_CONFIRM_ACCOUNT_SETTING);
				} else {
					boolean facebookFlag = !SNSSetting.getSNSStatus(
							1, PostPositionActivity.this);
	                if (facebookFlag) {
	                    mCheckBoxForFacebook
	                            .setBackgroundResource(R.drawable.post_position_checkbox_on);
	                } else {
	                    mCheckBoxForFacebook
	                            .setBackgroundResource(R.drawable.post_position_checkbox_off);
	                }
	                SNSSetting.setSNSStatus(1, facebookFlag, PostPositionActivity.this);
				}
            }

        });

        imagebtn_twitter = (ImageButton) findViewById(R.id.twiter_btn);
        // Same toggle as the Facebook icon, applied to the Twitter flag and checkbox.
        imagebtn_twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if(!getIsTwitterLinked()){
					showDialog(DIALOG_CONFIRM_ACCOUNT_SETTING);
				} else {
					boolean twitterFlag = !SNSSetting.getSNSStatus(
							2, PostPositionActivity.this);
	                if (twitterFlag) {
	                    mCheckBoxForTwitter
	                            .setBackgroundResource(R.drawable.post_position_checkbox_on);
	                } else {
	                    mCheckBoxForTwitter
	                            .setBackgroundResource(R.drawable.post_position_checkbox_off);
	                }
	                SNSSetting.setSNSStatus(2, twitterFlag, PostPositionActivity.this);
				}
            }

        });

        Button okBtn = (Button) findViewById(R.id.ok_button);
        // OK decides which services to post to, checks the network, shows a cancelable progress
        // dialog and hands the posting to a new thread.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cleared so that a cancel from an earlier attempt cannot hide this attempt's
                // Facebook error dialog.
                mIsFacebookCancelled = false;
                //  facebookポスト
                isFaceBookPost = false;
                boolean isfacebookPost = SNSSetting.getSNSStatus(
                        1, PostPositionActivity.this);

                // A service is posted only when it is linked and its flag is on; for example, a
                // checked but unlinked Facebook gives false.
                if (getIsFacebookLinked() && isfacebookPost) {
                    isFaceBookPost = true;
                }

                // twitterポスト
                isTwitterPost = false;
                boolean isTwitterPout = SNSSetting.getSNSStatus(
                        2, PostPositionActivity.this);

                if (getIsTwitterLinked() && isTwitterPout) {
                    isTwitterPost = true;
                }

                // With nothing selected the press does nothing and shows no dialog.
                if (!(isTwitterPost || isFaceBookPost)) {
                    return;
                }

                if (!SNSSetting.isNetworkAvailable(PostPositionActivity.this)) {
                    showDialog(DIALOG_CONFIRM_NETWORK_ERR);
                    return;
                }

                // Cancelling asks SNSSetting to cancel the Twitter post and marks Facebook as
                // cancelled. It does not stop the thread.
                dialog = ProgressDialog.show(PostPositionActivity.this, "", getString(R.string.STR_01_01_13_ID_17), false, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                SNSSetting.cancelTwitter();
                                mIsFacebookCancelled = true;
                            }
                        });

                new Thread() {
                    @Override
                    public void run() {
                        String title = null;
                        String text = null;
                        // prepare() gives this thread a Looper. Any Looper left waiting from an
                        // earlier press is quit before this one is stored, so at most one post
                        // thread keeps waiting.
                        Looper.prepare();
                        quitPostLooper();
                        mPostLooper = Looper.myLooper();

                        // Errors are reset here, but the finish flags are reset only inside
                        // dismissDialog().
                        FaceBookError = 0;
                        TwitterError = 0;
                        if (isFaceBookPost) {
                            // Locale.toString gives forms such as "ja_JP", which is compared
                            // without regard to case below.
                            String language = Locale.getDefault().toString();
                            // Fills mGoogleLinkURL, which serves as both the shared URL and part
                            // of the description.
                            getLink(mlat, mlon);
                            // DOP builds use their own title and the bare link. Other builds add
                            // an extra line below the link only for the ja_JP locale.
                            if (AppRadiaoLauncherApp.isDOP()) {
                                title = getString(R.string.STR_01_01_13_ID_19_01);
                                text = mGoogleLinkURL;
                            } else {
                                if (language.equalsIgnoreCase("ja_JP")) {
                                    String extend = getString(R.string.STR_01_01_13_ID_19_02);
                                    title = getString(R.string.STR_01_01_13_ID_19);
                                    text = mGoogleLinkURL + "\n" + extend;
                                } else {
                                    title = getString(R.string.STR_01_01_13_ID_19);
                                    text = mGoogleLinkURL;
                                }
                            }
                            // This either starts an asynchronous share whose callback finishes the
                            // work, or records a Facebook error and quits the Looper at once.
                            postStatusUpdate(title, text, mGoogleLinkURL);
                        }

                        if (isTwitterPost) {
                            // Runs synchronously on this thread; the returned code is 0 on
                            // success.
                            TwitterError = SNSSetting.postTwitter(mlat, mlon, PostPositionActivity.this);
                            isTwitterMessageFinish = true;
                        }

                        // When both services are selected and the share has not reported back yet,
                        // this call changes nothing; the share callback calls dismissDialog()
                        // again later.
                        dismissDialog();
                        // loop() does not return until this thread's looper is quit, so the thread
                        // stays alive until the Facebook post reports back.
                        if (isFaceBookPost) {
                            Looper.loop();
                        }

                    }
                }.start();

            }
        });

        // On map devices the address lookup runs in the background; the progress shown here is
        // closed by that runnable.
        if (getIsOverSeasDevice()) {
            if (ProgressListener == null) {
                ProgressListener = new ProgressListener();
            }

            if (SNSSetting.isNetworkAvailable(this)) {
                // Progress is shown only with a network, but the lookup thread starts either way.
                TwitterLogin.showProgress(this, getString(R.string.STR_01_01_11_ID_18),
                        ProgressListener);
            }

            // Reset before the thread starts so an earlier cancel does not end the new lookup at
            // once.
            isSNSCancel = false;
            // start thread to get the address
            new Thread(getSNSAddressName).start();
        }
    }

    // 投稿処理
    private void postStatusUpdate(String postTitle, String Text, String link) {
        // The text goes into the description and the link is parsed as the content URL of the
        // shared item.
        final Profile profile = Profile.getCurrentProfile();

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(postTitle)
                .setContentDescription(Text)
                .setContentUrl(Uri.parse(link))
                .build();

        // The share is issued only with a current profile and publish permission. Otherwise
        // nothing is sent and the Facebook post is recorded as finished with an error.
        if ((profile != null) && SNSSetting.hasPublishPermission()) {
            ShareApi.share(content, shareCallback);
        } else {
            FaceBookError = 1;
            isFacebookMessageFinish = true;
            quitPostLooper();
        }
    }

    /**
     * Copies the volatile field into a local so the null check and quit() act on the same Looper
     * even if the post thread stores a new one meanwhile.
     */
    private void quitPostLooper() {
        Looper looper = mPostLooper;
        if (looper != null) {
            looper.quit();
        }
    }

    /**
     * Every outcome quits the post Looper first, so the waiting post thread returns from loop()
     * and ends.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            // A cancelled share only releases the thread; no finish flag, error code or dialog
            // changes here.
            quitPostLooper();
        }

        @Override
        public void onError(FacebookException error) {
            quitPostLooper();
            // A failure that follows a user cancel of the progress dialog is dropped without a
            // dialog.
            if (mIsFacebookCancelled) {
                return;
            }

            // The flag and error must be set before dismissDialog(), which reads them to decide
            // whether to close.
            isFacebookMessageFinish = true;
            FaceBookError = 1;
            dismissDialog();
            showDialogOnUiThread(PostPositionActivity.DIALOG_CONFIRM_FACEBOOK_POSTERR);
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            // Sets success state before dismissDialog(), which may then show the toast and finish
            // the activity.
            quitPostLooper();
            isFacebookMessageFinish = true;
            FaceBookError = 0;
            dismissDialog();
        }
    };

    /**
     * Retries reverse geocoding until the result is anything other than "". The count is checked
     * after each failure, so counts 0 to 6 give at most seven calls before the fallback string. A
     * cancel ends the loop with "" instead.
     */
    Runnable getSNSAddressName = new Runnable() {

        @Override
        public void run() {
            String addressName = "";
            int count = 0;
            while (!isSNSCancel) {
                addressName = getLocationAddress(mlat, mlon);

                if (!"".equals(addressName)) {
                    break;
                }

                if (count > 5) {
                    addressName = getString(R.string.STR_01_01_13_ID_03);
                    break;
                }

                count++;
            }

            // Written on this worker thread and read on the UI thread by the runnable below.
            mLocationName = addressName;
            ExtScreenHelper.ExtLog_Debug("getSNSAddressName addressName:" + addressName);
            // Closes the progress opened in onCreate, whether or not a name was found.
            TwitterLogin.closeProgress();

            // change the TextView which show the address name
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					// Only map devices show the label. An empty name, as after a cancel, leaves
					// the earlier text but still makes it visible.
					if (getIsOverSeasDevice()) {
	                    if ((mLocationName != null) && !"".equals(mLocationName)) {
	                        mPostLocation.setText(mLocationName);
	                    }
	                    mPostLocation.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    /*
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Full screen follows the current Advanced App Mode state on every resume.
        super.onResume();

        if (SDKStateManager.pIsAdvancedAppMode()) {
			/*Advanced App Modeの場合は、フルスクリーンにする。*/
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private String getLocationAddress(double lat, double lon) {
        String addressName = "";
        Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());

        try {
            List<Address> list = geoCoder.getFromLocation(lat, lon, 1);
            if (list != null && list.size() != 0) {
                Address address = list.get(0);
                if (address.getMaxAddressLineIndex() >= 2) {
                    addressName = address.getAddressLine(1) + address.getAddressLine(2);
                } else {
                    addressName = address.getAddressLine(1);
                }
            } else {
                addressName = getString(R.string.STR_01_03_01_ID_99);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return addressName;
    }

    /**
     * Only cancellations of type 1 stop the address lookup; other types are ignored.
     */
    class ProgressListener implements TwitterLogin.ProgressListener {
        @Override
        public void onProgressCancel(int type) {
            if (1 == type) {
                isSNSCancel = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closing the progress and quitting the Looper means neither a shown progress nor a
        // waiting post thread outlives the activity.
        super.onDestroy();
        ((AppRadiaoLauncherApp) getApplicationContext()).remove(this);
        TwitterLogin.closeProgress();
        quitPostLooper();
    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * @see com.google.android.maps.MapActivity#isRouteDisplayed()
     */
    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this; no route is drawn on this map.
        return false;
    }

    /**
     * Posts through mHandler, which was created on the UI thread in onCreate, so the post thread
     * and callbacks can call this.
     */
    public void showToast(final String msg) {
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(PostPositionActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The post's thread quits its looper when it is done, so its error dialogs are shown from the UI thread. */
    private void showDialogOnUiThread(final int id) {
        mHandler.post(new Runnable() {
            public void run() {
                showDialog(id);
            }
        });
    }


    /**
     * Activity calls this the first time showDialog is used with an id and reuses the dialog after
     * that.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return createConfirmDialog(id);
    }

    /**
     * From API P the builder uses the app's dialog theme. Each known id sets a title, icon,
     * message and one button. An unknown id gives an empty dialog.
     */
    protected Dialog createConfirmDialog(final int id) {
        AlertDialog.Builder b;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			b = new AlertDialog.Builder(
					this, R.style.AlertDialogTheme);
		} else {
			b = new AlertDialog.Builder(this);
		}

        switch (id) {
            // Shown when an unlinked service is chosen; its button opens the SNSSetting screen so
            // the account can be linked.
            case DIALOG_CONFIRM_ACCOUNT_SETTING:
                b.setTitle(R.string.STR_01_01_13_ID_05);
                b.setIcon(R.drawable.message_icon_check);
                b.setMessage(R.string.STR_01_01_13_ID_06);
                b.setPositiveButton(R.string.STR_01_01_13_ID_07,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(new Intent(PostPositionActivity.this, SNSSetting.class));
                            }
                        });
                break;
            // Shown from onError through showDialogOnUiThread; the button only closes it.
            case DIALOG_CONFIRM_FACEBOOK_POSTERR:
                b.setTitle(R.string.STR_01_01_13_ID_14);
                b.setIcon(R.drawable.message_icon_check);
                b.setMessage(R.string.STR_01_01_13_ID_15);
                b.setPositiveButton(R.string.STR_01_01_13_ID_16,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;

            // Shown by dismissDialog() when the Twitter error code is nonzero and the activity is
            // not finishing.
            case DIALOG_CONFIRM_TWITTER_POSTERR:
                b.setTitle(R.string.STR_01_01_13_ID_11);
                b.setIcon(R.drawable.message_icon_check);
                b.setMessage(R.string.STR_01_01_13_ID_12);
                b.setPositiveButton(R.string.STR_01_01_13_ID_13,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            // Shown by the OK button when SNSSetting reports no network; nothing is posted.
            case DIALOG_CONFIRM_NETWORK_ERR:
                b.setTitle(R.string.STR_01_01_13_ID_08);
                b.setIcon(R.drawable.message_icon_check);
                b.setMessage(R.string.STR_01_01_13_ID_09);
                b.setPositiveButton(R.string.STR_01_01_13_ID_10,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;
        }

        return b.create();
    }

    private void getLink(double lat, double lon) {
        // The doubles are joined with Double.toString, so 35.0 and 139.5 give "35.0,139.5", and
        // very small values such as 0.0001 appear as "1.0E-4".
        mGoogleLinkURL = "http://maps.google.com/maps?q=" + lat + "," + lon;
    }

    // 画面を閉じる
    public void dismissDialog() {
        // With both services selected, nothing happens until both finish flags are true. The
        // Facebook error dialog comes from onError, not from here.
        if (isFaceBookPost && isTwitterPost) {
            if (isFacebookMessageFinish && isTwitterMessageFinish) {
                dialog.dismiss();
                // Finish flags are cleared once handled so the next OK press starts with both
                // unfinished.
                if (isFacebookMessageFinish) {
                    isFacebookMessageFinish = false;
                }

                // 投稿失敗の場合
                if (0 != TwitterError && !isFinishing()) {
                    showDialogOnUiThread(DIALOG_CONFIRM_TWITTER_POSTERR);
                }

                if (isTwitterMessageFinish) {
                    isTwitterMessageFinish = false;
                }

                // 投稿成功の場合
                if (0 == FaceBookError && 0 == TwitterError) {
                    showToast(getResources().getString(R.string.STR_01_01_13_ID_18));
                    PostPositionActivity.this.finish();
                }
            }

        } else if (!isFaceBookPost && isTwitterPost) {
            // With Twitter alone, the Twitter result decides: toast and finish on 0, otherwise the
            // error dialog unless the activity is finishing.
            if (isTwitterMessageFinish) {
                dialog.dismiss();
                // 投稿成功の場合
                if (0 == TwitterError) {
                    showToast(getResources().getString(R.string.STR_01_01_13_ID_18));
                    PostPositionActivity.this.finish();
                } else {
                    if(!isFinishing()){
                        showDialogOnUiThread(DIALOG_CONFIRM_TWITTER_POSTERR);
                    }
                }

                if (isTwitterMessageFinish) {
                    isTwitterMessageFinish = false;
                }
            }
        } else if (isFaceBookPost && !isTwitterPost) {
            // With Facebook alone, success shows a toast and finishes. A missing publish
            // permission also finishes, with no dialog, as when postStatusUpdate found no
            // permission.
            if (isFacebookMessageFinish) {
                dialog.dismiss();
                if (isFacebookMessageFinish) {
                    isFacebookMessageFinish = false;
                }

                // 投稿成功の場合
                if (0 == FaceBookError) {
                    showToast(getResources().getString(R.string.STR_01_01_13_ID_18));
                    PostPositionActivity.this.finish();
                }

                if (!SNSSetting.hasPublishPermission()) {
                    PostPositionActivity.this.finish();
                }
            }
        } else {
            // With neither service selected the progress dialog is only closed.
            dialog.dismiss();
        }
    }

    /**
     * A Facebook account counts as linked exactly when publish permission is held.
     */
    public boolean getIsFacebookLinked() {
        return SNSSetting.hasPublishPermission();
    }

    /**
     * Twitter linkage comes from TwitterLogin's state for this context.
     */
    public boolean getIsTwitterLinked() {
        return TwitterLogin.isTwitterOn(this);
    }

    /**
     * True when FunctionSupport.pIsSNSPostMap() is false; true turns on the map, the address label
     * and the address lookup.
     */
    public boolean getIsOverSeasDevice() {
        return !FunctionSupport.pIsSNSPostMap();
    }
}
