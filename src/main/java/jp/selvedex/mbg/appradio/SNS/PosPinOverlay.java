package jp.selvedex.mbg.appradio.SNS;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map overlay that draws the position pin of the post screen, the marker's bottom centre on the
 * point.
 */
public class PosPinOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();

	public PosPinOverlay(Drawable marker) {
		super(boundCenterBottom(marker));
		populate();
	}

	public void addOverlay(OverlayItem item) {
		mItems.add(item);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int size() {
		return mItems.size();
	}
}
