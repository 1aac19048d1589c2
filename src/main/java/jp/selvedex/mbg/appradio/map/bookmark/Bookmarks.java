package jp.selvedex.mbg.appradio.map.bookmark;

/** One row of the bookmark list: its _id, name and position in degrees. */
public class Bookmarks {
	private int mId;
	private String mName;
	private double mLatitude;
	private double mLongitude;

	public int getID() {
		return mId;
	}

	public void setID(int id) {
		mId = id;
	}

	public String getBOOKMARK_NAME() {
		return mName;
	}

	public void setBOOKMARK_NAME(String name) {
		mName = name;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}
}
