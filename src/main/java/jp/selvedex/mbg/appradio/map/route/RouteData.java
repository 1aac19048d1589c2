package jp.selvedex.mbg.appradio.map.route;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

/**
 * One route found by MapRouteDirection: its ends (address and position), the overview line and
 * the steps, each with its instruction (HTML), distance text and line.
 */
public class RouteData {
	String mStartAddress;
	String mEndAddress;
	LatLng mStartLocation;
	LatLng mEndLocation;
	ArrayList<GeoPoint> mOverviewPolyline = new ArrayList<GeoPoint>();
	ArrayList<Step> mSteps = new ArrayList<Step>();

	public ArrayList<Step> getStepsList() {
		return mSteps;
	}

	public String getStart_address() {
		return mStartAddress;
	}

	public String getEnd_address() {
		return mEndAddress;
	}

	public LatLng getStart_locatin() {
		return mStartLocation;
	}

	public LatLng getEnd_location() {
		return mEndLocation;
	}

	public ArrayList<GeoPoint> getOverview_polyline() {
		return mOverviewPolyline;
	}

	/** A position in degrees. */
	public static class LatLng {
		private float mLatitude;
		private float mLongitude;

		LatLng(double latitude, double longitude) {
			mLatitude = (float) latitude;
			mLongitude = (float) longitude;
		}

		public float getmLatitude() {
			return mLatitude;
		}

		public float getmLongitude() {
			return mLongitude;
		}
	}

	public static class Step {
		String mHtmlInstructions;
		String mDisText;
		ArrayList<GeoPoint> mPolyline;

		public String getHtml_instructions() {
			return mHtmlInstructions;
		}

		public String getDisText() {
			return mDisText;
		}

		public ArrayList<GeoPoint> getPolyline() {
			return mPolyline;
		}
	}
}
