/*
 * Shows up to three favourite app slots and, in edit mode, lets the user long-press a slot and
 * drag a translucent copy of it in a floating window. onLayout rebuilds the slot id arrays from
 * the favourites list and wires each slot's views to the long-click and touch listeners.
 * onLongClick hides the pressed slot, copies its drawing into a bitmap and calls startDrag.
 * onTouchEvent and onInterceptTouchEvent pass moves to onFavIconDrag and the release to onDrop.
 * While dragging, the icon is reordered within the row, or, when its centre rises above the row,
 * moved out of the favourites into the ScrollLayoutlauncher and back again if it returns;
 * mEmptyViewId, mDestinationIndexForScroll and mIsIconAdded carry that state between calls.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * Serves as the long-click listener for every view of every slot, so a press on any layer of a
 * slot can begin a drag.
 */
public class FavouriteRelativeLayout extends RelativeLayout implements
		android.view.View.OnLongClickListener {

	/**
	 * Icon view ids in slot order; onLayout sizes this to two or three entries, so index 2 exists
	 * only in the three-slot case.
	 */
	private int[] mFavAppIconViewId;

	/**
	 * This and the mirror, update-mark and update-number arrays below always get three entries,
	 * indexed like the icon ids.
	 */
	private int[] mFavAppIconAreaId;

	private int[] mFavAppIconMirrorViewId;// id зеркальных иконок избранного

	private int[] mFavAppIconUpdateMarkViewId; // id отметок обновления

	private int[] mFavAppIconUpdateNumberViewId;

	private FavouriteAppUtils mFavAppUtils = null;

	/**
	 * Local copy of the favourites order from FavouriteAppUtils, re-read after each change so
	 * indexOf lookups match the stored order.
	 */
	private ArrayList<String> mFavouriteAppNameList = new ArrayList<String>();// список

	/**
	 * dragPointX and dragPointY hold the press point relative to the dragged slot's top-left, so
	 * the floating icon keeps the same grab point under the finger.
	 */
	private int dragPointX;

	private int dragPointY;

	/**
	 * dragOffsetX and dragOffsetY hold raw screen position minus local position at ACTION_DOWN;
	 * adding them turns this layout's touch coordinates into window coordinates.
	 */
	private int dragOffsetX;

	private int dragOffsetY;

	/**
	 * A quarter of the bitmap size: startDrag moves the window up and left by it because the
	 * window is 1.5 times the bitmap, and onDrop adds it back.
	 */
	private int mDragIconOffset_x = 0;// смещение для иконки

	private int mDragIconOffset_y = 0;// смещение для иконки

	private WindowManager mWindowManager;

	/**
	 * Window parameters shared by startDrag, onFavIconDrag, which moves the window, and onDrop,
	 * which reads the final position.
	 */
	private WindowManager.LayoutParams mWindowParams;

	/**
	 * Floating copy of the slot; non-null only while it is attached to the window manager, which
	 * stopDrag checks before removing it.
	 */
	private ImageView mDragImageView;

	private float mLastMotionX;

	private float mLastMotionY;

	/**
	 * System touch slop in pixels; movement past it makes onInterceptTouchEvent take the gesture.
	 */
	private int mTouchSlop;

	private int mTouchState = TOUCH_STATE_REST;// переменная состояния касания

	private static final int TOUCH_STATE_REST = 0;// состояние покоя

	private static final int TOUCH_STATE_SCROLLING = 1;// состояние перемещения касания

	/**
	 * The slot container being dragged; it stays hidden during the drag and is animated back in
	 * onDrop.
	 */
	private View mEmptyView = null;

	/**
	 * Id of the slot area currently shown as the gap in the row, or -1 when the gap is in the
	 * scroll layout or none exists.
	 */
	private int mEmptyViewId = -1;

	/**
	 * Left, top, right and bottom of mEmptyView saved before onDrop lays it out at the drop point,
	 * restored when the return animation ends.
	 */
	private int[] mEmptyViewLayoutParam = new int[4];

	private boolean mStatusEdit = false;// false — обычный режим, true — режим редактирования

	private boolean mStatusDrag = false;// true — во время перетаскивания

	private ScrollLayoutlauncher mScrollLayout = null;// слой прокрутки

	private int mFavouriteWidth = 0;// ширина области избранного

	private int mFavouriteHeight = 0;

	private int mFavouriteLeft = 0;

	private int mFavouriteTop = 0;

	/**
	 * Maps slot view ids to favourite names; fetched from MainActivity at drag start and again
	 * after each reorder.
	 */
	private HashMap<Integer, String> mIconViewIdFavAppNamePair = new HashMap<Integer, String>();// пары
	// id иконки и имени приложения (из главного окна)

	private String mDragingFavAppName = null;// имя перетаскиваемого приложения

	/**
	 * Index of the dragged name in the favourites list, -1 if absent; onDrop reinserts the name
	 * here when the icon ends in the row.
	 */
	private int mDragingFavAppNamePos = -1;// позиция перетаскиваемого приложения

	/**
	 * Set once the icon has been put into the scroll layout on this drag, so staying above the row
	 * does not delete and insert it again on every move.
	 */
	private boolean mIsIconAdded = false;// иконка приложения добавлена или нет

	/**
	 * Index of the placeholder child in the scroll layout, or -1 while the icon is not there.
	 */
	private int mDestinationIndexForScroll = -1;// индекс назначения в слое прокрутки

	/**
	 * onLayout uses two slots when the favourites count is even, zero included, and three when it
	 * is odd.
	 */
	public static final int MAX_FAV_APP_COUNT_EVEN = 2;// максимум при чётном количестве избранных

	public static final int MAX_FAV_APP_COUNT_ODD = 3;// максимум при нечётном количестве избранных

	private HashMap appNamePos = new HashMap();

	/**
	 * Slot count chosen by the last onLayout; -1 before the first layout.
	 */
	private int mMaxFavApp = -1;

	/**
	 * Set after a page turn during a drag so no further page turn happens until mRunnable clears
	 * it two seconds later.
	 */
	private boolean mDragScrChange = false;

	/**
	 * Background thread and its handler that run mRunnable; created on first use by
	 * startWaitingDragThread and released in onDetachedFromWindow.
	 */
	private HandlerThread mThread = null;

	private Handler mHandler = null;

	/**
	 * Lifts the page-turn lock; posted with a two-second delay after each page turn.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {

			mDragScrChange = false;
		}

	};

	/**
	 * Slot areas left and right of the gap, chosen by setupBrother; null where no neighbour
	 * exists, so the centre getters return -1.
	 */
	private RelativeLayout mLeftBrother = null;

	private RelativeLayout mRightBrother = null;

	/**
	 * Left margin of this layout in its parent, added to the neighbour centres before they are
	 * compared with the floating icon's x.
	 */
	private int mMarginLeft = 0;

	/**
	 * Bitmap copy of the dragged slot, kept so onFavIconDrag can rebuild the floating view if it
	 * is missing.
	 */
	private Bitmap mDragingBitmap = null;

	/**
	 * Wiggle shown on icons after a drop: rotation between -1 and 1 degree about the centre, five
	 * cycles per second, repeating without end.
	 */
	private RotateAnimation shackAnimation;

	/**
	 * Layout-inflation constructor: takes the shared FavouriteAppUtils from the running
	 * MainActivity and builds the touch slop and the wiggle animation.
	 */
	public FavouriteRelativeLayout(Context context, AttributeSet attrs) {

		super(context, attrs);
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_FavouriteRelativeLayout_in "); 
		if(mFavAppUtils == null && MainActivity.getInstance()!=null){	
			mFavAppUtils = MainActivity.getInstance().getFavAppUtils();
		}
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		if (shackAnimation == null) {
			shackAnimation = new RotateAnimation(-1f, 1f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			shackAnimation.setDuration(1000);
			shackAnimation.setRepeatCount(Animation.INFINITE);
			shackAnimation.setRepeatMode(Animation.REVERSE);
			shackAnimation.setInterpolator(new CycleInterpolator(5));
		}
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_FavouriteRelativeLayout_out "); 
	}

	public FavouriteRelativeLayout(Context context) {
		super(context);
	}

	/**
	 * Runs on every layout pass, including those caused by refreshFavouriteApp during a drag, so
	 * it re-reads the favourites, re-registers listeners and keeps the gap slot hidden.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_onLayout_in "); 
		super.onLayout(changed, l, t, r, b);
		mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();
		int size = mFavouriteAppNameList.size();
		// Example: three favourites is odd, so three slots; two or zero gives two slots.
		if (size % 2 == 0) {
			mMaxFavApp = MAX_FAV_APP_COUNT_EVEN;
		} else {
			mMaxFavApp = MAX_FAV_APP_COUNT_ODD;
		}// максимальное количество выбирается по чётности числа избранных

		mFavAppIconViewId = new int[mMaxFavApp];
		mFavAppIconViewId[0] = R.id.favourite_icon1;// пункт избранного 1
		mFavAppIconViewId[1] = R.id.favourite_icon2;// пункт избранного 2
		if (mMaxFavApp == MAX_FAV_APP_COUNT_ODD) {
			mFavAppIconViewId[2] = R.id.favourite_icon3;// пункт избранного 3
		}

		// These arrays hold all three ids whatever mMaxFavApp is, so the loop below can index them
		// up to size minus one.
		mFavAppIconAreaId = new int[MAX_FAV_APP_COUNT_ODD];
		mFavAppIconAreaId[0] = R.id.favourite_icon1_area;
		mFavAppIconAreaId[1] = R.id.favourite_icon2_area;
		mFavAppIconAreaId[2] = R.id.favourite_icon3_area;

		mFavAppIconMirrorViewId = new int[MAX_FAV_APP_COUNT_ODD];
		mFavAppIconMirrorViewId[0] = R.id.favourite_icon_mirror1;
		mFavAppIconMirrorViewId[1] = R.id.favourite_icon_mirror2;
		mFavAppIconMirrorViewId[2] = R.id.favourite_icon_mirror3;

		mFavAppIconUpdateMarkViewId = new int[MAX_FAV_APP_COUNT_ODD];
		mFavAppIconUpdateMarkViewId[0] = R.id.favourite_icon_update_mark1;
		mFavAppIconUpdateMarkViewId[1] = R.id.favourite_icon_update_mark2;
		mFavAppIconUpdateMarkViewId[2] = R.id.favourite_icon_update_mark3;

		mFavAppIconUpdateNumberViewId = new int[MAX_FAV_APP_COUNT_ODD];
		mFavAppIconUpdateNumberViewId[0] = R.id.favourite_icon_update_number1;
		mFavAppIconUpdateNumberViewId[1] = R.id.favourite_icon_update_number2;
		mFavAppIconUpdateNumberViewId[2] = R.id.favourite_icon_update_number3;

		ImageView favImageView = null;
		RelativeLayout favImageAreaView = null;
		ImageView favImageMirrorView = null;
		ImageView favImageUpdateMarkView = null;
		TextView favImageUpdateNumberView = null;

		// Each favourite index maps to the slot with the same index, except that a single
		// favourite is placed in the middle slot, index 1.
		for (int i = 0; i < size; i++) {

			if (size == 1) {// единственное приложение показывается на средней позиции

				favImageView = (ImageView) findViewById(mFavAppIconViewId[1]);
				favImageAreaView = (RelativeLayout) findViewById(mFavAppIconAreaId[1]);
				favImageMirrorView = (ImageView) findViewById(mFavAppIconMirrorViewId[1]);
				favImageUpdateMarkView = (ImageView) findViewById(mFavAppIconUpdateMarkViewId[1]);
				favImageUpdateNumberView = (TextView) findViewById(mFavAppIconUpdateNumberViewId[1]);
			} else {

				favImageView = (ImageView) findViewById(mFavAppIconViewId[i]);
				favImageAreaView = (RelativeLayout) findViewById(mFavAppIconAreaId[i]);
				favImageMirrorView = (ImageView) findViewById(mFavAppIconMirrorViewId[i]);
				favImageUpdateMarkView = (ImageView) findViewById(mFavAppIconUpdateMarkViewId[i]);
				favImageUpdateNumberView = (TextView) findViewById(mFavAppIconUpdateNumberViewId[i]);
			}

			// Every layer of a slot gets the long-click listener so pressing any of them starts a
			// drag; only the icon gets the press-highlight touch listener.
			favImageView.setOnLongClickListener(this);
			favImageAreaView.setOnLongClickListener(this);
			favImageMirrorView.setOnLongClickListener(this);
			favImageUpdateMarkView.setOnLongClickListener(this);
			favImageUpdateNumberView.setOnLongClickListener(this);
			favImageView.setOnTouchListener(mFavAppIconViewTouchListener);

			// While dragging, the slot that is the current gap stays invisible with its wiggle
			// cleared, so a relayout does not reveal it; every other slot is shown.
			if (mStatusDrag) {

				if (mEmptyViewId == favImageAreaView.getId()) {
					favImageAreaView.clearAnimation();
					favImageAreaView.setVisibility(INVISIBLE);
				} else {
					favImageAreaView.setVisibility(VISIBLE);
				}
			} else {
				favImageAreaView.setVisibility(VISIBLE);
			}

		}// конец for

		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_onLayout_out "); 
	}

	/**
	 * Outside edit mode the long press is consumed with no effect. In edit mode it turns the
	 * pressed view into its slot container, records that slot as the gap and the dragged name, and
	 * starts the floating copy; it then returns false.
	 */
	@Override
	public boolean onLongClick(View v) {
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_onLongClick_in "); 
		if (!mStatusEdit) {

			return true;
		}

		mIsIconAdded = false;
		mStatusDrag = true;

		mDestinationIndexForScroll = -1;

		View favAppView = v;

		int favId = v.getId();

		// Puts the icon ids back into mFavAppIconViewId for the current slot count.
		if (mMaxFavApp == 1) {
			mFavAppIconViewId[0] = R.id.favourite_icon1;
		}

		if (mMaxFavApp == MAX_FAV_APP_COUNT_EVEN) {
			mFavAppIconViewId[0] = R.id.favourite_icon1;
			mFavAppIconViewId[1] = R.id.favourite_icon2;
		}

		if (mMaxFavApp == MAX_FAV_APP_COUNT_ODD) {
			mFavAppIconViewId[0] = R.id.favourite_icon1;
			mFavAppIconViewId[1] = R.id.favourite_icon2;
			mFavAppIconViewId[2] = R.id.favourite_icon3;
		}

		// Icon, mirror, update-mark and number views sit inside the slot area, so their parent is
		// the slot; a press on the area itself keeps v as the slot.
		if ((favId == R.id.favourite_icon1) || (favId == R.id.favourite_icon2)
				|| (favId == R.id.favourite_icon3)) {

			favAppView = (View) v.getParent();
		} else if ((favId == R.id.favourite_icon_mirror1)
				|| (favId == R.id.favourite_icon_mirror2)
				|| (favId == R.id.favourite_icon_mirror3)) {
			favAppView = (View) v.getParent();
		} else if ((favId == R.id.favourite_icon_update_mark1)
				|| (favId == R.id.favourite_icon_update_mark2)
				|| (favId == R.id.favourite_icon_update_mark3)) {
			favAppView = (View) v.getParent();
		} else if ((favId == R.id.favourite_icon_update_number1)
				|| (favId == R.id.favourite_icon_update_number2)
				|| (favId == R.id.favourite_icon_update_number3)) {
			favAppView = (View) v.getParent();
		}

		// The pressed slot becomes the gap: later hiding, neighbour selection and the drop
		// animation all work on this id and view.
		mEmptyViewId = favAppView.getId();
		mEmptyView = favAppView;
		ViewGroup.LayoutParams params = getLayoutParams();
		mMarginLeft = ((RelativeLayout.LayoutParams) params).leftMargin;// левый отступ области избранного

		mIconViewIdFavAppNamePair = MainActivity.getInstance()
				.getIconViewIdFavAppNamePair();// пары id иконки и имени избранного приложения
		// The slot id gives the package name, and its index in the list is where onDrop puts it
		// back if the icon ends in the row.
		mDragingFavAppName = mIconViewIdFavAppNamePair.get(mEmptyViewId);
		mDragingFavAppNamePos = mFavouriteAppNameList
				.indexOf(mDragingFavAppName);// позиция перетаскиваемого приложения

		mScrollLayout = MainActivity.getInstance().getScrollLayout();

		// mLastMotionX and mLastMotionY come from the last ACTION_DOWN in this layout's
		// coordinates; for example a press at x 150 on a slot whose left is 100 gives dragPointX
		// 50.
		int x = (int) mLastMotionX;
		int leftLocal = favAppView.getLeft();

		dragPointX = x - leftLocal;// Вычисляем точку смещения слева

		int y = (int) mLastMotionY;
		int topLocal = favAppView.getTop();
		dragPointY = y - topLocal;// вычисляет смещение точки сверху

		// The slot is hidden so only the floating copy seems to move; destroying and re-enabling
		// the drawing cache makes getDrawingCache build a fresh image, which createBitmap copies.
		favAppView.clearAnimation();
		favAppView.setVisibility(INVISIBLE);

		favAppView.destroyDrawingCache();
		favAppView.setDrawingCacheEnabled(true);

		mDragingBitmap = Bitmap.createBitmap(favAppView.getDrawingCache());

		int[] location = new int[2];

		// The pressed view's screen position places the floating window where the icon already is.
		v.getLocationOnScreen(location);
		final int screenX = location[0];
		final int screenY = location[1];

		// The floating copy is started only when a usable bitmap was made; otherwise the slot
		// stays hidden with mStatusDrag set.
		if (mDragingBitmap != null && !mDragingBitmap.isRecycled()) {			
			startDrag(mDragingBitmap, screenX, screenY);
		}

		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_onLongClick_out "); 
		return false;
	}

	/**
	 * Replaces any earlier floating view with a window 1.5 times the bitmap at 60 percent alpha.
	 * Example: a 100 by 80 bitmap gives a 150 by 120 window, offsets 25 and 20, and window x equal
	 * to screen x minus 25.
	 */
	private void startDrag(Bitmap bm, int x, int y) {// начальное перетаскивание
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_startDrag_in "); 
		stopDrag();// завершить перетаскивание
		mWindowParams = new WindowManager.LayoutParams();// параметры окна перетаскиваемой иконки
		mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;// выравнивание по левому верхнему углу

		mWindowParams.height = bm.getHeight() + bm.getHeight() / 2;
		mWindowParams.width = bm.getWidth() + bm.getWidth() / 2;

		mDragIconOffset_x = bm.getWidth() / 4;
		mDragIconOffset_y = bm.getHeight() / 4;

		mWindowParams.x = x - mDragIconOffset_x;
		mWindowParams.y = y - mDragIconOffset_y;

		// Not focusable and not touchable, so touches keep reaching this layout instead of the
		// floating window; the layout flags let it move past the screen edges.
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;// окно не получает фокус и касания

		mWindowParams.format = PixelFormat.TRANSLUCENT;// окно будет
		// прозрачным
		mWindowParams.windowAnimations = 0;

		mWindowParams.alpha = (float) 0.6;

		ImageView iv = new ImageView(getContext());
		iv.setBackgroundColor(0);
		if (bm != null && !bm.isRecycled()) {
			iv.setImageBitmap(bm);
		}
		iv.setScaleType(ScaleType.CENTER_CROP);

		mWindowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		mWindowManager.addView(iv, mWindowParams);

		mDragImageView = iv;

		// Size and position of this layout at drag start; onFavIconDrag compares the icon's
		// vertical centre with mFavouriteTop to choose between the row and the scroll layout.
		mFavouriteWidth = this.getWidth();// размеры и положение области избранного
		mFavouriteHeight = this.getHeight();

		mFavouriteLeft = this.getLeft();
		mFavouriteTop = this.getTop();
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_startDrag_out "); 
	}

	/**
	 * Removes the floating view if one is attached; with none attached it does nothing.
	 */
	private void stopDrag() {// конец операции перетаскивания
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_stopDrag_in "); 
		if (mDragImageView != null) {
			mWindowManager.removeView(mDragImageView);
			mDragImageView = null;
		}
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_stopDrag_out "); 
	}

	/**
	 * Gets moves once this layout has intercepted the gesture or no child used them; returns true
	 * so it keeps receiving the rest of the gesture.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_onTouchEvent_in "); 
		float x = ev.getX();

		float y = ev.getY();// координаты касания

		int action = ev.getAction();// Информация о типе событий прикосновения


		switch (action) {
		case MotionEvent.ACTION_MOVE:// Движение
			if (mStatusDrag) {
				onFavIconDrag((int) x, (int) y);
			}
			break;

		// A cancel falls through and is treated as a release.
		case MotionEvent.ACTION_CANCEL:

		case MotionEvent.ACTION_UP://TOUCH END

			mTouchState = TOUCH_STATE_REST;
			if (mStatusEdit && mStatusDrag) {
				onDrop();
			}

			break;

		// Example: raw x 300 with local x 120 gives dragOffsetX 180.
		case MotionEvent.ACTION_DOWN:// первое нажатие: запомнить координаты и смещение

			mLastMotionX = x;
			mLastMotionY = y;
			dragOffsetX = (int) (ev.getRawX() - x);
			dragOffsetY = (int) (ev.getRawY() - y);
			break;
		}// end of switch
		
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_onTouchEvent_out "); 
		return true;
	}// end of onTouchEvent

	/**
	 * Lets child slots see the gesture, so their long click can fire, until the finger moves past
	 * the touch slop; from then on it returns true and onTouchEvent gets the moves.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_onInterceptTouchEvent_in "); 
		
		int action = ev.getAction();// Информация о типе событий прикосновения
		float x = ev.getX();// Координата касания по оси X
		float y = ev.getY();// Координата касания по оси Y

		// Once scrolling, later moves are taken at once without checking distance again.
		if ((action == MotionEvent.ACTION_MOVE)
				&& (mTouchState != TOUCH_STATE_REST)) {

			return true;

		}
		switch (action) {

		case MotionEvent.ACTION_MOVE:// проверка, сдвинулось ли касание дальше порога

			final int xDiff = (int) Math.abs(mLastMotionX - x);
			final int yDiff = (int) Math.abs(mLastMotionY - y);

			// Example: with a slop of 8, a move of 10 pixels on either axis switches to scrolling.
			if ((xDiff > mTouchSlop) || (yDiff > mTouchSlop)) {// переход в состояние перемещения

				mTouchState = TOUCH_STATE_SCROLLING;

			}
			break;

		case MotionEvent.ACTION_DOWN://Получите место при нажатии

			mLastMotionX = x;
			mLastMotionY = y;
			dragOffsetX = (int) (ev.getRawX() - x);
			dragOffsetY = (int) (ev.getRawY() - y);
			break;

		case MotionEvent.ACTION_CANCEL:

		case MotionEvent.ACTION_UP:

			mTouchState = TOUCH_STATE_REST;
			// A release here ends the drag via onDrop and clears mStatusDrag, which onDrop leaves
			// set if its null check returns early.
			if (mStatusEdit && mStatusDrag) {

				onDrop();
				mStatusDrag = false;
			}
			break;
		}
		
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_onInterceptTouchEvent_out "); 
		return (mTouchState != TOUCH_STATE_REST);
	}

	/**
	 * Takes the finger position in this layout's coordinates, moves the floating window there and
	 * updates the gap in either the favourites row or the scroll layout.
	 */
	public void onFavIconDrag(int x, int y) { // обработка перемещения перетаскиваемой иконки
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_onFavIconDrag_in "); 
		// If the floating view is gone, a new one is built from the saved bitmap and window
		// parameters; without a usable bitmap the move is ignored.
		if (mDragImageView == null) {
			ImageView iv = new ImageView(getContext());
			iv.setBackgroundColor(0);
			if(mDragingBitmap == null || mDragingBitmap.isRecycled()){
				ExtScreenHelper.ExtLog_Debug("onFavIconDrag mDragingBitmap == null." ); 
				return;
			}				
			iv.setImageBitmap(mDragingBitmap);

			iv.setScaleType(ScaleType.CENTER_CROP);

			mWindowManager = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			mWindowManager.addView(iv, mWindowParams);

			mDragImageView = iv;

		}

		mWindowParams.alpha = (float) 0.6;

		// Window x is finger x minus grab offset plus local-to-screen offset minus padding; for
		// example 200 - 50 + 180 - 25 = 305.
		mWindowParams.x = x - dragPointX + dragOffsetX - mDragIconOffset_x;
		mWindowParams.y = y - dragPointY + dragOffsetY - mDragIconOffset_y;

		mWindowManager.updateViewLayout(mDragImageView, mWindowParams);

		// The vertical centre picks the region; the left and right edges decide page turns in the
		// scroll layout.
		final int middleHeight = mWindowParams.y + mDragImageView.getHeight()
				/ 2;

		final int rightWidth = mWindowParams.x + mDragImageView.getWidth();

		final int leftWidth = mWindowParams.x;

		final int favouriteTop = this.mFavouriteTop;

		// Centre above the top of this layout means the icon is over the scroll layout; otherwise
		// it is over the favourites row.
		if (middleHeight < favouriteTop) {// иконка выше области избранного — перенос в слой прокрутки

			// A scroll layout with 100 or more children takes no further icon; only the window
			// position changes.
			if (mScrollLayout.getChildCount() >= 100) {
				return;
			}

			// The gap is no longer in the row while the icon is above it.
			mEmptyViewId = -1;

			int centerWidth = mWindowParams.x
					+ mDragImageView.getWidth()
					/ 2;

			// On first entry the app is removed from the favourites, the row refreshed, a
			// placeholder inserted at the index under the icon's centre, and the page count
			// updated.
			if (!mIsIconAdded) { // первое попадание: удалить из избранного
				// и добавить иконку в слой прокрутки
				mFavAppUtils.deleteFavouriteItem(mDragingFavAppName);

				mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();

				// With one favourite left, the scroll layout's empty icon id is cleared.
				if (mFavouriteAppNameList.size() == 1) {// Удалено из избранного,
					// остается 1
					mScrollLayout.setEmptyIconId(-1);
				}

				MainActivity.getInstance().refreshFavouriteApp();

				mEmptyViewId = -1;

				MainActivity.getInstance().onFavAreaEditStart();

				mDestinationIndexForScroll = mScrollLayout
						.getIndexFromPosition(centerWidth);

				MainActivity.getInstance().fetchAppIcon(mDragingFavAppName,
						mDestinationIndexForScroll);

				int nodeSize = mScrollLayout.getChildCount();
				MainActivity.getInstance().refreshTotalScreen(nodeSize);

				mIsIconAdded = true;

			} else {

				// After insertion, an icon near the right edge turns to the next page, near the
				// left edge to the previous page, and otherwise moves the placeholder.
				if (mScrollLayout.isNeededToScrollToNextPage(rightWidth)) {

					// mDragScrChange allows one page turn per two seconds; startWaitingDragThread
					// schedules lifting it.
					if (!mDragScrChange) {

						mDestinationIndexForScroll = mScrollLayout
								.scrollToNextPage(rightWidth,
										mDestinationIndexForScroll);

						mDragScrChange = true;

						startWaitingDragThread();
					}
				} else if (mScrollLayout.isNeededToScrollToPrevPage(leftWidth)) {

					if (!mDragScrChange) {

						mDestinationIndexForScroll = mScrollLayout
								.scrollToPrevPage(leftWidth,
										mDestinationIndexForScroll);

						mDragScrChange = true;

						startWaitingDragThread();
					}
				} else {

					int middleHorizontal = mWindowParams.x
							+ mDragImageView.getWidth() / 2;

					int desIndex = mScrollLayout
							.getIndexFromPositionForFavourite(middleHorizontal);

					// Same index as before means nothing to move, so the method returns early.
					if (desIndex == mDestinationIndexForScroll) {
						return;
					}

					mScrollLayout.changeEmptyViewPosition(
							mDestinationIndexForScroll, desIndex);

					mDestinationIndexForScroll = desIndex;
				}
			}
		} else {

			// Over the row: the scroll layout's invisible icon is reset before handling the return
			// or a reorder.
			mScrollLayout.setInvisibleIcon(-1);

			// Coming back from the scroll layout: the placeholder is removed, the page count
			// restored and the app re-added to the favourites.
			if (mDestinationIndexForScroll != -1) {

				mScrollLayout.getChildAt(mDestinationIndexForScroll)
						.clearAnimation();

				mScrollLayout.removeViewAt(mDestinationIndexForScroll);

				int nodeSize = mScrollLayout.getChildCount();
				MainActivity.getInstance().refreshTotalScreen(nodeSize);

				mDestinationIndexForScroll = -1;

				mIsIconAdded = false;

				String packageName = mDragingFavAppName;

				// addFavouriteItem takes an app name, so the stored package name is converted
				// first.
				String appName = mFavAppUtils
						.packageNameToAppName(packageName);

				mFavAppUtils.addFavouriteItem(appName);
				mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();

				// A single favourite is shown in the middle slot, so the scroll layout's empty
				// icon id points at that area.
				if (mFavouriteAppNameList.size() == 1) {
					mScrollLayout.setEmptyIconId(R.id.favourite_icon2_area);
				}

				MainActivity.getInstance().refreshFavouriteApp();

				MainActivity.getInstance().onFavAreaEditStart();

				mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();
				// The gap goes to slot 2 when there are two favourites and slot 3 when there are
				// three, otherwise -1.
				int size = mFavouriteAppNameList.size();
				if (size == 2) {
					mEmptyViewId = R.id.favourite_icon2_area;
				} else if (size == 3) {
					mEmptyViewId = R.id.favourite_icon3_area;
				} else {
					mEmptyViewId = -1;
				}
			} else {

				// Within the row the floating icon's horizontal centre is compared with the
				// neighbours' centres to decide a one-step swap.
				int favMiddleHorizontal = mWindowParams.x
						+ mDragImageView.getWidth() / 2;

				mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();
				int size = mFavouriteAppNameList.size();

				mDragingFavAppNamePos = mFavouriteAppNameList
						.indexOf(mDragingFavAppName);

				// setupBrother reads mEmptyViewId, so the neighbours are those of the current gap.
				setupBrother(size);

				int leftBrotherCenter = getLeftBrotherCenter();
				int rightBrotherCenter = getRightBrotherCenter();

				// Passing the left neighbour's centre moves the app one place left; for example at
				// index 1 with a left centre of 150 and an icon centre of 140 it moves to index 0.
				if ((leftBrotherCenter != -1)
						&& (leftBrotherCenter > favMiddleHorizontal)) {
					// сдвиг на позицию левее

					String temp = mFavouriteAppNameList
							.get(mDragingFavAppNamePos - 1);

					mFavAppUtils.deleteFavouriteItem(mDragingFavAppName);
					mFavAppUtils.addFavouriteItemToPos(mDragingFavAppName,
							mDragingFavAppNamePos - 1);

					mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();

					MainActivity.getInstance().refreshFavouriteApp();

					MainActivity.getInstance().onFavAreaEditStart();

					mDragingFavAppNamePos = mFavouriteAppNameList
							.indexOf(mDragingFavAppName);

					mIconViewIdFavAppNamePair = MainActivity.getInstance()
							.getIconViewIdFavAppNamePair();
					// The left neighbour becomes the new gap and is hidden.
					mEmptyViewId = mLeftBrother.getId();
					mLeftBrother.setVisibility(INVISIBLE);

				} else if ((rightBrotherCenter != -1)
						&& (rightBrotherCenter < favMiddleHorizontal)) {
					// сдвиг на позицию правее

					String temp = mFavouriteAppNameList
							.get(mDragingFavAppNamePos + 1);

					mFavAppUtils.deleteFavouriteItem(mDragingFavAppName);
					mFavAppUtils.addFavouriteItemToPos(mDragingFavAppName,
							mDragingFavAppNamePos + 1);

					mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();

					MainActivity.getInstance().refreshFavouriteApp();

					MainActivity.getInstance().onFavAreaEditStart();

					mDragingFavAppNamePos = mFavouriteAppNameList
							.indexOf(mDragingFavAppName);

					mIconViewIdFavAppNamePair = MainActivity.getInstance()
							.getIconViewIdFavAppNamePair();
					// The right neighbour becomes the new gap and is hidden.
					mEmptyViewId = mRightBrother.getId();
					mRightBrother.setVisibility(INVISIBLE);
				}
			}
		}// конец else
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_onFavIconDrag_out "); 
	}// конец onFavIconDrag

	/**
	 * Ends a drag: without the gap view, window parameters, scroll layout or FavouriteAppUtils it
	 * returns early; otherwise it removes the floating view, animates the gap slot back and
	 * settles the icon in the row or the scroll layout.
	 */
	private void onDrop() { // завершение перетаскивания
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_onDrop_in "); 
		
		int[] location = new int[2];

		if(mEmptyView == null || mWindowParams == null || mScrollLayout == null || mFavAppUtils == null){
			return ;
		}
		mEmptyView.getLocationOnScreen(location);

		// Undoes startDrag's padding: x goes back to the bitmap's corner and the size is scaled by
		// two thirds, so 150 becomes 100.
		mWindowParams.x = mWindowParams.x + mDragIconOffset_x;
		mWindowParams.y = mWindowParams.y + mDragIconOffset_y;

		mWindowParams.height = mWindowParams.height * 2 / 3;
		mWindowParams.width = mWindowParams.width * 2 / 3;

		stopDrag();

		mFavouriteAppNameList = mFavAppUtils.getFavouriteNameList();

		// The return animation runs only while at least one favourite exists.
		if (mFavouriteAppNameList.size() > 0) {

			mEmptyViewLayoutParam[0] = mEmptyView.getLeft();
			mEmptyViewLayoutParam[1] = mEmptyView.getTop();
			mEmptyViewLayoutParam[2] = mEmptyView.getRight();
			mEmptyViewLayoutParam[3] = mEmptyView.getBottom();

			// Lays the gap slot out at the drop point, converting window coordinates back to local
			// ones by subtracting the touch offsets.
			mEmptyView.layout(mWindowParams.x - dragOffsetX, mWindowParams.y
					- dragOffsetY, mWindowParams.x - dragOffsetX
					+ mEmptyView.getWidth(), mWindowParams.y - dragOffsetY
					+ mEmptyView.getHeight());

			// Moves it by the difference to its saved screen position over one second; for example
			// from window x 305 to screen x 400 it travels 95 pixels, and fillAfter holds it
			// there.
			Animation animation = new TranslateAnimation(0, location[0]
					- mWindowParams.x, 0, location[1] - mWindowParams.y);

			animation.setDuration(1000);
			animation.setFillAfter(true);
			animation.setFillBefore(false);
			mEmptyView.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// At the end the saved bounds are restored, the slot is shown and it starts to
					// wiggle.
					mEmptyView.clearAnimation();

					mEmptyView.layout(mEmptyViewLayoutParam[0],
							mEmptyViewLayoutParam[1], mEmptyViewLayoutParam[2],
							mEmptyViewLayoutParam[3]);

					mEmptyView.setVisibility(VISIBLE);

					mEmptyView.startAnimation(shackAnimation);

				}
			});

		}

		// Dropped into the scroll layout: MainActivity returns the new shortcut id, which is given
		// to the placeholder before it is shown and wiggles.
		if (mDestinationIndexForScroll != -1) {
			// иконка брошена в слой прокрутки: назначить ей новый id

			int shortcutsAppId = MainActivity.getInstance().favAppIconDrop(mDragingFavAppName);

			mScrollLayout.setInvisibleIcon(-1);

			View startAnimationView = mScrollLayout
					.getChildAt(mDestinationIndexForScroll);

			if (startAnimationView != null) {

				startAnimationView.setId(shortcutsAppId);

				startAnimationView.setVisibility(VISIBLE);

				startAnimationView.startAnimation(shackAnimation);
			}
		} else {

			// Ended over the row: the name is put back at its recorded index, the row refreshed,
			// and the gap slot, if any, shown with the wiggle.
			if (mScrollLayout != null) {
				mScrollLayout.setEmptyIconId(-1);
			}
			if (mFavAppUtils != null) {
				mFavAppUtils.addFavouriteItemToPos(mDragingFavAppName,
						mDragingFavAppNamePos);
			}
			MainActivity.getInstance().refreshFavouriteApp();

			MainActivity.getInstance().onFavAreaEditStart();

			if (mEmptyViewId != -1) {
				RelativeLayout favAppView = (RelativeLayout) findViewById(mEmptyViewId);
				if (favAppView != null) {
					favAppView.startAnimation(shackAnimation);
					favAppView.setVisibility(VISIBLE);
				}
			}
		}
		mStatusDrag = false;
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_onDrop_out "); 
	}

	/**
	 * Lets other code end a drag; does nothing unless both edit and drag flags are set.
	 */
	public void DropDone() {
		if (mStatusEdit && mStatusDrag) {
			mStatusDrag = false;
			onDrop();
		}
	}

	public void setEditStatus(boolean status) {
		mStatusEdit = status;
	}

	public boolean getEditStatus() {
		return mStatusEdit;
	}

	public void setScrollLayout(ScrollLayoutlauncher scrollLayout) {
		mScrollLayout = scrollLayout;
	}

	public int getDestinationIndexForScroll() {
		return mDestinationIndexForScroll;
	}

	/**
	 * Starts the thread and handler on first use, then posts mRunnable to run two seconds later;
	 * each call posts it again.
	 */
	private void startWaitingDragThread() {
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_startWaitingDragThread_in "); 
		if (mThread == null) {
			mThread = new HandlerThread("Runable");
			mThread.start();
		}

		if (mHandler == null) {
			mHandler = new Handler(mThread.getLooper());
		}
		mHandler.postDelayed(mRunnable, 2000);
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_startWaitingDragThread_out "); 
	}

	/**
	 * Stops the thread, drops the handler and lifts the page-turn lock, so a later page turn
	 * builds them anew.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mThread != null) {
			mThread.quit();
			mThread = null;
		}
		mHandler = null;
		mDragScrChange = false;
	}

	/**
	 * Midpoint of the left neighbour plus the layout margin; for example left 0, right 120 and
	 * margin 40 give 100.
	 */
	public int getLeftBrotherCenter() {
		if (mLeftBrother == null) {
			return -1;
		}
		return (mLeftBrother.getRight() + mLeftBrother.getLeft()) / 2
				+ mMarginLeft;
	}

	public int getRightBrotherCenter() {
		if (mRightBrother == null) {
			return -1;
		}
		return (mRightBrother.getRight() + mRightBrother.getLeft()) / 2
				+ mMarginLeft;
	}

	/**
	 * Picks neighbours of the gap from the count: with two favourites slot 1 has only a right
	 * neighbour and any other gap only slot 1 on its left; with three or more slot 2 has both,
	 * slot 1 only slot 2, and any other only slot 2.
	 */
	public void setupBrother(int size) {
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_setupBrother_in "); 
		if ((size == 1) || (size == 0)) {
			mLeftBrother = null;
			mRightBrother = null;
		} else if (size == 2) {
			if (mEmptyViewId == R.id.favourite_icon1_area) {
				mRightBrother = (RelativeLayout) findViewById(R.id.favourite_icon2_area);
				mLeftBrother = null;
			} else {
				mRightBrother = null;
				mLeftBrother = (RelativeLayout) findViewById(R.id.favourite_icon1_area);
			}
		} else {
			if (mEmptyViewId == R.id.favourite_icon1_area) {
				mRightBrother = (RelativeLayout) findViewById(R.id.favourite_icon2_area);
				mLeftBrother = null;
			} else if (mEmptyViewId == R.id.favourite_icon2_area) {
				mRightBrother = (RelativeLayout) findViewById(R.id.favourite_icon3_area);
				mLeftBrother = (RelativeLayout) findViewById(R.id.favourite_icon1_area);
			} else {
				mRightBrother = null;
				mLeftBrother = (RelativeLayout) findViewById(R.id.favourite_icon2_area);
			}
		}
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_setupBrother_out "); 
	}

	/**
	 * Needs setupBrother to have set a left neighbour first.
	 */
	public void changeEmptyViewIdToLeft() {
		mEmptyViewId = mLeftBrother.getId();
	}

	/**
	 * Needs setupBrother to have set a right neighbour first.
	 */
	public void changeEmptyViewIdToRight() {
		mEmptyViewId = mRightBrother.getId();
	}

	public void setEmptyViewId(int id) {
		mEmptyViewId = id;
	}

	public int getEmptyViewId() {
		return mEmptyViewId;
	}

	/**
	 * Re-reads the left margin used by the neighbour centre getters.
	 */
	public void setMarginLeft() {
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_setMarginLeft_in "); 
		ViewGroup.LayoutParams params = getLayoutParams();
		mMarginLeft = ((RelativeLayout.LayoutParams) params).leftMargin;
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_setMarginLeft_out "); 
	}

	public void setDragStatus(boolean status) {
		mStatusDrag = status;
	}

	/**
	 * Highlights the pressed icon and returns false, so the long click and the other touch
	 * handling still run.
	 */
	android.view.View.OnTouchListener mFavAppIconViewTouchListener = new android.view.View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			processTouch(v, event);

			return false;
		}

	};

	/**
	 * Only the three icon views react: a press dims the background to alpha 150, a move outside
	 * the icon's visible rectangle dims it too, and any other action, such as a release or cancel,
	 * restores full alpha.
	 */
	private void processTouch(View v, MotionEvent event) {
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_processTouch_in "); 
		final int id = v.getId();
		if ((id == R.id.favourite_icon1) || (id == R.id.favourite_icon2)
				|| (id == R.id.favourite_icon3)) {
			final int action = event.getAction();

			switch (action) {
			case MotionEvent.ACTION_DOWN:

				v.getBackground().setAlpha(150);
				v.invalidate();

				break;
			case MotionEvent.ACTION_MOVE:
				Point pt = new Point();
				Rect rect = new Rect();
				// getGlobalVisibleRect gives the rectangle in the same screen terms as the raw
				// coordinates it is tested against.
				v.getGlobalVisibleRect(rect, pt);
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				if (!rect.contains(x, y)) {
					v.getBackground().setAlpha(150);
					v.invalidate();
				}

				break;
			default:
				v.getBackground().setAlpha(255);
				v.invalidate();
				break;
			}
		}
		ExtScreenHelper.ExtLog_Debug("FavouriteRelativeLayout_processTouch_out "); 
	}
}
