/*
 * An activity that picks its layout by the screen-resolution code, fills a two-row list and hands
 * each tap to a system keyboard screen. It adds itself to the application object in onCreate and
 * removes itself in onDestroy, so those two calls stay paired over its lifetime.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * Keyboard settings: row 0 opens the system input-method settings (to enable a keyboard), row 1
 * the picker of the default keyboard.
 */
public class KeyboardSetting extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Codes 5 and 6 share the 1920x1080 layout; any code outside 0 to 6, negative ones
		// included, falls to the 2560x1440 layout.
		switch (ScreenInfo.SCREEN_RESOULUTION) {
		case 0:
			setContentView(R.layout.general_setting_800x480);
			break;
		case 1:
			setContentView(R.layout.general_setting);
			break;
		case 2:
			setContentView(R.layout.general_setting_960x540);
			break;
		case 3:
			setContentView(R.layout.general_setting_1280x720);
			break;
		case 4:
			setContentView(R.layout.general_setting_1184x720);
			break;
		case 5:
		case 6:
			setContentView(R.layout.general_setting_1920x1080);
			break;
		default:
			setContentView(R.layout.general_setting_2560x1440);
		}
		setTitle(R.string.STR_01_01_05_ID_01);
		((TextView) findViewById(R.id.textViewSubTitle)).setText(R.string.STR_01_01_05_ID_28);
		((AppRadiaoLauncherApp) getApplicationContext()).add(this);

		// Every layout above must hold listViewGeneral and textViewSubTitle, since the same ids
		// are looked up whichever case was taken.
		ListView listView = (ListView) findViewById(R.id.listViewGeneral);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.STR_01_01_04_ID_23), getString(R.string.STR_01_01_04_ID_26) }));
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Any position other than 0 opens the picker, so a third row added to the array
				// would open it too.
				if (position == 0) {
					startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
				} else {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		((AppRadiaoLauncherApp) getApplicationContext()).remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
}
