package jp.selvedex.mbg.appradio.map.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.maps.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import jp.selvedex.mbg.appradio.map.DB.DatabaseAPI;
import jp.selvedex.mbg.appradio.map.search.MapWebService;

/**
 * Driving route between two places (free text or "lat,lng") from the directions web service, run
 * on a worker thread. The routes found replace mRoadList; the listener is called on the main
 * thread with 0 found, 1 no route, 2 another status of the service, 3 no reply or an unreadable
 * one. cancelRoute drops the request in flight without calling its listener. After
 * setSaveHistory(true) the next route found is kept in the recents (type 2, start and end).
 */
public class MapRouteDirection {
	public static ArrayList<RouteData> mRoadList = new ArrayList<RouteData>();
	private static String mOverview = "";
	private static MapRouteDirection mInstance = null;

	private Context mContext;
	private boolean mSaveHistory = false;
	private volatile int mRequest = 0;
	private volatile HttpURLConnection mConnection;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public interface RouteResultListener {
		void onRouteResult(int resultType);
	}

	public static synchronized MapRouteDirection instance() {
		if (mInstance == null) {
			mInstance = new MapRouteDirection();
		}
		return mInstance;
	}

	public static ArrayList<RouteData> getRouteList() {
		return mRoadList;
	}

	/** Summary, distance and time of the first route, as HTML. */
	public static String getOverview() {
		return mOverview;
	}

	public void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	public void setSaveHistory(boolean save) {
		mSaveHistory = save;
	}

	/** The next instance() is a fresh one; the routes found stay in mRoadList. */
	public void cleanInstance() {
		synchronized (MapRouteDirection.class) {
			if (mInstance == this) {
				mInstance = null;
			}
		}
	}

	public void cancelRoute() {
		mRequest++;
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	public void startRoute(final String start, final String end, final RouteResultListener listener) {
		final int request = ++mRequest;
		final boolean save = mSaveHistory;
		final Context context = mContext;
		mSaveHistory = false;
		final String url = MapWebService.url("/maps/api/directions/json", "origin=" + MapWebService.encode(start)
				+ "&destination=" + MapWebService.encode(end) + "&mode=driving");
		new Thread() {
			public void run() {
				final ArrayList<RouteData> routes = new ArrayList<RouteData>();
				final StringBuilder overview = new StringBuilder();
				final int result = request(url, routes, overview);
				if (result == 0 && save && request == mRequest) {
					DatabaseAPI recents = new DatabaseAPI(context);
					recents.openDefultDatabase();
					recents.addRecents(2, start, end);
					recents.close();
				}
				mHandler.post(new Runnable() {
					public void run() {
						if (request != mRequest) {
							return;
						}
						if (result == 0) {
							mRoadList.clear();
							mRoadList.addAll(routes);
							mOverview = overview.toString();
						}
						listener.onRouteResult(result);
					}
				});
			}
		}.start();
	}

	private int request(String url, ArrayList<RouteData> routes, StringBuilder overview) {
		try {
			HttpURLConnection connection = MapWebService.open(url);
			mConnection = connection;
			JSONObject reply = new JSONObject(MapWebService.read(connection.getInputStream()));
			mConnection = null;
			String status = reply.getString("status");
			if ("ZERO_RESULTS".equals(status) || "NOT_FOUND".equals(status)) {
				return 1;
			}
			if (!"OK".equals(status)) {
				return 2;
			}
			JSONArray jroutes = reply.getJSONArray("routes");
			for (int i = 0; i < jroutes.length(); i++) {
				routes.add(parseRoute(jroutes.getJSONObject(i)));
			}
			if (routes.isEmpty()) {
				return 1;
			}
			JSONObject route = jroutes.getJSONObject(0);
			JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
			if (route.optString("summary").length() > 0) {
				overview.append("<b>").append(route.getString("summary")).append("</b><br>");
			}
			overview.append(leg.getJSONObject("distance").getString("text")).append(", ")
					.append(leg.getJSONObject("duration").getString("text"));
			return 0;
		} catch (IOException e) {
			return 3;
		} catch (JSONException e) {
			return 3;
		}
	}

	private static RouteData parseRoute(JSONObject route) throws JSONException {
		RouteData data = new RouteData();
		data.mOverviewPolyline = decodePolyline(route.getJSONObject("overview_polyline").getString("points"));
		// Without waypoints a route has one leg.
		JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
		data.mStartAddress = leg.getString("start_address");
		data.mEndAddress = leg.getString("end_address");
		data.mStartLocation = latLng(leg.getJSONObject("start_location"));
		data.mEndLocation = latLng(leg.getJSONObject("end_location"));
		JSONArray steps = leg.getJSONArray("steps");
		for (int i = 0; i < steps.length(); i++) {
			JSONObject jstep = steps.getJSONObject(i);
			RouteData.Step step = new RouteData.Step();
			step.mHtmlInstructions = jstep.getString("html_instructions");
			step.mDisText = jstep.getJSONObject("distance").getString("text");
			step.mPolyline = decodePolyline(jstep.getJSONObject("polyline").getString("points"));
			data.mSteps.add(step);
		}
		return data;
	}

	private static RouteData.LatLng latLng(JSONObject location) throws JSONException {
		return new RouteData.LatLng(location.getDouble("lat"), location.getDouble("lng"));
	}

	/**
	 * Encoded polyline format: per point the latitude and longitude change in 1e-5 degrees, each
	 * zigzag-coded and written in 5-bit groups, lowest first, as characters from 63 up, 0x20 set
	 * on all but the last group.
	 */
	static ArrayList<GeoPoint> decodePolyline(String encoded) {
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length()) {
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int shift = 0;
				int result = 0;
				int b;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			points.add(new GeoPoint(lat * 10, lng * 10));
		}
		return points;
	}
}
