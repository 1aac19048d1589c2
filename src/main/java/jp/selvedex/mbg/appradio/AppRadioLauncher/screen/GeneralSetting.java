/*
 * Shows the general settings list and stores its toggles in the setting_infos preferences.
 * GeneralSettingAdapter builds three or four rows: notification status, wallpaper, then either
 * public mode alone (isDOP) or data upload and public mode. Row clicks either open another screen,
 * ask for a runtime permission first, or flip a row's checkbox. Flipping a checkbox fires the
 * listener that getView attached, which updates the matching field and preference. Permission
 * answers under request code 1024 are saved as refused flags. A later click then shows a short
 * notice instead of asking again.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class GeneralSetting extends BaseActivity {

	/**
	 * Handle on the setting_infos file, opened in onCreate; the checkbox listeners write
	 * PUBLIC_MODE and DATA_UPLOAD through it.
	 */
	private SharedPreferences setting;
	/**
	 * Both toggles are read from preferences once in onCreate and updated by the listeners, so
	 * rows rebound while scrolling show the latest value.
	 */
	private boolean mIsPublicModeOn = false;
	private boolean mIsDataUploadOn = false;
	private static final String PUBLIC_MODE = "PUBLIC_MODE";
	private static final String SETTING_INFO = "setting_infos";
	private static final String DATA_UPLOAD = "DATA_UPLOAD";
	public static final String data_upload_privacy_policy = "http://www.privacy.example/license/Privacypolicy_index.html";
	/**
	 * Preference keys of the refused flags: true means the last answer to request 1024 denied that
	 * permission.
	 */
	private static final String WRITE_EXTERNAL_STORAGE_PERMISSION = "WRITE_EXTERNAL_STORAGE";
	private static final String ACCESS_FINE_LOCATION_PERMISSION = "ACCESS_FINE_LOCATION_PERMISSION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Codes 5 and 6 share the 1920x1080 layout and any unlisted code gets 2560x1440. The
		// adapter's getView uses the same mapping for its rows, so the two switches must be
		// changed together.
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
			setContentView(R.layout.general_setting_1920x1080);
			break;
		case 6:
			setContentView(R.layout.general_setting_1920x1080);
			break;
		default:
			setContentView(R.layout.general_setting_2560x1440);
		}

		setting = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		mIsPublicModeOn = setting.getBoolean(PUBLIC_MODE, false);
		// Both values default to false when never saved.
		mIsDataUploadOn = setting.getBoolean(DATA_UPLOAD, false);
		setTitle(R.string.STR_01_01_05_ID_01);
		((TextView) findViewById(R.id.textViewSubTitle)).setText(R.string.STR_01_01_05_ID_30);

		// App終了登録
		((AppRadiaoLauncherApp) getApplicationContext()).add(this);

		final ListView listViewGeneral = (ListView) findViewById(R.id.listViewGeneral);
		// The adapter is an inner class and reads the fields loaded just above, so it must be set
		// after they are loaded.
		listViewGeneral.setAdapter(new GeneralSettingAdapter(this));
		listViewGeneral.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listViewGeneral.setFooterDividersEnabled(true);

		listViewGeneral.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Clicks are routed by position only, because the adapter returns no items or ids.
				if(position == 0){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), NotificationStatusSetting.class);
					startActivity(intent);
				} else if (position == 1) {
					// checkPermissions returns true when the permission is still missing. Below
					// Android 6.0 it returns false, so the album opens directly.
					if (checkPermissions(GeneralSetting.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
						// The flag is true once the user refused; then a notice is shown instead of
						// a request.
						if (getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE).getBoolean(WRITE_EXTERNAL_STORAGE_PERMISSION, false)) {
							requestPermissionsResultDialog();
						} else {
							// The answer arrives in onRequestPermissionsResult, which records it;
							// the album is not opened in this click.
							ActivityCompat.requestPermissions(GeneralSetting.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);
						}
					} else {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), PhotoAlbumSelect.class);
						startActivity(intent);
					}
				}

				// Positions 0 and 1 also reach this block but match nothing in it. With isDOP()
				// the list has only three rows, so position 2 is public mode.
				if (AppRadiaoLauncherApp.isDOP()) {
					if (position == 2) {
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.public_mode_setting_checkbox);
						checkBox.setChecked(!checkBox.isChecked());
					}
				} else {
					if (position == 2) {
						// The data upload row is gated on fine location in the same way the
						// wallpaper row is gated on storage.
						if (checkPermissions(GeneralSetting.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
							if (getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE).getBoolean(ACCESS_FINE_LOCATION_PERMISSION, false)) {
								requestPermissionsResultDialog();
							} else {
								ActivityCompat.requestPermissions(GeneralSetting.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1024);
							}
						} else {
							SharedPreferences preference = getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
							// With the permission granted, the refused flag is cleared before
							// toggling.
							preference.edit().putBoolean(ACCESS_FINE_LOCATION_PERMISSION, false).apply();
							CheckBox checkBox = (CheckBox) view.findViewById(R.id.data_upload_setting_checkbox);
							// Changing the checkbox fires the listener set in getView, which
							// stores DATA_UPLOAD; the click itself writes nothing else.
							checkBox.setChecked(!checkBox.isChecked());
						}
					} else if (position == 3) {
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.public_mode_setting_checkbox);
						checkBox.setChecked(!checkBox.isChecked());
					}
				}
			}
		});
		listViewGeneral.setVisibility(View.VISIBLE);
	}		

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// App終了登録
		((AppRadiaoLauncherApp)getApplicationContext()).remove(this);
		super.onDestroy();
	}

	/**
	 * Row views are built by position: each row shows one of four areas of a shared item layout
	 * and hides the rest.
	 */
	class GeneralSettingAdapter extends BaseAdapter {
		Context mContext;

		public GeneralSettingAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// Example: isDOP() gives 3 rows. Without it, FH device mode gives 3 rows (no public
			// mode row) and otherwise 4.
			int count = 0;
			if (AppRadiaoLauncherApp.isDOP()) {
				count = 3;
			} else {
				if (FunctionSupport.pIsFHDeviceMode()) {
					count = 3;
				} else {
					count = 4;
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// No backing data: getItem returns null and every id is 0, so callers must use the
			// position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View listViewGeneral = convertView;
			// A recycled convertView is reused as is, and only a new view is inflated with the
			// resolution-specific layout.
			if (listViewGeneral == null) {
				switch (ScreenInfo.SCREEN_RESOULUTION) {
				case 0:
					listViewGeneral = LayoutInflater.from(mContext).inflate(R.layout.general_setting_list_item_800x480, null);
					break;
				case 1:
					listViewGeneral = LayoutInflater.from(mContext).inflate(R.layout.general_setting_list_item, null);
					break;
				case 2:
					listViewGeneral = LayoutInflater.from(mContext).inflate(R.layout.general_setting_list_item_960x540, null);					
					break;
				case 3:
					listViewGeneral = LayoutInflater.from(mContext).inflate(R.layout.general_setting_list_item_1280x720, null);
					break;
				case 4:
					listViewGeneral = LayoutInflater.from(mContext).inflate(R.layout.general_setting_list_item_1184x720, null);
					break;
				case 5:
					listViewGeneral = LayoutInflater.from(mContext).inflate(R.layout.general_setting_list_item_1920x1080, null);
					break;
				case 6:
					listViewGeneral = LayoutInflater.from(mContext).inflate(R.layout.general_setting_list_item_1920x1080, null);
					break;
				default:
					listViewGeneral = LayoutInflater.from(mContext).inflate(R.layout.general_setting_list_item_2560x1440, null);
				}
			}

			RelativeLayout notification_status_area = (RelativeLayout) listViewGeneral.findViewById(R.id.notification_status_area);
			RelativeLayout wallpaper_setting_area = (RelativeLayout) listViewGeneral.findViewById(R.id.wallpaper_setting_area);
			RelativeLayout public_mode_area = (RelativeLayout) listViewGeneral.findViewById(R.id.public_mode_area);
			RelativeLayout data_upload_area = (RelativeLayout) listViewGeneral.findViewById(R.id.data_upload_area);

			// Each position sets all four areas explicitly, because a recycled view may arrive
			// with another row's area visible.
			if(position == 0) {
				notification_status_area.setVisibility(View.VISIBLE);
				wallpaper_setting_area.setVisibility(View.GONE);
				public_mode_area.setVisibility(View.GONE);
				data_upload_area.setVisibility(View.GONE);
			} else if(position == 1) {
				notification_status_area.setVisibility(View.GONE);
				wallpaper_setting_area.setVisibility(View.VISIBLE);
				public_mode_area.setVisibility(View.GONE);
				data_upload_area.setVisibility(View.GONE);
			}

			if (AppRadiaoLauncherApp.isDOP()) {
				if (position == 2) {
					notification_status_area.setVisibility(View.GONE);
					wallpaper_setting_area.setVisibility(View.GONE);
					public_mode_area.setVisibility(View.VISIBLE);
					data_upload_area.setVisibility(View.GONE);
					final CheckBox checkBox = (CheckBox) listViewGeneral.findViewById(R.id.public_mode_setting_checkbox);
					// The stored value is applied before this row's new listener is attached, so
					// loading it does not go through that listener.
					checkBox.setChecked(mIsPublicModeOn);
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Keeps the field and the preference in step with the box. For
							// example, unchecking stores PUBLIC_MODE false and sets
							// mIsPublicModeOn to false for later rebinds.
							if (isChecked) {
								mIsPublicModeOn = true;
								setting.edit().putBoolean(PUBLIC_MODE, mIsPublicModeOn).apply();
								// Setting the state it already has does not fire the listener
								// again, so this does not loop.
								buttonView.setChecked(true);
							} else {
								mIsPublicModeOn = false;
								setting.edit().putBoolean(PUBLIC_MODE, mIsPublicModeOn).apply();
								buttonView.setChecked(false);
							}
						}
					});
				}
			} else {
				// Without isDOP(), position 2 is data upload and position 3 is public mode.
				if (position == 2) {
					notification_status_area.setVisibility(View.GONE);
					wallpaper_setting_area.setVisibility(View.GONE);
					public_mode_area.setVisibility(View.GONE);
					data_upload_area.setVisibility(View.VISIBLE);
					final CheckBox checkBox = (CheckBox) listViewGeneral.findViewById(R.id.data_upload_setting_checkbox);
					checkBox.setChecked(mIsDataUploadOn);
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								mIsDataUploadOn = true;
								setting.edit().putBoolean(DATA_UPLOAD, mIsDataUploadOn).apply();
								buttonView.setChecked(true);
							} else {
								mIsDataUploadOn = false;
								setting.edit().putBoolean(DATA_UPLOAD, mIsDataUploadOn).apply();
								buttonView.setChecked(false);
							}
						}
					});
				} else if (position == 3) {
					notification_status_area.setVisibility(View.GONE);
					wallpaper_setting_area.setVisibility(View.GONE);
					public_mode_area.setVisibility(View.VISIBLE);
					data_upload_area.setVisibility(View.GONE);
					final CheckBox checkBox = (CheckBox) listViewGeneral.findViewById(R.id.public_mode_setting_checkbox);
					checkBox.setChecked(mIsPublicModeOn);
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								mIsPublicModeOn = true;
								setting.edit().putBoolean(PUBLIC_MODE, mIsPublicModeOn).apply();
								buttonView.setChecked(true);
							} else {
								mIsPublicModeOn = false;
								setting.edit().putBoolean(PUBLIC_MODE, mIsPublicModeOn).apply();
								buttonView.setChecked(false);
							}
						}
					});
				}
			}

			return listViewGeneral;
		}
	}


	/** Records the answers to request 1024 in the same flags as GateWayConnect (true = refused). */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Without this check, answers to requests with other codes would overwrite the flags.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != 1024)
			return;
		SharedPreferences.Editor editor = getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE).edit();
		// The loop is bounded by both arrays. If the request was interrupted and both are empty,
		// nothing is written.
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			// Example: granting WRITE_EXTERNAL_STORAGE stores false, so the next wallpaper click
			// opens the album.
			boolean denied = grantResults[i] == PackageManager.PERMISSION_DENIED;
			if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
				editor.putBoolean(WRITE_EXTERNAL_STORAGE_PERMISSION, denied);
			else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION))
				editor.putBoolean(ACCESS_FINE_LOCATION_PERMISSION, denied);
		}
		// Permissions other than these two are ignored, so the editor may apply no changes at all.
		editor.apply();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Returns true as soon as one permission in the array is denied. An empty array, or Android
	 * below 6.0 where permissions are granted at install, gives false.
	 */
	private boolean checkPermissions(Context context, String[] appPermission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		for (String permission : appPermission) {
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
				return true;
			}
		}
		return false;
	}

	public void requestPermissionsResultDialog() {
		Dialog mPermissionDialog;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On Android 6.0 and later the builder applies AlertDialogTheme; the message is the
			// same on both paths.
			mPermissionDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme).setMessage(R.string.STR_01_01_01_ID_53).setCancelable(true).show();
		} else {
			mPermissionDialog = new AlertDialog.Builder(this).setMessage(R.string.STR_01_01_01_ID_53).setCancelable(true).show();
		}

		final Dialog mPermissionDialogTmp = mPermissionDialog;
		// The dialog closes itself after 2000 ms, or sooner if the user cancels it.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cancelling the timer after the one dismissal ends its background thread.
				mPermissionDialogTmp.dismiss();
				timer.cancel();
			}
		}, 2000);
	}

}
