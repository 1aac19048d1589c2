/*
 * Footer for map info lists that inflates one of five footer layouts into itself, chosen by
 * ScreenInfo.SCREEN_RESOULUTION: 0, 2, 3 and 4 pick the 800, 960, 1280 and 1184 layouts, and any
 * other value picks the unsuffixed layout. The choice is made once in the constructor, so the
 * resolution code must already be set when the view is built.
 */
package jp.selvedex.mbg.appradio.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TableLayout;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class ListFooterView extends TableLayout{

	public ListFooterView(Context context){
		this(context, null);
	}
	public ListFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		if(ScreenInfo.SCREEN_RESOULUTION == 0){
			inflater.inflate(R.layout.map_info_footerview_800, this, true);
		}else if(2 == ScreenInfo.SCREEN_RESOULUTION){
			inflater.inflate(R.layout.map_info_footerview_960, this, true);
		}else if(3 == ScreenInfo.SCREEN_RESOULUTION){
			inflater.inflate(R.layout.map_info_footerview_1280, this, true);
		}else if(4 == ScreenInfo.SCREEN_RESOULUTION){
			inflater.inflate(R.layout.map_info_footerview_1184, this, true);
		}else{
			inflater.inflate(R.layout.map_info_footerview, this, true);
		}
		
	}
	
}
