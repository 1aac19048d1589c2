package jp.selvedex.mbg.appradio.map;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Top map layer. A long press puts the pressed point in the activity's locPoint and sends
 * MSG_VIEW_LONGPRESS to its handler; a tap on the map hides the pin bubble. Touches go on to the
 * layers below and the map.
 */
public class MapTouchOverlay extends Overlay {
	private AndroidStyleMainMapActivity mActivity;
	private GestureDetector mGesture;

	public MapTouchOverlay(AndroidStyleMainMapActivity activity, final MapView mapView, final Handler handler) {
		mActivity = activity;
		mGesture = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				mActivity.locPoint = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
				handler.sendEmptyMessage(mActivity.MSG_VIEW_LONGPRESS);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		mGesture.onTouchEvent(e);
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		mActivity.hideBubbleView();
		return false;
	}
}
