/*
 * Layout that inflates a touch-alert layout chosen by ScreenInfo.SCREEN_RESOULUTION and makes it
 * fill the window; it holds no other state.
 */
package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class TouchAlertView extends LinearLayout {
private View view;

	// コンストラクタ
	public TouchAlertView(Context context) {
		super(context);

		try
		{
			// 画面解像度に応じたレイアウトを読み込む
			switch (ScreenInfo.SCREEN_RESOULUTION) {
				case 0:
				case 1:
					view = View.inflate(context, R.layout.touch_alert, null);
					break;
				case 2:
					view = View.inflate(context, R.layout.touch_alert_960x540, null);
					break;
				case 3:
				case 4:
					view = View.inflate(context, R.layout.touch_alert_1280x720, null);
					break;
				case 5:
				case 6:
					view = View.inflate(context, R.layout.touch_alert_1920x1080, null);
					break;
				default:
					view = View.inflate(context, R.layout.touch_alert_2560x1440, null);
					break;	
			}

			// The view fills the window in both directions.
			WindowManager.LayoutParams param = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			this.setLayoutParams(param);

			// The inflated child is stretched to fill this view.
			addView(view,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));


			invalidate();
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

}
