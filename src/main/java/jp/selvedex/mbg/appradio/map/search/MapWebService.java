package jp.selvedex.mbg.appradio.map.search;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Requests to the map web services (place search, geocoding, directions; JSON replies). The base
 * address is the system property appradio.map.baseUrl, the real service when it is unset; an
 * API key, when the service needs one, is the property appradio.map.apiKey.
 */
public class MapWebService {
	public static final String BASE_URL_PROPERTY = "appradio.map.baseUrl";
	public static final String API_KEY_PROPERTY = "appradio.map.apiKey";
	public static final String DEFAULT_BASE_URL = "https://maps.googleapis.com";
	private static final int TIMEOUT = 15000;

	/**
	 * path e.g. "/maps/api/geocode/json", query already encoded; the language of the device and
	 * the key are added.
	 */
	public static String url(String path, String query) {
		StringBuilder url = new StringBuilder(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL));
		url.append(path).append('?').append(query);
		url.append("&language=").append(Locale.getDefault().getLanguage());
		String key = System.getProperty(API_KEY_PROPERTY);
		if (key != null) {
			url.append("&key=").append(encode(key));
		}
		return url.toString();
	}

	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A GET connection with 15 s timeouts; its reply is read with read(). */
	public static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestMethod("GET");
		return connection;
	}

	public static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
