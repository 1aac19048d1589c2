package jp.selvedex.mbg.appradio.recommend;

/**
 * Compatible apps on the phone side (portrait, started from the waiting screen while not
 * connected): every app of the region, whatever the head-unit model; details open in
 * ApplicationDetailLocal.
 */
public class CategoryListLocal extends CategoryList {

	@Override
	protected boolean isLocal() {
		return true;
	}
}
