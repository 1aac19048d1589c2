/*
 * Portrait, non-full-screen version of the app detail screen, filled from the application held as
 * "current" by ApplicationInfomation. onCreate picks a portrait layout by screen resolution, fills
 * it through initUI and registers a receiver that only raises mIsAppsChange. onResume may redirect
 * to the opening screen. Otherwise, once that flag is set, it rebuilds the views so the install
 * button shows the new install state. The install button opens the app's URL directly, or after a
 * yes/no dialog in advanced app mode, and onDestroy undoes what onCreate registered.
 */
package jp.selvedex.mbg.appradio.recommend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class ApplicationDetailLocal extends BaseActivity {
    /**
     * Shared singleton supplying the current app, the category names, the image path prefix and
     * the install check.
     */
    ApplicationInfomation appInfo = ApplicationInfomation.access();
    /**
     * This screen's own loader, released in onDestroy.
     */
    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
    private TextView app_name_textview;
    private TextView app_category_textview;
    private ImageView app_icon_imageview;
    private TextView app_AppInfo_Title_textview;
    private TextView app_AppInfo_textview;

    private Button app_install_button;

    /**
     * Set once in onCreate; refreshes in onResume redraw this same app.
     */
    private ImageAndText mCurrentApp;
    /**
     * Set false in onCreate, so the gateway redirect test in onResume never passes on this screen.
     */
    private boolean mIsLandscape = false;
    /**
     * Raised by the receiver, cleared after the rebuild in onResume.
     */
    private boolean mIsAppsChange = false;

    protected BroadcastReceiver mReceiver;
    protected IntentFilter mFilter;

    /**
     * Id shared by showDialog in the install listener and the switch in onCreateDialog.
     */
    private final static int DIALOG_INSTALL_YES_NO = 1;

    @Override
    protected Dialog onCreateDialog(int id) {

        ExtScreenHelper.ExtLog_Debug("ApplicationDetail_onCreateDialog_in ");
        // Android keeps the dialog made for an id and reuses it on later showDialog calls, so this
        // runs once per id.
        switch (id) {
        case DIALOG_INSTALL_YES_NO:

            // Android P and later get the AlertDialogTheme style. Earlier versions use the default
            // theme, with the same title, message and buttons.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                return new AlertDialog.Builder(ApplicationDetailLocal.this, R.style.AlertDialogTheme)
                        .setTitle(R.string.STR_01_02_04_ID_09)
                        .setIcon(R.drawable.message_icon_check)
                        .setMessage(R.string.STR_01_02_04_ID_10)
                        .setPositiveButton(R.string.STR_01_02_04_ID_08,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // Reads the current application from the shared info when
                                        // clicked, not mCurrentApp.
                                        goToUrl(appInfo.getCurrentApplication()
                                                .getUrl());
                                    }
                                })
                        .setNegativeButton(R.string.STR_01_02_04_ID_07,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // do nothing
                                    }
                                }).create();
            } else {
                return new AlertDialog.Builder(ApplicationDetailLocal.this)
                        .setTitle(R.string.STR_01_02_04_ID_09)
                        .setIcon(R.drawable.message_icon_check)
                        .setMessage(R.string.STR_01_02_04_ID_10)
                        .setPositiveButton(R.string.STR_01_02_04_ID_08,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        goToUrl(appInfo.getCurrentApplication()
                                                .getUrl());
                                    }
                                })
                        .setNegativeButton(R.string.STR_01_02_04_ID_07,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // do nothing
                                    }
                                }).create();
            }

        }
        // Reached only for ids other than DIALOG_INSTALL_YES_NO, since both branches above return.
        ExtScreenHelper.ExtLog_Debug("ApplicationDetail_onCreateDialog_out ");
        return null;
    }

    @Override
    protected void onDestroy() {

        ExtScreenHelper.ExtLog_Debug("ApplicationDetail_onDestroy_in ");
        AppRadiaoLauncherApp mAppApplication = (AppRadiaoLauncherApp) getApplicationContext();
        // Matches the add(this) in onCreate.
        mAppApplication.remove(this);

        // Matches the single registerReceiver in onCreate.
        unregisterReceiver(mReceiver);

        // Frees the loader before the base class finishes teardown.
        asyncImageLoader.recycle();

        super.onDestroy();

        ExtScreenHelper.ExtLog_Debug("ApplicationDetail_onDestroy_out ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(R.string.STR_01_02_04_ID_01);
        AppRadiaoLauncherApp mAppApplication = (AppRadiaoLauncherApp) getApplicationContext();
        mAppApplication.add(this);
        // Clears full screen and requests portrait, the reverse of the landscape detail screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Codes 0 to 6 pick a sized portrait layout. Any other code gets the 2560x1440 portrait
        // layout, which must carry the same view ids that initUI uses.
        if (1 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.application_detail854_port);
        } else if (ScreenInfo.SCREEN_RESOULUTION == 0) {
            setContentView(R.layout.application_detail800_port);
        } else if ( 2 == ScreenInfo.SCREEN_RESOULUTION ){
            setContentView(R.layout.application_detail960_port);
        } else if ( 3 == ScreenInfo.SCREEN_RESOULUTION ){
            setContentView(R.layout.application_detail1280_port);
        } else if ( 4 == ScreenInfo.SCREEN_RESOULUTION ){
            setContentView(R.layout.application_detail_1184x720_port);
        } else if ( 6 == ScreenInfo.SCREEN_RESOULUTION ){
            setContentView(R.layout.application_detail1794x1080_port);
        } else if (5 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.application_detail1920x1080_port);
        } else {
            setContentView(R.layout.application_detail_2560x1440_port);
        }
        mIsLandscape = false;

        // Must be set before initUI, which dereferences it.
        mCurrentApp = appInfo.getCurrentApplication();
        initUI();

        mFilter = new IntentFilter();
        // A broadcast must carry both this action and this category to be delivered.
        mFilter.addAction("com.pset.extscreenevent.app.AppsChanged");
        mFilter.addCategory("android.intent.category.AppsChanged");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only sets the flag; onResume does the rebuild.
                mIsAppsChange = true;
            }
        };
        registerReceiver(mReceiver, mFilter);
    }

    @Override
    protected void onResume() {
        ExtScreenHelper.ExtLog_Debug("ApplicationDetail_onResume_in ");
        super.onResume();
        // With portrait requested in onCreate, this test passes whenever advanced app mode is on.
        // It then starts the opening screen without finishing this one and skips the refresh
        // below.
        if (SDKStateManager.pIsAdvancedAppMode()
                && (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
            Intent m_intent1 = new Intent();
            m_intent1.setClass(this, OpeningActivity.class);
            startActivity(m_intent1);
            return;
        }

        // Not connected: go back to the gateway screen
        if (mIsLandscape && !getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) && !App_Debug_MainMenu.isToLauncherHome()) {
            if (SDKStateManager.getConnectedMode() == 0) {
                if( SDKStateManager.pIsAdvancedAppMode() == false ){
	                Intent m_intent = new Intent();
	                m_intent.setClass(this, GateWayConnect.class);
	                // CLEAR_TOP plus finish leaves the gateway screen on top with this screen
	                // gone.
	                m_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(m_intent);
	                finish();
	                return;
                }
            }
        }

        // Several broadcasts while paused still give a single rebuild.
        if (mIsAppsChange) {
            initUI();
            mIsAppsChange = false;
        }

        ExtScreenHelper.ExtLog_Debug("ApplicationDetail_onResume_out ");
    }

    /**
     * Runs from onCreate and again from onResume after a change, so it looks up every view afresh
     * and sets both visible states.
     */
    private void initUI() {

        ExtScreenHelper.ExtLog_Debug("ApplicationDetail_initUI_in ");
        app_name_textview = (TextView) findViewById(R.id.app_name_textview);
        AppStringInfo appStingInfo = mCurrentApp.getAppStingInfo();
        // With no string info, the name keeps its layout text and the description block is hidden.
        if (appStingInfo != null) {
            app_name_textview.setText(appStingInfo.getStoreName());
        }
        app_category_textview = (TextView) findViewById(R.id.app_category_textview);
        String category_id = mCurrentApp.getCategoryID();
        // A null category name leaves the layout's text unchanged.
        String categoryName = appInfo.getCategoryByCategoryId(category_id);
        if (categoryName != null) {
            app_category_textview.setText(categoryName);
        }
        app_AppInfo_Title_textview = (TextView) findViewById(R.id.app_final_country);
        app_AppInfo_textview = (TextView) findViewById(R.id.app_country_textview);
        if(appStingInfo !=null && appStingInfo.getmDescription()!=null ){
            app_AppInfo_Title_textview.setVisibility(View.VISIBLE);
            app_AppInfo_textview.setVisibility(View.VISIBLE);
            String show_description = appStingInfo.getmDescription();
            app_AppInfo_textview.setText(show_description);
        }else{
            app_AppInfo_Title_textview.setVisibility(View.GONE);
            app_AppInfo_textview.setVisibility(View.GONE);
        }

        app_icon_imageview = (ImageView) findViewById(R.id.app_icon_imageview);

        app_install_button = (Button) findViewById(R.id.install_button);

        String packageName = mCurrentApp.getPackageName();
        // Viewing the details clears this package's "new" tag.
        appInfo.clearNewTag(packageName);
        // Installed apps get a disabled button with the installed text. Others get the install
        // text, the click listener and a touch handler that dims the button while pressed.
        if (appInfo.is_install(ApplicationDetailLocal.this, packageName, 0)) {
            app_install_button.setText(R.string.STR_01_02_04_ID_04);
            app_install_button.setBackgroundResource(R.drawable.recommended_installed_button);
            app_install_button.setEnabled(false);
        } else {
            app_install_button.setOnClickListener(detail_install_button_listener);
            app_install_button.setEnabled(true);
            app_install_button.setText(R.string.STR_01_02_04_ID_03);
            app_install_button.setBackgroundResource(R.drawable.recommended_install_button);
            app_install_button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Alpha 100 out of 255 gives the pressed look; UP and all other
                            // actions set it back to 255.
                            view.getBackground().setAlpha(100);
                            view.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            view.getBackground().setAlpha(255);
                            view.invalidate();
                            break;
                        default:
                            view.getBackground().setAlpha(255);
                            view.invalidate();

                            break;
                    }
                    // False keeps the event flowing to the click listener.
                    return false;
                }
            });
        }

        String imageUrl = mCurrentApp.getImageUrl();

        // Gives a drawable right away if cached; otherwise the callback supplies it, or null,
        // later.
        Drawable cachedImage_icon = asyncImageLoader.loadDrawable(false, 0, ApplicationDetailLocal.this, appInfo.getPath()
                        + imageUrl, new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl, int pos) {
                if (imageDrawable == null) {
                    // On a failed load the default goes in as the background.
                    app_icon_imageview.setBackgroundResource(R.drawable.default_image);
                } else {
                    app_icon_imageview.setImageDrawable(imageDrawable);
                }
            }
        });

        // The default image is shown until the callback replaces it.
        if (cachedImage_icon == null) {
            app_icon_imageview.setImageResource(R.drawable.default_image);
        } else {
            app_icon_imageview.setImageDrawable(cachedImage_icon);
        }
        ExtScreenHelper.ExtLog_Debug("ApplicationDetail_initUI_in ");
    }

    private View.OnClickListener detail_install_button_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Confirmation dialog in advanced app mode, otherwise straight to the URL.
            if( SDKStateManager.pIsAdvancedAppMode() ){
                showDialog(DIALOG_INSTALL_YES_NO);
            }else {
                goToUrl(mCurrentApp.getUrl());
            }
        }
    };

    private void goToUrl(String url) {

        ExtScreenHelper.ExtLog_Debug("ApplicationDetail_goToUrl_in ");
        // No URL means no intent and no screen change.
        if (null == url) {
            return;
        }

        Uri uri = Uri.parse(url);
        // The system picks whichever app handles this URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

        ExtScreenHelper.ExtLog_Debug("ApplicationDetail_goToUrl_out ");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // False hides the options menu.
        return false;
    }
}
