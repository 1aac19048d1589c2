/*
 * A Gallery whose drag scrolling stays off until setScrollable(true) is called, while a fling
 * always moves by one item by being turned into a left or right D-pad key press.
 */
package jp.selvedex.mbg.appradio.Photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;

/**
 * ScrollableなGalleryのクラス。
 *
 */
public class PhotoShowGallery extends Gallery{
    /**
     * スクロール可能にするか否か。
     */
    private boolean mScrollable = false;

    /**
     * コンストラクタ。
     */
    public PhotoShowGallery(Context c, AttributeSet attrs){
        super(c, attrs);
    }

    public void setScrollable (boolean bScrollable){
        mScrollable = bScrollable;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        ExtScreenHelper.ExtLog_Debug("PhotoShowGallery_onFling_in ");
        //横方向のスクロールと判断
        int dir;

        // isScrollingLeft is true when the finger ends to the right of where it started, e.g. x
        // 100 to 300, and that case sends DPAD_LEFT.
        boolean left = isScrollingLeft(e1, e2);
        if(left) {
            dir = KeyEvent.KEYCODE_DPAD_LEFT;
        }
        else {
            dir = KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        onKeyDown(dir, null);
        ExtScreenHelper.ExtLog_Debug("PhotoShowGallery_onFling_out ");
        // Returning true consumes the fling, so Gallery's own fling scrolling does not run.
        return true;
    }

    private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2){
        return e2.getX() > e1.getX();
    }

    /**
     * スクロール処理（フリック）の制御をする。
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        ExtScreenHelper.ExtLog_Debug("PhotoShowGallery_onScroll_in ");
        // With scrolling off, drags are reported as unhandled and the gallery does not move.
        if (mScrollable == false ){
            ExtScreenHelper.ExtLog_Debug("PhotoShowGallery_onScroll_out ");
            return false;
        }
        else {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }


}
