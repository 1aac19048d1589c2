package jp.selvedex.mbg.appradio.map.search;

/**
 * Outcome of a reverse geocoding request: 0 an address was found, 1 none, 2 the reply could not
 * be read, 4 another status of the service.
 */
public class ReverseGeoRlt {
	private int mStatus;

	ReverseGeoRlt(int status) {
		mStatus = status;
	}

	public int getStatus() {
		return mStatus;
	}
}
