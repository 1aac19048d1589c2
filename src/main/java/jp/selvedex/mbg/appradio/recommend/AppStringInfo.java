package jp.selvedex.mbg.appradio.recommend;

/**
 * Store texts of a recommended app.
 */
public class AppStringInfo {

	private final String mStoreName;
	private final String mDescription;

	public AppStringInfo(String storeName, String description) {
		mStoreName = storeName;
		mDescription = description;
	}

	public String getStoreName() {
		return mStoreName;
	}

	/** null when the list has none. */
	public String getmDescription() {
		return mDescription;
	}
}
