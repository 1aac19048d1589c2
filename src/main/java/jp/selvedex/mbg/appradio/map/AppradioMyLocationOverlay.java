/*
 * Draws a position marker on a Google Maps MapView at the most recent location fix.
 * onLocationChanged stores each non-null fix in curLocation. The map calls draw on every redraw,
 * and draw hands off to drawMyLoction once a fix exists; that method projects the fix to screen
 * pixels and centres the drawable there.
 */
package jp.selvedex.mbg.appradio.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class AppradioMyLocationOverlay extends Overlay{
	MapView mapview;
	Drawable drawable;
	Location curLocation;
	Bitmap newBitmap;
	Bitmap oldBitmap;
	public AppradioMyLocationOverlay(Context context,MapView mv) {
		mapview = mv;
		
		drawable = context.getResources().getDrawable(
				R.drawable.ic_maps_indicator_current_position);
	}
	@Override
	public boolean draw(Canvas canvas, MapView mv, boolean shadow, long when) {
		super.draw(canvas, mv, shadow);
		if(curLocation != null) {
			drawMyLoction(mv, canvas);
		}
		return true;
	}
	
	public void drawMyLoction(MapView mv, Canvas canvas) {
		Point screenCoordinates = new Point();
		Point screenCoordinates2 = new Point();

		Projection projection = mv.getProjection();
		GeoPoint geop = null;
		double latitude, longitude;
		float mAccuracy, distance[] = new float[1];
		if (curLocation != null) {
			latitude = curLocation.getLatitude();
			longitude = curLocation.getLongitude();
			mAccuracy = curLocation.getAccuracy();
		} else {
			latitude = 0;
			longitude = 0;
			mAccuracy = 0;
		}
		// Gives the metres spanned by one degree of longitude at this latitude; dividing the
		// accuracy in metres by it expresses the accuracy in degrees of longitude.
		Location.distanceBetween(latitude, longitude, latitude, longitude + 1,
				distance);
		float mDegreePerMeter = distance[0];
		float radius = mAccuracy / mDegreePerMeter;

		/*
		 * Point one accuracy radius west of the current location
		 */

		double lng = longitude - radius;

		// GeoPoint takes microdegrees, so 35.681236 becomes 35681236; the int cast truncates
		// toward zero.
		int lngE6 = (int) (lng * 1E6d);
		int latE6 = (int) (latitude * 1E6);
		geop = new GeoPoint(latE6, lngE6);
		projection.toPixels(geop, screenCoordinates2);

		geop = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		projection.toPixels(geop, screenCoordinates);

		int paddingw = drawable.getIntrinsicWidth();
		int paddingh = drawable.getIntrinsicHeight();

		// Centres the icon on the projected point: a 40 by 40 icon spans x-20 to x+20, and an odd
		// size such as 41 loses a pixel to integer division.
		drawable.setBounds(
				screenCoordinates.x - paddingw / 2,
				screenCoordinates.y - paddingh / 2,
				screenCoordinates.x + paddingw / 2,
				screenCoordinates.y + paddingh / 2);
		drawable.draw(canvas);
	}
	
	/**
	 * Null fixes are ignored, so the marker stays at the last known position.
	 */
	public synchronized void onLocationChanged(Location location) {
		if(location!=null){
			curLocation=location;
		}
	}
}
