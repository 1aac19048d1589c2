/*
 * Builds the launcher's settings screen from two list views and a footer. onCreate picks a layout
 * by ScreenInfo.SCREEN_RESOULUTION, fills the setting list through SettingAdapter and the help
 * list through HelpAdapter, and maps each tapped row position to a screen or page in that list's
 * click listener, so each adapter's row order must stay in step with its listener. The footer
 * shows the package version name and underlined EULA and privacy-policy labels whose targets
 * depend on AppRadiaoLauncherApp.isDOP(). The activity registers itself with the application
 * object in onCreate and removes itself in onDestroy.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * Settings screen: the setting list, the help list, the version name
 * and the EULA / privacy policy links.
 */

public class AppRadioSetting extends BaseActivity{
    /**
     * Name of the private SharedPreferences file that onCreate opens into setting.
     */
    private static final String SETTING_INFO = "setting_infos";
	private SharedPreferences setting;
	/**
	 * Targets for the footer labels: the _DOP variants are opened when
	 * AppRadiaoLauncherApp.isDOP() is true, the _APPRADIO ones otherwise.
	 */
	private static final String EULA_APPRADIO = "http://www.carapp-docs.example/docs/AppRadio2/license/EULA_index.html";
    private static final String EULA_DOP = "http://www.carapp-docs.example/docs/LinkwithAutomaker/license/Eula_JP.html";
    private static final String PrivacyPolicy_APPRADIO = "http://www.carapp-docs.example/docs/AppRadio2/license/Privacypolicy_index.html";
    private static final String PrivacyPolicy_DOP = "http://www.carapp-docs.example/docs/LinkwithAutomaker/license/Privacypolicy_JP.html";

	/**
	 * Feeds the upper list. Each row shows a single label and hides the value, detail and checkbox
	 * views of the shared row layout. The click listener set in onCreate matches rows by index.
	 */
	class SettingAdapter extends BaseAdapter {
		Context mContext;
		public SettingAdapter(Context context){
			mContext = context;
		}
		
		@Override
		public int getCount() {
            // Rows 0 to 2 always appear. Row 3 opens the system app-details screen and is counted
            // only on API 23 (M) and above, the same check the click listener applies. On an older
            // device the count is 3, so position 3 is never requested.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 4 : 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row layout is inflated only when the list has no recycled view to reuse. Each
			// SCREEN_RESOULUTION index picks the layout variant for one screen size, and any value
			// outside 0 to 6 falls to the 2560x1440 variant.
			if(convertView == null) {
				switch(ScreenInfo.SCREEN_RESOULUTION){
				case 0:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_800x480, null);
					break;
				case 1:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text, null);
					break;	
				case 2:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_960x540, null);
					break;
				case 3:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_1280x720, null);
					break;
				case 4:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_1184x720, null);
					break;
				case 5:	
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_1920x1080, null);
					break;
				case 6:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_1794x1080, null);
					break;
				default:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_2560x1440, null);
					break;
				}
			}
			
			TextView value = (TextView) convertView.findViewById(R.id.textViewValue);
			TextView wallPaper = (TextView) convertView.findViewById(R.id.textViewWallPaper);
			TextView textview = (TextView) convertView.findViewById(R.id.textViewDetail);
			CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
			// Each handled position sets its own label and makes only the label view visible. A
			// recycled view taken from another row is therefore fully reset.
			if(position == 0) {
				wallPaper.setText(R.string.STR_01_01_05_ID_49);
				checkBox.setVisibility(View.GONE);
				textview.setVisibility(View.GONE);
				value.setVisibility(View.GONE);
				wallPaper.setVisibility(View.VISIBLE);	
			}
			else if(position == 1) {
				wallPaper.setText(R.string.STR_01_01_05_ID_27);
				checkBox.setVisibility(View.GONE);
				textview.setVisibility(View.GONE);
				value.setVisibility(View.GONE);
				wallPaper.setVisibility(View.VISIBLE);	
			}
			else if(position == 2) {
				wallPaper.setText(R.string.STR_01_01_05_ID_28);
				checkBox.setVisibility(View.GONE);
				textview.setVisibility(View.GONE);
				value.setVisibility(View.GONE);
				wallPaper.setVisibility(View.VISIBLE);	
			}
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && position == 3) {
                wallPaper.setText(R.string.STR_01_01_05_ID_50);
                checkBox.setVisibility(View.GONE);
                textview.setVisibility(View.GONE);
                value.setVisibility(View.GONE);
                wallPaper.setVisibility(View.VISIBLE);
            }
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			// No item objects back these rows, so callers go by position alone, as the click
			// listener does.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
	}
	
	/**
	 * Feeds the lower help list using the same row layouts as SettingAdapter. Its positions map to
	 * the targets of the help click listener in onCreate.
	 */
	class HelpAdapter extends BaseAdapter {
		Context mContext;

		public HelpAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			
			// the third help entry is only shown in app list mode 1
			if (ApplicationInfomation.access().getmAppListMode() == 1) {
				return 3;
			}
			
			// In any other mode only rows 0 and 1 exist, so the help listener's position 2 branch
			// cannot be reached.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				switch(ScreenInfo.SCREEN_RESOULUTION){
				case 0:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_800x480, null);
					break;
				case 1:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text, null);
					break;	
				case 2:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_960x540, null);
					break;
				case 3:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_1280x720, null);
					break;
				case 4:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_1184x720, null);
					break;
				case 5:	
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_1920x1080, null);
					break;
				case 6:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_1794x1080, null);
					break;
				default:
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appradiosetting_text_2560x1440, null);
					break;
				}
			}

			TextView value = (TextView) convertView
					.findViewById(R.id.textViewValue);
			TextView wallPaper = (TextView) convertView
					.findViewById(R.id.textViewWallPaper);
			TextView textview = (TextView) convertView
					.findViewById(R.id.textViewDetail);
			CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox1);
			// The label is chosen by position. The value and detail views are hidden for every
			// row, and the checkbox is hidden only when the layout yields one.
			if (position == 0) {
				wallPaper.setText(R.string.STR_01_01_05_ID_46);
			} else if (position == 1) {
				wallPaper.setText(R.string.STR_01_01_05_ID_05);
			} else if (position == 2) {
				wallPaper.setText(R.string.STR_01_01_05_ID_11);
			}
			value.setVisibility(View.GONE);
			textview.setVisibility(View.GONE);
			if (checkBox!=null) {
				checkBox.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
	}

	/**
	 * Draws footer label text in a pressed colour while a finger is down or moving. Any other
	 * action, such as up or cancel, restores the normal colour. Returning false leaves the event
	 * unconsumed, so the view's click listener still receives it and opens the page.
	 */
	private View.OnTouchListener mLinkTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent motionevent) {
			TextView textview = (TextView) view;
			switch (motionevent.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				textview.setTextColor(getResources().getColor(
						R.color.appradio_setting_eula_push));
				break;

			default:
				textview.setTextColor(getResources().getColor(
						R.color.appradio_setting_eula));
				break;
			}
			return false;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same index-to-layout mapping as the adapters, here for the whole screen. Every
		// id looked up below must exist in each variant, or the later calls on the found views
		// fail.
		switch(ScreenInfo.SCREEN_RESOULUTION){
		case 0:
			setContentView(R.layout.appradiosetting_800x480);
			break;
		case 1:
			setContentView(R.layout.appradiosetting);
			break;	
		case 2:
			setContentView(R.layout.appradiosetting_960x540);
			break;
		case 3:
			setContentView(R.layout.appradiosetting_1280x720);
			break;
		case 4:
			setContentView(R.layout.appradiosetting_1184x720);
			break;
		case 5:	
			setContentView(R.layout.appradiosetting_1920x1080);
			break;
		case 6:
			setContentView(R.layout.appradiosetting_1794x1080);
			break;
		default:
			setContentView(R.layout.appradiosetting_2560x1440);
			break;
		}
		
		// The title is set both on the window and on the layout's own title_text view.
		setTitle(R.string.STR_01_01_05_ID_01);
		TextView mTitleText = (TextView) findViewById(R.id.title_text);
		mTitleText.setText(R.string.STR_01_01_05_ID_01);

		AppRadiaoLauncherApp app = (AppRadiaoLauncherApp) getApplicationContext();
		// Registers this activity with the application object. onDestroy removes it, so the two
		// calls must stay paired.
		app.add(this);

		SettingListView listViewSetting = (SettingListView) findViewById(R.id.listViewSetting);

		SettingAdapter adapter = new SettingAdapter(this);
		listViewSetting.setAdapter(adapter);
		listViewSetting.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// Positions 0 to 2 open in-app setting screens. Position 3 opens the system app-details
		// page for this package, addressed by a package-scheme URI built from the own package
		// name. The SDK check mirrors SettingAdapter.getCount, so this branch runs only when that
		// row exists.
		listViewSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							LaunchThroughSetting.class);
					startActivity(intent);
				} else if (position == 1) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							GeneralSetting.class);
					startActivity(intent);
				}else if (position == 2) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							KeyboardSetting.class);
					startActivity(intent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && position == 3) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package",getApplicationContext().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
			}
			
		});
		
		listViewSetting.setVisibility(View.VISIBLE);
		
		SettingListView listViewHelp = (SettingListView) findViewById(R.id.listViewManual);

		HelpAdapter helpAdapter = new HelpAdapter(this);
		listViewHelp.setAdapter(helpAdapter);
		listViewHelp.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// Positions 0 and 1 open documents in an external viewer through ACTION_VIEW, and position
		// 1 picks its page by isDOP(). Position 2 opens BTSettingDialog and is present only when
		// HelpAdapter shows three rows.
		listViewHelp.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					Uri curl = Uri.parse("http://www.carapp-docs.example/docs/AppRadio2/precautions/Android/precautions_index.html");
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, curl);
					startActivity(viewIntent); 
				} else if (position == 1) {
					Uri uri=  Uri.parse(AppRadiaoLauncherApp.isDOP() ? "http://www.carapp-docs.example/docs/LinkwithAutomaker/help/Android/JP/ja/index.html": "http://www.carapp-docs.example/docs/AppRadio2/help/Android/index.html");
					Intent intenturl = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intenturl); 
				}else if (position == 2) {
					Intent intent = new Intent(AppRadioSetting.this,
							BTSettingDialog.class);
					startActivity(intent);
				} 
			}
			
		});
		
		listViewHelp.setVisibility(View.VISIBLE);
		
		setting = getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
		
		// pi stays null if the package lookup throws. The version text view then keeps whatever
		// text its layout gives it.
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView textView_version_name = (TextView)findViewById(R.id.textView_version_name);
		if (pi != null) {
			textView_version_name.setText(pi.versionName);
		}
		
		TextView textView_EULA = (TextView)findViewById(R.id.textView_EULA);
		// Html.fromHtml wraps the string resource in an underline tag, so the label is drawn
		// underlined like a link.
		textView_EULA.setText(Html.fromHtml("<u>" + getString(R.string.STR_01_01_05_ID_44) + "</u>"));
		textView_EULA.setOnTouchListener(mLinkTouchListener);
		textView_EULA.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
                if(AppRadiaoLauncherApp.isDOP()){
    				Uri curl = Uri.parse(EULA_DOP);
    				Intent viewIntent = new Intent(Intent.ACTION_VIEW, curl);
    				startActivity(viewIntent);
                }else {
                    Uri curl = Uri.parse(EULA_APPRADIO);
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, curl);
                    startActivity(viewIntent);
                }
			}
		});
		
		TextView textView_privacy_policy = (TextView)findViewById(R.id.textView_privacy_policy);
		textView_privacy_policy.setText(Html.fromHtml("<u>" + getString(R.string.STR_01_01_05_ID_45) + "</u>"));
		textView_privacy_policy.setOnTouchListener(mLinkTouchListener);
		textView_privacy_policy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
                if(AppRadiaoLauncherApp.isDOP()) {
                    Uri curl = Uri.parse(PrivacyPolicy_DOP);
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, curl);
                    startActivity(viewIntent);
                }else {
                    Uri curl = Uri.parse(PrivacyPolicy_APPRADIO);
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, curl);
                    startActivity(viewIntent);
                }
			}
		});

        // The icon follows the same isDOP() choice as the footer targets.
        ImageView imageView_app_icon = (ImageView)findViewById(R.id.imageView_app_icon);
        if (AppRadiaoLauncherApp.isDOP()){
            imageView_app_icon.setImageResource(R.drawable.appradio_setting_dop);
        } else {
            imageView_app_icon.setImageResource(R.drawable.appradio_setting);
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // Each time this screen returns to the front while SDKStateManager.pIsAdvancedAppMode() is
        // true, OpeningActivity is started on top. This activity itself is not finished.
        if(SDKStateManager.pIsAdvancedAppMode()) {
        	
            Intent intent = new Intent();
            intent.setClass(AppRadioSetting.this, OpeningActivity.class);
            startActivity(intent);
        }
	}

	@Override
	protected void onDestroy() {
		AppRadiaoLauncherApp app = (AppRadiaoLauncherApp) getApplicationContext();
		// Balances app.add(this) from onCreate before the superclass teardown runs.
		app.remove(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;

	}
}
