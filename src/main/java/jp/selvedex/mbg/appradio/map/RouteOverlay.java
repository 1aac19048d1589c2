/*
 * Draws the overview polyline of each RouteData in the list it holds as one partly transparent
 * blue stroke. The GeoPoints are converted to screen pixels on every draw, so the line follows
 * panning and zoom. setRouteData swaps in another list, which is kept as given.
 */
package jp.selvedex.mbg.appradio.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

import jp.selvedex.mbg.appradio.map.route.RouteData;

/** Map layer drawing the overview line of each route in the list it is given. */
public class RouteOverlay extends Overlay {
	private ArrayList<RouteData> mRouteList;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RouteOverlay(ArrayList<RouteData> routeList, MapView mapView) {
		mRouteList = routeList;
		mPaint.setColor(Color.argb(180, 0x22, 0x66, 0xEE));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(8);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setRouteData(ArrayList<RouteData> routeList) {
		mRouteList = routeList;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing, so each line is drawn once per frame.
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point p = new Point();
		for (RouteData route : mRouteList) {
			Path path = new Path();
			for (GeoPoint point : route.getOverview_polyline()) {
				projection.toPixels(point, p);
				// The first point starts the path; each later point joins it with a line.
				if (path.isEmpty()) {
					path.moveTo(p.x, p.y);
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			canvas.drawPath(path, mPaint);
		}
	}
}
