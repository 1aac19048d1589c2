package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.SNS.SNSSetting;
import jp.selvedex.mbg.appradio.SNS.Twitter.TwitterLogin;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class MainActivity extends BaseActivity
{
    private ScrollLayoutlauncher        scrollLayout;

    private PageIndicatorView           mPageView;
    public static boolean               mIsParking = true;
    private int                         mAddFlag;
    private String                      mWeekDayString;
    private int                         mCalenderDate;
    private TextView                    UninstallAppNoText;
    private ImageView                   UpdateMarkForUninstallApp;
    private String[]                    appsNames;
    private SharedPreferences           setting;
    private static ApplicationInfomation appInfo = ApplicationInfomation.access();

    private static AppHistoryUtils mAppHistoryUtils;

    private ImageButton                 mHistoryButton;
    private ImageView                   mHistoryButtonMask;
    private boolean                     mIsHistoryButtonClicked;
    private ArrayList<String>           mAppHistoryNameList;
    private FavouriteRelativeLayout     mFavAppIconArea;
    private TextView                    mFavouriteIconUpdateNumber;
    private ImageView                   mFavouriteIconUpdateMark;

    private boolean isShowVkCaution;
    /**
     * 区域切换提示dialog show标识.
     */
    private boolean isShowRegion;
    /**
     * Whether the launched-through dialog is showing.
     */
    private boolean isShowLauncherThrough;
    private boolean isShowVkChangeCaution;
    /**
     * Region seen at the last resume, to tell whether it changed.
     */
    private String mLastRegion;

    /**
     * Set when the region changed since the last resume.
     */
    private boolean mIsRegionChange;
    private static MainActivity mMainActivity;

    /**
     * Lock to control rapid clicks
     */
    private boolean mIsBtnClicked;

    Handler mHandlerCheck;

    /******************************SNS related******************************/
    public void twitterLocalize(){
        ExtScreenHelper.ExtLog_Debug("MainActivity_twitterLocalize_in ");
        Locale curLocal = Locale.getDefault();

        // Only a locale string of exactly ja_JP, in any case, counts as Japanese. For example,
        // plain "ja" does not. Moving between Japanese and any other locale clears the stored
        // Twitter info before the new state is saved.
        if(curLocal.toString().equalsIgnoreCase("ja_JP")){

            if(!TwitterLogin.isJapanLocal(MainActivity.this)){

                SNSSetting.clearTwitterInfo(MainActivity.this);

            }
            TwitterLogin.setJapanLocal(MainActivity.this, true);


        }else{

            if(TwitterLogin.isJapanLocal(MainActivity.this)){

                SNSSetting.clearTwitterInfo(MainActivity.this);
            }
            TwitterLogin.setJapanLocal(MainActivity.this, false);

        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_twitterLocalize_out ");
    }

    /********************************System related******************************/
    @Override
    protected void onResume() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_onResume_in ");
        mMainActivity = this;
        mIsBtnClicked = false;
        mIsHistoryButtonClicked = false;
        mIsMainActivityFront = true;
        super.onResume();
        twitterLocalize();
        // TopIsMain is set to true on every resume. apply() writes it in the background, so a
        // reader in the same process already sees the new value.
        SharedPreferences mShared = getSharedPreferences("MainActivity.TopIsMain", 0);
        SharedPreferences.Editor mEditor = mShared.edit();
        mEditor.putBoolean("TopIsMain", true);
        mEditor.apply();
        // mIsParking is the inverse of pIsDriveStopping(). When it is false, dialogs 2 and 7 are
        // removed, so a later showDialog builds them again through onCreateDialog instead of
        // reusing the cached instance.
        mIsParking=SDKStateManager.pIsDriveStopping()==false;
        if (!mIsParking) {
            removeDialog(2);
            removeDialog(7);
        }
        // Both views are made visible before the possible hand-off, so they are visible on every
        // resume.
        scrollLayout.setVisibility(View.VISIBLE);
        mPageView.setVisibility(View.VISIBLE);
        //Skip launcher main page if current mode is not launcher mode
        if(!getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)
                && !App_Debug_MainMenu.isToLauncherHome()
                && !SDKStateManager.pIsAdvancedAppMode()){
            Intent intent = new Intent();
            intent.setClass(this, GateWayConnect.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            return;
        }

        // ADDFLAG is rewritten on every resume with the current count of appsNames.
        mAddFlag = appsNames.length;
        // The preferences object is fetched once and kept for later resumes.
        if(setting == null) {
            setting = getSharedPreferences("setting_infos", 0);
        }
        setting.edit().putInt("ADDFLAG", mAddFlag).apply();

        // Update list of newly installed apps
        if (UninstallAppNoText != null) {
            // A count of zero hides both the number and its mark, so no "0" badge is ever shown.
            if(appInfo.getAppsCount(this) == 0){
                UninstallAppNoText.setVisibility(View.GONE);
                UpdateMarkForUninstallApp.setVisibility(View.GONE);
            }else{
                UninstallAppNoText.setText(String.valueOf(appInfo.getAppsCount(this)));
                UninstallAppNoText.setVisibility(View.VISIBLE);
                UpdateMarkForUninstallApp.setVisibility(View.VISIBLE);
            }
        }

        // Update apps number in Favourite fragment
        if (mFavouriteIconUpdateNumber != null) {
            if(appInfo.getAppsCount(this) == 0){
                mFavouriteIconUpdateNumber.setVisibility(View.GONE);
                mFavouriteIconUpdateMark.setVisibility(View.GONE);
            }else{
                mFavouriteIconUpdateNumber.setText(
                        String.valueOf(appInfo.getAppsCount(this)));
                mFavouriteIconUpdateNumber.setVisibility(View.VISIBLE);
                mFavouriteIconUpdateMark.setVisibility(View.VISIBLE);
            }
        }

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.getTime();
        // Day of the month, compared with mCalenderDate. A change of month that keeps the same day
        // number is still caught by the weekday string.
        int i = mCalendar.get(Calendar.DATE);
        String mDateString = DateUtils.formatDateRange(this,mCalendar.getTimeInMillis(),
                mCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY);
        boolean isRegionChange = false;

        // On the first resume mLastRegion is still null, so that resume never counts as a region
        // change. mIsRegionChange is only ever set to true here, while isRegionChange covers this
        // resume alone.
        if(mLastRegion != null && !mLastRegion.contentEquals(appInfo.getRegion())) {
            isRegionChange = true;
            mIsRegionChange = true;
        }
        mLastRegion = appInfo.getRegion();
        // Refresh when the date, weekday or region has changed
        if(!scrollLayout.getEditStatus()) {
            if( (i != mCalenderDate)
                    || (!mDateString.contentEquals(mWeekDayString))
                    || isRegionChange){
                mHandlerCheck.sendEmptyMessage(1);
            }
        }

        // The history is filtered before the name list is read, so the button state below reflects
        // only the entries that remain.
        filterHistoryAppChange();
        mAppHistoryUtils.filterUnavailableHistory();
        mAppHistoryNameList = mAppHistoryUtils.getHistoryNameList();

        // The button and its mask are enabled only for a non-null, non-empty list, and they always
        // change together.
        if(mAppHistoryNameList != null && mAppHistoryNameList.size() != 0) {
            mHistoryButton.setEnabled(true);
            mHistoryButtonMask.setEnabled(true);
        }
        else {
            mHistoryButton.setEnabled(false);
            mHistoryButtonMask.setEnabled(false);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_onResume_out ");
    }

    /**
     * check if SNS button is enabled
     * @return true if Twitter is on or publish permission is granted; otherwise, false.
     */
    public boolean isSNSButtonEnabled(){
        ExtScreenHelper.ExtLog_Debug("MainActivity_isSNSButtonEnabled_in ");
        boolean isSNSEnabled = false;

        // The publish permission sets the starting value, and Twitter being on overrides it to
        // true.
        isSNSEnabled = SNSSetting.hasPublishPermission();

          if(TwitterLogin.isTwitterOn(this)){
              {
            	  isSNSEnabled = true;
              }
          }

        ExtScreenHelper.ExtLog_Debug("MainActivity_isSNSButtonEnabled_out ");
        return isSNSEnabled;
    }

    /**********************************UI related***************************************/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		ExtScreenHelper.ExtLog_Debug("MainActivity_onKeyDown_in ");
		// Back is always consumed here, so super.onKeyDown never receives it.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
            if(scrollLayout.getEditStatus())
            {
	            /*
	             * In editing mode, key back restores the fav apps and, if a page was
	             * added to the scroll layout, removes it with removeViewAt().
	             * */
            	restoreFavAppName();
            	// -1 means no page was added. The bounds check keeps removeViewAt within the
            	// current children.
            	int i = mFavAppIconArea.getDestinationIndexForScroll();
            	if(i != -1 && i < scrollLayout.getChildCount()) {
    				//if view isn't clear, can't be removed.
					scrollLayout.getChildAt(i).clearAnimation();
            		scrollLayout.removeViewAt(i);
            	}
            	restoreScrollAppOrder();
				onCancelEidt();
				onFavAreaEditEnd();
            }
            else
            {
            	showDialog(0);
            }
		 	return true;
		}
		// Menu opens the done window only in edit mode and only when no drag is running. Either
		// way, the key still goes on to super.
		if(keyCode==KeyEvent.KEYCODE_MENU){
            if(scrollLayout.getEditStatus()) {
            	if(!scrollLayout.isOnDrag()){
            		initDoneWindow();

            	}
            } else {
                initMenuWindow();
            }
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_onKeyDown_out ");
        return super.onKeyDown(keyCode, event);
    }

    /**==================================================================================
     * Create the confirm dialog.
     * =================================================================================*/
    @Override
    protected Dialog onCreateDialog(int id) {
       ExtScreenHelper.ExtLog_Debug("MainActivity_onCreateDialog_in ");

       Dialog dialog = null;
       switch(id) {
           case 0:
                dialog = createConfirmDialog(0);
               break;
           case 4:
                dialog = createConfirmDialog(4);
               dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
               {

                   @Override
                   public void onDismiss(DialogInterface dialog) {
                       isShowVkCaution = false;
                   }
               });
               dialog.setOnShowListener(new DialogInterface.OnShowListener()
               {
                   @Override
                   public void onShow(DialogInterface arg0) {
                       isShowVkCaution = true;
                   }

               });
               // Cancelling dialog 4 starts a chain in which each cancel may show the next dialog.
               // Dialog 5 comes first when needed, then 13 on API 21 and later when usage stats
               // are not allowed and the option is set. After that comes 3 or 12. In FH device
               // mode, the region dialog 3 is never offered and only 12 can follow.
               dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    // This runs only on cancel. Closing the dialog another way fires onDismiss
                    // alone, and no follow-up dialog is shown.
                    if (isLinePopUpDialogNeedShow()) {
                        showDialog(5);
                    }
                    else if(Build.VERSION.SDK_INT > 20 &&
                            !FunctionSupport.isUsageStatsAllowed(MainActivity.this)
                            && FunctionSupport.isOption()){
                        showDialog(13);
                    }
                    else if (FunctionSupport.pIsFHDeviceMode()) {
                        if (isLaunchedThroughDialogNeedShow()) {
                            showDialog(12);
                        }
                    } else {
                      if (isConfirmRegionNeedShow()) {
                        showDialog(3);
                      } else if (isLaunchedThroughDialogNeedShow()) {
                        showDialog(12);
                      }
                    }
                  }
               });
               break;
           case 2:
                dialog = createConfirmDialog(2);
               break;
           case 3:
                dialog = createConfirmDialog(3);
               dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
               {
                   @Override
                   public void onDismiss(DialogInterface dialog) {
                       isShowRegion = false;
                   }
               });

               dialog.setOnShowListener(new DialogInterface.OnShowListener()
               {

                   @Override
                   public void onShow(DialogInterface dialog) {
                       isShowRegion = true;
                   }
               });
                  break;
           case 1:
                 dialog = createProgressDialog();
               break;

           case 10:
                dialog = createConfirmDialog(10);
               dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
               {

                   @Override
                   public void onCancel(DialogInterface dialog) {
                       // Cancelling releases the rapid-click lock, so the button that opened this
                       // dialog works again.
                       mIsBtnClicked = false;
                   }
               });
               break;
           case 11:
                dialog = createConfirmDialog(11);
               dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
               {

                   @Override
                   public void onCancel(DialogInterface dialog) {
                       mIsBtnClicked = false;
                   }
               });
               break;
           case 7:
                dialog = createConfirmDialog(7);
               break;

           case 6:
                dialog = createConfirmDialog(6);
               dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
               {

                   @Override
                   public void onDismiss(DialogInterface dialog) {
                       isShowVkChangeCaution = false;
                   }
               });
               dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                   @Override
                   public void onShow(DialogInterface dialog) {
                       isShowVkChangeCaution = true;
                   }

               });
               break;
           case 5:
              dialog = createConfirmDialog(5);
              // This is the same chain as after dialog 4, starting past dialog 5 so that dialog 5
              // cannot show again.
              dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    // If show phone device support dialog now, then don't show dialog LAUNCHER_ACTIVE and APP_CHANGE_CONFIRM
                    if(Build.VERSION.SDK_INT > 20 &&
                            !FunctionSupport.isUsageStatsAllowed(MainActivity.this)
                            && FunctionSupport.isOption()){
                        showDialog(13);
                    }
                    else if (FunctionSupport.pIsFHDeviceMode()) {
                        if (isLaunchedThroughDialogNeedShow()) {
                            showDialog(12);
                        }
                    } else {
                      if (isConfirmRegionNeedShow()) {
                        showDialog(3);
                      } else if (isLaunchedThroughDialogNeedShow()) {
                        showDialog(12);
                      }
                    }
                  }
              });
                 break;
           case 12:
               dialog = createConfirmDialog(12);
               dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
               {
                   @Override
                   public void onDismiss(DialogInterface dialog) {
                       isShowLauncherThrough = false;
                   }
               });

               dialog.setOnShowListener(new DialogInterface.OnShowListener()
               {

                   @Override
                   public void onShow(DialogInterface dialog) {
                       isShowLauncherThrough = true;
                   }
               });
               break;
           case 13:
               dialog = createConfirmDialog(13);
               // This is the last step of the chain. Only the region dialog or the
               // launched-through dialog can follow, and the FH device rule is the same as above.
               dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (FunctionSupport.pIsFHDeviceMode()) {
                        if (isLaunchedThroughDialogNeedShow()) {
                            showDialog(12);
                        }
                    } else {
                        if (isConfirmRegionNeedShow()) {
                            showDialog(3);
                        } else if (isLaunchedThroughDialogNeedShow()) {
                            showDialog(12);
                        }
                    }
                }
                });
             break;
           default:
               // Any other id gets a plain confirm dialog with no listeners.
               dialog = createConfirmDialog(id);
               break;
       }

       ExtScreenHelper.ExtLog_Debug("MainActivity_onCreateDialog_out ");

       return dialog;
    }

}
