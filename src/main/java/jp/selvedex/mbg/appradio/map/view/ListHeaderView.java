/*
 * Header for map info lists that inflates a layout sized by ScreenInfo.SCREEN_RESOULUTION (0, 2, 3
 * and 4 pick 800, 960, 1280 and 1184, and anything else picks the unsuffixed layout), then keeps
 * the address-name TextView it contains. Callers show a place name through setName.
 */
package jp.selvedex.mbg.appradio.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class ListHeaderView extends LinearLayout{

	private TextView tv;
	
	public ListHeaderView(Context context){
		this(context, null);
    }
	public ListHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
				
		LayoutInflater inflater = LayoutInflater.from(context);
		if(ScreenInfo.SCREEN_RESOULUTION == 0){
			inflater.inflate(R.layout.map_info_headerview_800, this, true);
		}else if(2 == ScreenInfo.SCREEN_RESOULUTION){
			inflater.inflate(R.layout.map_info_headerview_960, this, true);
		}else if(3 == ScreenInfo.SCREEN_RESOULUTION){
			inflater.inflate(R.layout.map_info_headerview_1280, this, true);
		}else if(4 == ScreenInfo.SCREEN_RESOULUTION){
			inflater.inflate(R.layout.map_info_headerview_1184, this, true);
		}else{
			inflater.inflate(R.layout.map_info_headerview, this, true);
		}
		
		tv = (TextView) findViewById(R.id.info_addressName);
	}
	
	/**
	 * Writes into the TextView found in the constructor; the inflated layout must contain
	 * R.id.info_addressName.
	 */
	public void setName(String name) {
		tv.setText(name);
	}
}
