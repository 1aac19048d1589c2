/*
 * Shows the Bluetooth connection settings screen, following the same steps as BTDialog but with
 * the bt_connect_setting layout family. onCreate picks a layout from isDOP(), the language and the
 * resolution code, registers the activity with the application object and binds three buttons. Two
 * buttons open the system Bluetooth settings and one finishes the screen. onResume starts
 * OpeningActivity whenever advanced app mode is reported, and onDestroy removes the registration.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class BTSettingDialog extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In this branch the language is not consulted. Codes 0 to 3 use bt_connect_setting_dop
		// and 5 and 6 use the 1920 variant; any other value, such as 4, uses the 2560 variant.
		if (AppRadiaoLauncherApp.isDOP()) {
			switch (ScreenInfo.SCREEN_RESOULUTION) {
			case 0:
				setContentView(R.layout.bt_connect_setting_dop);
				break;
			case 1:
				setContentView(R.layout.bt_connect_setting_dop);
				break;
			case 2:
				setContentView(R.layout.bt_connect_setting_dop);
				break;
			case 3:
				setContentView(R.layout.bt_connect_setting_dop);
				break;
			case 5:
				setContentView(R.layout.bt_connect_setting_1920_dop);
				break;
			case 6:
				setContentView(R.layout.bt_connect_setting_1920_dop);
				break;
			default:
				setContentView(R.layout.bt_connect_setting_dop_2560);
			}
		} else {
			String language = getResources().getConfiguration().locale.getLanguage();
			// Right-to-left languages (iw, ar, fa) get the _iw setting layouts. A code of 5 maps
			// to bt_connect_setting_1920_iw, and a code of 4 goes to the default
			// bt_connect_setting_iw_2560.
			if (language.equals("iw") || language.equals("ar") || language.equals("fa")) {
				switch(ScreenInfo.SCREEN_RESOULUTION) {
				case 0:
					setContentView(R.layout.bt_connect_setting_iw);
					break;
				case 1:
					setContentView(R.layout.bt_connect_setting_iw);
					break;
				case 2:
					setContentView(R.layout.bt_connect_setting_iw);
					break;
				case 3:
					setContentView(R.layout.bt_connect_setting_iw);
					break;
				case 5:
					setContentView(R.layout.bt_connect_setting_1920_iw);
					break;
				case 6:
					setContentView(R.layout.bt_connect_setting_1920_iw);
					break;
				default:
					setContentView(R.layout.bt_connect_setting_iw_2560);
				}
			} else {
				switch (ScreenInfo.SCREEN_RESOULUTION) {
				case 0:
					setContentView(R.layout.bt_connect_setting);
					break;
				case 1:
					setContentView(R.layout.bt_connect_setting);
					break;
				case 2:
					setContentView(R.layout.bt_connect_setting);
					break;
				case 3:
					setContentView(R.layout.bt_connect_setting);
					break;
				case 5:
					setContentView(R.layout.bt_connect_setting_1920);
					break;
				case 6:
					setContentView(R.layout.bt_connect_setting_1920);
					break;
				default:
					setContentView(R.layout.bt_connect_setting_2560);
				}
			}
		}
		
		// App終了登録
		((AppRadiaoLauncherApp)getApplicationContext()).add(this);
		// The three ids must exist in every bt_connect_setting layout; a missing one makes
		// findViewById return null and this call throw.
		findViewById(R.id.BT_setting_01).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				// NEW_TASK is set on the settings intent; both settings buttons build the
				// identical intent.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.BT_setting_02).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.BT_setting_OK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the dialog only finishes it; nothing is stored.
				finish();
			}
		});
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		// AppMode = AdvancedAppMode 以外へ詰め替え
		if (SDKStateManager.pIsAdvancedAppMode()) {
			Intent intent = new Intent();
			intent.setClass(this, OpeningActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// App終了登録
		((AppRadiaoLauncherApp)getApplicationContext()).remove(this);
		// The registration is removed first, and only then does the base class finish destruction.
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// false means no options menu is displayed for this screen.
		return false;
	}
}
