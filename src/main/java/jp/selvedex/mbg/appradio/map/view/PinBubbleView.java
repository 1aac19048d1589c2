package jp.selvedex.mbg.appradio.map.view;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * The map's pin bubble: a PopBaseView that sits on the MapView with its bottom centre on a point,
 * and keeps the item it shows.
 */
public class PinBubbleView extends PopBaseView {
	private OverlayItem mOverlayItem;

	/** Told which pin was tapped. */
	public interface PinTapListener {
		void onTap(OverlayItem item);
	}

	public PinBubbleView(Context context) {
		super(context);
	}

	public void setOverlayItem(OverlayItem item) {
		mOverlayItem = item;
	}

	public OverlayItem getOverlayItem() {
		return mOverlayItem;
	}

	public void showMsg(GeoPoint point, String snippet, String title) {
		setLayoutParams(new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				point, MapView.LayoutParams.BOTTOM_CENTER));
		showMsg(title, snippet);
	}
}
