package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class MainActivity extends BaseActivity {

    private ScrollLayoutlauncher scrollLayout;
    private PageIndicatorView mPageView;
    private final HashMap appNamePos;

    private String[] appsNames;
    private String[] appsNamesBackup;
    private RelativeLayout mLayout;
    private int backgroundWidth;
    private int backgroundHeight;
    private FavouriteAppUtils mFavAppUtils;
    private ArrayList<String> mFavouriteAppNameList;
    private int[] mFavAppIconViewId;
    private int[] mFavAppIconMirrorViewId;
    private int[] mFavAppIconUpdateMarkViewId;
    private int[] mFavAppIconUpdateNumberViewId;
    private FavouriteRelativeLayout mFavAppIconArea;
    private FavouriteRelativeLayout mFavAppIconAreaLast;
    private int[] mFavAppIconAreaId;
    public List<Bitmap> mFavBitmapList;
    public List<Bitmap> mFetchIconBitmapList;
    private TextView mFavouriteIconUpdateNumber;
    private ImageView mFavouriteIconUpdateMark;
    private SharedPreferences.Editor mPublicAppIndexPrefEditor;
    private ArrayList<CharSequence> destAppList;


    // /////////////////////////////////////////////////////////////////////
    /**
     * @category Layout
     */
    // /////////////////////////////////////////////////////////////////////

    public void backupScrollAppOrder() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_backupScrollAppOrder_in ");
        // Copying into a new array keeps the backup unaffected when appsNames is later replaced or
        // edited. appsNames must not be null here.
        appsNamesBackup = new String[appsNames.length];
        for (int j = 0; j < appsNames.length; j++) {
            appsNamesBackup[j] = appsNames[j];
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_backupScrollAppOrder_out ");
    }

    public void restoreScrollAppOrder() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreScrollAppOrder_in ");
        // Copying again keeps the backup intact, so it can be restored more than once.
        // backupScrollAppOrder must have run first.
        appsNames = new String[appsNamesBackup.length];
        for (int j = 0; j < appsNamesBackup.length; j++) {
            appsNames[j] = appsNamesBackup[j];
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreScrollAppOrder_out ");
    }

    /**
     * This returns the map itself, so changes made by callers affect this activity.
     */
    public HashMap getAppNamePos() {
        return this.appNamePos;
    }

    public int favAppIconDrop(String packageName) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_favAppIconDrop_in ");
        String app_name = mFavAppUtils.packageNameToAppName(packageName);

        // A name already in the list returns its current index, and nothing is added.
        for (int j = 0; j < appsNames.length; j++) {

            if (app_name.contentEquals(appsNames[j])) {
                ExtScreenHelper.ExtLog_Debug("favAppIconDrop app_name:"
                        + app_name + ",index:" + j);
                return j;
            }
        }

        // not in the list yet: append it at the end
        int mylen = appsNames.length + 1;
        String[] temp_app = new String[mylen];

        for (int j = 0; j < mylen; j++) {
            if (j < mylen - 1) {
                temp_app[j] = appsNames[j];
            } else {
                temp_app[j] = app_name;
            }
        }
        appsNames = new String[mylen];
        for (int j = 0; j < mylen; j++) {
            appsNames[j] = temp_app[j];
        }
        ExtScreenHelper.ExtLog_Debug("favAppIconDrop end app_name:" + app_name + ",index:" + (mylen-1));
        // The appended entry is the last one: with 7 names the array grows to 8 and 7 is returned.
        return mylen -1;
    }

    public ScrollLayoutlauncher getScrollLayout() {
        return this.scrollLayout;
    }

    /**
     * idx must be between 0 and appsNames.length - 1, otherwise this throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getAppNameByIndex(int idx) {
        return appsNames[idx];
    }

    public void deleteAppName(String app_name, int idx) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_deleteAppName_in ");
        int mylen = scrollLayout.getAppsOrder().length;

        String[] temp_app = new String[mylen];

        for (int j = 0; j < appsNames.length; j++) {
            if (j < idx) {
                temp_app[j] = appsNames[j];
            } else if (j > idx) {
                temp_app[j - 1] = appsNames[j];
            }
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_deleteAppName_out ");
    }

    public void refreshTotalScreen(int app_total_num) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_refreshTotalScreen_in ");
        // Pages needed is the app count divided by icons per page, rounded up: 12 apps at 5 per
        // page give 3 pages, and at 3 per page (big view) give 4. Zero apps give 0 pages.
        int i = 5;

        if (mBigView) {
            i = 3;
        }

        if (app_total_num % i == 0) {
            app_total_num = app_total_num / i;
        } else {
            app_total_num = app_total_num / i + 1;
        }

        // The new page count goes to the scroll layout before adjustToRightPage and before the
        // indicator, so both see the same total.
        scrollLayout.setTotalScreen(app_total_num);
        scrollLayout.adjustToRightPage();
        mPageView.setTotalPage(app_total_num);

        // An indicator with no current page (-1) is moved to the first page.
        if (mPageView.getCurrentPage() == -1) {
            mPageView.setCurrentPage(0);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_refreshTotalScreen_out ");
    }

    private void restorePhotoIndex(int photoIndex) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_restorePhotoIndex_in ");
        // -1 means no position is stored for Photos, and then the list is left as it is.
        if (photoIndex != -1) {

            // Any existing entry is removed first, so the name appears once, and the index counts
            // positions in the list without it. For example, [A, Photos, B] with index 2 becomes
            // [A, B]; 2 >= size 2, so Photos is appended to give [A, B, Photos].
            if (destAppList.contains("Photos")) {
                destAppList.remove("Photos");
            }

            if (photoIndex >= destAppList.size()) {
                destAppList.add("Photos");
            } else {
                destAppList.add(photoIndex, "Photos");
            }

            // -1 is written so the stored position counts as used. It only lasts once the editor
            // is committed.
            mPublicAppIndexPrefEditor.putInt("Photo_index_for_scroll", -1);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_restorePhotoIndex_out ");
    }

    private void restoreContactIndex(int contactIndex) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreContactIndex_in ");
        // Same rule as restorePhotoIndex: -1 leaves the list unchanged, an old entry is removed
        // before reinserting, and an index past the end appends.
        if (contactIndex != -1) {

            if (destAppList.contains("Contacts")) {
                destAppList.remove("Contacts");
            }

            if (contactIndex >= destAppList.size()) {
                destAppList.add("Contacts");
            } else {
                destAppList.add(contactIndex, "Contacts");
            }

            mPublicAppIndexPrefEditor.putInt("Contacts_index_for_scroll", -1);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreContactIndex_out ");
    }

    private void restoreCalendarIndex(int calendarIndex) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreCalendarIndex_in ");
        // Same rule as restorePhotoIndex, for the Calendar entry and its stored position.
        if (calendarIndex != -1) {

            if (destAppList.contains("Calendar")) {
                destAppList.remove("Calendar");
            }

            if (calendarIndex >= destAppList.size()) {
                destAppList.add("Calendar");
            } else {
                destAppList.add(calendarIndex, "Calendar");
            }

            mPublicAppIndexPrefEditor.putInt("Calendar_index_for_scroll", -1);
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_restoreCalendarIndex_out ");
    }


    public void clearFavBitmapList() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_clearFavBitmapList_in ");
        // Null and already-recycled entries are skipped. The list is emptied afterwards so it
        // never holds recycled bitmaps.
        for (int i = 0; i < mFavBitmapList.size(); i++) {
            if (mFavBitmapList.get(i) != null && !mFavBitmapList.get(i).isRecycled()) {
                mFavBitmapList.get(i).recycle();
            }
        }

        mFavBitmapList.clear();
        ExtScreenHelper.ExtLog_Debug("MainActivity_clearFavBitmapList_out ");
    }


    /**
     * Returns a bitmap with the drawable drawn at its intrinsic size.
     */
    public Bitmap drawableToBitmapForFetchAppIcon(Drawable drawable) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_drawableToBitmapForFetchAppIcon_in ");
        // A drawable with no intrinsic size reports -1, and createBitmap throws for sizes of zero
        // or less.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // Icons that are not opaque need ARGB_8888 to keep their alpha. Opaque ones use RGB_565,
        // which takes half the memory.
        Bitmap.Config bitmapConfig = drawable.getOpacity() != PixelFormat.OPAQUE
                ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
        bitmap.eraseColor(0x00000000);
        // The bitmap is tracked so clearFetchIcon can recycle it.
        mFetchIconBitmapList.add(bitmap);

        Canvas canvas = new Canvas(bitmap);
        // A drawable draws into its bounds, so they must be set to the bitmap size before draw.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        ExtScreenHelper.ExtLog_Debug("MainActivity_drawableToBitmapForFetchAppIcon_out ");
        return bitmap;
    }

    // scale image to the icon size of the current screen resolution
    private Bitmap scaleImgForFetchAppIcon(Bitmap bitmap) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleImgForFetchAppIcon_in ");
        int newWidth = 144;
        int newHeight = 128;

        // These size tables read the value that SetBackGroundSize stores in
        // ScreenInfo.SCREEN_RESOULUTION, so that method must run first.
        switch (ScreenInfo.SCREEN_RESOULUTION) {
            case 0: {
                newWidth = 120;
                newHeight = 128;
                break;
            }
            case 1: {
                newWidth = 128;
                newHeight = 128;
                break;
            }
            case 2: {
                newWidth = 144;
                newHeight = 144;
                break;
            }
            case 3: {
                newWidth = 192;
                newHeight = 192;
                break;
            }
            case 4: {
                newWidth = 177;
                newHeight = 192;
                break;
            }
            case 5: {
                newWidth = 288;
                newHeight = 275;
                break;
            }
            case 6: {
                newWidth = 269;
                newHeight = 288;
                break;
            }
            default: {
                newWidth = DensityUtil.dip2px(this, 88.5f);
                newHeight = DensityUtil.dip2px(this, 96.0f);
                break;
            }
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Each axis is scaled on its own, so the aspect ratio is not kept. For example, a 96x96
        // icon in case 0 is scaled by 1.25 and 1.333 to give 120x128; in case 2 it is scaled by
        // 1.5 to give 144x144.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // newWidth*newHeight bitmap
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleImgForFetchAppIcon_out ");
        return newBitmap;
    }

    /**
     * Returns a bitmap with reflection effects
     *
     * @param bitmap The original bitmap
     * @return bitmap The reflective bitmap
     */
    public Bitmap createReflectionImageForFetchAppIcon(Bitmap bitmap) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_createReflectionImageForFetchAppIcon_in ");
        // The output is 2 * height + 14 pixels tall: a 144-pixel icon gives 302. The 14-pixel gap
        // between the image and its mirror is left transparent.
        final int reflectionGap = 14;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        // get the mirror bitmap
        Bitmap reflectionImage = Bitmap.createBitmap(bitmap, 0, 0, width,
                height, matrix, false);
        mFetchIconBitmapList.add(reflectionImage);

        // multiple bitmap
        Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height + reflectionGap),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapWithReflection);
        // draw now the original bitmap
        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint defaultPaint = new Paint();
        defaultPaint.setColor(0);
        canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

        Paint paint = new Paint();
        // With DST_IN only the source alpha counts, so the mirror keeps 0x80 (about half) opacity
        // at its top edge. It fades to none at y = total + 14 - 2h/3; for h = 144 that is 302 + 14
        // - 96 = 220. CLAMP keeps everything below that point fully transparent.
        LinearGradient shader = new LinearGradient(0, bitmap.getHeight(), 0,
                bitmapWithReflection.getHeight() + reflectionGap - (bitmap.getHeight() * 2 / 3), 0x80ffffff,
                0x00ffffff, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // Set the Transfer mode to be porter duff and destination in
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Draw a rectangle using the paint with our linear gradient
        canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap,
                paint);

        ExtScreenHelper.ExtLog_Debug("MainActivity_createReflectionImageForFetchAppIcon_out ");
        return bitmapWithReflection;
    }


    private void clearFetchIcon() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_clearFetchIcon_in ");
        // Same rule as clearFavBitmapList, for the bitmaps added while building fetched app icons.
        for (int i = 0; i < mFetchIconBitmapList.size(); i++) {
            if (mFetchIconBitmapList.get(i) != null && !mFetchIconBitmapList.get(i).isRecycled()) {
                mFetchIconBitmapList.get(i).recycle();
            }
        }
        mFetchIconBitmapList.clear();
        ExtScreenHelper.ExtLog_Debug("MainActivity_clearFetchIcon_out ");
    }

    private void SetBackGroundSize() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_SetBackGroundSize_in ");
        // Measured sizes are 0 until the layout has been measured.
        backgroundHeight = mLayout.getMeasuredHeight();
        backgroundWidth = mLayout.getMeasuredWidth();
        ScreenInfo.SCREEN_RESOULUTION = new DensityUtil().getDefaultDisplay(this);

        // Every branch replaces the measured height, so only backgroundWidth keeps the measured
        // value.
        switch (ScreenInfo.SCREEN_RESOULUTION) {
            case 0: {
                backgroundHeight = 442;
                break;
            }
            case 1: {
                backgroundHeight = 442;
                ExtScreenHelper.ExtLog_Debug("LANDSCAPE_854");
                break;
            }
            case 2: {
                backgroundHeight = 502;
                break;
            }
            case 3: {
                backgroundHeight = 670;
                break;
            }
            case 4: {
                backgroundHeight = 670;
                ExtScreenHelper.ExtLog_Debug("LANDSCAPE_1184");
                break;
            }
            case 5: {
                backgroundHeight = 1003;
                break;
            }
            case 6: {
                backgroundHeight = 1003;
                break;
            }
            default: {
                backgroundHeight = DensityUtil.dip2px(this, 335.0f);
                break;
            }
        }
        ExtScreenHelper.ExtLog_Debug("MainActivity_SetBackGroundSize_out ");
    }

    private void initFavouriteLayout() {
        ExtScreenHelper.ExtLog_Debug("MainActivity_initFavouriteLayout_in ");
        mFavouriteIconUpdateNumber = null;
        mFavouriteIconUpdateMark = null;

        int numFaviconVisible;
        mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();
        int favouriteNum = mFavouriteAppNameList.size();

        mFavAppIconAreaId = new int[3];
        mFavAppIconAreaId[0] = R.id.favourite_icon1_area;
        mFavAppIconAreaId[1] = R.id.favourite_icon2_area;
        mFavAppIconAreaId[2] = R.id.favourite_icon3_area;

        mFavAppIconViewId = new int[3];
        mFavAppIconViewId[0] = R.id.favourite_icon1;
        mFavAppIconViewId[1] = R.id.favourite_icon2;
        mFavAppIconViewId[2] = R.id.favourite_icon3;

        mFavAppIconMirrorViewId = new int[3];
        mFavAppIconMirrorViewId[0] = R.id.favourite_icon_mirror1;
        mFavAppIconMirrorViewId[1] = R.id.favourite_icon_mirror2;
        mFavAppIconMirrorViewId[2] = R.id.favourite_icon_mirror3;

        mFavAppIconUpdateMarkViewId = new int[3];
        mFavAppIconUpdateMarkViewId[0] = R.id.favourite_icon_update_mark1;
        mFavAppIconUpdateMarkViewId[1] = R.id.favourite_icon_update_mark2;
        mFavAppIconUpdateMarkViewId[2] = R.id.favourite_icon_update_mark3;

        mFavAppIconUpdateNumberViewId = new int[3];
        mFavAppIconUpdateNumberViewId[0] = R.id.favourite_icon_update_number1;
        mFavAppIconUpdateNumberViewId[1] = R.id.favourite_icon_update_number2;
        mFavAppIconUpdateNumberViewId[2] = R.id.favourite_icon_update_number3;

        // An even count, zero included, uses the two-slot area; an odd count uses the three-slot
        // area. The other area is hidden, so only one is ever visible.
        if (favouriteNum % 2 == 0) {
            mFavAppIconAreaLast = (FavouriteRelativeLayout) findViewById(R.id.favourite_icon_area_for_odd);
            mFavAppIconAreaLast.setVisibility(View.GONE);
            mFavAppIconArea = (FavouriteRelativeLayout) findViewById(R.id.favourite_icon_area_for_even);
            mFavAppIconArea.setVisibility(View.VISIBLE);
            numFaviconVisible = 2;
        } else {
            mFavAppIconAreaLast = (FavouriteRelativeLayout) findViewById(R.id.favourite_icon_area_for_even);
            mFavAppIconAreaLast.setVisibility(View.GONE);
            mFavAppIconArea = (FavouriteRelativeLayout) findViewById(R.id.favourite_icon_area_for_odd);
            mFavAppIconArea.setVisibility(View.VISIBLE);
            numFaviconVisible = 3;
        }
        mFavAppIconArea.setEmptyViewId(-1);
        scrollLayout.setFavLayout(mFavAppIconArea);

        ImageView icon;
        ImageView iconMirror;
        RelativeLayout iconArea;
        ImageView iconUpdateMark;
        TextView iconUpdateNumber;

        // Only the slots of the visible area are reset. The id arrays hold three entries, so
        // numFaviconVisible must stay at 3 or less.
        for (int i = 0; i < numFaviconVisible; i++) {
            icon = (ImageView) mFavAppIconArea.findViewById(mFavAppIconViewId[i]);
            icon.clearAnimation();
            icon.setOnClickListener(null);
            icon.setVisibility(View.GONE);

            iconMirror = (ImageView) mFavAppIconArea.findViewById(mFavAppIconMirrorViewId[i]);
            iconMirror.setVisibility(View.GONE);

            iconUpdateMark = (ImageView) mFavAppIconArea.findViewById(mFavAppIconUpdateMarkViewId[i]);
            iconUpdateMark.setVisibility(View.GONE);

            iconUpdateNumber = (TextView) mFavAppIconArea.findViewById(mFavAppIconUpdateNumberViewId[i]);
            iconUpdateNumber.setVisibility(View.GONE);

            // The slot is made INVISIBLE rather than GONE, so it keeps its place in the layout
            // while empty.
            iconArea = (RelativeLayout) mFavAppIconArea.findViewById(mFavAppIconAreaId[i]);
            iconArea.setVisibility(View.INVISIBLE);
            iconArea.clearAnimation();
            // Click listeners are removed so an emptied slot does nothing when tapped.
            iconArea.setOnClickListener(null);
        }
        // Bitmaps are recycled only after every slot has been hidden, because recycled bitmaps
        // must not be drawn.
        mFavAppUtils.clearBitmapList();
        clearFavBitmapList();
        ExtScreenHelper.ExtLog_Debug("MainActivity_initFavouriteLayout_out ");
    }

    public void setReflectionImageForFavourite(ImageView iv, Drawable drawable) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_setReflectionImageForFavourite_in ");

        // The drawable must be a BitmapDrawable, otherwise this cast throws ClassCastException.
        Bitmap originalImage = ((BitmapDrawable) drawable).getBitmap();
        originalImage = scaleImgForReflect(originalImage);
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, false);
        // Every bitmap made here goes into mFavBitmapList, including the one set as the view
        // background. clearFavBitmapList recycles them all later.
        mFavBitmapList.add(reflectionImage);

        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
        int reflectionImageWidth = layoutParams.width;
        int reflectionImageHeight = layoutParams.height;

        // The size comes from the view's layout params, so they must be positive pixel sizes.
        // MATCH_PARENT or WRAP_CONTENT are negative and make createBitmap throw.
        Bitmap result = Bitmap.createBitmap(reflectionImageWidth, reflectionImageHeight, Bitmap.Config.ARGB_8888);
        mFavBitmapList.add(result);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(reflectionImage, 0, 0, null);

        Paint paint = new Paint();
        // Start and end colours are the same, so the whole mirror is scaled to one constant alpha
        // of 0x24 (about 14%). The gradient end, 21/153 of the height, is 21 pixels for a
        // 153-pixel image.
        LinearGradient shader = new LinearGradient(0, 0, 0, ((reflectionImage.getHeight() * 21) / (153)),
                0x24ffffff, 0x24ffffff, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 0, reflectionImageWidth, reflectionImageHeight, paint);


        iv.setBackgroundDrawable(FavouriteAppUtils.bitmapToDrawable(result));
        ExtScreenHelper.ExtLog_Debug("MainActivity_setReflectionImageForFavourite_out ");
    }

    public Bitmap scaleImgForReflect(Bitmap bitmap) {
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleImgForReflect_in ");
        int newWidth = 115;
        int newHeight;

        // Same per-axis scaling as scaleImgForFetchAppIcon. A 192x192 icon in case 3 is scaled by
        // about 0.797 to 153x153.
        switch (ScreenInfo.SCREEN_RESOULUTION) {
            case 0: {
                newWidth = 96;
                newHeight = 102;
                break;
            }
            case 1: {
                newWidth = 102;
                newHeight = 102;
                break;
            }
            case 2: {
                newWidth = 115;
                newHeight = 115;
                break;
            }
            case 3: {
                newWidth = 153;
                newHeight = 153;
                break;
            }
            case 4: {
                newWidth = 141;
                newHeight = 153;
                break;
            }
            case 5: {
                newWidth = 229;
                newHeight = 219;
                break;
            }
            case 6: {
                newWidth = 214;
                newHeight = 230;
                break;
            }
            default: {
                newWidth = DensityUtil.dip2px(this, 70.5f);
                newHeight = DensityUtil.dip2px(this, 76.5f);
                break;
            }
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();

        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);

        // The scaled copy is tracked too, so clearFavBitmapList recycles it along with the
        // reflection bitmaps.
        mFavBitmapList.add(newBitmap);
        ExtScreenHelper.ExtLog_Debug("MainActivity_scaleImgForReflect_out ");
        return newBitmap;
    }
}
