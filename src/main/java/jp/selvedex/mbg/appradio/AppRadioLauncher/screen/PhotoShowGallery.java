/*
 * Makes a Gallery move exactly one image per fling, and ignores drag scrolling unless
 * setScrollable(true) has been called.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * カスタムGallery
 */
public class PhotoShowGallery extends Gallery {

    public PhotoShowGallery(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * フリック時に一枚ずつ前後へ移動する
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling of any speed becomes a single D-pad left or right key press, which Gallery
        // handles by moving the selection one item. Returning true consumes the fling.
        int direction;
        if (isScrollingLeft(e1, e2)) {      // 一枚前へ進む
            direction = KeyEvent.KEYCODE_DPAD_LEFT;
        } else {                            // 一枚次へ進む
            direction = KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        onKeyDown(direction, null);
        return true;
    }
    
    /**
     * スクロールの方向
     * @return true:左へスクロール(一枚前へ進む) / false:右へスクロール(一枚次へ進む)
     */
    private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
        // X座標を比較して右から左か左から右かの判別を行う。
        if (e2.getX() > e1.getX()) {
            // A finger moving right (end X greater than start X) means the previous image; equal X
            // counts as moving to the next one.
            return true;
        }
        return false;
    }

    /**
     * ギャラリーのスクロールを許可する
     */
    private boolean mScrollable = false; // ギャラリーのスクロールを許可するフラグ
    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Returning false stops drag scrolling while the flag is off. Flings still step through
        // images, because onFling does not check this flag.
        if (!mScrollable) {
            // 画像をスクロールせずに終了する
            return false;
        }
        else {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
