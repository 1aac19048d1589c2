/*
 * Draws a row of page indicator images centred in the view, one per page, with the current page
 * shown in its selected form. The six bitmaps are decoded once when the view is built.
 * setTotalPage and setCurrentPage update the page count and the highlighted index, and onDraw lays
 * the images out from those two fields, using sizes picked by ScreenInfo.SCREEN_RESOULUTION. The
 * first and last pages use wider end-cap bitmaps that extend outward from their slots.
 * recycleBitmap frees all six bitmaps, and after that onDraw stops drawing.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * ページ数を示す画像の表示消去を行う
 */
public class PageIndicatorView  extends View {

    /**
     * Decodes all six indicator bitmaps up front. They are drawn scaled into rectangles sized in
     * onDraw, so their own pixel dimensions do not affect the layout.
     */
    public PageIndicatorView(Context context) {
        super(context);

        mContext = context;
        mSelectedPage = BitmapFactory.decodeResource(getResources(), R.drawable.page_selected);
        mSelectedPageLeft = BitmapFactory.decodeResource(getResources(), R.drawable.page_selected_left);
        mSelectedPageRight = BitmapFactory.decodeResource(getResources(), R.drawable.page_selected_right);
        mUnselectedPage = BitmapFactory.decodeResource(getResources(), R.drawable.page_unselected);
        mUnselectedPageLeft = BitmapFactory.decodeResource(getResources(), R.drawable.page_unselected_left);
        mUnselectedPageRight = BitmapFactory.decodeResource(getResources(), R.drawable.page_unselected_right);
    }

    /**
     * Layout-inflation constructor; it loads the same six bitmaps as the one-argument constructor.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mSelectedPage = BitmapFactory.decodeResource(getResources(), R.drawable.page_selected);
        mSelectedPageLeft = BitmapFactory.decodeResource(getResources(), R.drawable.page_selected_left);
        mSelectedPageRight = BitmapFactory.decodeResource(getResources(), R.drawable.page_selected_right);
        mUnselectedPage = BitmapFactory.decodeResource(getResources(), R.drawable.page_unselected);
        mUnselectedPageLeft = BitmapFactory.decodeResource(getResources(), R.drawable.page_unselected_left);
        mUnselectedPageRight = BitmapFactory.decodeResource(getResources(), R.drawable.page_unselected_right);
    }

    // ページの総数を設定する
    public void setTotalPage(int totalPage) {
        // The new count is not drawn at once, because this does not call invalidate; it appears on
        // the next redraw.
        mTotalPage = totalPage;

        // もし、最後のページより多かったら、カウントを減らす。
        if (mCurrentPage >= mTotalPage) {
            // Example: a current page of 4 with a new total of 3 becomes 2. With a total of 0 the
            // current page becomes -1, which no loop index in onDraw matches, so nothing is
            // highlighted.
            mCurrentPage = mTotalPage - 1;
        }

        // ページが一つの場合
        if (totalPage == 1) {
            // A single page draws no indicator: the count becomes 0, so the draw loop runs zero
            // times and setCurrentPage rejects every index. The clamp above has already run
            // against 1, so the current page is 0 or stays -1.
            mTotalPage = 0;
        }
    }

    // カレントページを取得する
    public int getCurrentPage() {
        return mCurrentPage;
    }

    // カレントページを設定する
    public void setCurrentPage(int currentPage) {
        // Indexes outside 0 to mTotalPage-1 are ignored, so the total must be set before the
        // current page. While the total is 0 (no pages or a single page), every call is ignored.
        if ((currentPage < 0) || (currentPage >= mTotalPage)) {
            return;
        }

        // Redraws only when the index actually changes.
        if (mCurrentPage != currentPage) {
            mCurrentPage = currentPage;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);

        // Fills drawingRect with the view's visible area; its width and height are used to centre
        // the indicator row.
        getDrawingRect(drawingRect);
        
        int dot_width;
        int width_interval = 0;
        int dot_height;
        int dot_left_right_width;

		// Each known resolution value gives fixed pixel sizes. Unknown values fall back to
		// density-scaled sizes. width_interval is 0 in every case, so neighbouring slots touch.
		int resolution = ScreenInfo.SCREEN_RESOULUTION;
		switch(resolution) {
		case 0:
			dot_width = 22;
			width_interval = 0;
			dot_height = 21;
			dot_left_right_width = 33;
			break;
		case 1:
			dot_width = 24;
			width_interval = 0;
			dot_height = 21;
			dot_left_right_width = 35;
			break;
		case 2:
			dot_width = 27;
			width_interval = 0;
			dot_height = 24;
			dot_left_right_width = 39;
			break;
		case 4:
			dot_width = 33;
			width_interval = 0;
			dot_height = 32;
			dot_left_right_width = 48;
			break;
		case 3:
			dot_width = 36;
			width_interval = 0;
			dot_height = 32;
			dot_left_right_width = 52;
			break;
		case 5:
			dot_width = 54;
			width_interval = 0;
			dot_height = 45;
			dot_left_right_width = 79;
			break;
		case 6:
			dot_width = 50;
			width_interval = 0;
			dot_height = 47;
			dot_left_right_width = 74;
			break;
		default:
			dot_width = DensityUtil.dip2px(mContext, 16.5F);
			width_interval = 0;
			dot_height = DensityUtil.dip2px(mContext, 16F);
			dot_left_right_width = DensityUtil.dip2px(mContext, 24F);
			break;
		}

        // This is the width of the plain slots only; the end caps overhang it. Example for case 0
        // with three pages in a 200-pixel-wide view: totalWidth is 66 and x is 67, so the left
        // cap, middle image and right cap cover 56..89, 89..111 and 111..144, a band centred on
        // 100.
        int totalWidth = (dot_width * mTotalPage) + (width_interval * (mTotalPage - 1));
        int x = (drawingRect.width() - totalWidth) / 2;
        int y = (drawingRect.height() - dot_height) / 2;

        // Only the two middle bitmaps are checked here. Once recycleBitmap has run, the method
        // returns before anything is drawn.
        if (mSelectedPage.isRecycled() || mUnselectedPage.isRecycled()) {
            return; //画像の表示を行わない。
        }

        for (int i = 0; i < mTotalPage; i++) {
            destRect.top = y;
            destRect.bottom = y + dot_height;
            // The first page uses the left cap. Its right edge sits where the first slot ends, and
            // it extends leftward past x by dot_left_right_width minus dot_width.
            if (i == 0) {
            	destRect.left = (x - dot_left_right_width) + dot_width;
                destRect.right = x + dot_width;
                if (i == mCurrentPage) {
                    canvas.drawBitmap(mSelectedPageLeft, null, destRect, paint);
                } else {
                    canvas.drawBitmap(mUnselectedPageLeft, null, destRect, paint);
                }
            } else  if (i == mTotalPage - 1) {
            	// The last page uses the right cap, which starts at its slot and reaches
            	// dot_left_right_width to the right. The first-page test runs before this one, so
            	// with two pages one is a left cap and the other a right cap.
            	destRect.left = x;
                destRect.right = x + dot_left_right_width;
                if (i == mCurrentPage) {
                    canvas.drawBitmap(mSelectedPageRight, null, destRect, paint);
                } else {
                    canvas.drawBitmap(mUnselectedPageRight, null, destRect, paint);
                }
            } else {
                // Middle pages fill exactly one slot.
                destRect.left = x;
                destRect.right = x + dot_width;
                if (i == mCurrentPage) {
                    canvas.drawBitmap(mSelectedPage, null, destRect, paint);
                } else {
                    canvas.drawBitmap(mUnselectedPage, null, destRect, paint);
                }
            }
            // Advances by the slot width rather than the cap width, so the caps' overhangs stay
            // outside the centred band.
            x += dot_width + width_interval;
        }
    }

    public void DrawImage(Canvas canvas, Bitmap image, int srcX, int srcY,
            int width, int height, int destinationX, int destinationY) {
        Rect destRect = new Rect();
        Rect srcRect = new Rect();

        destRect.left = destinationX;
        destRect.top = destinationY;
        destRect.right = destinationX + width;
        destRect.bottom = destinationY + height;

        srcRect.left = srcX;
        srcRect.top = srcY;
        srcRect.right = srcX + width;
        srcRect.bottom = srcY + height;
    }

    // ビットマップを廃棄する
    public void recycleBitmap() {
        // Each bitmap is recycled only when it exists and is not already recycled, so a second
        // call does nothing more. Nothing reloads the bitmaps, so the view stays blank afterward.
        if ((mSelectedPage != null) && !mSelectedPage.isRecycled()) {
            mSelectedPage.recycle();
        }

        if ((mUnselectedPage != null) && !mUnselectedPage.isRecycled()) {
            mUnselectedPage.recycle();
        }

        if((mSelectedPageLeft != null)&& !mSelectedPageLeft.isRecycled()){
        	mSelectedPageLeft.recycle();
        }
        
        if((mSelectedPageRight != null)&& !mSelectedPageRight.isRecycled()){
        	mSelectedPageRight.recycle();
        }
        
        if((mUnselectedPageLeft != null)&& !mUnselectedPageLeft.isRecycled()){
        	mUnselectedPageLeft.recycle();
        }
        
        if((mUnselectedPageRight != null)&& !mUnselectedPageRight.isRecycled()){
        	mUnselectedPageRight.recycle();
        }
    }
    
    private Context     mContext;
    /**
     * -1 means no page is highlighted until setCurrentPage or the clamp in setTotalPage changes
     * it.
     */
    private int         mCurrentPage = -1;
    /**
     * 0 is also used for a single page; see setTotalPage.
     */
    private int         mTotalPage = 0;
    private Bitmap      mSelectedPage = null;
    private Bitmap      mSelectedPageLeft = null;
    private Bitmap      mSelectedPageRight = null;
    
    private Bitmap      mUnselectedPage = null;
    private Bitmap      mUnselectedPageLeft = null;
    private Bitmap      mUnselectedPageRight = null;

    /**
     * FILTER_BITMAP_FLAG smooths the bitmaps as drawBitmap scales them into destRect.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused on every onDraw call rather than allocating new rectangles for each frame.
     */
    private Rect destRect = new Rect();
    private Rect drawingRect = new Rect();
}
