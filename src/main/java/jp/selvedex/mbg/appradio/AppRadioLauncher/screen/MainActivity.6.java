package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import java.util.List;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2Kit;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AAM2RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.appradio.recommend.CategoryList;
import jp.selvedex.mbg.appradio.recommend.Recommend;
import jp.selvedex.mbg.pioneerkit.PioneerKit;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class MainActivity extends BaseActivity {

private PageIndicatorView mPageView;

    /**
     * Static, so the current page survives activity recreation within the same process and is
     * shared by every instance.
     */
    private static int mCurrentScreen = 0;

private static AppHistoryUtils mAppHistoryUtils;

    private static ApplicationInfomation appInfo = ApplicationInfomation
            .access();
    private SharedPreferences spBudge;
    private boolean mIsBtnClicked;
    public static boolean mIsParking = true;
    TelephonyManager telManager;
    public List<Bitmap> mBitmapList;
    public boolean misUsedInJP;

    /**
     * Builds the dialog for a numeric id. Ids 2 and 7 share one layout, and 10 and 11 differ
     * between DOP and other builds only in their message text. An id not listed here still returns
     * a dialog, with no title, message or buttons.
     */
    protected Dialog createConfirmDialog(int id) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_createConfirmDialog_in ");
        AlertDialog.Builder builder = null;
        // From API 28 the builder takes the app's AlertDialogTheme, and older versions use the
        // default theme.
        if (Build.VERSION.SDK_INT >= 28){
            builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
        }else {
            builder = new AlertDialog.Builder(this);
        }
        
        switch (id) {
            case 0:
                builder.setTitle(R.string.STR_01_01_01_ID_12);
                builder.setMessage(R.string.STR_01_01_01_ID_11);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_06,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The view status is written before the kits are stopped and the
                                // process exits. PioneerKit and AAM2Kit are stopped before
                                // finishAll(), and System.exit(0) runs last, so nothing after it
                                // in this handler would run.
                                SharedPreferences
                                        spSession = getSharedPreferences(
                                                "setting_infos", MODE_PRIVATE);
                                spSession
                                        .edit()
                                        .putBoolean(
                                                "VIEWSTATUS",
                                                mBigView)
                                        .apply();
                                dialog.dismiss();
                                PioneerKit.pStopPioneerKit(
                                        getApplicationContext(),
                                        RequiredListener.Instance());
                                AAM2Kit.pStopAAM2Kit(
                                        getApplicationContext(),
                                        AAM2RequiredListener.Instance());
                                AppRadiaoLauncherApp app = (AppRadiaoLauncherApp) getApplicationContext();
                                app.finishAll();
                                System.exit(0);
                            }
                        });
                builder.setNegativeButton(R.string.STR_01_01_01_ID_07,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            case 6:
                builder.setTitle(R.string.STR_01_01_01_ID_21);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setMessage(R.string.STR_01_01_01_ID_17);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_06,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                InputMethodManager manager = ((InputMethodManager) MainActivity.this
                                        .getSystemService(INPUT_METHOD_SERVICE));
                                if (manager != null)
                                    manager.showInputMethodPicker();
                            }
                        });
                builder.setNegativeButton(R.string.STR_01_01_01_ID_07,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            case 2:
            case 7:
                builder.setMessage(R.string.STR_01_01_01_ID_15);
                builder.setTitle(R.string.STR_01_01_01_ID_10);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_06,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            
            case 3:
                builder.setTitle(R.string.STR_01_01_01_ID_21);
                builder.setMessage(R.string.STR_01_01_01_ID_09);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_06,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent intent;
                                String country_iso;
                                dialog.dismiss();
                                // When parking and mIsUsedInJP are both true, dialog 7 opens
                                // instead. No region is stored and CategoryList is not started in
                                // that case.
                                if (mIsParking && misUsedInJP) {
                                    showDialog(7);
                                } else {
                                    country_iso = telManager.getSimCountryIso();
                                    // An empty SIM country code leaves the region unset and sets
                                    // first_flag. Otherwise the code is stored upper-cased ("us"
                                    // becomes "US") in preferences and in appInfo, and first_flag
                                    // is cleared. CategoryList opens in both cases.
                                    if (!country_iso.equals("")) {
                                        Recommend.setKeyValue(MainActivity.this,
                                                "region_value",
                                                country_iso.toUpperCase());
                                        Recommend.setKeyFlag(MainActivity.this,
                                                "first_flag", false);
                                        Recommend.setKeyFlag(MainActivity.this,
                                                "region_flag", true);
                                        appInfo.setRegion(country_iso
                                                .toUpperCase());
                                    } else {
                                        Recommend.setKeyFlag(MainActivity.this,
                                                "first_flag", true);
                                    }
                                    intent = new Intent();
                                    intent.setClass(getApplicationContext(),
                                            CategoryList.class);
                                    startActivity(intent);
                                }
                            }
                        });
                break;
            case 4:
                builder.setTitle(R.string.STR_01_01_01_ID_21);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_06,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                // Only one follow-up dialog opens per tap, and each later dialog
                                // continues the chain from its own button. The order is: the
                                // pop-up notice (5) first, then usage access (13) on API above 20
                                // when it is not granted and the option is on. After that, FH
                                // device mode may only offer 12, and other modes ask for the
                                // region (3) before 12.
                                if (isLinePopUpDialogNeedShow()) {
                                 
                                    showDialog(5);
                                } else if (Build.VERSION.SDK_INT > 20
                                        && !FunctionSupport.isUsageStatsAllowed(MainActivity.this)
                                        && FunctionSupport.isOption()) {
                                    showDialog(13);
                                } else {
                         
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
                            }
                        });
                LayoutInflater inflate = LayoutInflater.from(this);
                View view = inflate.inflate(
                        R.layout.alertdialog, null);
                final CheckBox cBox = (CheckBox) view.findViewById(
                        R.id.checkBox1);
                cBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences
                                spSession = getSharedPreferences(
                                        "jp.selvedex.mbg.appradio.AppRadioLauncher.screen.vkcaution",
                                        MODE_PRIVATE);
                        // The stored value is the inverse of the checkbox. A checked box writes
                        // vkcautionshow = false. It is rewritten on every click, so unticking it
                        // again restores true.
                        spSession
                                .edit()
                                .putBoolean(
                                        "vkcautionshow",
                                        cBox.isChecked() ? false : true)
                                .apply();
                    }
                });
                TextView tv1 = (TextView) view
                        .findViewById(R.id.textView1);
                tv1.setText(R.string.STR_01_01_01_ID_18);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setView(view);
                break;
            // Its positive button repeats dialog 4's chain without the isLinePopUpDialogNeedShow
            // check, so dialog 5 never reopens itself.
            case 5:
                builder.setTitle(R.string.STR_01_01_01_ID_24);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_26,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                if (Build.VERSION.SDK_INT > 20 && !FunctionSupport.isUsageStatsAllowed(MainActivity.this)
                                        && FunctionSupport.isOption()) {
                                    showDialog(13);
                                } else {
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
                            }
                        });
                LayoutInflater inflateForLinePopUpAlertDialog = LayoutInflater
                        .from(this);
                View viewForLinePopUpAlertDialog = inflateForLinePopUpAlertDialog
                        .inflate(R.layout.alert_dialog_for_line_pop_up, null);
                final CheckBox checkBoxForLinePopUp = (CheckBox) viewForLinePopUpAlertDialog
                        .findViewById(R.id.checkbox_for_line_poup);
                checkBoxForLinePopUp
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                // Unlike the vkcaution checkbox, this stores the checked state as
                                // is. It also replaces the spBudge field with the "setting_infos"
                                // preferences.
                                spBudge = getSharedPreferences("setting_infos",
                                        MODE_PRIVATE);
                                spBudge.edit()
                                        .putBoolean("LINE_POP_UP", isChecked)
                                        .apply();

                            }
                        });
                TextView tvForLinePopUp = (TextView) viewForLinePopUpAlertDialog
                        .findViewById(R.id.message_for_line_poup);
                tvForLinePopUp.setText(R.string.STR_01_01_01_ID_40);
                checkBoxForLinePopUp.setText(R.string.STR_01_01_01_ID_19);
                builder.setView(viewForLinePopUpAlertDialog);
                break;
            case 9:
                builder.setTitle(R.string.STR_01_01_01_ID_24);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setMessage(R.string.STR_01_01_01_ID_25);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_26,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
                break;
                
  // Both branches clear mIsBtnClicked when the dialog is dismissed.
  case 10:
                if (AppRadiaoLauncherApp.isDOP()) {
                    builder.setTitle(R.string.STR_01_01_01_ID_34);
                    builder.setMessage(R.string.STR_01_01_01_ID_35_01);
                    builder.setPositiveButton(R.string.STR_01_01_01_ID_36,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mIsBtnClicked = false;
                                }
                            });
                    builder.setIcon(R.drawable.message_icon_check);
                } else {
                    builder.setTitle(R.string.STR_01_01_01_ID_34);
                    builder.setMessage(R.string.STR_01_01_01_ID_35);
                    builder.setPositiveButton(R.string.STR_01_01_01_ID_36,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mIsBtnClicked = false;
                                }
                            });
                    builder.setIcon(R.drawable.message_icon_check);
                }
                break;

            case 11:
                if (AppRadiaoLauncherApp.isDOP()) {
                    builder.setTitle(R.string.STR_01_01_01_ID_37);
                    builder.setMessage(R.string.STR_01_01_01_ID_38_01);
                    builder.setPositiveButton(R.string.STR_01_01_01_ID_39,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mIsBtnClicked = false;
                                    Intent intent = getPackageManager()
                                            .getLaunchIntentForPackage("jp.docomoDriveNet.navi");
                                    // The package is added to the history before its launch intent
                                    // is handed to startApps.
                                    mAppHistoryUtils.addHistroyItem("jp.docomoDriveNet.navi");
                                    startApps(intent, true);
                                }
                            });
                    builder.setIcon(R.drawable.message_icon_check);
                } else {
                    builder.setTitle(R.string.STR_01_01_01_ID_37);
                    builder.setMessage(R.string.STR_01_01_01_ID_38);
                    builder.setPositiveButton(R.string.STR_01_01_01_ID_39,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mIsBtnClicked = false;
                                    Intent intent = getPackageManager()
                                            .getLaunchIntentForPackage("jp.docomoDriveNet.navi");
                                    mAppHistoryUtils.addHistroyItem("jp.docomoDriveNet.navi");
                                    startApps(intent, true);
                                }
                            });
                    builder.setIcon(R.drawable.message_icon_check);
                }
                break;
                
            case 12:
                builder.setTitle(R.string.STR_01_01_01_ID_46);
                builder.setMessage(R.string.STR_01_01_01_ID_44);
                builder.setIcon(R.drawable.message_icon_check);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_45,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                SharedPreferences
                                        spSession = MainActivity.this.getSharedPreferences(
                                                "setting_infos",
                                                MODE_PRIVATE);
                                // launchedthrough is set to true only when the positive button is
                                // pressed.
                                spSession.edit()
                                        .putBoolean("launchedthrough", true)
                                        .apply();
                            }
                        });
                break;
           case 13:
                builder.setTitle(R.string.STR_01_01_01_ID_47);
                builder.setMessage(R.string.STR_01_01_01_ID_48);
                builder.setIcon(R.drawable.message_icon_check);
                // With cancel disabled and only a positive button, the only way to close this
                // dialog is to open the usage access settings.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.STR_01_01_01_ID_49,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The settings screen starts before the dialog is dismissed. Both
                                // happen in the same click, so the order has no visible effect.
                                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                break;
        }
        AlertDialog result = builder.create();
        ExtScreenHelper.ExtLog_Debug("MainActivity_createConfirmDialog_out ");
        return result;
    }

    /**
     * Cancelling this progress dialog, for example with back, kills the app's own process.
     * Canceling therefore means quitting, not just closing the dialog.
     */
    protected Dialog createProgressDialog() {
        ExtScreenHelper
                .ExtLog_Debug("MainActivity_createProgressDialog_in ");
        ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                android.os.Process.killProcess(android.os.Process
                        .myPid());
            }
        });
        progress.setTitle(R.string.load);
        ExtScreenHelper
                .ExtLog_Debug("MainActivity_createProgressDialog_out ");
        return progress;
    }

    /**
     * Sets the page count and resets the indicator to the first page. Does nothing if the
     * indicator is not set.
     */
    private void initPageView(int pageNum) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_initPageView_in ");
        if (mPageView != null) {
            mPageView.setTotalPage(pageNum);
            mPageView.setCurrentPage(0);
            mPageView.invalidate();
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_initPageView_out ");
    }

    /**
     * Clamps snum so it is never above num; snum 5 with num 3 shows page 3. The static
     * mCurrentScreen changes only when mPageView exists, so with no indicator it keeps its old
     * value.
     */
    public void onScreenChange(int snum, int num) {
        ExtScreenHelper
                .ExtLog_Debug("MainActivity_onScreenChange_in ");

        if (mPageView != null) {
            if (snum > num) {
                snum = num;
            }
            mPageView.setTotalPage(num);
            mPageView.setCurrentPage(snum);
            mPageView.invalidate();
            MainActivity.mCurrentScreen = snum;
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_onScreenChange_out ");
    }

    /**
     * Builds one bitmap holding the source, a transparent gap of reflectionGap pixels, then a
     * vertically flipped copy that fades out. The result is height * 2 + 14 pixels high, so a
     * 100x80 source gives 100x174. Both new bitmaps go into mBitmapList, so the list must already
     * exist before this is called.
     */
    public Bitmap createReflectionImageWithOrigin(Bitmap bitmap) {
        ExtScreenHelper
                .ExtLog_Debug("MainActivity_createReflectionImageWithOrigin_in ");
        // gap in pixels between the image and its mirrored reflection
        final int reflectionGap = 14;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap reflectionImage = null;

        Matrix matrix = new Matrix();
        // A scale of -1 on the y axis mirrors the image top to bottom.
        matrix.preScale(1, -1);

        Bitmap reflectionBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
                height, matrix, false);
         mBitmapList.add(reflectionBitmap);

        reflectionImage = Bitmap.createBitmap(width, (height + height
                + reflectionGap), Bitmap.Config.ARGB_8888);
        mBitmapList.add(reflectionImage);
        Canvas canvas = new Canvas(reflectionImage);

        canvas.drawBitmap(bitmap, 0, 0, null);
        Paint defaultPaint = new Paint();
        // Colour 0 is fully transparent. With the default blend this leaves the gap as the new
        // bitmap's initial transparent pixels.
        defaultPaint.setColor(0);
        canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

        canvas.drawBitmap(reflectionBitmap, 0, height + reflectionGap, null);

        Paint paint = new Paint();
        // The gradient runs from y = height down to y = total height + gap - 2/3 of height, with
        // integer division. For an 80 px high source that is 80 to 174 + 14 - 53 = 135. Alpha
        // falls from 0x80 to 0, and CLAMP keeps it at 0 below the end point, so the lower part of
        // the reflection ends up fully transparent.
        LinearGradient shader = new LinearGradient(0, reflectionBitmap
                .getHeight(), 0, reflectionImage.getHeight() + reflectionGap
                - reflectionBitmap.getHeight() * 2 / 3, 0x80ffffff, 0x00ffffff,
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
       
        // DST_IN keeps the pixels already drawn and multiplies them by the gradient's alpha. The
        // gradient's white colour never shows; only its alpha changes how much of the reflection
        // stays visible.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The rectangle reaches reflectionGap pixels past the bitmap's bottom edge. The canvas
        // clips that overhang, so the whole reflection area gets the fade.
        canvas.drawRect(0, height, width, reflectionImage.getHeight()
                + reflectionGap, paint);

        ExtScreenHelper
                .ExtLog_Debug("MainActivity_createReflectionImageWithOrigin_out ");

        return reflectionImage;
    }

    /**
     * Draws the drawable at its intrinsic size into a new bitmap. A drawable with no intrinsic
     * size reports -1, and createBitmap then throws IllegalArgumentException. The bitmap is also
     * added to mBitmapList, which must already exist.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_drawableToBitmap_in ");
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Opaque drawables use RGB_565 at 2 bytes per pixel. All others keep alpha with ARGB_8888
        // at 4 bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        // Clears the bitmap to transparent before drawing, so areas the drawable leaves untouched
        // stay empty.
        bitmap.eraseColor(0);
        mBitmapList.add(bitmap);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        ExtScreenHelper.ExtLog_Debug("MainActivity_drawableToBitmap_out ");
        return bitmap;
    }

    /**
     * Static and not tracked in mBitmapList. The returned drawable wraps the given bitmap.
     */
    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_bitmapToDrawable_in ");
        BitmapDrawable bd = new BitmapDrawable(bitmap);
        ExtScreenHelper.ExtLog_Debug("MainActivity_bitmapToDrawable_out ");
        return bd;
    }
}
