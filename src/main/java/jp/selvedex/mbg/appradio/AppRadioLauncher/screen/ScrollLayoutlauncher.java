package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * 
 * @category ScrollLayoutlauncher
 * @brief the layout to indicate multiple page
 */
public class ScrollLayoutlauncher extends ViewGroup implements View.OnLongClickListener, View.OnClickListener {
	private static final String TAG = "ScrollLayout";
	private static final int SNAP_VELOCITY = 600;
	private int mDefaultScreen = 0;
	private int mCurScreen;

	public static final int DIALOG_CONFIRM_DRIVING = 2;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTotalScreen;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;

	private float mLastMotionX;
	private float mLastMotionY;

	private Context mContext;

	private int mScreenWidth = 0;
	private boolean mScreenStatus = false;

	private float mTouchDownPiont = 0;
	private float mTouchOffset = 0;

	private List<View> mList = new ArrayList<View>();

	private boolean mDragStatus = false;
	private boolean mIsEditStatus = false;
	/**
	 * These are scratch bounds in the order left, top, right, bottom.
	 */
	private int[] layoutParam = new int[4];
	private View emptyView = null;
	private int mCurrentEmpty = 0;
	private int mEditItem = 0;
	private int mItemWidth = 0;
	private int mItemHeight = 0;

	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	private ImageView dragImageView;

	// draging offset - the finger points offset
	private int dragPointX;
	private int dragPointY;
	private int dragOffsetX;
	private int dragOffsetY;
	private int mDragIconOffset_x = 0;
	private int mDragIconOffset_y = 0;
	private int layoutOffset = 0;
	private boolean mDragScrChange = false;
	private Handler mHandler = null;
	private HandlerThread mThread = null;
	private int mScrollDirction = 0;
	private int nPageItemNum = 0;
	private int nTouchMin = 0;
	private int nTouchMax = 0;
	/**
	 * This clears the page-flip lock set in onDrag. It is posted with a 2000 ms delay on mThread.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			mDragScrChange = false;
		}
	};

	private RotateAnimation shackAnimation;
	private FavouriteRelativeLayout mFavouriteLayout;
	private int mFavouriteWidth = 0;
	private int mFavouriteHeight = 0;
	private int mFavouriteLeft = 0;
	private int mFavouriteTop = 0;
	private ArrayList<String> mFavouriteAppNameList = new ArrayList<String>();
	private int mFavouriteChildCount = 0;
	private List<View> mFavouriteList = new ArrayList<View>();
	private FavouriteAppUtils mFavAppUtils = null;
	private boolean mIsFavIconAdded = false;
	private boolean mIsScrollIconAddedToFav = false;
	private boolean mIsFavIconAddedToScroll = false;
	private String mDragingAppName = null;
	private int mDragingIconIndex = -1;
	private int mIconIndexDropToScroll = -1;
	private boolean mIsFavIconCountOverThree = false;
	private String mOverThreeAppName = null;
	private int mInvisibleIndex = -1;
	private boolean mIsEmtpyViewIdSet = false;
	private int mEmptyIconId = -1;
	private Bitmap mDragingBitmap = null;
	private boolean mFavouriteAppAlreadyMax = false;

	View.OnTouchListener mImageViewListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// only forward touches that started inside the icon row
			if (mLastMotionY > nTouchMax || mLastMotionY < nTouchMin) {
				return false;
			}
			// Returning false lets the view's own click and long-click listeners still receive the
			// event.
			if (null != MainActivity.getInstance()) {
				MainActivity.getInstance().onImageTouchListenner(v, event);
			}
			return false;
		}
	};

	/**
	 * @brief constructor
	 * @param context
	 *            paramter the context under which the layout will be loaded
	 * @param attrs
	 *            parameter the attribute used to init the layout attributes
	 */
	public ScrollLayoutlauncher(Context context, AttributeSet attrs) {
		// mContext is assigned only in this constructor.
		this(context, attrs, 0);
		mContext = context;
	}

	/**
	 * 
	 * @brief constructor
	 * @param context
	 *            paramter the context under which the layout will be loaded
	 * @param attrs
	 *            parameter the attribute used to init the layout attributes
	 * @param defStyle
	 *            parameter the default style used to init the layout attributes
	 */
	public ScrollLayoutlauncher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mScroller = new Scroller(context);
		mCurScreen = mDefaultScreen;
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	/**
	 * 
	 * @brief molify the onLayout function such that it supports multiple screen
	 *        which work like a gallery
	 * @param changed
	 *            parameter, please refer to api from Android official document
	 * @param left
	 *            paramter, please refer to api from Android official document
	 * @param top
	 *            paramter, please refer to api from Android official document
	 * @param right
	 *            paramter, please refer to api from Android official document
	 * @param bottom
	 *            paramter, please refer to api from Android official document
	 * @return it returns nothing
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onLayout_in ");
		int childLeft = 0;
		int start_y = 0;
		int view_width = 0;
		final int childCount = getChildCount();
		// item geometry and touch range depend on the screen resolution type
		if (mScreenStatus) {
			if (ScreenInfo.SCREEN_RESOULUTION == 0) {
				nPageItemNum = 3;
				childLeft = 50;
				view_width = 241;
				start_y = -25;
				nTouchMin = 60;
				nTouchMax = 300;
			} else if (ScreenInfo.SCREEN_RESOULUTION == 1) {
				nPageItemNum = 3;
				childLeft = 54;
				view_width = 258;
				start_y = -25;
				nTouchMin = 60;
				nTouchMax = 300;
			} else if (ScreenInfo.SCREEN_RESOULUTION == 2) {
				nPageItemNum = 3;
				childLeft = 60;
				view_width = 290;
				start_y = -28;
				nTouchMin = 65;
				nTouchMax = 325;
			} else if (ScreenInfo.SCREEN_RESOULUTION == 3) {
				nPageItemNum = 3;
				childLeft = 81;
				view_width = 386;
				start_y = -37;
				nTouchMin = 85;
				nTouchMax = 430;
			} else if (ScreenInfo.SCREEN_RESOULUTION == 4) {
				nPageItemNum = 3;
				childLeft = 75;
				view_width = 357;
				start_y = -27;
				nTouchMin = 85;
				nTouchMax = 430;
			}  else {
				nPageItemNum = 3;
				childLeft = 54;
				view_width = 258;
				start_y = -25;
				nTouchMin = 60;
				nTouchMax = 300;
			}
		} else {
			if (ScreenInfo.SCREEN_RESOULUTION == 0) {
				nPageItemNum = 5;
				childLeft = 0;
				view_width = 159;
				start_y = 25;
				nTouchMin = 60;
				nTouchMax = 290;
			} else if (ScreenInfo.SCREEN_RESOULUTION == 1) {
				nPageItemNum = 5;
				childLeft = 0;
				view_width = 170;
				start_y = 25;
				nTouchMin = 60;
				nTouchMax = 290;
			} else if (ScreenInfo.SCREEN_RESOULUTION == 2) {
				nPageItemNum = 5;
				childLeft = 0;
				view_width = 191;
				start_y = -29;
				nTouchMin = 65;
				nTouchMax = 300;
			} else if (ScreenInfo.SCREEN_RESOULUTION == 3) {
				nPageItemNum = 5;
				childLeft = 0;
				view_width = 255;
				start_y = -37;
				nTouchMin = 85;
				nTouchMax = 410;
			} else if (ScreenInfo.SCREEN_RESOULUTION == 4) {
				nPageItemNum = 5;
				childLeft = 0;
				view_width = 236;
				start_y = -37;
				nTouchMin = 85;
				nTouchMax = 410;
			} else if (ScreenInfo.SCREEN_RESOULUTION == 5) {
				nPageItemNum = 5;
				childLeft = 0;
				// The width is divided evenly among the items. For example, 1280 px gives 256 per
				// item.
				view_width = (r - l) / nPageItemNum;
				start_y = -58;
				nTouchMin = 170;
				nTouchMax = 700;
			} else if (ScreenInfo.SCREEN_RESOULUTION == 6) {
				nPageItemNum = 5;
				childLeft = 0;
				view_width = (r - l) / nPageItemNum;
				start_y = -58;
				nTouchMin = 170;
				nTouchMax = 700;
			} else {
				nPageItemNum = 5;
				childLeft = 0;
				view_width = (r-l)/nPageItemNum;
				// Here sizes come from density-independent values and need mContext, which only
				// the two-argument constructor sets.
				start_y = DensityUtil.dip2px(mContext, -19.0f);
				nTouchMin = DensityUtil.dip2px(mContext, 25.0f) + 35 + 25;
				nTouchMax = DensityUtil.dip2px(mContext, 205.0f);
			}
		}
		// This is the width of the edge zone that flips the page during a drag. For example,
		// view_width 159 gives 159 / 4 - 15 = 24.
		layoutOffset = view_width / 4 - 15;
		mItemWidth = view_width;

		mList.clear();
		for (int i = 0; i < childCount; i++) {
			if (i < nPageItemNum) {
				final View childView = getChildAt(i);
				if (childView.getVisibility() != View.GONE) {
					// A negative start_y shifts the icons up. The bottom is the measured height,
					// not start_y plus the height.
					childView.layout(childLeft, start_y, childLeft + view_width, childView.getMeasuredHeight());
					childLeft += view_width;
				}
				childView.setOnLongClickListener(this);
				childView.setOnClickListener(this);
				childView.setOnTouchListener(mImageViewListener);
				mList.add(childView);
			} else {
				View childView = getChildAt(i);
				// Children past the first page reuse the left edge of the same column on page 0,
				// shifted by whole page widths. For example, with 5 per page, i = 7 and width 800:
				// column 7 % 5 = 2, page 7 / 5 = 1, so left = child 2's left + 800. This needs the
				// first nPageItemNum children to be laid out earlier in the same pass.
				childLeft = getChildAt(i % nPageItemNum).getLeft();
				childLeft += mScreenWidth * (i / nPageItemNum);
				if (childView.getVisibility() != View.GONE) {
					childView.layout(childLeft, start_y, childLeft + view_width, childView.getMeasuredHeight());
				}
				childView.setOnLongClickListener(this);
				childView.setOnClickListener(this);
				childView.setOnTouchListener(mImageViewListener);
				mList.add(childView);
			}
		}

		// This reads ids in mList order, which holds every child in child order after the loop
		// above.
		appsOrder = new int[getChildCount()];
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher onLayout id:");
		for(int i = 0; i < getChildCount(); i++) {
			ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher onLayout onDrag mList View :" + mList.get(i).getId());
			appsOrder[i] = mList.get(i).getId();
		}

		// The shake rotates from -1 to 1 degrees about the view centre. It repeats without end,
		// reversing, with 5 cycles per 1000 ms.
		shackAnimation = new RotateAnimation(-1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);// from left
		// to right
		shackAnimation.setDuration(1000);
		shackAnimation.setRepeatCount(Animation.INFINITE);// repeat times
		shackAnimation.setRepeatMode(Animation.REVERSE);// REVERSE means from
		// left to right
		CycleInterpolator cycle = new CycleInterpolator(5);// the time to repeat
		// from left to right
		shackAnimation.setInterpolator(cycle);

		 // In edit mode with no drag, the shake restarts after layout. The index set by
		 // setInvisibleIcon stays hidden.
		 if (mDragStatus == false && mIsEditStatus == true) {
		 for(int i= 0; i < childCount; i++) {
			 if(mInvisibleIndex != -1 && mInvisibleIndex == i) {
				 getChildAt(i).clearAnimation();
				getChildAt(i).setVisibility(View.INVISIBLE);
			 } else {			 
			 getChildAt(i).startAnimation(shackAnimation);
			 }
		 }
		
		 }

		if (mFavAppUtils == null && MainActivity.getInstance() != null) {
			mFavAppUtils = MainActivity.getInstance().getFavAppUtils();
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onLayout_in ");

	}

	/**
	 * @brief molify the onMeasure such that it contains the width when displayed on the screen
	 * @param widthMeasureSpec
     *          parameter, please refer to api from Android official document
	 * @param heightMeasureSpec
     *          parameter, please refer to api from Android official document
	 * @return it returns nothing
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// tell father how much space I need
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onMeasure_in " );
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		mScreenWidth = width;

		// Below API 23 both dimensions must be EXACTLY; any other mode throws.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			if (widthMode != MeasureSpec.EXACTLY) {
				throw new IllegalStateException("ScrollLayout only canmCurScreen run at EXACTLY mode!");
			}
			final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			if (heightMode != MeasureSpec.EXACTLY) {
				throw new IllegalStateException("ScrollLayout only can run at EXACTLY mode!");
			}
		}

		// The children are given the same width and height as us
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// The scroll is kept on the current page when the width changes. For example, page 2 at
		// width 800 scrolls to 1600.
		scrollTo(mCurScreen * width, 0);
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onMeasure_out ");
	}

	/**
	 * 
	 * @brief snaps to the previous, next or current page depending on the
	 *        direction of the last scroll
	 * @param distance
	 *            parameter, positive to go to the previous page, negative to go
	 *            to the next page, zero to stay
	 * @return it returns nothing
	 * 
	 */
	public void snapToDestination(float distance) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_snapToDestination_in ");
		final int screenWidth = getWidth();
		// Only the sign of distance decides the target page; snapToScreen clamps it to the valid
		// range.
		final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		if (distance > 0) {
			snapToScreen(mCurScreen - 1);
		} else if (distance < 0) {
			snapToScreen(mCurScreen + 1);
		} else {
			snapToScreen(mCurScreen);
		}

		mScrollDirction = 0;
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_snapToDestination_out ");
	}

	/**
	 * 
	 * @brief this function is working together with the snapToDestination,
	 *        since every snapToDestination would finaly call this function
	 * @param whichScreen
	 *            paramter the index of the destiation
	 * @return it returns nothing
	 */
	public void snapToScreen(int whichScreen) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_snapToScreen_in ");
		// The target is clamped to 0 to mTotalScreen - 1. For example, with 3 pages, 5 becomes 2
		// and -1 becomes 0. With 0 pages the result is 0.
		whichScreen = Math.max(0, Math.min(whichScreen, mTotalScreen - 1));
		// When already on the target page, no scroll starts and onScreenChange is not sent.
		if (getScrollX() != (getWidth() * whichScreen)) {

			final int delta = getWidth() * whichScreen - getScrollX();
			mScroller.startScroll(getScrollX(), 0, delta, 0, 500);// start to
			// scroll
			mCurScreen = whichScreen;

			invalidate();
			// inform the father the cur screen is changed

			if (null != MainActivity.getInstance()) {
				MainActivity.getInstance().onScreenChange(mCurScreen, mTotalScreen);
			}

		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_snapToScreen_out ");
	}

	/**
	 * 
	 * @brief set the scroll to the index
	 * @param whichScreen
	 *            paramter, destination index
	 * @return it returns nothing
	 */
	public void setToScreen(int whichScreen) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_setToScreen_in ");
		whichScreen = Math.max(0, Math.min(whichScreen, mTotalScreen - 1));
		mCurScreen = whichScreen;

		scrollTo(whichScreen * getWidth(), 0);

		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_setToScreen_out ");
	}

	/**
	 * 
	 * @brief get the current scroll index
	 * @param none
	 * @return current scroll index
	 */
	public int getCurScreen() {
		return mCurScreen;
	}

	/**
	 * 
	 * @brief set the current scroll index
	 * @param mCurScreen
	 * @return it returns nothing
	 */
	public void setCurScreen(int mCurScreen) {
		this.mCurScreen = mCurScreen;
	}

	/**
	 * 
	 * @brief advances the running scroll, and re-enables view changes once it
	 *        has finished
	 * @param none
	 * @return it returns nothing
	 */
	@Override
	public void computeScroll() {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_computeScroll_in ");
		if (mScroller.computeScrollOffset()) {

			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else {
			// This runs on every computeScroll after the scroll ends, not only once.
			MainActivity.setChangeViewEnable(true);
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_computeScroll_out ");
	}

	/**
	 * 
	 * @brief there are three parts to consider in this onTouchEvent
	 *        implementation 1. when user is draging and the finger is still
	 *        moving, the view of the icon is changed and the 2. the moving of
	 *        fingers from a icon to the next 3. do not respond to any gusture
	 *        generated exclude for the above 2
	 * @param the
	 *            motion event
	 * @return it always returns true
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onTouchEvent_in ");
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:

			// A new touch is swallowed while a snap is still running.
			if (!mScroller.isFinished()) {
				return true;
			}
			mLastMotionX = x;
			break;

		case MotionEvent.ACTION_MOVE:

			// mTouchDownPiont is set only in onInterceptTouchEvent on ACTION_DOWN, so the offset
			// is measured from that point.
			mTouchOffset = x - mTouchDownPiont;

			if (!mDragStatus) {

				// Dragging past either end pins the scroll to that page and reports the overscroll
				// instead of scrolling.
				if (mCurScreen == 0 && mTouchOffset >= 0) {
					scrollTo(0, 0);
					if (null != MainActivity.getInstance()) {
						MainActivity.getInstance().onOverScroll(true, mTouchOffset);
					}
					return true;

				} else if (mCurScreen == (mTotalScreen - 1) && mTouchOffset <= 0) {
					scrollTo(getWidth() * (mTotalScreen - 1), 0);
					if (null != MainActivity.getInstance()) {
						MainActivity.getInstance().onOverScroll(true, mTouchOffset);
					}
					return true;

				} else {
					// deltaX is positive when the finger moves left. Its negation is stored, so
					// the last move's direction decides the page in snapToDestination: negative
					// means the next page.
					final int deltaX = (int) (mLastMotionX - x);
					mLastMotionX = x;
					mScrollDirction = -deltaX;
					scrollBy(deltaX, 0);
					if (null != MainActivity.getInstance()) {
						MainActivity.getInstance().onOverScroll(false, 0);
					}
				}

			} else {
				onDrag((int) x, (int) y);
			}
			break;

		case MotionEvent.ACTION_UP:

			mVelocityTracker.computeCurrentVelocity(1000);
			// Page changes are disabled here. computeScroll enables them again once the scroller
			// has finished.
			MainActivity.setChangeViewEnable(false);

			if (mDragStatus) {
				mDragStatus = false;
				onDrop();

			} else {
				snapToDestination(mScrollDirction);

				if (null != MainActivity.getInstance()) {
					MainActivity.getInstance().onOverScroll(false, 0f);
				}
			}

			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragStatus) {
				mDragStatus = false;
				onDrop();
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onTouchEvent_out ");
		return true;
	}

	/**
	 * 
	 * @brief intercepts the touch stream once the finger has moved beyond the
	 *        touch slop or while the scroller is still running
	 * @param ev
	 *            parameter, the motion event
	 * @return true if the event is intercepted
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onInterceptTouchEvent_in ");
		final int action = ev.getAction();
		// Once scrolling has started, every further move is intercepted without checking the slop
		// again.
		if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}

		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mTouchDownPiont = x;
			// The difference between raw and local coordinates is this view's offset on screen. It
			// is later used to turn touch points into window positions.
			dragOffsetX = (int) (ev.getRawX() - x);
			dragOffsetY = (int) (ev.getRawY() - y);
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			// An up or cancel seen here also ends an edit-mode drag, because the child may still
			// own the gesture.
			if (mIsEditStatus == true && mDragStatus == true) {
				mDragStatus = false;
				onDrop();

			}
			break;
		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(mLastMotionX - x);
			final int yDiff = (int) Math.abs(mLastMotionY - y);
			// Movement within the touch slop on both axes does not start scrolling.
			if (xDiff <= mTouchSlop && yDiff <= mTouchSlop) {
				break;
			}

			mTouchState = TOUCH_STATE_SCROLLING;
			break;

		default:
			break;
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onInterceptTouchEvent_out ");
		return mTouchState != TOUCH_STATE_REST;
	}

	/**
	 * 
	 * @brief set the length of page number
	 * @param mTotalScreen
	 *            parameter, number of pages
	 * @return it returns nothing
	 */
	public void setTotalScreen(int mTotalScreen) {
		this.mTotalScreen = mTotalScreen;
	}

	/**
	 * 
	 * @brief set the screen status used to lay out the pages
	 * @param mScreenStatus
	 *            parameter, true for three items per page, false for five
	 * @return it returns nothing
	 */
	public void setScreenStatus(boolean mScreenStatus) {
		this.mScreenStatus = mScreenStatus;

	}

	/**
	 * 
	 * @brief when the finger is released to end the moving gesture, the
	 *        function is called to display the view without the moving
	 *        animation
	 * @param none
	 * @return it returns nothing
	 */
	public void DropDone() {
		// The flag is cleared before onDrop so the drop runs once.
		if (mDragStatus) {
			mDragStatus = false;
			onDrop();
		}
	}

	/**
	 * 
	 * @brief if the the key "Edit" is received, call this function
	 * @param mIsEditStatus
	 *            parameter boolean value showing whether the class is in edit
	 *            state or not
	 * @return it returns nothing
	 */
	public void onEditStatus(boolean mIsEditStatus) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onEditStatus_in ");
		this.mIsEditStatus = mIsEditStatus;
		int childCount = getChildCount();
		if (this.mIsEditStatus) {
			for (int i = 0; i < childCount; i++) {
				// shackAnimation is created in onLayout, so this relies on a layout having run.
				getChildAt(i).startAnimation(shackAnimation);
			}
		} else {
			for (int i = 0; i < childCount; i++) {
				getChildAt(i).clearAnimation();
			}
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onEditStatus_out ");

	}

	/**
	 * 
	 * @brief when app is changed to other status as shown in sliding menu, we
	 *        need to clear the shacking animation of our icons
	 * @param none
	 * @return it returns nothing
	 */
	public void onViewChanged() {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onViewChanged_in ");
		if (mIsEditStatus) {
			if (mDragStatus) {
				stopDrag();
			}

			final int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				getChildAt(i).clearAnimation();
			}
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onViewChanged_out ");

	}

	/**
	 * 
	 * @brief when a long click listener is called, this function is called to
	 *        handle draging event
	 * @param v
	 *            paramter the long-clicked icon view
	 * @return it returns boolean value
	 */
	public boolean onLongClick(View v) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onLongClick_in ");
		// When the resource flag is set, a long press never starts a drag.
		if (AppRadiaoLauncherApp.getAppContext().getResources().getBoolean(R.bool.isForThirdParty)) {
			return true;
		}
		// mLastMotionY comes from the intercepted ACTION_DOWN. Presses outside the nTouchMin to
		// nTouchMax band are ignored.
		if (mLastMotionY > nTouchMax || mLastMotionY < nTouchMin) {
			return true;
		}


		if (mIsEditStatus == true && mDragStatus == false) {

			mIsScrollIconAddedToFav = false;
			mIsFavIconAddedToScroll = false;
			mIconIndexDropToScroll = -1;

			mIsEmtpyViewIdSet = false;

			v.clearAnimation();
			if (null != MainActivity.getInstance()) {
				mDragingAppName = MainActivity.getInstance().getAppNameByIndex(v.getId());
			}
			emptyView = v;
			mDragStatus = true;
			mCurrentEmpty = indexOfChild(v);
			mEditItem = indexOfChild(v);

			// get the view point location
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int screenX = location[0];
			int screenY = location[1];
			mItemWidth = v.getWidth();
			mItemHeight = v.getHeight();

			// % binds tighter than -, so this is the touch x minus the item's left within its own
			// page. For example, left 960 with width 800 gives 160; a touch at x 200 gives a grab
			// point of 40.
			dragPointX = (int) mLastMotionX - v.getLeft() % mScreenWidth;
			dragPointY = (int) mLastMotionY - v.getTop();

			v.clearAnimation();
			v.setVisibility(View.INVISIBLE);

			v.destroyDrawingCache();
			v.setDrawingCacheEnabled(true);
			// The drawing cache is copied so the floating image keeps its pixels while the source
			// view is hidden.
			mDragingBitmap = Bitmap.createBitmap(v.getDrawingCache());
			// build the start drag
			startDrag(mDragingBitmap, screenX, screenY);

			ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onLongClick_out ");
			// This returns false only after a drag has started. Every other path returns true.
			return false;

		}

		return true;

	}

	/**
	 * 
	 * @brief create and show the floating view with the dragged icon image
	 * @param bitmap
	 *            parameter - the bitmap used to generate the draging icon
	 * @param x
	 *            parameter - the x value on the screen of the dragged view
	 * @param y
	 *            parameter - the y value on the screen of the dragged view
	 * @return it returns nothing
	 */
	private void startDrag(Bitmap bitmap, int x, int y) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_startDrag_in ");
		if (bitmap == null || bitmap.isRecycled())
		{
			return;
		}
		// Any floating view left from an earlier drag is removed first, so only one exists at a
		// time.
		stopDrag();

		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The floating window is 1.5 times the bitmap on each axis, and the icon offset is a
		// quarter of the bitmap. For example, a 160 px bitmap gives a 240 px window placed 40 px
		// up and left. onDrop reverses both: it adds the offset back and takes 2/3 of the size
		// (240 * 2 / 3 = 160).
		windowParams.height = bitmap.getHeight() + (bitmap.getHeight() / 2);
		windowParams.width = bitmap.getWidth() + (bitmap.getWidth() / 2);

		mDragIconOffset_x = bitmap.getWidth() / 4;
		mDragIconOffset_y = bitmap.getHeight() / 4;

		windowParams.x = x - mDragIconOffset_x;
		windowParams.y = y - mDragIconOffset_y;
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		windowParams.format = PixelFormat.TRANSLUCENT;
		windowParams.windowAnimations = 0;
		windowParams.alpha = 0.6f;

		ImageView iv = new ImageView(getContext());
		iv.setBackgroundColor(Color.TRANSPARENT);
		iv.setImageBitmap(bitmap);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(iv, windowParams);
		dragImageView = iv;
		if (mFavouriteLayout != null) {
			mFavouriteTop = mFavouriteLayout.getTop();
			mFavouriteChildCount = mFavouriteLayout.getChildCount();
			mFavouriteList.clear();
			for (int i = 0; i < mFavouriteChildCount; i++) {
				mFavouriteList.add(mFavouriteLayout.getChildAt(i));
			}
			if (mFavAppUtils == null && null != MainActivity.getInstance()) {
				mFavAppUtils = MainActivity.getInstance().getFavAppUtils();
			}
			mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();
			int appSize = mFavouriteAppNameList.size();
			// The favourite area is treated as full at 3 entries. This flag is read once per drag.
			if (appSize == 3) {
				mFavouriteAppAlreadyMax = true;
			} else {
				mFavouriteAppAlreadyMax = false;
			}
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_startDrag_out ");
	}

	/**
	 * 
	 * 
	 * @brief erase the view created by startDrag and hung in windowManager
	 * @param none
	 * @return it returns nothing
	 */
	private void stopDrag() {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_stopDrag_in ");
		if (dragImageView != null) {
			windowManager.removeView(dragImageView);
			dragImageView = null;
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_stopDrag_out ");
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mThread != null) {
			if (mHandler != null) {
				mHandler.removeCallbacks(mRunnable);
			}
			mThread.quit();
			mThread = null;
			mHandler = null;
			mDragScrChange = false;
		}
	}

	/**
	 * 
	 * @brief ends the drag: removes the floating icon and animates the dragged
	 *        view back into its slot
	 * @param none
	 * @return it returns nothing
	 */
	private void onDrop() {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onDrop_in ");
		// The drop does nothing unless a drag set emptyView and windowParams and a favourite
		// layout is set.
		if (null == emptyView || null == windowParams || null == mList || null == mFavouriteLayout) {
			return;
		}
		int[] location = new int[2];

		if(mCurScreen % 2 == 0) {
			emptyView.getLocationOnScreen(location);
		} else {
			emptyView.getLocationOnScreen(location);
		}
		// This undoes the quarter-bitmap shift and the 1.5x size set in startDrag, so the window
		// rectangle matches the bitmap again.
		windowParams.x = windowParams.x + mDragIconOffset_x;
		windowParams.y = windowParams.y + mDragIconOffset_y;

		windowParams.height = windowParams.height * 2 / 3;
		windowParams.width = windowParams.width * 2 / 3;

		stopDrag();

		layoutParam[0] = emptyView.getLeft();
		layoutParam[1] = emptyView.getTop();
		layoutParam[2] = emptyView.getRight();
		layoutParam[3] = emptyView.getBottom();

		// The view is moved to the drop point in page coordinates, which is the screen x plus
		// mScreenWidth times mCurScreen. It then animates toward its slot's screen location. The
		// slot bounds saved just above are restored when the animation ends.
		emptyView.layout(windowParams.x - dragOffsetX + mScreenWidth * mCurScreen, windowParams.y - dragOffsetY, windowParams.x - dragOffsetX
				+ mItemWidth + mScreenWidth * mCurScreen, windowParams.y - dragOffsetY + mItemHeight);
		TranslateAnimation alphaAnimation = new TranslateAnimation(0, location[0] - windowParams.x, 0, location[1] - windowParams.y);
		alphaAnimation.setDuration(500);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setFillBefore(false);
		emptyView.startAnimation(alphaAnimation);

		// mList and appsOrder are rebuilt from the current child order, so getAppsOrder matches
		// the screen.
		mList.clear();

		for (int i = 0; i < getChildCount(); i++) {

			mList.add(getChildAt(i));
		}

		appsOrder = new int[getChildCount()];
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher onDrop begin");
		for(int i = 0; i < getChildCount(); i++) {
			ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher onDrop onDrag mList View :" + mList.get(i).getId());
			appsOrder[i] = mList.get(i).getId();
		}

		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				emptyView.clearAnimation();
				emptyView.layout(layoutParam[0], layoutParam[1], layoutParam[2], layoutParam[3]);
				emptyView.setVisibility(View.VISIBLE);

				emptyView.startAnimation(shackAnimation);// when change
				// animation
				// complete,start
				// the SHAKE style
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {

			}
		});

		if (mIsScrollIconAddedToFav) {
			mIsScrollIconAddedToFav = false;
			mFavouriteLayout.setDragStatus(false);
			mEmptyIconId = -1;
			MainActivity.getInstance().refreshFavouriteApp();
			MainActivity.getInstance().onFavAreaEditStart();
		}

		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onDrop_out ");
	}

	/**
	 * 
	 * @brief this function refresh display after the onTouch function consider it move from one icon to another
	 * @param x
	 * @param y
	 * @return it returns nothing
	 */
	private void onDrag(int x, int y) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onDrop()_in ");
		if (mIsEditStatus == false || dragImageView == null) {
			return;
		}
		if (dragImageView != null) {
			windowParams.alpha = 0.6f;

			// This converts the finger position to window coordinates. It subtracts the grab
			// point, adds the view's screen offset taken at ACTION_DOWN, and removes the
			// quarter-bitmap icon shift.
			windowParams.x = x - dragPointX + dragOffsetX - mDragIconOffset_x;
			windowParams.y = y - dragPointY + dragOffsetY - mDragIconOffset_y;
			windowManager.updateViewLayout(dragImageView, windowParams);
		}

		// This is the vertical centre of the floating icon in window coordinates, which is
		// compared with mFavouriteTop.
		int icon_y = (windowParams.y + (dragImageView.getHeight() / 2));

		if (x > (mScreenWidth - layoutOffset) && mCurScreen != mTotalScreen - 1) {
			// mDragScrChange allows one page flip at a time. mRunnable clears it 2000 ms later.
			// Flips happen only while the icon centre is above the favourite area.
			if (mDragScrChange == false && icon_y < (mFavouriteTop)) {
				// here to handle the icon in favourite area
				if (mIsScrollIconAddedToFav) {
					mEmptyIconId = -1;
					mIsScrollIconAddedToFav = false;
					String packageName = mFavAppUtils.appNameToPackageName(mDragingAppName);
					mFavAppUtils.deleteFavouriteItem(packageName);
					if (null != MainActivity.getInstance()) {
						MainActivity.getInstance().refreshFavouriteApp();
						MainActivity.getInstance().onFavAreaEditStart();
					}
					mFavouriteLayout.setEmptyViewId(-1);

					// add the icon to the empty view
					emptyView.setVisibility(View.INVISIBLE);

					mIconIndexDropToScroll = getIndexFromPosition(windowParams.x + dragImageView.getWidth() / 2 - layoutOffset);
					addView(emptyView, mIconIndexDropToScroll);
					if (null != MainActivity.getInstance()) {
						MainActivity.getInstance().refreshTotalScreen(getChildCount());
					}
					mCurrentEmpty = mIconIndexDropToScroll;
					mIsFavIconAddedToScroll = true;
				}

				snapToScreen(mCurScreen + 1);

				// This is the absolute slot index under the icon centre after the page flip. For
				// example, centre 500, offset 24, width 800, page 1 and item 160 give (500 + 800 -
				// 24) / 160 = 7. It is capped at the child count.
				int targetIndex = (windowParams.x + dragImageView.getWidth() / 2 + mScreenWidth * mCurScreen - layoutOffset) / mItemWidth;
				if (targetIndex > getChildCount()) {
					targetIndex = getChildCount();
				}

				// Each pass moves the next child into the empty slot and the empty slot one step
				// right. The loop stops when the empty slot reaches targetIndex - 1.
				while (mCurrentEmpty < (targetIndex - 1)) {
					final View childView = getChildAt(mCurrentEmpty + 1);
					layoutParam[0] = emptyView.getLeft();
					layoutParam[1] = emptyView.getTop();
					layoutParam[2] = emptyView.getRight();
					layoutParam[3] = emptyView.getBottom();
					emptyView.layout(childView.getLeft(), childView.getTop(), childView.getRight(), childView.getBottom());
					TranslateAnimation alphaAnimation = new TranslateAnimation(0, -mItemWidth, 0, 0);
					alphaAnimation.setDuration(500);
					alphaAnimation.setFillAfter(true);
					alphaAnimation.setFillBefore(false);
					childView.startAnimation(alphaAnimation);
					childView.clearAnimation();
					childView.layout(layoutParam[0], layoutParam[1], layoutParam[2], layoutParam[3]);

					childView.startAnimation(shackAnimation);
					changePosition(mCurrentEmpty, (mCurrentEmpty + 1));
					mCurrentEmpty++;

				}
				// The lock is set after the shifting loop has run, and it stays set until the
				// delayed runnable clears it.
				mDragScrChange = true;
				// The thread and handler are created lazily and reused. The posted runnable only
				// clears mDragScrChange.
				if (mThread == null) {
					mThread = new HandlerThread("Runable");
					mThread.start();
				}
				if (mHandler == null) {
					mHandler = new Handler(mThread.getLooper());
				}
				mHandler.postDelayed(mRunnable, 2000);

			}

		} else if (x < layoutOffset && mCurScreen != 0) {
			if (mDragScrChange == false && icon_y < (mFavouriteTop)) {
				// here to handle the icon in favourite area
				if (mIsScrollIconAddedToFav) {
					mEmptyIconId = -1;
					mIsScrollIconAddedToFav = false;
					String packageName = mFavAppUtils.appNameToPackageName(mDragingAppName);
					mFavAppUtils.deleteFavouriteItem(packageName);

					if (null != MainActivity.getInstance()) {
						MainActivity.getInstance().refreshFavouriteApp();
						MainActivity.getInstance().onFavAreaEditStart();
					}
					mFavouriteLayout.setEmptyViewId(-1);

					// add the icon to the empty view
					emptyView.setVisibility(View.INVISIBLE);

					mIconIndexDropToScroll = getIndexFromPosition(windowParams.x + dragImageView.getWidth() / 2 - layoutOffset);
					addView(emptyView, mIconIndexDropToScroll);
					if (null != MainActivity.getInstance()) {
						MainActivity.getInstance().refreshTotalScreen(getChildCount());
					}
					mCurrentEmpty = mIconIndexDropToScroll;
					mIsFavIconAddedToScroll = true;
				}

				snapToScreen(mCurScreen - 1);
				mDragScrChange = true;

				int targetIndex = (windowParams.x + dragImageView.getWidth() / 2 + mScreenWidth * mCurScreen - layoutOffset) / mItemWidth;
				// This mirrors the right-edge case. Children shift right and the empty slot moves
				// left until it reaches targetIndex.
				while (targetIndex < mCurrentEmpty) {
					final View childView = getChildAt(mCurrentEmpty - 1);
					layoutParam[0] = emptyView.getLeft();
					layoutParam[1] = emptyView.getTop();
					layoutParam[2] = emptyView.getRight();
					layoutParam[3] = emptyView.getBottom();
					emptyView.layout(childView.getLeft(), childView.getTop(), childView.getRight(), childView.getBottom());
					TranslateAnimation alphaAnimation = new TranslateAnimation(0, mItemWidth, 0, 0);
					alphaAnimation.setDuration(500);
					alphaAnimation.setFillAfter(true);
					alphaAnimation.setFillBefore(false);

					childView.startAnimation(alphaAnimation);
					childView.clearAnimation();
					childView.layout(layoutParam[0], layoutParam[1], layoutParam[2], layoutParam[3]);

					childView.startAnimation(shackAnimation);

					changePosition(mCurrentEmpty, (mCurrentEmpty - 1));
					mCurrentEmpty--;

				}
				if (mThread == null) {
					mThread = new HandlerThread("Runable");
					mThread.start();
				}
				if (mHandler == null) {
					mHandler = new Handler(mThread.getLooper());
				}
				mHandler.postDelayed(mRunnable, 2000);
			}
		} else {
			int currentPositionX = windowParams.x + dragImageView.getWidth() / 2 - layoutOffset;
			// This is the absolute child index under the icon centre. For example, x 330 with
			// width 160 on page 1 with 5 per page gives 2 + 5 = 7.
			int iconIndex = ((currentPositionX) / mItemWidth + nPageItemNum * mCurScreen);
			// which half of the icon slot the dragged icon is over
			int iconMiddleRange = (currentPositionX) / (mItemWidth / 2);
			int positionOffset = iconMiddleRange % 2;
			boolean isHandleMove = false;
			if (positionOffset == 0) {
				isHandleMove = true;
			}

			// icon move into favourite area
			if (icon_y > (mFavouriteTop)) {

				// When the favourites already held 3 entries at drag start, hovering over the
				// favourite area does nothing.
				if (mFavouriteAppAlreadyMax) {
					return;
				}
				// On the first entry into the favourite area, the icon leaves this layout and is
				// added as a favourite. A list size of 1 or 2 maps to the icon2 slot, 3 maps to
				// icon3, and anything else maps to -1.
				if (mIsScrollIconAddedToFav == false) {
					mIsScrollIconAddedToFav = true;

					mDragingIconIndex = indexOfChild(emptyView);
					removeView(emptyView);
					if (null != MainActivity.getInstance()) {
						MainActivity.getInstance().refreshTotalScreen(getChildCount());
					}
					mFavAppUtils.addFavouriteItem(mDragingAppName);
					int currentAppSize = mFavouriteAppNameList.size();
					if (currentAppSize == 2) {
						mEmptyIconId = R.id.favourite_icon2_area;
					} else if (currentAppSize == 3) {
						mEmptyIconId = R.id.favourite_icon3_area;
					} else if (currentAppSize == 1) {
						mEmptyIconId = R.id.favourite_icon2_area;
					} else {
						mEmptyIconId = -1;
					}

					if (null != MainActivity.getInstance()) {
						MainActivity.getInstance().refreshFavouriteApp();
					}

					mFavouriteLayout.setDragStatus(true);

					if (null != MainActivity.getInstance()) {
						MainActivity.getInstance().onFavAreaEditStart();
					}

					mFavouriteLayout.setEmptyViewId(mEmptyIconId);
					View emptyViewInFav = mFavouriteLayout.findViewById(mEmptyIconId);
					emptyViewInFav.clearAnimation();
					emptyViewInFav.setVisibility(View.INVISIBLE);

				} else {
					// When the icon is already in the favourites, passing a neighbour's centre
					// moves it one position left or right.
					mEmptyIconId = -1;
					int appSize = mFavouriteAppNameList.size();
					mFavouriteLayout.setMarginLeft();

					mFavouriteLayout.setupBrother(appSize);
					int leftBrothorCenter = mFavouriteLayout.getLeftBrotherCenter();
					int rightBrothorCenter = mFavouriteLayout.getRightBrotherCenter();
					int index = 0;
					String packageName = mFavAppUtils.appNameToPackageName(mDragingAppName);
					index = mFavouriteAppNameList.indexOf(packageName);
					if (leftBrothorCenter != -1 && leftBrothorCenter > currentPositionX) {
						mFavAppUtils.deleteFavouriteItem(packageName);
						mFavAppUtils.addFavouriteItemToPos(packageName, index - 1);
						mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();
						if (null != MainActivity.getInstance()) {
							MainActivity.getInstance().refreshFavouriteApp();
							MainActivity.getInstance().onFavAreaEditStart();
						}
						mFavouriteLayout.changeEmptyViewIdToLeft();
						mFavouriteLayout.setDragStatus(true);

					} else if (rightBrothorCenter != -1 && rightBrothorCenter < currentPositionX) {
						mFavAppUtils.deleteFavouriteItem(packageName);
						mFavAppUtils.addFavouriteItemToPos(packageName, index + 1);
						mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();
						if (null != MainActivity.getInstance()) {
							MainActivity.getInstance().refreshFavouriteApp();
							MainActivity.getInstance().onFavAreaEditStart();
						}
						mFavouriteLayout.changeEmptyViewIdToRight();
						mFavouriteLayout.setDragStatus(true);
					}
				}

			} else {// here to handle the icon in favourite area
				// When the icon comes back from the favourite area, it is removed from the
				// favourites and reinserted here at the slot under the icon.
				if (mIsScrollIconAddedToFav) {
					mEmptyIconId = -1;
					mIsScrollIconAddedToFav = false;
					String packageName = mFavAppUtils.appNameToPackageName(mDragingAppName);
					mFavAppUtils.deleteFavouriteItem(packageName);
					if (null != MainActivity.getInstance()) {
						MainActivity.getInstance().refreshFavouriteApp();
						MainActivity.getInstance().onFavAreaEditStart();
					}
					mFavouriteLayout.setEmptyViewId(-1);

					// add the icon to the empty view
					emptyView.setVisibility(View.INVISIBLE);

					mIconIndexDropToScroll = getIndexFromPosition(currentPositionX);
					addView(emptyView, mIconIndexDropToScroll);
					if (null != MainActivity.getInstance()) {
						MainActivity.getInstance().refreshTotalScreen(getChildCount());
					}
					mCurrentEmpty = mIconIndexDropToScroll;
					mIsFavIconAddedToScroll = true;
				}
				if ((iconIndex != mCurrentEmpty)) {
					if (iconIndex > mCurrentEmpty) {
						if (iconIndex < getChildCount() && isHandleMove == false) {

							while (mCurrentEmpty < iconIndex) {
								View childView;
								childView = getChildAt(mCurrentEmpty + 1);

								layoutParam[0] = emptyView.getLeft();
								layoutParam[1] = emptyView.getTop();
								layoutParam[2] = emptyView.getRight();
								layoutParam[3] = emptyView.getBottom();
								emptyView.layout(childView.getLeft(), childView.getTop(), childView.getRight(), childView.getBottom());
								TranslateAnimation alphaAnimation = new TranslateAnimation(0, -mItemWidth, 0, 0);
								alphaAnimation.setDuration(500);
								alphaAnimation.setFillAfter(true);
								alphaAnimation.setFillBefore(false);
								childView.startAnimation(alphaAnimation);
								childView.clearAnimation();
								childView.layout(layoutParam[0], layoutParam[1], layoutParam[2], layoutParam[3]);

								childView.startAnimation(shackAnimation);

								changePosition(mCurrentEmpty, (mCurrentEmpty + 1));
								mCurrentEmpty++;

							}
						}
					} else {
						if ((iconIndex < mCurrentEmpty) && true == isHandleMove) {
							while (iconIndex < mCurrentEmpty) {
								View childView;
								childView = getChildAt(mCurrentEmpty - 1);

								layoutParam[0] = emptyView.getLeft();
								layoutParam[1] = emptyView.getTop();
								layoutParam[2] = emptyView.getRight();
								layoutParam[3] = emptyView.getBottom();
								emptyView.layout(childView.getLeft(), childView.getTop(), childView.getRight(), childView.getBottom());

								TranslateAnimation alphaAnimation = new TranslateAnimation(0, mItemWidth, 0, 0);
								alphaAnimation.setDuration(500);
								alphaAnimation.setFillAfter(true);
								alphaAnimation.setFillBefore(false);
								childView.startAnimation(alphaAnimation);
								childView.clearAnimation();
								childView.layout(layoutParam[0], layoutParam[1], layoutParam[2], layoutParam[3]);

								childView.startAnimation(shackAnimation);

								changePosition(mCurrentEmpty, (mCurrentEmpty - 1));
								mCurrentEmpty--;

							}
						}
					}

				}

			}

		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onDrop()_out ");

	}

	/**
	 * 
	 * @brief change the position of the view by changing the index
	 * @param from
	 *            paramter, current index
	 * @param to
	 *            paramter, target index
	 * @return it returns nothing
	 */
	public void changePosition(int from, int to) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_changePosition_in ");

		syncChildViewToList();

		// The same move is made in mList and in the child order. The view at from ends at index to
		// and is hidden as the placeholder.
		View v = (View) mList.get(from);
		mList.remove(from);
		mList.add(to, v);
		// delete and add to change the position
		View e = getChildAt(from);
		removeViewAt(from);
		addView(e, to);

		getChildAt(to).setVisibility(View.INVISIBLE);

		emptyView.clearAnimation();

		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) != null) {
				ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher child View ID:" + getChildAt(i).getId());
			}
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_changePosition_out ");

	}

	/**
	 * 
	 * @brief change the Bitmap size
	 * @param org
	 *            paramter, bitmap used to be the source bitmap
	 * @param newWidth
	 *            paramter, the width of the scaled bitmap
	 * @param newHeight
	 *            paramter, the height of the scaled bitmap
	 * @return it returns bitmap
	 */
	public static Bitmap imageScale(Bitmap org, int newWidth, int newHeight) {
		// Returns null for a null or recycled source. Otherwise it scales each axis on its own:
		// for example, 100x50 to 200x200 gives factors 2.0 and 4.0.
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_imageScale_in ");
		if (org == null || org.isRecycled())
		{
			return null;
		}
		
		int width = org.getWidth();
		int height = org.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(((float) newWidth / width), ((float) newHeight / height));
        Bitmap rounder = Bitmap.createBitmap(org, 0, 0, width, height, matrix, true);
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_imageScale_out ");
        return rounder;
	}

	private int[] appsOrder;

	public int[] getAppsOrder() {
		return appsOrder;
	}

	public boolean getEditStatus() {

		return mIsEditStatus;
	}

	public void onClick(View v) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onClick_in ");
		if (mLastMotionY > nTouchMax || mLastMotionY < nTouchMin) {
			return;
		}
		if (mIsEditStatus == false) {

			if (null != MainActivity.getInstance()) {
				MainActivity.getInstance().onClickButton(v);
			}
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_onClick_out ");

	}

	public boolean isOnDrag() {
		return mDragStatus;
	}

	public void clearListView() {
		mList.clear();
	}

	public int getLayoutOffset() {
		return layoutOffset;
	}
	
	public int getIndexFromPosition(int x) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_getIndexFromPosition_in ");
		// The result may equal the child count, which is a valid addView position after the last
		// child.
		int iconIndex = ((x) / mItemWidth + nPageItemNum * mCurScreen);
		int maxSize = getChildCount();
		if (iconIndex > maxSize) {
			iconIndex = maxSize;
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_getIndexFromPosition_out ");
		return iconIndex;
	}

	public int getIndexFromPositionForFavourite(int x) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_getIndexFromPositionForFavourite_in ");
		// This is capped at the last existing child index, unlike getIndexFromPosition.
		int iconIndex = ((x) / mItemWidth + nPageItemNum * mCurScreen);
		int maxSize = getChildCount() - 1;
		if (iconIndex >= maxSize) {
			iconIndex = maxSize;
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_getIndexFromPositionForFavourite_out ");
		return iconIndex;
	}

	/**
	 * just to change drop id
	 * 
	 * @param xc
	 * @return it returns nothing
	 */
	public void favAppIconDrop(int xc) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_favAppIconDrop_in ");
		int viewCount = getChildCount();
		// The view at xc takes id count - 1. appsOrder must already have an entry at xc.
		View currentView = getChildAt(xc);
		int lastViewId = viewCount - 1;
		currentView.setId(lastViewId);
		appsOrder[xc] = lastViewId;
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_favAppIconDrop_out ");
	}

	/**
	 * just to remove the destination
	 * 
	 * @param xc
	 * @return it returns nothing
	 */
	public void removeDestinationChild(int xc) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_removeDestinationChild_in ");
		removeViewAt(xc);
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_removeDestinationChild_out ");
	}

	public void setFavLayout(FavouriteRelativeLayout layout) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_setFavLayout_in ");
		mFavouriteLayout = layout;

		// The favourite geometry is read here (first in onCreate, before layout); startDrag reads the
		// top again.
		mFavouriteWidth = mFavouriteLayout.getWidth();
		mFavouriteHeight = mFavouriteLayout.getHeight();
		mFavouriteLeft = mFavouriteLayout.getLeft();
		mFavouriteTop = mFavouriteLayout.getTop();
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_setFavLayout_out ");
	}

	/**
	 * set the index position that should be hid
	 * 
	 * @param xc
	 * @return it returns nothing
	 */
	public void setInvisibleIcon(int xc) {
		mInvisibleIndex = xc;

	}

	public void syncChildViewToList() {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_syncChildViewToList_in ");
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher syncChildViewToList");
		mList.clear();
		for(int i = 0; i < getChildCount(); i++) {
			mList.add(getChildAt(i));
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_syncChildViewToList_out ");
	}

	/**
	 * @param from
	 * @param xc
	 * @return it returns nothing
	 */
	public void changeEmptyViewPosition(int from, int xc) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_changeEmptyViewPosition_in ");
		// This swaps the view at from with the one at xc in bounds, list and child order. The view
		// ends hidden at xc, and the view now at from is shown.
		syncChildViewToList();

		View v = (View) mList.get(from);
		View nextView = (View) mList.get(xc);

		layoutParam[0] = v.getLeft();
		layoutParam[1] = v.getTop();
		layoutParam[2] = v.getRight();
		layoutParam[3] = v.getBottom();
		v.layout(nextView.getLeft(), nextView.getTop(), nextView.getRight(), nextView.getBottom());
		TranslateAnimation alphaAnimation = new TranslateAnimation(0, -mItemWidth, 0, 0);
		alphaAnimation.setDuration(500);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setFillBefore(false);
		nextView.startAnimation(alphaAnimation);
		nextView.clearAnimation();
		nextView.layout(layoutParam[0], layoutParam[1], layoutParam[2], layoutParam[3]);
		nextView.startAnimation(shackAnimation);

		mList.remove(from);
		mList.add(xc, v);
		// delete and add the view to exchange the position
		View currentView = getChildAt(from);
		currentView.clearAnimation();
		mInvisibleIndex = xc;
		removeViewAt(from);
		addView(currentView, xc);
		getChildAt(xc).setVisibility(View.INVISIBLE);
		getChildAt(from).setVisibility(View.VISIBLE);
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_changeEmptyViewPosition_out ");
	}

	public boolean isNeededToScrollToNextPage(int x) {
		// This is the same edge test onDrag uses for the right side.
		return (x > (mScreenWidth - layoutOffset) && mCurScreen != mTotalScreen - 1);
	}

	public int scrollToNextPage(int x, int iconIndex) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_scrollToNextPage_in ");
		snapToScreen(mCurScreen + 1);
		if (iconIndex > getChildCount()) {
			iconIndex = getChildCount();
		}

		int targetIndex = (x + mScreenWidth * mCurScreen) / mItemWidth;
		if (targetIndex > getChildCount()) {
			targetIndex = getChildCount();
		}
		int index = iconIndex;
		View currentView = getChildAt(index);
		// The moving view steps right one slot per pass until it reaches targetIndex - 1.
		while (index < (targetIndex - 1)) {
			View nextView = getChildAt(index + 1);
			layoutParam[0] = currentView.getLeft();
			layoutParam[1] = currentView.getTop();
			layoutParam[2] = currentView.getRight();
			layoutParam[3] = currentView.getBottom();
			TranslateAnimation alphaAnimation = new TranslateAnimation(0, -mItemWidth, 0, 0);
			alphaAnimation.setDuration(500);
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setFillBefore(false);
			nextView.startAnimation(alphaAnimation);
			nextView.clearAnimation();
			nextView.startAnimation(shackAnimation);
			// Java evaluates arguments left to right, so this passes from = index and to = index +
			// 1, and leaves index one higher for the loop test.
			changeEmptyViewPosition(index++, index);

		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_scrollToNextPage_out ");
		return index;

	}

	public boolean isNeededToScrollToPrevPage(int x) {
		return (x < layoutOffset && mCurScreen != 0);
	}

	public int scrollToPrevPage(int x, int iconIndex) {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_scrollToPrevPage_in ");
		snapToScreen(mCurScreen - 1);
		if (iconIndex > getChildCount()) {
			iconIndex = getChildCount();
		}

		int targetIndex = (x + mScreenWidth * mCurScreen) / mItemWidth;
		if (targetIndex > getChildCount()) {
			targetIndex = getChildCount();
		}
		int index = iconIndex;
		View currentView = getChildAt(index);
		// The moving view steps left one slot per pass until its index falls to targetIndex.
		while (targetIndex < index) {
			View prevView = getChildAt(index - 1);
			layoutParam[0] = currentView.getLeft();
			layoutParam[1] = currentView.getTop();
			layoutParam[2] = currentView.getRight();
			layoutParam[3] = currentView.getBottom();
			TranslateAnimation alphaAnimation = new TranslateAnimation(0, mItemWidth, 0, 0);
			alphaAnimation.setDuration(500);
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setFillBefore(false);
			prevView.startAnimation(alphaAnimation);
			prevView.clearAnimation();
			prevView.startAnimation(shackAnimation);
			changeEmptyViewPosition(index, index - 1);
			index--;

		}

		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_scrollToPrevPage_out ");
		return index;

	}

	public int getEmptyIconId() {
		return mEmptyIconId;
	}

	public void setEmptyIconId(int i) {
		mEmptyIconId = i;
	}

	public void adjustToRightPage() {
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_adjustToRightPage_in ");
		// Only a position on or past the last page is snapped back to the last page.
		if (mCurScreen >= (mTotalScreen -1)) {
			snapToScreen(mTotalScreen - 1);
		}
		ExtScreenHelper.ExtLog_Debug("ScrollLayoutlauncher_adjustToRightPage_out ");
	}

	public interface SetPointCallback {
		public void setPoint(boolean isOverAreaOfFavAdd);
	}
}
