/*
 * Full-screen LinearLayout that inflates a touch alert layout sized for the current screen
 * resolution and adds it as its only child. The layout is chosen from
 * ScreenInfo.SCREEN_RESOULUTION. Any exception during inflation or setup is printed and swallowed,
 * which can leave the view empty.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

//--------------------------------------------------------------------------------
//## TouchAlertView #

public class TouchAlertView
// スーパークラス
    extends LinearLayout {

    //---- フィールド ----
    private View view;

    //---- コンストラクタ ----
    public TouchAlertView(Context context) {
        super(context);
        try {
            // 画面解像度に応じたレイアウトを読み込む
            switch (ScreenInfo.SCREEN_RESOULUTION) {
                // Codes share layouts: 0 and 1 use the base layout, 2 uses 960x540, 3 and 4 use
                // 1280x720, and 5 and 6 use 1920x1080. Any other value falls back to 2560x1440;
                // for example, code 4 loads touch_alert_1280x720 and code 9 loads
                // touch_alert_2560x1440.
                case 0:
                case 1:
                    this.view = View.inflate(context, R.layout.touch_alert, null);
                    break;
                case 2:
                    this.view = View.inflate(context, R.layout.touch_alert_960x540, null);
                    break;
                case 3:
                case 4:
                    this.view = View.inflate(context, R.layout.touch_alert_1280x720, null);
                    break;
                case 5:
                case 6:
                    this.view = View.inflate(context, R.layout.touch_alert_1920x1080, null);
                    break;
                default:
                    this.view = View.inflate(context, R.layout.touch_alert_2560x1440, null);
                    break;
            }
            // The view gives itself WindowManager params that fill both directions, and the
            // inflated child is added to fill the view as well.
            setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            addView(this.view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            this.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

// EOF
