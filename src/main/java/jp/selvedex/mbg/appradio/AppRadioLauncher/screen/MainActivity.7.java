package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class MainActivity extends BaseActivity {

    private static ApplicationInfomation appInfo = ApplicationInfomation.access();

    private int backgroundWidth;

    private int backgroundHeight;

    private boolean isShowVkChangeCaution;

    private Rect rect;

    public int mBackGroundNo;

    private SharedPreferences setting;

    private WallPaperUtil bitmapUtil;

    public List<Bitmap> mBitmapList;

    private List<ImageView> mIamgeViewList;

    private ImageButton mHistoryButton;

    private ImageView mHistoryButtonMask;

    private ImageView mBackgroundIamge;

    private String[] appsNames;

    private Button mBtDone;

    private HashMap<String, Integer> mFavAppNameToBitmapIdPair;

    private RelativeLayout mLayout;

    private Drawable bgDrawable = null;

    private Bitmap mBackGroundBitmap = null;

    private FavouriteRelativeLayout mFavAppIconArea;

    private ImageView mMenubutton;

    private FavouriteRelativeLayout mFavAppIconAreaLast;

    /**
     * Scales an icon to a size chosen per screen-resolution class; any other class uses 88.5 x 96
     * dp. Width and height scale independently, so the aspect ratio can change. For example, a 96
     * x 96 icon becomes 144 x 128 with factors 1.5 and about 1.33.
     */
    protected Bitmap scaleImg(Bitmap bm) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleImg_in ");
        // target icon size depends on the screen resolution
        int newWidth = 144;
        int newHeight = 128;
        switch (ScreenInfo.SCREEN_RESOULUTION) {
            case 0:

                newWidth = 120;
                break;

            case 1:

                newWidth = 128;
                break;

            case 2:

                newHeight = 144;
                break;

            case 3:

                newWidth = 192;
                newHeight = 192;
                break;

            case 4:

                newWidth = 177;
                newHeight = 192;
                break;

            case 5:

                newWidth = 288;
                newHeight = 275;
                break;

            case 6:

                newWidth = 269;
                newHeight = 288;
                break;

            default:
                newWidth = DensityUtil.dip2px(this, 88.5f);
                newHeight = DensityUtil.dip2px(this, 96f);
                break;
        }

        int width = bm.getWidth();
        int height = bm.getHeight();

        // 计算缩放率，新尺寸除原始尺寸
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resized = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        // Every scaled icon is kept in mBitmapList, so the list must already exist; callers can
        // release the icons through it.
        mBitmapList.add(resized);

        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleImg_out ");
        return resized;
    }


    private static MainActivity mMainActivity;

    public void refreshScreen() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_refreshScreen_in ");
        this.getApps();
        this.setCalendarIcon();
        this.initUI();
        ExtScreenHelper.ExtLog_Debug("MainActivity_refreshScreen_out ");
    }

    /**
     * Returns the static instance; it is null until something assigns mMainActivity.
     */
    public static MainActivity getInstance() {
        return mMainActivity;

    }

    /** The scroll layout. */
    private ScrollLayoutlauncher scrollLayout;

    private ArrayList<CharSequence> appList;

    private final HashMap appNamePos;

    private ImageView overscrollEdge;

    private ImageView overscrollGlow;

    private ImageView underscrollEdge;

    private ImageView underscrollGlow;

    public static boolean mIsParking = true;

    /**
     * Nothing is saved here. initUI rebuilds the view from the unchanged appsNames, which discards
     * the edited order.
     */
    private void onCancelEidt() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_onCancelEidt_in ");
        mFavAppNameToBitmapIdPair.clear();
        scrollLayout.onViewChanged();
        this.initUI();
        scrollLayout.onEditStatus(false);
        mHistoryButton.setVisibility(View.VISIBLE);
        mHistoryButtonMask.setVisibility(View.VISIBLE);
        mBtDone.setVisibility(View.GONE);
        mMenubutton.setVisibility(View.VISIBLE);
        ExtScreenHelper.ExtLog_Debug("MainActivity_onCancelEidt_out ");
    }

    private void onConfirmEidt() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_onConfirmEidt_in ");
        mFavAppNameToBitmapIdPair.clear();

        // getAppsOrder returns indices into the old appsNames, so appList must be built before
        // appsNames is replaced below.
        int[] newAppSelector = scrollLayout.getAppsOrder();
        appList.clear();
        for (int i = 0; i < newAppSelector.length; i++)
        {
            appList.add(appsNames[newAppSelector[i]]);
            ExtScreenHelper.ExtLog_Debug("onConfirmEidt :" + appsNames[newAppSelector[i]] + ", apporder:"
                            + newAppSelector[i]);
        }

        // The new order is saved before the arrays and appNamePos are rebuilt to match it.
        AppManager.savePackageNames(this, appList);
        final int num = appList.size();
        appsNames = new String[num];
        for (int i = 0; i < appList.size(); i++) {
            appsNames[i] = (String) appList.get(i);
        }
        // appNamePos maps each app name to its new position, for example the name at index 2 maps
        // to 2.
        appNamePos.clear();
        for (int i = 0; i < appsNames.length; i++) {
            appNamePos.put(appsNames[i], new Integer(i));
        }
        scrollLayout.onViewChanged();
        this.initUI();
        scrollLayout.onEditStatus(false);
        // getInstance returns the static instance, which can be null; when set, it refreshes the
        // apps, the calendar icon and the layout again.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().refreshScreen();
        }
        mHistoryButton.setVisibility(View.VISIBLE);
        mHistoryButtonMask.setVisibility(View.VISIBLE);
        mBtDone.setVisibility(View.GONE);
        mMenubutton.setVisibility(View.VISIBLE);
        // apply() writes the flag asynchronously; it records that the app order was changed by the
        // user.
        SharedPreferences m_p = getSharedPreferences("File.AppSortIsChange", MODE_PRIVATE);
        SharedPreferences.Editor ed = m_p.edit();
        ed.putBoolean("AppSortIsChange", true);
        ed.apply();
        ExtScreenHelper.ExtLog_Debug("MainActivity_onConfirmEidt_out ");
    }

    /**
     * 触摸 事件.
     *
     * @param v the v
     * @param event the event
     */
    public void onImageTouchListenner(View v, MotionEvent event) {
        // The view id is used as an index into mIamgeViewList, so ids must run from 0 to size - 1.
        // The icon dims to alpha 150 on press and stays dimmed while the finger moves outside. Any
        // other action, such as up or cancel, restores 255.
        ExtScreenHelper.ExtLog_Debug("MainActivity_onImageTouchListenner_in ");
        if (mIamgeViewList.size() == 0) {
            return;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIamgeViewList.get(v.getId()).getBackground().setAlpha(150);
                mIamgeViewList.get(v.getId()).invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                Point point = new Point();
                // rect must already exist; it is filled with the view's on-screen bounds to test
                // the raw touch point.
                v.getGlobalVisibleRect(this.rect, point);
                if (!(this.rect.contains((int) event.getRawX(), (int) event.getRawY()))) {
                    mIamgeViewList.get(v.getId()).getBackground().setAlpha(150);
                    mIamgeViewList.get(v.getId()).invalidate();

                }
                break;

            default:
                mIamgeViewList.get(v.getId()).getBackground().setAlpha(255);
                mIamgeViewList.get(v.getId()).invalidate();
                break;
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_onImageTouchListenner_out ");

    }

    @Override
    public void onReceiveParkingInfo(boolean parking) {

        ExtScreenHelper.ExtLog_Debug("MainActivity_onReceiveParkingInfo_in ");
        // The stored flag is the inverse of the argument. The branch below runs when the argument
        // is false.
        mIsParking = !parking;

        if (mIsParking) {// parking
            // exit edit mode before transform
            if (scrollLayout.getEditStatus()) {
                if (mFavAppIconAreaLast != null) {
                    mFavAppIconAreaLast.DropDone();
                }
                if (mFavAppIconArea != null) {
                    mFavAppIconArea.DropDone();
                }
                if (scrollLayout != null) {
                    scrollLayout.DropDone();
                }
                onConfirmEidt();
                this.onFavAreaEditEnd();
                this.closeOptionsMenu();
            } else if (this.isShowVkChangeCaution) {
                this.removeDialog(6);
                this.showDialog(2);

            }
        }
        else {
            this.removeDialog(2);
            this.removeDialog(7);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_onReceiveParkingInfo_out ");

    }


    public void openDrivingCautionMessage() {

        showDialog(2);
    }

    public static boolean getParkingInfo() {

        return mIsParking;
    }


    public void onOverScroll(boolean headerExpand, float scrollDistance) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_onOverScroll_in ");
        if (!headerExpand) {
            overscrollGlow.setVisibility(View.INVISIBLE);
            overscrollEdge.setVisibility(View.INVISIBLE);
            underscrollEdge.setVisibility(View.INVISIBLE);
            underscrollGlow.setVisibility(View.INVISIBLE);
        } else if (scrollDistance > 0) {
            scaleEdges(overscrollEdge, overscrollGlow, scrollDistance);
            overscrollGlow.setVisibility(View.VISIBLE);
            overscrollEdge.setVisibility(View.VISIBLE);
            overscrollGlow.bringToFront();
            overscrollEdge.bringToFront();
        } else {
            // The distance is negated so that scaleEdges always gets a non-negative value.
            scaleEdges(underscrollEdge, underscrollGlow, -scrollDistance);
            underscrollEdge.setVisibility(View.VISIBLE);
            underscrollGlow.setVisibility(View.VISIBLE);
            underscrollEdge.bringToFront();
            underscrollGlow.bringToFront();
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_onOverScroll_out ");

    }

    /**
     * Scale edges.
     *
     * @param left the left
     * @param right the right
     * @param distance the distance
     */
    private static void scaleEdges(ImageView left, ImageView right, float distance) {
        // Despite the parameter names, the first view gets distance / 20, capped at 11, and the
        // second gets distance / 2, capped at 93. For example, a distance of 100 gives 5 and 50,
        // and a distance of 400 gives 11 and 93.
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleEdges_in ");
        float rightDistance = distance / 20;
        float leftDistance = distance / 2;
        if (leftDistance > 93)
            leftDistance = 93;

        if (rightDistance > 11)
            rightDistance = 11;

        setwidth(left, rightDistance);
        setwidth(right, leftDistance);
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleEdges_out ");
    }

    /**
     * Setwidth.
     *
     * @param right the right
     * @param distance the distance
     */
    private static void setwidth(ImageView right, float distance) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_setwidth_in ");
        // The float width is truncated toward zero, so distances under 1 give a width of 0.
        ViewGroup.LayoutParams layoutParams = right.getLayoutParams();
        layoutParams.width = (int) distance;
        right.setLayoutParams(layoutParams);
        ExtScreenHelper.ExtLog_Debug("MainActivity_setwidth_out ");
    }

    private Bitmap getBitmap(String mFilePath) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_getBitmap_in ");
        // 根据路径获得Bitmap图片
        Bitmap bitmap = BitmapFactory.decodeFile(mFilePath);
        ExtScreenHelper.ExtLog_Debug("MainActivity_getBitmap_out ");
        return bitmap;

    }

    /**
     * Applies either a built-in background (type 0) or the user's image (type 1). For mode 1 it
     * reads the plain keys, otherwise the "_AAM2" keys. Any other type leaves the background
     * untouched.
     */
    private void setWallpaper() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_setWallpaper_in ");
        if (setting == null) {
            setting = getSharedPreferences("setting_infos", 0);
        }
        int type;
        if (appInfo.getmAppListMode() == 1) {
            type = setting.getInt("BACKGROUND_TYPE", 0);
        } else {
            type = setting.getInt("BACKGROUND_TYPE_AAM2", 0);
        }
        if (type == 0) {// use pioneer back ground
            int back = 0;
            if (appInfo.getmAppListMode() == 1) {
                back = setting.getInt("BACKGROUND", 0);
            } else {
                back = setting.getInt("BACKGROUND_AAM2", 0);
            }
            mBackgroundIamge.setVisibility(View.GONE);
            // A built-in background is decoded again only when its number changed. The user-image
            // path sets mBackGroundNo to -1, so switching back to any preset always reloads.
            if (back != mBackGroundNo) {
                // The previous background is recycled before the new one is decoded, keeping only
                // one full-screen bitmap alive.
                if (null != mBackGroundBitmap && !mBackGroundBitmap.isRecycled()) {
                    mBackGroundBitmap.recycle();
                    mBackGroundBitmap = null;

                }
                if (back == 0) {
                    mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                    R.drawable.background_a);
                    Bitmapcut(mBackGroundBitmap, 0);
                    bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                    mLayout.setBackgroundDrawable(bgDrawable);
                    mBackGroundNo = back;
                } else if (back == 1) {
                    mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                    R.drawable.background_b);

                    Bitmapcut(mBackGroundBitmap, 0);
                    bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                    mLayout.setBackgroundDrawable(bgDrawable);
                    mBackGroundNo = back;

                } else if (back == 2) {
                    if (AppRadiaoLauncherApp.isDOP()) {
                        mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                        R.drawable.background_c_dop);
                    } else {
                        mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                        R.drawable.background_c);
                    }
                    Bitmapcut(mBackGroundBitmap, 0);
                    bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                    mLayout.setBackgroundDrawable(bgDrawable);
                    mBackGroundNo = back;

                } else if (back == 3) {
                    if (AppRadiaoLauncherApp.isDOP()) {
                        mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                        R.drawable.background_d_dop);
                    } else {
                        mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                        R.drawable.background_d);
                    }
                    Bitmapcut(mBackGroundBitmap, 0);
                    bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                    mLayout.setBackgroundDrawable(bgDrawable);

                    mBackGroundNo = back;

                } else if (back == 4) {
                    mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                    R.drawable.background_e);

                    Bitmapcut(mBackGroundBitmap, 0);
                    bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                    mLayout.setBackgroundDrawable(bgDrawable);
                    mBackGroundNo = back;

                } else if (back == 5) {
                    mBackGroundBitmap = BitmapFactory.decodeResource(this.getResources(),
                                    R.drawable.background_f);

                    Bitmapcut(mBackGroundBitmap, 0);
                    bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                    mLayout.setBackgroundDrawable(bgDrawable);
                    mBackGroundNo = back;

                }

            }
        } else if (type == 1) {// use user's background
            String bitmapPath;
            int fillType;
            if (appInfo.getmAppListMode() == 1) {
                bitmapPath = setting.getString("IMAGE_PATH", "");
                fillType = setting.getInt("FILL_TYPE", 0);
            } else {
                bitmapPath = setting.getString("IMAGE_PATH_AAM2", "");
                fillType = setting.getInt("FILL_TYPE_AAM2", 0);
            }

            if (bitmapPath != null && !bitmapPath.equals("")) {
                if (null != mBackGroundBitmap && !mBackGroundBitmap.isRecycled()) {
                    mBackGroundBitmap.recycle();
                    mBackGroundBitmap = null;

                }
                // bitmapUtil's cached bitmaps are released before the raw image is loaded, for the
                // same reason.
                bitmapUtil.recycleAllBitmap();

                Bitmap bitmap = bitmapUtil.getRawBitmap(bitmapPath, fillType);

                Bitmapcut(bitmap, fillType);
                // Bitmapcut leaves mBackGroundBitmap null when the raw bitmap could not be loaded,
                // since it was cleared above. In that case the current background stays as it is.
                if (null == mBackGroundBitmap || mBackGroundBitmap.isRecycled()) {
                    return;
                }
                int widthd = mBackGroundBitmap.getWidth();
                int heightd = mBackGroundBitmap.getHeight();

                bgDrawable = new BitmapDrawable(mBackGroundBitmap);
                mLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                mBackgroundIamge.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = mBackgroundIamge.getLayoutParams();
                lp.width = widthd;
                lp.height = heightd;
                mBackgroundIamge.setLayoutParams(lp);

                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) mBackgroundIamge
                                .getLayoutParams();
                int left = 0;
                int top = 0;
                // center the image when it is smaller than the background area
                if (widthd < this.backgroundWidth) {
                    left = (this.backgroundWidth - widthd) / 2;
                }

                if (heightd < this.backgroundHeight) {
                    top = (this.backgroundHeight - heightd) / 2;
                }
                if (margin != null) {
                    margin.leftMargin = left;
                    margin.topMargin = top;
                    this.mBackgroundIamge.setLayoutParams(margin);
                }

                this.mBackgroundIamge.setBackgroundDrawable(bgDrawable);
                // -1 matches no preset number, which forces the next preset selection to reload.
                mBackGroundNo = -1;

            } else {// default 0 back ground
                mBackgroundIamge.setVisibility(View.GONE);
                bgDrawable = this.getResources().getDrawable(R.drawable.background_a);
                mLayout.setBackgroundDrawable(bgDrawable);
                mBackGroundNo = 0;
            }

        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_setWallpaper_out ");
    }

    /**
     * Crops the wallpaper to the rectangle saved in settings, then scales it with the given fill
     * type. The result is stored in mBackGroundBitmap, not returned. The passed bitmap is recycled
     * whenever a new crop is made, so callers must not use it afterwards.
     */
    public void Bitmapcut(Bitmap bitmap, int type) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_Bitmapcut_in ");
        if (null == bitmap || bitmap.isRecycled()) {
            return;
        }
        if (setting == null) {
            setting = getSharedPreferences("setting_infos", 0);
        }
        float bitmapX;
        float bitmapY;
        float bitmapWidth;
        float bitmapHeight;
        // Mode 1 reads the plain keys; every other mode reads the "_AAM2" keys, so the two modes
        // keep separate wallpapers.
        if (appInfo.getmAppListMode() == 1) {
            bitmapX = setting.getFloat("bitmapX", 0f);
            bitmapY = setting.getFloat("bitmapY", 0f);
            bitmapWidth = setting.getFloat("bitmapWidth", 0);
            bitmapHeight = setting.getFloat("bitmapHeight", 0);
        } else {
            bitmapX = setting.getFloat("bitmapX_AAM2", 0f);
            bitmapY = setting.getFloat("bitmapY_AAM2", 0f);
            bitmapWidth = setting.getFloat("bitmapWidth_AAM2", 0);
            bitmapHeight = setting.getFloat("bitmapHeight_AAM2", 0);
        }

        // A stored width or height of 0 means no crop was saved, so the whole image is used.
        if (0 == bitmapWidth || 0 == bitmapHeight) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
        this.bitmapUtil.setDisplayWidthAndHeight(backgroundWidth, backgroundHeight);
        ExtScreenHelper.ExtLog_Debug(backgroundWidth + "," + backgroundHeight);
        ExtScreenHelper.ExtLog_Debug(type + "");

        ExtScreenHelper.ExtLog_Debug(bitmapX + "," + bitmapY + "," + bitmapWidth + "," + bitmapHeight);
        int imageWidth = bitmap.getWidth();
        int imageHeigth = bitmap.getHeight();
        ExtScreenHelper.ExtLog_Debug(imageWidth + "," + imageHeigth);
        bitmapX = (bitmapX < 0) ? 0 : bitmapX;
        bitmapY = (bitmapY < 0) ? 0 : bitmapY;
        // A crop that runs past the image edge is dropped on that axis only. For example, x 300 +
        // width 600 on a 800-pixel-wide image becomes x 0, width 800, while the vertical crop is
        // kept.
        if ((int) (bitmapX + bitmapWidth) > imageWidth) {
            bitmapX = 0;
            bitmapWidth = imageWidth;
        }

        if ((int) (bitmapY + bitmapHeight) > imageHeigth) {
            bitmapY = 0;
            bitmapHeight = imageHeigth;
        }
        // Crop from the clamped origin. createBitmap can hand back the source itself when the crop
        // covers the whole image, so the source is recycled only when a new bitmap came back.
        if (((int) bitmapX) >= 0 && ((int) bitmapY) >= 0) {
            // 裁剪bitmap
            Bitmap ranger = Bitmap.createBitmap(bitmap, (int) bitmapX, (int) bitmapY,
                            (int) bitmapWidth, (int) bitmapHeight);
            if (ranger != bitmap) {
                bitmap.recycle();
            }

            // scaleAsFillType may return its input unchanged; ranger is recycled only when a
            // distinct bitmap replaced it, so mBackGroundBitmap never points at a recycled bitmap.
            mBackGroundBitmap = this.bitmapUtil.scaleAsFillType(ranger, type);
            if (mBackGroundBitmap != ranger) {
                ranger.recycle();
            }
            ExtScreenHelper.ExtLog_Debug("MainActivity_Bitmapcut_out ");
        }
    }

}
