package jp.selvedex.mbg.appradio.map.search;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reverse geocoding on the geocoding web service: the caller fetches getUrl and hands the reply
 * stream to getReverseGeoResult.
 */
public class ReverseGeoProvider {

	public static String getUrl(double lat, double lng) {
		return MapWebService.url("/maps/api/geocode/json", "latlng=" + lat + "," + lng);
	}

	public static ReverseGeoRlt getReverseGeoResult(InputStream in) {
		try {
			String status = new JSONObject(MapWebService.read(in)).getString("status");
			if ("OK".equals(status)) {
				return new ReverseGeoRlt(0);
			}
			return new ReverseGeoRlt("ZERO_RESULTS".equals(status) ? 1 : 4);
		} catch (IOException e) {
			return new ReverseGeoRlt(2);
		} catch (JSONException e) {
			return new ReverseGeoRlt(2);
		}
	}
}
