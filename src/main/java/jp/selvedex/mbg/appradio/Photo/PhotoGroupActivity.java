/*
 * Lists photo groups in a ListView, one row per group with its cover bitmap, its short name and a
 * count of the photos stored directly under that group's path. A PhotoManager is built and queried
 * once in onCreate, and its group list, group bitmaps and photo list are kept in fields that the
 * inner adapter reads by row position, so groupList and groupBitmap must line up index for index.
 * Tapping a row opens PhotoGridViewActivity with the full group string under "GROUP", and a flag
 * blocks further taps until onResume clears it. onResume sends the user to GateWayConnect and
 * finishes when no connection mode applies, and onDestroy frees every bitmap held.
 */
package jp.selvedex.mbg.appradio.Photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class PhotoGroupActivity extends BaseActivity {
    private AppRadiaoLauncherApp app;

    private PhotoManager photoManager;

    private ArrayList<String> groupList = new ArrayList<String>();
    private ArrayList<Bitmap> groupBitmap = new ArrayList<Bitmap>();
    private ArrayList<Photos> thumbnailsList = new ArrayList<Photos>();
    private MyListAdapter adapter;

    private Context mContext;

    /**
     * Layout resource for one list row, chosen in onCreate to match the content layout's
     * resolution and inflated by the adapter; it stays 0 until onCreate has run.
     */
    private int photo_group_item_id = 0;

    /**
     * Scratch counter used only inside getView; it is reset to 0 after each row's count is shown,
     * so every row starts counting from zero.
     */
    private int photoCount=0;

    /**
     * Set by the first tap so quick repeated taps cannot start several grid screens; cleared in
     * onResume when this screen is visible again.
     */
    private boolean mIsBtnClicked = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppRadiaoLauncherApp) getApplicationContext();
        // Registers this activity with the application; onDestroy undoes it with app.remove.
        app.add(this);
        setTitle(R.string.STR_01_07_01_ID_01);
        // Pick the layouts matching the screen resolution type
        if (1 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.photo_group854);
            photo_group_item_id = R.layout.photo_group_item854;

        } else if (0 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.photo_group800);
            photo_group_item_id = R.layout.photo_group_item800;
        } else if (2 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.photo_group960);
            photo_group_item_id = R.layout.photo_group_item960;
        } else if (3 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.photo_group1280);
            photo_group_item_id = R.layout.photo_group_item1280;
        } else if (4 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.photo_group1184);
            photo_group_item_id = R.layout.photo_group_item1184;
        } else if (5 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.photo_group1920);
            photo_group_item_id = R.layout.photo_group_item1920;
        } else if (6 == ScreenInfo.SCREEN_RESOULUTION) {
            // Values 5 and 6 share the 1920 layouts.
            setContentView(R.layout.photo_group1920);
            photo_group_item_id = R.layout.photo_group_item1920;
        }else {
            // Any other value, negatives included, falls through to the 2560 layouts.
            setContentView(R.layout.photo_group2560);
            photo_group_item_id = R.layout.photo_group_item2560;
        }


        photoManager=new PhotoManager();
        photoManager.setContext(PhotoGroupActivity.this);
        // getPhoto must run before the three getters, which return what it collected.
        photoManager.getPhoto();
        groupList=photoManager.getGroupList();
        groupBitmap=photoManager.getGroupBitmap();
        thumbnailsList=photoManager.getPhotosList();

        ListView listView = (ListView) findViewById(R.id.photoGroupListView);
        adapter = new MyListAdapter(PhotoGroupActivity.this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if(!mIsBtnClicked){
                    mIsBtnClicked = true;
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(PhotoGroupActivity.this,PhotoGridViewActivity.class);
                    // position indexes groupList directly, which matches the rows because getCount
                    // returns groupList.size().
                    bundle.putString("GROUP", groupList.get(position));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }




    @Override
    public void onResume(){
        ExtScreenHelper.ExtLog_Debug("PhotoGroupActivity_onResume_in ");
        super.onResume();
        // Cleared here so a row tap works again after returning from the grid screen.
        mIsBtnClicked = false;
        // The redirect needs all four conditions: not a third-party build, the debug launcher-home
        // flag off, connected mode 0 and not advanced app mode; finish and return then skip the
        // exit log.
        if (!getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) &&
                !App_Debug_MainMenu.isToLauncherHome() &&
                SDKStateManager.getConnectedMode() == 0 && !SDKStateManager.pIsAdvancedAppMode()) {
            Intent intent = new Intent();

            intent.setClass(PhotoGroupActivity.this, GateWayConnect.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        ExtScreenHelper.ExtLog_Debug("PhotoGroupActivity_onResume_out ");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * ListViewに表示する内容を設定するクラス。
     *
     */
    class MyListAdapter extends BaseAdapter {

        /**
         * The adapter writes the activity's mContext field, which getView uses to inflate rows.
         */
        public MyListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        /**
         * Returns the boxed position, not the group name.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row instead of assuming
            // every row is enabled.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String name;

            // Viewを取得
            if (convertView == null) {
                // Only a new row is inflated; a recycled convertView is reused as is.
                convertView = LayoutInflater.from(mContext).inflate(photo_group_item_id, null);
            }
            TextView textView1 = (TextView) convertView.findViewById(R.id.photoGrouptextView);
            TextView textView2 = (TextView) convertView.findViewById(R.id.photoGroupCountTextView);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.photoGroupImageView);

            Bitmap groupbitmap=groupBitmap.get(position);
            // A null or recycled bitmap is skipped and the ImageView is left unchanged.
            if(groupbitmap!=null && !groupbitmap.isRecycled()){
                imageView.setImageBitmap(groupbitmap);
            }

            name=groupList.get(position);
            // Counts a photo when the text before the last '/' of its path ends with the group
            // name and its type is "photo"; e.g. group "/sdcard/DCIM" and path
            // "/sdcard/DCIM/a.jpg" give directory "/sdcard/DCIM", so it counts. A path whose only
            // '/' is at index 0 is skipped because locPoi1 must be above 0.
            for(Photos tmpPhotos: thumbnailsList) {
                String name1= tmpPhotos.getPath();
                int locPoi1= name1.lastIndexOf("/");
                if(locPoi1>0 ){
                    String tmpStr1=name1.substring(0,locPoi1);
                    if(tmpStr1.endsWith(name)) {
                        String type=tmpPhotos.getType();
                        if(type.equals("photo")){
                            photoCount++;
                        }
                    }
                }
            }
            textView2.setText("(" + photoCount  + ")");
            photoCount=0;
            // グループ名を表示する
            name = name.substring(name.lastIndexOf("/") + 1, name.length());
            // name now holds only the text after the last '/', e.g. "/sdcard/DCIM" becomes "DCIM";
            // a name without '/' is shown whole because lastIndexOf returns -1.
            textView1.setText(name);

            return convertView;
        }
    }

    @Override
    public void onDestroy(){
        ExtScreenHelper.ExtLog_Debug("PhotoGroupActivity_onDestroy_in ");

        if (null != photoManager) {
            // PhotoManager frees its own bitmaps first, then the lists taken from it are emptied
            // below.
            photoManager.releaseBitmap();
        }

        if(thumbnailsList!=null&&!thumbnailsList.isEmpty())
        {
            Photos p;
            for(int i=0;i<thumbnailsList.size();i++)
            {
                p=thumbnailsList.get(i);
                // Each Photos entry frees its bitmap before the list is cleared.
                p.releaseBitmap();
            }
            thumbnailsList.clear();
        }
        if(groupBitmap!=null&&!groupBitmap.isEmpty())
        {
            for(int i=0;i<groupBitmap.size();i++)
            {
                // Bitmaps that are already recycled are skipped.
                if(!groupBitmap.get(i).isRecycled()){
                    groupBitmap.get(i).recycle();
                }
            }
            groupBitmap.clear();
        }

        // app is still null if onCreate stopped before assigning it.
        if (null != app) {
            app.remove(this);
        }
        super.onDestroy();
        ExtScreenHelper.ExtLog_Debug("PhotoGroupActivity_onDestroy_out ");
    }

}
