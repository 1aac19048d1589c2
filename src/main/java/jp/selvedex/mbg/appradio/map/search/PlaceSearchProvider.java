package jp.selvedex.mbg.appradio.map.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import jp.selvedex.mbg.appradio.map.DB.DatabaseAPI;

/**
 * Place search on the place-search web service (by name or keyword) or on the geocoding service
 * (by address), run on a worker thread. The listener is called on the main thread with 0 (the
 * places are in getGeoResultList), 1 nothing found, 2 no reply or an unreadable one, 4 another
 * status of the service. A search that finds places is kept in the recents: type 0 for a
 * keyword, 1 for an address.
 */
public class PlaceSearchProvider {
	private Context mContext;
	private ArrayList<SearchResultData> mResultList = new ArrayList<SearchResultData>();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public interface PlaceSearchResultListener {
		void onSearchResult(int iResult);
	}

	public PlaceSearchProvider(Context context) {
		mContext = context.getApplicationContext();
	}

	public ArrayList<SearchResultData> getGeoResultList() {
		return mResultList;
	}

	public void startSearch(String key, PlaceSearchResultListener listener) {
		start(MapWebService.url("/maps/api/place/textsearch/json", "query=" + MapWebService.encode(key)), key, 0, listener);
	}

	public void startGeoSearch(String address, PlaceSearchResultListener listener) {
		start(MapWebService.url("/maps/api/geocode/json", "address=" + MapWebService.encode(address)), address, 1, listener);
	}

	private void start(final String url, final String key, final int recentsType, final PlaceSearchResultListener listener) {
		new Thread() {
			public void run() {
				final int result = search(url);
				if (result == 0) {
					DatabaseAPI recents = new DatabaseAPI(mContext);
					recents.openDefultDatabase();
					recents.addRecents(recentsType, key, "");
					recents.close();
				}
				mHandler.post(new Runnable() {
					public void run() {
						listener.onSearchResult(result);
					}
				});
			}
		}.start();
	}

	private int search(String url) {
		try {
			JSONObject reply = new JSONObject(MapWebService.read(MapWebService.open(url).getInputStream()));
			String status = reply.getString("status");
			if ("ZERO_RESULTS".equals(status)) {
				return 1;
			}
			if (!"OK".equals(status)) {
				return 4;
			}
			JSONArray results = reply.getJSONArray("results");
			ArrayList<SearchResultData> list = new ArrayList<SearchResultData>();
			for (int i = 0; i < results.length(); i++) {
				JSONObject place = results.getJSONObject(i);
				JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
				SearchResultData data = new SearchResultData();
				// Geocoding results have no name: the address stands for it.
				data.setmName(place.optString("name", place.getString("formatted_address")));
				data.setmAddress(place.getString("formatted_address"));
				data.setmLatitude(location.getDouble("lat"));
				data.setmLongitude(location.getDouble("lng"));
				list.add(data);
			}
			if (list.isEmpty()) {
				return 1;
			}
			mResultList = list;
			return 0;
		} catch (IOException e) {
			return 2;
		} catch (JSONException e) {
			return 2;
		}
	}
}
