package jp.selvedex.mbg.appradio.recommend;

import java.util.ArrayList;
import java.util.List;

/**
 * One app of the compatible-apps list.
 */
public class ImageAndText {

	String mPackageName;
	String mAppName;
	String mCategoryID;
	String mUrl;
	String mImageUrl;
	boolean mIsNew;
	List<String> mRegions = new ArrayList<String>();
	List<Integer> mInvalidModels = new ArrayList<Integer>();
	AppStringInfo mAppStringInfo;

	public String getPackageName() {
		return mPackageName;
	}

	/** true when the app must not be offered on the head unit with this model id. */
	public boolean hasModel(int model) {
		return mInvalidModels.contains(model);
	}

	/** null when the list has no store texts for the app. */
	public AppStringInfo getAppStingInfo() {
		return mAppStringInfo;
	}

	public String getCategoryID() {
		return mCategoryID;
	}

	/** Store page of the app, null if none. */
	public String getUrl() {
		return mUrl;
	}

	/** Icon file name, relative to the list's server address, local folder or the assets. */
	public String getImageUrl() {
		return mImageUrl;
	}

	/** An app without regions is listed everywhere; region "" matches every app. */
	boolean inRegion(String region) {
		if (region == null || region.length() == 0 || mRegions.isEmpty()) {
			return true;
		}
		for (String r : mRegions) {
			if (r.equalsIgnoreCase(region)) {
				return true;
			}
		}
		return false;
	}
}
