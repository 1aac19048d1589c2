/*
 * Shows one or two checkbox rows that turn Bluetooth (BT) and AOA status notifications on or off.
 * Each choice is stored in "setting_infos" and passed to SDKStateManager as 1 for on and 0 for
 * off. onCreate loads both flags, defaulting to shown, before attaching the adapter; getView then
 * binds each row's checkbox to its flag and attaches a listener that saves changes. Tapping a row
 * toggles its checkbox, which fires that listener. The activity and row layouts are chosen from
 * ScreenInfo.SCREEN_RESOULUTION, and when isDOP is true only the BT row is listed.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * Notification Status Setting.
 * <P>
 * Setting whether BT and AOA status notifications are shown.<BR>
 */
public class NotificationStatusSetting extends BaseActivity
{
    /**
     * Same preferences file name that LaunchThroughSetting uses, so both screens write to one
     * shared file.
     */
    private static final String SETTING_INFO         = "setting_infos";
    
    /**
     * Preference keys for the BT and AOA notification switches.
     */
    private static final String BT_STATUS_SHOW        = "BT_SHOW";
    private static final String AOA_STATUS_SHOW        = "AOA_SHOW";
    
    //Shared Preference
    private SharedPreferences   setting;
    
    /**
     * In-memory copies of the two switches, read by getView and updated by the checkbox listeners.
     */
    private boolean             mIsBTStatusShow = false;
    private boolean             mIsAOAStatusShow = false;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Resolution codes 0 to 6 each select a sized layout; codes 5 and 6 share the 1920x1080
        // layout, and any other value falls back to 2560x1440.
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

        // Shared Preference初期化処理.
        setting = getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);

        // Both default to true, so notifications count as shown until the user turns them off. The
        // loaded values are not sent to SDKStateManager here; that happens only when a checkbox
        // changes.
        mIsBTStatusShow = setting.getBoolean(BT_STATUS_SHOW, true);
        mIsAOAStatusShow = setting.getBoolean(AOA_STATUS_SHOW, true);

        setTitle(R.string.STR_01_01_05_ID_01);
        TextView textView = (TextView)findViewById(R.id.textViewSubTitle);
        textView.setText(R.string.STR_01_01_14_ID_01);

        ((AppRadiaoLauncherApp)getApplicationContext()).add(this);

        ListView generalList = (ListView)findViewById(R.id.listViewGeneral);
        generalList.setAdapter(new GeneralSettingAdapter(this));
        generalList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        generalList.setFooterDividersEnabled(true);

        generalList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,						// 押下View.
                    View view,									// 押下Row.
                    final int position,							// 押下位置.
                    long id)
            {
                // Position 0 is the BT row and position 1 the AOA row, matching getView. Toggling
                // the checkbox fires the listener that getView attached.
                if (position == 0)
                {
                    CheckBox cb = (CheckBox)view.findViewById(R.id.bt_mode_setting_checkbox);
                    cb.setChecked(!cb.isChecked());
                }
                else if(position == 1)
                {
                    CheckBox cb = (CheckBox)view.findViewById(R.id.aoa_mode_setting_checkbox);
                    cb.setChecked(!cb.isChecked());
                }
            }
        });
        generalList.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        ((AppRadiaoLauncherApp)getApplicationContext()).remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    /**
    * Adapter of the notification status setting list.<br>
    */
   class GeneralSettingAdapter extends BaseAdapter
   {

       Context mContext;
   
       /**
        * Collection routine.<br>
        * @param context - Activity instance acted by adapter.<br>
        */
       public GeneralSettingAdapter(Context context)
       {
           mContext = context;
       }
   
       @Override
       public int getCount()
       {

           // In DOP mode only position 0, the BT row, exists, so the AOA row is never drawn or
           // clickable.
           if( AppRadiaoLauncherApp.isDOP() )
           {
               return 1;
           }
           else
           {
               return 2;
           }
       }
   
       @Override
       public Object getItem(int position)
       {
           return null;
       }
   
       @Override
       public long getItemId(int position)
       {
           return 0;
       }
   
       @Override
       public View getView(int position, View convertView, ViewGroup parent)
       {
           View view = convertView;
           if (view == null)
           {
               // A new row is inflated only when nothing can be reused, using the same resolution
               // mapping as onCreate.
               switch (ScreenInfo.SCREEN_RESOULUTION)
               {
                   case 0:
                       view = LayoutInflater.from(mContext).inflate(R.layout.notificationstatus_setting_list_item_800x480, null);
                       break;
                   case 1:
                       view = LayoutInflater.from(mContext).inflate(R.layout.notificationstatus_setting_list_item, null);
                       break;
                   case 2:
                       view = LayoutInflater.from(mContext).inflate(R.layout.notificationstatus_setting_list_item_960x540, null);
                       break;
                   case 3:
                       view = LayoutInflater.from(mContext).inflate(R.layout.notificationstatus_setting_list_item_1280x720, null);
                       break;
                   case 4:
                       view = LayoutInflater.from(mContext).inflate(R.layout.notificationstatus_setting_list_item_1184x720, null);
                       break;
                   case 5:
                       view = LayoutInflater.from(mContext).inflate(R.layout.notificationstatus_setting_list_item_1920x1080, null);
                       break;
                   case 6:
                       view = LayoutInflater.from(mContext).inflate(R.layout.notificationstatus_setting_list_item_1920x1080, null);
                       break;
                   default:
                       view = LayoutInflater.from(mContext).inflate(R.layout.notificationstatus_setting_list_item_2560x1440, null);
               }
           }
           // Every row layout holds both areas; the position decides which one is visible and
           // which checkbox is bound.
           RelativeLayout btLayout = (RelativeLayout)view.findViewById(R.id.bt_mode_area);
           RelativeLayout aoaLayout = (RelativeLayout)view.findViewById(R.id.aoa_mode_area);
   
           // 対象Layout.
           if (position == 0)
           {
               btLayout.setVisibility(View.VISIBLE);
               aoaLayout.setVisibility(View.GONE);

               // The checkbox first shows the stored flag; the listener attached next handles
               // later changes.
               CheckBox cb = (CheckBox)view.findViewById(R.id.bt_mode_setting_checkbox);
               cb.setChecked(mIsBTStatusShow);
               cb.setVisibility(View.VISIBLE);
               cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
               {

                   @Override
                   public void onCheckedChanged(CompoundButton v, boolean isChecked)
                   {
                       if (isChecked)
                       {
                           mIsBTStatusShow = true;
                           setting.edit().putBoolean(BT_STATUS_SHOW, mIsBTStatusShow).apply();

                           // Sends 1 to turn SPP notifications on, and 0 in the branch below to
                           // turn them off, after the preference has been saved.
                           SDKStateManager.pSetSppNotification(1);
                           v.setChecked(true);
                       }
                       else
                       {
                           mIsBTStatusShow = false;
                           setting.edit().putBoolean(BT_STATUS_SHOW, mIsBTStatusShow).apply();

                           SDKStateManager.pSetSppNotification(0);
                           v.setChecked(false);
                       }
                   }
               });
           } else if (position == 1) {
               btLayout.setVisibility(View.GONE);
               aoaLayout.setVisibility(View.VISIBLE);

               CheckBox cb = (CheckBox)view.findViewById(R.id.aoa_mode_setting_checkbox);
               cb.setChecked(mIsAOAStatusShow);
               cb.setVisibility(View.VISIBLE);
               cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
               {

                   @Override
                   public void onCheckedChanged(CompoundButton v, boolean isChecked)
                   {
                       if (isChecked)
                       {
                           mIsAOAStatusShow = true;
                           setting.edit().putBoolean(AOA_STATUS_SHOW, mIsAOAStatusShow).apply();

                           // Sends 1 to turn AAM2 notifications on, and 0 in the branch below to
                           // turn them off, after the preference has been saved.
                           SDKStateManager.pSetAAM2Notification(1);
                           v.setChecked(true);
                       }
                       else
                       {
                           mIsAOAStatusShow = false;
                           setting.edit().putBoolean(AOA_STATUS_SHOW, mIsAOAStatusShow).apply();

                           SDKStateManager.pSetAAM2Notification(0);
                           v.setChecked(false);
                       }
                   }
               });
           }
   
           return view;
       }
   }

}
