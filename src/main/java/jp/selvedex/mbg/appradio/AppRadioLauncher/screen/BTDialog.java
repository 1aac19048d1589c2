/*
 * Shows a Bluetooth connection screen whose layout onCreate picks from
 * AppRadiaoLauncherApp.isDOP(), the locale language and ScreenInfo.SCREEN_RESOULUTION. It then
 * wires three buttons: two open the system Bluetooth settings and the third closes the screen. The
 * activity registers itself with the application object in onCreate and unregisters in onDestroy,
 * so the two calls stay paired over its life. On every resume it starts OpeningActivity while
 * SDKStateManager.pIsAdvancedAppMode() is true, without finishing itself.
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

public class BTDialog extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The isDOP() branch ignores the locale and uses the _dop layouts. Resolution codes 0 to 3
		// share one layout and 5 and 6 share the 1920 one; any other code, for example 4 or 7,
		// falls to the 2560 layout.
		if (AppRadiaoLauncherApp.isDOP()) {
			switch (ScreenInfo.SCREEN_RESOULUTION) {
			case 0:
				setContentView(R.layout.bt_connect_dop);
				break;
			case 1:
				setContentView(R.layout.bt_connect_dop);
				break;
			case 2:
				setContentView(R.layout.bt_connect_dop);
				break;
			case 3:
				setContentView(R.layout.bt_connect_dop);
				break;
			case 5:
				setContentView(R.layout.bt_connect_1920_dop);
				break;
			case 6:
				setContentView(R.layout.bt_connect_1920_dop);
				break;
			default:
				setContentView(R.layout.bt_connect_dop_2560);
			}
		} else {
			String language = getResources().getConfiguration().locale.getLanguage();
			// Hebrew (Java's legacy code iw), Arabic and Persian are right-to-left languages and
			// get the _iw layouts; every other language takes the plain bt_connect layouts below.
			if (language.equals("iw") || language.equals("ar") || language.equals("fa")) {
				switch(ScreenInfo.SCREEN_RESOULUTION) {
				case 0:
					setContentView(R.layout.bt_connect_iw);
					break;
				case 1:
					setContentView(R.layout.bt_connect_iw);
					break;
				case 2:
					setContentView(R.layout.bt_connect_iw);
					break;
				case 3:
					setContentView(R.layout.bt_connect_iw);
					break;
				case 5:
					setContentView(R.layout.bt_connect_1920_iw);
					break;
				case 6:
					setContentView(R.layout.bt_connect_1920_iw);
					break;
				default:
					setContentView(R.layout.bt_connect_iw_2560);
				}
			} else {
				switch (ScreenInfo.SCREEN_RESOULUTION) {
				case 0:
					setContentView(R.layout.bt_connect);
					break;
				case 1:
					setContentView(R.layout.bt_connect);
					break;
				case 2:
					setContentView(R.layout.bt_connect);
					break;
				case 3:
					setContentView(R.layout.bt_connect);
					break;
				case 5:
					setContentView(R.layout.bt_connect_1920);
					break;
				case 6:
					setContentView(R.layout.bt_connect_1920);
					break;
				default:
					setContentView(R.layout.bt_connect_2560);
				}
			}
		}
		
		// App終了登録
		((AppRadiaoLauncherApp)getApplicationContext()).add(this);
		// Every layout chosen above must contain BT_setting_01, BT_setting_02 and BT_setting_OK,
		// or findViewById returns null and setting the listener throws.
		findViewById(R.id.BT_setting_01).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				// Both settings buttons do exactly the same thing: they open the system Bluetooth
				// settings with FLAG_ACTIVITY_NEW_TASK.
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
				// Only finishes this activity; onDestroy then undoes the add(this) registration.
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
		// Unregisters before super.onDestroy(), pairing with the add(this) call in onCreate.
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps any options menu from being shown.
		return false;
	}
}
