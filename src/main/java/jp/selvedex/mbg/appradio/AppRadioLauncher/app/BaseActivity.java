/*
 * Base for the app's screens. It registers the activity with RequiredListener,
 * AAM2RequiredListener and the AAM2 SPP listener list while it is resumed, and unregisters it in
 * onPause. In advanced app mode it forces landscape and fullscreen, and a screen-dim wake lock is
 * held while a third-party app is in the foreground. A non-cancellable driving caution dialog
 * appears when the car is not parked and driver distraction is on. onResume and both parking
 * callbacks share the one dialog field and the mIsDrivingCausinonShow flag. It also pins the font
 * scale to 1.0 through attachBaseContext and offers thin wrappers over the AAM2DeviceServiceIF SPP
 * calls.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2DeviceServiceIF;
import jp.selvedex.ce.aam2.AAM2Kit.AAM2MainUnitSpecInfo;
import jp.selvedex.ce.aam2.AAM2Kit.IAAM2SPPStatusListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.AppRadioService.app.FrontAplMonitor;
import jp.selvedex.mbg.appradio.AppRadioService.app.ServerBaseActivity;
import jp.selvedex.mbg.appradio.AppRadioService.protocol.CertificationProtocolMachine;
import jp.selvedex.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.selvedex.mbg.pioneerkit.ISPPStatusListener;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

@SuppressWarnings("deprecation")
public class BaseActivity extends ServerBaseActivity implements
        ISPPStatusListener, IAAM2SPPStatusListener {

    /**
     * Name of the shared preferences file; AccessoryActivity writes its StartUSB flag here.
     */
    public static final String SETTING_INFO = "setting_infos";
    public static final String VERSION_UP_STATUS = "VERSION_UP_STATUS";
    public static final String VIEWSTATUS = "VIEWSTATUS";
    public static final String BT_STATUS_SHOW = "BT_SHOW";

    /**
     * Created once in onCreate. It is not reference-counted, so one release undoes any number of
     * acquire calls.
     */
    private PowerManager.WakeLock mWL = null;
    public final String BcakGround = "BACKGROUND";
    public final String BcakGround_AAM2 = "BACKGROUND_AAM2";

    protected BroadcastReceiver parkingReceiver;
    protected IntentFilter parkingFilter;
    /**
     * When true, onResume skips the caution-dialog logic entirely.
     */
    protected boolean mIsMainActivityFront;
    /**
     * The one caution dialog shared by onResume and both parking callbacks; it is set back to null
     * when parking dismisses it.
     */
    private AlertDialog dialog = null;
    /**
     * Set each time a caution dialog is shown; the next onResume that reaches the caution check
     * clears it and returns early, skipping that check once.
     */
    private boolean mIsDrivingCausinonShow = false;

    /**
     * Guards setFactory, which throws IllegalStateException if a factory is already set on the
     * inflater.
     */
    private boolean mIsLayoutInflaterBeenSet = false;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomLayoutInflater();
        if (mWL == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A screen-dim lock keeps the screen on, dimmed, while held; onStartAdvancedAppMode
            // acquires it only for third-party apps.
            mWL = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
            mWL.setReferenceCounted(false);
        }
    }

    /**
     * The factory inflates the three internal menu item view classes itself and returns null for
     * any other tag, so default inflation handles the rest.
     */
    private void setCustomLayoutInflater() {
        if (!mIsLayoutInflaterBeenSet) {
            mIsLayoutInflaterBeenSet = true;
            LayoutInflater.Factory factory = new LayoutInflater.Factory() {
                @Override
                public View onCreateView(String name, final Context context,
                                         AttributeSet attrs) {
                    // allow the factory to hook into view
                    // creation and listen for specific
                    // tags/layouts
                    if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView") ||
                            name.equalsIgnoreCase("com.android.internal.view.menu.ExpandedMenuView") ||
                            name.equalsIgnoreCase("com.android.internal.view.menu.ListMenuItemView")) {
                        // If createView throws, the exception is swallowed and control falls
                        // through to return null, leaving the tag to default inflation.
                        try { // Ask our inflater to create the view
                            final View view = getLayoutInflater().createView(name, null, attrs);
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                public void run() {

                                }
                            };
                            handler.post(r);
                            return view;
                        } catch (Exception e) {
                        }
                    }
                    // if we get to this point then the view was not
                    // one related to the options menu
                    return null;
                }
            };

            // Attach the factory to the inflater.
            this.getLayoutInflater().setFactory(factory);
        }
    }

    @Override
    protected void onDestroy() {
        // The held lock is released before the activity is destroyed, so the screen is not kept on
        // after the activity is gone.
        if (mWL != null && mWL.isHeld()) {
            mWL.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so protocol callbacks reach only the
        // activity that is in the foreground.
        RequiredListener.Instance().reg(this);
        AAM2DeviceServiceIF.registerSPPListener(this);
        AAM2RequiredListener.Instance().reg(this);

        // In advanced mode orientation is forced to landscape and fullscreen is turned on; outside
        // it, fullscreen is turned off.
        if (SDKStateManager.pIsAdvancedAppMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (SDKStateManager.pIsAdvancedAppMode()) {
            openFullScreenModel();
        } else {
            closeFullScreenModel();
        }

        // The caution check runs only when the main activity is not in front and advanced mode is
        // active.
        if (!mIsMainActivityFront && SDKStateManager.pIsAdvancedAppMode()) {
            if (mIsDrivingCausinonShow) {
                mIsDrivingCausinonShow = false;
                return;
            }

            // Here "parking" means only that driver distraction is off; the dialog is dismissed if
            // the drive is stopping or that holds, and otherwise built only when the field is
            // null.
            boolean isParking = !FunctionSupport.pIsDriverDistraction();
            if (SDKStateManager.pIsDriveStopping() || isParking) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            } else if (dialog == null) {
                // Uses a different title resource from the parking callbacks.
                AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.AlertDialogTheme).setIcon(R.drawable.message_icon_check);
                b.setTitle(R.string.STR_01_01_01_ID_12);
                b.setMessage(R.string.STR_01_01_01_ID_15);
                // The button returns to MainActivity with CLEAR_TOP, which removes the activities
                // above it.
                b.setPositiveButton(R.string.STR_01_07_03_ID_05, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent activity = new Intent();
                        activity.setClass(BaseActivity.this, MainActivity.class);
                        activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        BaseActivity.this.startActivity(activity);
                    }
                });
                dialog = b.create();
                // Returning true for BACK consumes the key, and with touch-outside cancelling off,
                // Back and outside taps cannot close the dialog.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                mIsDrivingCausinonShow = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        RequiredListener.Instance().unreg(this);
        AAM2DeviceServiceIF.unregisterSPPListener(this);
        AAM2RequiredListener.Instance().unreg(this);
    }

    public void onCertifiedResult(boolean isVaild) {

    }

    public void onAAM2CertifiedResult(boolean isVaild) {

    }

    /**
     * Connected mode 0 forces landscape; the foreground package is then checked, and the wake lock
     * is acquired only if CertificationProtocolMachine classes it as third-party.
     */
    public void onStartAdvancedAppMode(ExtDeviceSpecInfo extDeviceSpecInfo) {
        ExtScreenHelper.ExtLog_Debug("onAdvanstMode true");
        if (extDeviceSpecInfo.getConnectedMode() == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        String packagename = FrontAplMonitor.getForegroundTaskInfo();
        boolean is3rdpart = false;
        if (packagename != "") {
            is3rdpart = CertificationProtocolMachine.instance().is3rdpart(packagename);
        }

        if (is3rdpart) {
            mWL.acquire();
        }
    }

    /**
     * Released only if held; since the lock is not reference-counted, one release drops it however
     * many times it was acquired.
     */
    public void onStopAdvancedAppMode() {
        ExtScreenHelper.ExtLog_Debug("onAdvanstMode false");
        if (mWL != null && mWL.isHeld()) {
            mWL.release();
        }
    }

    /**
     * Same as onStartAdvancedAppMode, but it uses the AAM2 service's FrontAplMonitor and
     * CertificationProtocolMachine.
     */
    public void onAAM2StartAdvancedAppMode(AAM2MainUnitSpecInfo mainUnitSpecInfo) {
        ExtScreenHelper.ExtLog_Debug("onAdvanstMode true");
        if (mainUnitSpecInfo.getConnectedMode() == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        String packagename = jp.selvedex.mbg.appradio.AAM2Service.app.FrontAplMonitor.getForegroundTaskInfo();
        boolean is3rdpart = false;
        if (packagename != "") {
            is3rdpart = jp.selvedex.mbg.appradio.AAM2Service.protocol.CertificationProtocolMachine.instance().is3rdpart(packagename);
        }

        if (is3rdpart) {
            mWL.acquire();
        }
    }

    public void onAAM2StopAdvancedAppMode() {
        ExtScreenHelper.ExtLog_Debug("onAdvanstMode false");
        if (mWL != null && mWL.isHeld()) {
            mWL.release();
        }
    }

    /**
     * Parking dismisses the caution dialog. When not parking and driver distraction is on, a
     * dialog is built and shown if none is showing, and the next onResume skips its check once.
     */
    public void onReceiveParkingInfo(boolean isParking) {

        ExtScreenHelper.ExtLog_Debug("Parking");

        boolean b = !FunctionSupport.pIsDriverDistraction();

        if (isParking) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } else if (!b && (dialog == null || !dialog.isShowing())) {
            // Unlike onResume, a dialog that exists but is not showing is replaced here with a
            // newly built one.
            dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme).setIcon(R.drawable.message_icon_check)
                    .setTitle(R.string.STR_01_01_01_ID_10)
                    .setMessage(R.string.STR_01_01_01_ID_15)
                    .setPositiveButton(R.string.STR_01_07_03_ID_05, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent activity = new Intent();
                            activity.setClass(BaseActivity.this, MainActivity.class);
                            activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            BaseActivity.this.startActivity(activity);
                        }
                    }).create();
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            mIsDrivingCausinonShow = true;
        }

    }

    /**
     * Same logic as onReceiveParkingInfo, but the dialog is built without AlertDialogTheme, so it
     * takes the activity's default dialog theme.
     */
    public void onAAM2ReceiveParkingInfo(boolean isParking) {

        ExtScreenHelper.ExtLog_Debug("Parking");

        boolean b = !FunctionSupport.pIsDriverDistraction();

        if (isParking) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } else if (!b && (dialog == null || !dialog.isShowing())) {
            dialog = new AlertDialog.Builder(this).setIcon(R.drawable.message_icon_check)
                    .setTitle(R.string.STR_01_01_01_ID_10)
                    .setMessage(R.string.STR_01_01_01_ID_15)
                    .setPositiveButton(R.string.STR_01_07_03_ID_05, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent activity = new Intent();
                            activity.setClass(BaseActivity.this, MainActivity.class);
                            activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            BaseActivity.this.startActivity(activity);
                        }
                    }).create();
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            mIsDrivingCausinonShow = true;
        }

    }

    public void AAM2handleReset() {

    }

    public void AAM2handleConnected() {

    }

    public void AAM2handleException() {

    }

    public void AAM2handleAccept() {

    }

    public void AAM2handleConnecting() {

    }

    /**
     * Disconnects from the AAM2 device service first, then runs the base exitApl.
     */
    protected void exitAAM2Apl() {
        AAM2DeviceServiceIF.disConnectFromService(this);
        super.exitApl();
    }

    /**
     * Each of these four wrappers passes straight through to the matching static call on
     * AAM2DeviceServiceIF.
     */
    protected int getAAM2SppState() {
        return AAM2DeviceServiceIF.getSppState();
    }

    protected void stopAAM2Spp() {
        AAM2DeviceServiceIF.stopSpp();
    }

    protected void startAAM2Spp() {
        AAM2DeviceServiceIF.startSpp();
    }

    protected String getAAM2SppConnectedDevice() {
        return AAM2DeviceServiceIF.getSppConnectedDevice();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(wrap(newBase));
    }

    /**
     * The font scale is forced to 1.0, so the user's system font size does not change layouts: at
     * a system scale of 1.3, 20sp text stays 20sp instead of 26sp.
     */
    public static Context wrap(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.fontScale = (float) 1.0;
        context = context.createConfigurationContext(configuration);
        return context;
    }

    /**
     * The window flag and the system UI bits are both set; ORing into the current visibility keeps
     * any other bits already set.
     */
    public void openFullScreenModel() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On API 28 and later, when a status bar height is found, short-edges cutout mode lets
        // content extend into the display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (getStatusBarHeight(getApplicationContext()) > 0) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        }
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Undoes openFullScreenModel and puts the cutout mode back to its default on API 28 and later.
     */
    public void closeFullScreenModel() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (getStatusBarHeight(getApplicationContext()) > 0) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                getWindow().setAttributes(lp);
            }
        }
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // Only the two fullscreen bits are cleared: with HIDE_NAVIGATION (0x2) also set, 0x406 &
        // ~0x404 gives 0x002.
        uiOptions &= ~(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the framework has no such dimen, so the result stays 0 and
        // the callers skip the cutout change.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }
}
