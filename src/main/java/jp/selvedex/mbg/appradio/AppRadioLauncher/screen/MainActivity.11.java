package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.Filter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.SNS.Twitter.TwitterLogin;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class MainActivity extends BaseActivity {
    private static ApplicationInfomation appInfo = ApplicationInfomation.access();

    /**
     * Static and true by default, so parked behaviour applies until something sets it otherwise.
     */
    public static boolean mIsParking = true;
    private ArrayList<String> mFavouriteAppNameList;
    private FavouriteAppUtils mFavAppUtils;
    PopupWindow window;
    private ImageButton mHistoryButton;
    private ImageView mHistoryButtonMask;
    private ArrayList<String> mAppHistoryNameList;
    /**
     * Shared installed-app list; it stays null until filled, and both filter methods need it
     * filled.
     */
    public static List<Filter.PackageInfoWrap> mApks = null;
    private ImageView mMenubutton;
    LinearLayout linearLayout1;
    LinearLayout linearLayout2;
    private Button mBtDone;
    private View popView;
    private boolean popupFirst;
    private ScrollLayoutlauncher scrollLayout;

    /**
     * 提取用户选择收藏的App
     */
    public void filterFavouriteAppChange() {
    	ExtScreenHelper.ExtLog_Debug("MainActivity_filterFavouriteAppChange_in ");
        String appName = null;
        mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();
        // Deleting an entry shifts the later ones down by one, so the list is re-read, the bound j
        // is reset and i is stepped back to look at the same index again. For example, with [A, B,
        // C] and B not installed at i = 1, the list becomes [A, C], j becomes 2, i goes back to 0,
        // and the loop's i++ lands on C.
        for (int i = 0, j = mFavouriteAppNameList.size(); i < j; i++) {
            appName = mFavouriteAppNameList.get(i);
            // These five names are kept without an installed-package check, because no package in
            // mApks carries them as a package name.
            if (appName.equals("Compatible Apps") ||appName.equals("Photos")
                    || appName.equals("Maps") || appName.equals("Contacts")
                    || appName.equals("Calendar")) {
            	continue;
            }
            getPackageManager();
            boolean exist = false;
            // mApks must already be filled; a null list fails here. A name is kept only if it
            // matches a package name exactly.
            for (int k = 0, l = mApks.size(); k < l; k++) {
                Filter.PackageInfoWrap packageInfo2 = mApks.get(k);
                if (packageInfo2.packageInfo.packageName.equals(appName)) {
                    exist = true;
                    break;
                }
            }
            if (exist == false) {
                mFavAppUtils.deleteFavouriteItem(appName);
                mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();
                j = mFavouriteAppNameList.size();
                i--;
            }
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_filterFavouriteAppChange_out ");
        return;
    }

    public void flurrySubAppEvent(int position) {
    	ExtScreenHelper.ExtLog_Debug("MainActivity_flurrySubAppEvent_in ");
	        // Events are logged only in the AppRadio build with data upload on. The name at
	        // position is used as both the name and the ID, so position must be a valid index into
	        // appsNames.
	        if (AppRadiaoLauncherApp.isAppRadio() && mIsDataUploadOn) {
	            Map<String, String> appMap = new HashMap<String, String>();
	            appMap.put("Application_name", appsNames[position]);
	            appMap.put("Application_ID", appsNames[position]);
	            appMap.put("List_type", "List");
	            appMap.put("List_position", "" + position);
	            FlurryAgent.logEvent("App_launch", appMap);
	        }
	        ExtScreenHelper.ExtLog_Debug("MainActivity_flurrySubAppEvent_out ");

    }

    public void flurry3rdAppEvent(PackageInfo packageInfo, int position) {
    	ExtScreenHelper.ExtLog_Debug("MainActivity_flurry3rdAppEvent_in ");
        if (AppRadiaoLauncherApp.isAppRadio() && mIsDataUploadOn) {
            Map<String, String> appMap = new HashMap<String, String>();
            // The default name is looked up by package name, and the package name itself is sent
            // as the ID.
            String appXXX = appInfo.get3rdAppDefaultName(packageInfo.packageName);
            appMap.put("Application_name",  appXXX);
            appMap.put("Application_ID", packageInfo.packageName);
            appMap.put("List_type", "List");
            appMap.put("List_position", "" + position);
            FlurryAgent.logEvent("App_launch", appMap);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_flurry3rdAppEvent_out ");

    }


    public void flurrySubAppEventForFav(String appName, int position) {
    	ExtScreenHelper.ExtLog_Debug("MainActivity_flurrySubAppEventForFav_in ");
        if (AppRadiaoLauncherApp.isAppRadio() && mIsDataUploadOn) {
            Map<String, String> appMap = new HashMap<String, String>();
            appMap.put("Application_name", appName);
            appMap.put("Application_ID", appName);
            // Favourite launches are tagged "Favorite" in place of "List" so the two lists can be
            // told apart.
            appMap.put("List_type", "Favorite");
            appMap.put("List_position", "" + position);
            FlurryAgent.logEvent("App_launch", appMap);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_flurrySubAppEventForFav_out ");

    }
    
    public void flurry3rdAppEventForFav(String appName, int position) {
    	ExtScreenHelper.ExtLog_Debug("MainActivity_flurry3rdAppEventForFav_in ");
        if (AppRadiaoLauncherApp.isAppRadio() && mIsDataUploadOn) {
            Map<String, String> appMap = new HashMap<String, String>();
            // appName is a package name here; it is the ID, and its default name is the one
            // logged.
            String appXXX = appInfo.get3rdAppDefaultName(appName);
            appMap.put("Application_name", appXXX);
            appMap.put("Application_ID", appName);
            appMap.put("List_type", "Favorite");
            appMap.put("List_position", "" + position);
            FlurryAgent.logEvent("App_launch", appMap);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_flurry3rdAppEventForFav_out ");

    }

    private static AppHistoryUtils mAppHistoryUtils;

    private boolean mIsDataUploadOn;
    private boolean misCancel = false;
    private String[] appsNames;

    private boolean isLinePopUpDialogNeedShow() {
    	ExtScreenHelper.ExtLog_Debug("MainActivity_isLinePopUpDialogNeedShow_in ");
		boolean bLinePopUpDialog = false;
        SharedPreferences settingInfos = getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
        bLinePopUpDialog = settingInfos.getBoolean("LINE_POP_UP", false);
			// The stored flag is inverted, so the dialog shows until LINE_POP_UP is saved as true.
			// With no value saved, the default false means it shows.
			bLinePopUpDialog = !bLinePopUpDialog;
		return bLinePopUpDialog;
	}

	// isVKCautionDialogNeedShow,the dialog will show if currently IME is not in the atok list.
	  private boolean isVKCautionDialogNeedShow() {
		  ExtScreenHelper.ExtLog_Debug("MainActivity_isVKCautionDialogNeedShow_in ");
		  // The keyboard caution is never shown in third-party builds. Matching uses contains, so
		  // any input method id that holds one of these package names counts as supported.
		  if(getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) == false ){
			// Overseas builds accept only the car keyboard; other builds also accept the listed
			// ATOK services.
			if (getApplicationContext().getResources().getBoolean(R.bool.isForOverseaRelease)) {
				String defaultInputMethod = Settings.Secure.getString(this
						.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
				if (defaultInputMethod.contains("jp.selvedex.mbg.appradio.carkeyboard")){
				} else {
					SharedPreferences vkCaution = getSharedPreferences("jp.selvedex.mbg.appradio.AppRadioLauncher.screen.vkcaution",
							Context.MODE_PRIVATE);
					// The caution shows only while "vkcautionshow" is still true; it defaults to
					// true when unset.
					boolean vkCautionShow = vkCaution.getBoolean("vkcautionshow", true);
					if (vkCautionShow) {
						return true;
					}
				}
			} else {
		  String defaultInputMethod = Settings.Secure.getString(this
				  .getContentResolver(),
				  android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
		  if (defaultInputMethod.contains("jp.selvedex.linkwithkeyboard.pb.atok")||
				  defaultInputMethod.contains("jp.selvedex.mbg.appradio.carkeyboard")||
                  checkATOKList(defaultInputMethod,"com.justsystems.atokmobile.service") ||
                  checkATOKList(defaultInputMethod,"com.justsystems.atokmobile.tv.service") ||
                  checkATOKList(defaultInputMethod,"com.justsystems.atokmobile.pv.service") ||
                  checkATOKList(defaultInputMethod,"com.justsystems.atokmobile.mv.service") ||
                  checkATOKList(defaultInputMethod,"com.justsystems.atokmobile.mtv.service")){
		  } else {
			  SharedPreferences vkCaution = getSharedPreferences("jp.selvedex.mbg.appradio.AppRadioLauncher.screen.vkcaution",
					  Context.MODE_PRIVATE);
			  boolean vkCautionShow = vkCaution.getBoolean("vkcautionshow", true);
			  if (vkCautionShow) {
				  return true;
			  }
		  }
		  }
	      }
          ExtScreenHelper.ExtLog_Debug("MainActivity_isVKCautionDialogNeedShow_out ");
		  return false;
	  }

	public static Bitmap readBitMap(Context context, int resId){
        ExtScreenHelper.ExtLog_Debug("MainActivity_readBitMap_in ");
           BitmapFactory.Options opt = new BitmapFactory.Options();
           // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. An 800x480 image takes
           // 768,000 bytes instead of 1,536,000.
           opt.inPreferredConfig = Bitmap.Config.RGB_565; 
           opt.inPurgeable = true;
           opt.inInputShareable = true;
           InputStream is = context.getResources().openRawResource(resId);
           ExtScreenHelper.ExtLog_Debug("MainActivity_readBitMap_out ");
           return BitmapFactory.decodeStream(is,null,opt);
       }

    private boolean isLaunchedThroughDialogNeedShow() {
    	ExtScreenHelper.ExtLog_Debug("MainActivity_isLaunchedThroughDialogNeedShow_in ");
		  boolean bLaunchedthroughDialog = false;
	     SharedPreferences settingInfos = getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
	     bLaunchedthroughDialog = settingInfos.getBoolean("launchedthrough", false);
		  // Same inversion: with no saved "launchedthrough" value, the dialog is shown.
		  bLaunchedthroughDialog = !bLaunchedthroughDialog;
		  ExtScreenHelper.ExtLog_Debug("MainActivity_isLaunchedThroughDialogNeedShow_out ");
		  return bLaunchedthroughDialog;
    }

    private boolean isConfirmRegionNeedShow() {
    	ExtScreenHelper.ExtLog_Debug("MainActivity_isConfirmRegionNeedShow_in ");
		SharedPreferences settingInfos = getSharedPreferences("recommended",
                Context.MODE_PRIVATE);
        boolean regionSelected = settingInfos.getBoolean("region_flag", false);
        // A third-party build or FH device mode counts as a region already chosen, so the
        // confirmation shows only when none of the three holds.
        if(getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) || regionSelected || FunctionSupport.pIsFHDeviceMode()){
        	regionSelected = true;
        }
        if (!regionSelected) {
            return true;
        }
		ExtScreenHelper.ExtLog_Debug("MainActivity_isConfirmRegionNeedShow_out ");
        return false;
    }

    public void filterHistoryAppChange() {
    	ExtScreenHelper.ExtLog_Debug("MainActivity_filterHistoryAppChange_in ");
        String appName = null;
        mAppHistoryNameList = mAppHistoryUtils.getHistoryNameList();
        // Same removal walk as for favourites: after a delete, the list is re-read, j is reset and
        // i is stepped back so the entry that moved into slot i is not skipped.
        for (int i = 0, j = mAppHistoryNameList.size(); i < j; i++) {
            appName = mAppHistoryNameList.get(i);
            if (appName.equals("Compatible Apps") ||appName.equals("Photos")
                    || appName.equals("Maps") || appName.equals("Contacts")
                    || appName.equals("Calendar")) {
                continue;
            }
            getPackageManager();
            boolean exist = false;
            for (int k = 0, l = mApks.size(); k < l; k++) {
                Filter.PackageInfoWrap packageInfo2 = mApks.get(k);
                if (packageInfo2.packageInfo.packageName.equals(appName)) {
                    exist = true;
                    break;
                }
            }
            if (exist == false) {
                mAppHistoryUtils.deleteHistoryItem(appName);
                mAppHistoryNameList = mAppHistoryUtils.getHistoryNameList();
                j = mAppHistoryNameList.size();
                i--;
            }
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_filterHistoryAppChange_out ");
        return;
    }


    class ProgressListener implements TwitterLogin.ProgressListener {
    	@Override
		public void onProgressCancel(int progressStatus) {
			// Only status 1 is acted on: it marks the request as cancelled, resets the timeout
			// check and stops the location request.
			if (1 == progressStatus) {
				misCancel = true;
				resetCheckTimeOutRunable();
				unRequestLocationInfo();
			}
		}
    }


    // / THis class contains the lat/lon.
    private class LatLonCls {
        public double lat;

        public double lon;
    }
 
    private void initMenuWindow() {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        popView = inflater.inflate(R.layout.menulayout2, null);
        // The popup content must take focus, or the MENU key listener never gets the key while the
        // window is up.
        popView.setFocusable(true); // 这个很重要
        popView.setFocusableInTouchMode(true);
        popView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The key event's action is not checked, so one MENU press arrives here twice, as
                // down and then up. While the window is showing, popupFirst lets only every second
                // event dismiss it, and onDismiss sets it back to true.
                if ((keyCode == KeyEvent.KEYCODE_MENU)
                        && window.isShowing()) {
                    if (!popupFirst) {
                        window.dismiss();
                        popupFirst = true;
                    } else
                        popupFirst = false;
                } else if ((keyCode == KeyEvent.KEYCODE_MENU)
                        && !window.isShowing()) {
                    window.setAnimationStyle(R.style.mypopwindow_anim_style);
                    window.showAtLocation(findViewById(R.id.buttonMenu),
                            Gravity.BOTTOM, 0, 0);
                }
                return false;
            }
        });
        TextView textview1 = (TextView) popView.findViewById(R.id.textview1);
        textview1.setText(R.string.STR_01_01_01_ID_13);
        ImageView imageview1 = (ImageView) popView
                .findViewById(R.id.imageview1);
        imageview1.setBackgroundResource(R.drawable.icon_edit);
        TextView textview2= (TextView) popView.findViewById(R.id.textview2);
        textview2.setText(R.string.STR_01_01_01_ID_16);
        ImageView imageview2= (ImageView) popView
                .findViewById(R.id.imageview2);
        imageview2.setBackgroundResource(R.drawable.icon_keyboard);
        window = new PopupWindow(popView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true); // 这个也很重要
        // A background drawable is set so that outside touches reach the window; an alpha of 200
        // out of 255 leaves it about 78% opaque.
        ColorDrawable dw = new ColorDrawable(0xff000000);
        window.setBackgroundDrawable(dw);
        window.setAnimationStyle(R.style.mypopwindow_anim_style);// 设置动画
        window.getBackground().setAlpha(200);
        // The window is shown as soon as it is built; buttonMenu must already be in the layout.
        window.showAtLocation(findViewById(R.id.buttonMenu),
                Gravity.BOTTOM, 0, 0);

        window.setTouchable(true);
        window.setOutsideTouchable(true);

        linearLayout1 = (LinearLayout) popView.findViewById(R.id.linearLayout1);
        linearLayout1.setClickable(true);
        linearLayout1.setBackground(new ColorDrawable(0xff000000));
        linearLayout1.getBackground().setAlpha(200);
        // Pressing darkens the row to 0xff444444 on ACTION_DOWN and restores black on ACTION_UP.
        // Returning false leaves the event unconsumed.
        linearLayout1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                if (paramMotionEvent.getAction() == paramMotionEvent.ACTION_UP) {
                    window.dismiss();
                    linearLayout1.setBackground(new ColorDrawable(0xff000000));
                    linearLayout1.getBackground().setAlpha(200);
                    if (scrollLayout != null) {
                        // While parked, dialog 2 is shown in place of edit mode. Otherwise the
                        // history and menu buttons are hidden, Done is shown, and the current app
                        // order and favourite names are backed up before editing begins.
                        if (mIsParking) {
                            showDialog(2);
                        } else {
                            mHistoryButton.setVisibility(View.INVISIBLE);
                            mHistoryButtonMask.setVisibility(View.INVISIBLE);
                            mMenubutton.setVisibility(View.INVISIBLE);
                            mBtDone.setVisibility(View.VISIBLE);
                            scrollLayout.onEditStatus(true);
                            backupScrollAppOrder();
                            backupFavAppName();
                            onFavAreaEditStart();
                        }
                    }
                }
                if (paramMotionEvent.getAction() == paramMotionEvent.ACTION_DOWN) {
                    linearLayout1.setBackground(new ColorDrawable(0xff444444));
                    linearLayout1.getBackground().setAlpha(200);
                }
                return false;
            }
        });
        linearLayout2 = (LinearLayout) popView.findViewById(R.id.linearLayout2);
        linearLayout2.setClickable(true);
        linearLayout2.setBackground(new ColorDrawable(0xff000000));
        linearLayout2.getBackground().setAlpha(200);
        linearLayout2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                if (paramMotionEvent.getAction() == paramMotionEvent.ACTION_UP) {
                    window.dismiss();
                	linearLayout2.setBackground(new ColorDrawable(0xff000000));
                    linearLayout2.getBackground().setAlpha(200);
                    // The parked state picks dialog 7 and the other state dialog 6.
                    if (mIsParking) {
                    	showDialog(7);
					}else{
                    showDialog(6);
					}
                }
                if (paramMotionEvent.getAction() == paramMotionEvent.ACTION_DOWN) {
                	linearLayout2.setBackground(new ColorDrawable(0xff444444));
                    linearLayout2.getBackground().setAlpha(200);
                }
                return false;
            }
        });
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupFirst = true;
            }
        });
    }

    private void initDoneWindow() {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        // popView, window and linearLayout1 are shared with initMenuWindow, so only the most
        // recently built popup is tracked.
        popView = inflater.inflate(R.layout.menulayout, null);
        popView.setFocusable(true); // 这个很重要
        popView.setFocusableInTouchMode(true);
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same two-event MENU toggle as the edit menu; popupFirst decides which of the
                // paired events dismisses the window.
                if ((keyCode == KeyEvent.KEYCODE_MENU)
                        && window.isShowing()) {
                    if (!popupFirst) {
                        window.dismiss();
                        popupFirst = true;
                    } else
                        popupFirst = false;
                } else if ((keyCode == KeyEvent.KEYCODE_MENU)
                        && !window.isShowing()) {
                    window.setAnimationStyle(R.style.mypopwindow_anim_style);
                    window.showAtLocation(findViewById(R.id.buttonMenu),
                            Gravity.BOTTOM, 0, 0);
                }
                return false;
            }
        });
        TextView textview1 = (TextView) popView.findViewById(R.id.textview1);
        textview1.setText(R.string.STR_01_01_01_ID_14);
        ImageView imageview1 = (ImageView) popView
                .findViewById(R.id.imageview1);
        imageview1.setBackgroundResource(R.drawable.icon_done);
        linearLayout1 = (LinearLayout) popView.findViewById(R.id.linerlayout1);
        linearLayout1.setBackground(new ColorDrawable(0xff000000));
        linearLayout1.getBackground().setAlpha(200);
        window = new PopupWindow(popView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true); // 这个也很重要
        // A fully transparent color still counts as a background, so outside touches are
        // delivered.
        ColorDrawable dw = new ColorDrawable(0);
        window.setBackgroundDrawable(dw);
        window.setAnimationStyle(R.style.mypopwindow_anim_style);// 设置动画
        window.showAtLocation(findViewById(R.id.buttonMenu),
                Gravity.BOTTOM, 0, 0);

        window.setTouchable(true);
        window.setOutsideTouchable(true);

        // The interceptor sees every touch on the Done window. Any ACTION_UP ends edit mode: the
        // buttons get back their normal visibility, then the edit is confirmed before the
        // favourite area edit ends.
        window.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                if (paramMotionEvent.getAction() == paramMotionEvent.ACTION_DOWN) {
                    linearLayout1.setBackground(new ColorDrawable(0xff444444));
                    linearLayout1.getBackground().setAlpha(200);
                }
                if (paramMotionEvent.getAction() == paramMotionEvent.ACTION_UP) {
                    window.dismiss();
                    linearLayout1.setBackground(new ColorDrawable(0xff000000));
                    linearLayout1.getBackground().setAlpha(200);
                    mHistoryButton.setVisibility(View.VISIBLE);
                    mHistoryButtonMask.setVisibility(View.VISIBLE);
                    mBtDone.setVisibility(View.GONE);
                    mMenubutton.setVisibility(View.VISIBLE);
                    onConfirmEidt();
                    onFavAreaEditEnd();
                }
                return false;
            }
        });
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupFirst = true;
            }
        });
    }

    public static void setChangeViewEnable(boolean enable) {
    }

    private boolean checkPermissions(Context context, String[] permissions) {
        // Below Android M, permissions are granted at install, so nothing needs requesting.
        // Otherwise the result is true as soon as any one permission is denied; an empty array
        // gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // check every permission
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

    public void requestPermissionsResultDialog(){
        Dialog mPermissionDialog;
        AlertDialog.Builder dialog;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            dialog = new AlertDialog.Builder(this,R.style.AlertDialogTheme);}
        else{
            dialog = new AlertDialog.Builder(this);
        }
        mPermissionDialog = dialog.setMessage(getResources().getString(R.string.STR_01_01_01_ID_53))
                .setCancelable(true)
                .show();
        // The message closes by itself after 3 * 1000 = 3000 ms, and cancelling the timer ends its
        // thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mPermissionDialog.dismiss();
                timer.cancel();
            }
        }, 3 * 1000);
    }

}
