package jp.selvedex.mbg.appradio.map.search;

import java.io.Serializable;

/**
 * One place found by a search: name, address and position in degrees. It travels between the map
 * screens as an intent extra.
 */
public class SearchResultData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mName;
	private String mAddress;
	private float mLatitude;
	private float mLongitude;

	public String getmName() {
		return mName;
	}

	public void setmName(String name) {
		mName = name;
	}

	public String GetmAddress() {
		return mAddress;
	}

	public void setmAddress(String address) {
		mAddress = address;
	}

	/** The address as shown under the name in bubbles and lists. */
	public String getDisplayAddress() {
		return mAddress;
	}

	public float getmLatitude() {
		return mLatitude;
	}

	public void setmLatitude(double latitude) {
		mLatitude = (float) latitude;
	}

	public float getmLongitude() {
		return mLongitude;
	}

	public void setmLongitude(double longitude) {
		mLongitude = (float) longitude;
	}
}
