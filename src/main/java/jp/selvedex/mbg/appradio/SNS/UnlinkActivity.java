/*
 * Shows the Facebook or Twitter account that is currently linked, chosen by an int extra, and lets
 * the user unlink it after a confirmation dialog. onCreate picks a layout by screen resolution and
 * fills the account label, either from the intent or by looking up the current profile or user. It
 * also wires the unlink button to showDialog, and onCreateDialog builds the confirmation. For
 * Facebook, confirming calls processUnlink, which shows a spinner and logs out through
 * LoginManager; the ProfileTracker created in onCreate then sees the profile change, dismisses the
 * spinner and finishes. For Twitter, confirming logs out through SNSSetting and finishes at once.
 * The activity registers itself with the application object on create and removes itself on
 * destroy.
 */
package jp.selvedex.mbg.appradio.SNS;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.SNS.Twitter.TwitterLogin;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import twitter4j.User;

public class UnlinkActivity extends Activity {

	// Constants
	public static final String USER_NAME  = "jp.selvedex.mbg.appradio.SNS.user_name";
	/**
	 * Extra key for the SNS kind. If the extra is missing, getInt yields 0, which is
	 * SNS_KIND_NONE, so neither branch in onCreate runs and the label and button are left as the
	 * layout defines them.
	 */
	public static final String SNS_KIND  = "jp.selvedex.mbg.appradio.SNS.sns_kind";
	public static final int SNS_KIND_NONE = 0;
	public static final int SNS_KIND_FACEBOOK = 1;
	public static final int SNS_KIND_TWITTER = 2;
	/**
	 * Id passed to showDialog; createConfirmDialog adds a title, message and buttons only for this
	 * id.
	 */
	public static final int DIALOG_CONFIRM_UNLINK = 0;

	// members
	private TextView mTextAccount = null;
	private TextView mTitleText = null;
	private Handler mHandler = null;
	private Button mUnlinkButton = null;
	/**
	 * Read once in onCreate, then checked again by the dialog builder and the positive button to
	 * pick the Facebook or Twitter path.
	 */
	private int mSnskind = SNS_KIND_NONE;
	private String mUnlinkText = null;
	/**
	 * Shared by the name lookup in onCreate, by processUnlink and by the profile tracker, which
	 * dismisses whichever instance is current.
	 */
	private ProgressDialog mSpinner;
	private ProfileTracker profileTracker;
	/**
	 * Set to true by the spinner's cancel listener and reset to false before a new name request.
	 */
	private boolean mIsFacebookRequestNameCancelled = false;
	/**
	 * Set to true when the logout spinner is cancelled and reset at the start of each
	 * processUnlink call.
	 */
	private boolean mIsFacebookRequestLogoutCancelled = false;
	
	SNSGetNameProgressListener snsGetNameProgressListener;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Layout chosen by screen resolution
		switch(ScreenInfo.SCREEN_RESOULUTION) {
			case 0:
				setContentView (R.layout.unlink800);
				break;
			case 1:
				setContentView (R.layout.unlink);
				break;
			case 2:
				setContentView (R.layout.unlink960);
				break;
			case 3:
				setContentView (R.layout.unlink1280);
				break;
			case 4:
				setContentView (R.layout.unlink1184);
				break;
			case 5:
				setContentView (R.layout.unlink1920);
				break;
			case 6:
				setContentView (R.layout.unlink1794);
				break;
			default:
				setContentView (R.layout.unlink2560);
				break;
		}
				
		//ADD STRAED ACTIVITY LIST
		((AppRadiaoLauncherApp) this.getApplicationContext()).add(this);
		
		Intent elements = getIntent();
		
		Bundle bundle = null;

		if (elements != null) {
			bundle = elements.getExtras();
		}

		String accountName = null;

		if (bundle != null) {
			accountName = bundle.getString(UnlinkActivity.USER_NAME);
			mSnskind = bundle.getInt(UnlinkActivity.SNS_KIND);
		}
		
		// TopBar TitleText setting
		mTitleText = (TextView) findViewById(R.id.title_text);

		// LinkedTo_text
		mUnlinkText = getResources().getString(R.string.STR_01_01_12_ID_03);
		mTextAccount = (TextView) findViewById(R.id.linkedto);
		String defaultAccountName = getResources().getString(R.string.sns_accountname);
		
		if (mSnskind == UnlinkActivity.SNS_KIND_FACEBOOK) {
			
			mSpinner=new ProgressDialog(this);
			
			// AccountName setting
			if (accountName != null && !accountName.equals("")) {
				mTextAccount.setText(mUnlinkText + " " + accountName);
		
			} else {
				
				mIsFacebookRequestNameCancelled = false;
				mTextAccount.setText(mUnlinkText + " " + defaultAccountName);
				mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
				String message = getString(R.string.STR_01_01_11_ID_18);
				mSpinner.setMessage(message);
				mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						mIsFacebookRequestNameCancelled = true;
						
					}				
				});
				mSpinner.show();

				Profile profile = Profile.getCurrentProfile();
				if (profile != null) {
					mTextAccount.setText(mUnlinkText + " " + profile.getFirstName());
				}
				// Profile.getCurrentProfile returns cached state synchronously, so the spinner is
				// dismissed before onCreate returns.
				mSpinner.dismiss();
			}

			mHandler = new Handler();

			// UnlinkButton
			mUnlinkButton = (Button) findViewById(R.id.unlink_button);
			mUnlinkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					showDialog(UnlinkActivity.DIALOG_CONFIRM_UNLINK);
					
				}
			});

			setTitle(R.string.STR_01_01_12_ID_01);
			mTitleText.setText(R.string.STR_01_01_12_ID_01);

		} else if (mSnskind == UnlinkActivity.SNS_KIND_TWITTER) {
	
			mTextAccount.setText(mUnlinkText + " " + defaultAccountName);
		    if (snsGetNameProgressListener == null ) {
		    	snsGetNameProgressListener = new SNSGetNameProgressListener();
		    }
	    
			TwitterLogin.showProgress(UnlinkActivity.this, 
					                  getResources().getString(R.string.STR_01_01_11_ID_18), 
					                  snsGetNameProgressListener );
			// getLoginUser runs on a separate thread, and Looper.prepare gives that thread a
			// looper. The result is posted back with runOnUiThread because views may only be
			// changed on the UI thread. A null user leaves the placeholder in place.
			new Thread() {
				@Override 
				public void run() {
					Looper.prepare();
					final User twitterUser = TwitterLogin.getLoginUser(UnlinkActivity.this);
					// Closes the progress opened above whether or not a user was found.
					TwitterLogin.closeProgress();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (twitterUser != null) {
								mTextAccount.setText(mUnlinkText + " " + twitterUser.getName());
							}
						}
					});
				}
			}.start();
	
			// UnlinkButton
			mUnlinkButton = (Button) findViewById(R.id.unlink_button);
			mUnlinkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					showDialog(UnlinkActivity.DIALOG_CONFIRM_UNLINK);
				}
			});

			setTitle(R.string.STR_01_01_12_ID_02);
			mTitleText.setText(R.string.STR_01_01_12_ID_02);
		}
		// Created for every SNS kind. Any profile change ends the activity, and for Facebook the
		// change caused by logOut is the signal that unlinking is complete.
		profileTracker = new ProfileTracker() {
			
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
				if(mSpinner != null && mSpinner.isShowing()) {
					mSpinner.dismiss();
				}									
				finish();
			}
		};
	}

	/**
	 * The cancel callback is empty, so cancelling the Twitter progress does not stop the lookup
	 * thread.
	 */
	class SNSGetNameProgressListener implements TwitterLogin.ProgressListener {
		@Override
		public void onProgressCancel(int requestId) {
					
		}		
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Display Dialog
		return (createConfirmDialog(id));
	}

	/**
	 * A new builder is made on every call, themed with AlertDialogTheme on Android P and later.
	 * For an id other than DIALOG_CONFIRM_UNLINK it returns a dialog with no content.
	 */
	protected Dialog createConfirmDialog(int id) {
		// Build Dialog
		AlertDialog.Builder dialogBuilder;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        } else {
            dialogBuilder = new AlertDialog.Builder(this);
        }

		switch (id) {
		case DIALOG_CONFIRM_UNLINK:
			dialogBuilder.setTitle(R.string.STR_01_01_12_ID_05);
			dialogBuilder.setIcon(R.drawable.message_icon_check);
			
			if (mSnskind == UnlinkActivity.SNS_KIND_FACEBOOK) {
				dialogBuilder.setMessage(R.string.STR_01_01_12_ID_06);
				
			} else if (mSnskind == UnlinkActivity.SNS_KIND_TWITTER) {
				dialogBuilder.setMessage(R.string.STR_01_01_12_ID_07);
			}

			dialogBuilder.setPositiveButton(R.string.STR_01_01_12_ID_08,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Facebook finishes later, through the profile tracker. Twitter
							// finishes right after the logout call returns.
							if (mSnskind == UnlinkActivity.SNS_KIND_FACEBOOK) {
								
								processUnlink();
														
							} else if (mSnskind == UnlinkActivity.SNS_KIND_TWITTER) {

								SNSSetting.logouTwitter(getApplicationContext());
								finish();

							}

							dialog.dismiss();
						}
					});

													
			dialogBuilder.setNegativeButton(R.string.STR_01_01_12_ID_09,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;

		default:
			break;
		}

		return dialogBuilder.create();
	}

	
	/**
	 * Skipped while the activity is finishing, so no spinner is attached to a closing window. A
	 * spinner that is still showing is dismissed and replaced by a new one.
	 */
	public void processUnlink(){

		if(!isFinishing()) {
			
			mIsFacebookRequestLogoutCancelled = false;
			
			if(mSpinner != null && mSpinner.isShowing()) {
				mSpinner.dismiss();
				mSpinner = null;
			}
			
			mSpinner = new ProgressDialog(UnlinkActivity.this);
		
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			String message = getString(R.string.STR_01_01_11_ID_18);
			mSpinner.setMessage(message);
			mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener(){
				
				@Override
				public void onCancel(DialogInterface dialog) {
					
					if(mSpinner != null && mSpinner.isShowing()) {
						mSpinner.dismiss();	
					}				
					mIsFacebookRequestLogoutCancelled = true;
				}				
			});
			mSpinner.show();
			
			// Logging out clears the current profile. This fires onCurrentProfileChanged, which
			// dismisses this spinner and finishes the activity.
			LoginManager.getInstance().logOut();
		}
	}
	
	@Override 
	protected void onDestroy(){
		super.onDestroy();
		// Stops the tracker so that profile changes after destroy no longer call finish on this
		// instance.
		profileTracker.stopTracking();
		//REMOVE STRAED ACTIVITY LIST
		((AppRadiaoLauncherApp) this.getApplicationContext()).remove(this);
	}


	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Do nothing

		return false;
	}
	
}
