/*
 * Lists the photo folders found by PhotoManager, each row showing a thumbnail and the last
 * component of the folder path, under a header row that stands for all photos. onCreate picks
 * resolution-specific layouts, loads the folder paths, folder thumbnails and photo list from
 * PhotoManager, and builds the list. Tapping a row records on the application object whether all
 * photos or a single folder was chosen, then opens the wallpaper screen. For a single folder it
 * passes the folder path under "GROUP". onDestroy releases every bitmap the screen holds and
 * empties its lists.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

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
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.Photo.PhotoManager;
import jp.selvedex.mbg.appradio.Photo.Photos;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * 壁紙画像のフォルダを選択する
 */
public class PhotoAlbumSelect extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        // Registers this activity with the application object; onDestroy removes it again.
        app = ((AppRadiaoLauncherApp) getApplicationContext());
        app.add(this);
        
        this.setTitle(R.string.STR_01_01_09_ID_01);
        
        // Each resolution value selects a screen layout, a row layout and a header layout. Values
        // 5 and 6 share the 1920 layouts, and any unlisted value uses the 2560 ones.
        if(ScreenInfo.SCREEN_RESOULUTION == 1){
        	setContentView(R.layout.photo_album_select);
            photo_group_item_id = R.layout.photo_album_select_list_item;
            mPhoto_Album_Select_List_Header_Id = R.layout.photo_album_select_list_header;
    	}else if(ScreenInfo.SCREEN_RESOULUTION == 0) {
    		setContentView(R.layout.photo_album_select800);
            photo_group_item_id = R.layout.photo_album_select_list_item800;
            mPhoto_Album_Select_List_Header_Id = R.layout.photo_album_select_list_header_800x480;
        } else if(ScreenInfo.SCREEN_RESOULUTION == 2) {
        	setContentView(R.layout.photo_album_select960);
            photo_group_item_id = R.layout.photo_album_select_list_item960;
            mPhoto_Album_Select_List_Header_Id = R.layout.photo_album_select_list_header_960x540;
        } else if(ScreenInfo.SCREEN_RESOULUTION == 3) {
        	setContentView(R.layout.photo_album_select1280);
            photo_group_item_id = R.layout.photo_album_select_list_item1280;
            mPhoto_Album_Select_List_Header_Id = R.layout.photo_album_select_list_header_1280x720;
        } else if(ScreenInfo.SCREEN_RESOULUTION == 4){
        	setContentView(R.layout.photo_album_select1184);
            photo_group_item_id = R.layout.photo_album_select_list_item1184;
            mPhoto_Album_Select_List_Header_Id = R.layout.photo_album_select_list_header_1184x720;
        } else if(ScreenInfo.SCREEN_RESOULUTION == 5){
        	setContentView(R.layout.photo_album_select1920);
            photo_group_item_id = R.layout.photo_album_select_list_item1920;
            mPhoto_Album_Select_List_Header_Id = R.layout.photo_album_select_list_header_1920x1080;
  		} else if(ScreenInfo.SCREEN_RESOULUTION == 6) {
  			setContentView(R.layout.photo_album_select1920);
            photo_group_item_id = R.layout.photo_album_select_list_item1920;
            mPhoto_Album_Select_List_Header_Id = R.layout.photo_album_select_list_header_1920x1080;
  		} else {
            setContentView(R.layout.photo_album_select2560);
            photo_group_item_id = R.layout.photo_album_select_list_item2560;
            mPhoto_Album_Select_List_Header_Id = R.layout.photo_album_select_list_header_2560x1440;
        }

        // The manager gets this activity as its context, and getPhoto runs before the three
        // getters below, which hand back the folder paths, folder thumbnails and photo list it
        // collected.
        photoManager = new PhotoManager();
        photoManager.setContext(this);
        
        // 壁紙画像のサムネイルの取得
        photoManager.getPhoto();
        
        // グループリストのサムネイルと、グループ名を取得
        groupList = photoManager.getGroupList();        // グループ一覧の名前
        // The adapter indexes groupBitmap in step with groupList, so the two lists must share
        // their order, and groupBitmap must be at least as long.
        groupBitmap = photoManager.getGroupBitmap();    // サムネイル
        thumbnailsList = photoManager.getPhotosList();
        
        ListView listView = (ListView) findViewById(R.id.photoAlbumSelectListView);
        // The header is added to the list, so it takes list position 0, and each folder row's list
        // position is one more than its groupList index.
        View header = LayoutInflater.from(this).inflate(mPhoto_Album_Select_List_Header_Id, null);
        ((TextView) header.findViewById(R.id.textView_list_header)).setText(R.string.STR_01_01_09_ID_02);
        listView.addHeaderView(header);
        
        adapter = new MyListAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 2重クリック防止
                if (mIsBtnClicked) {
                    return;
                } else {
                    // The flag blocks further taps until onResume clears it, so a fast double tap
                    // opens only one wallpaper screen.
                    mIsBtnClicked = true;
                }

                Intent intent = new Intent(PhotoAlbumSelect.this, wallpaper.class);

                // Position 0 is the header row, meaning all photos; no extras are passed in that
                // case.
                if (position == 0) {
                    // 全てを選択した場合
                    ((AppRadiaoLauncherApp) getApplicationContext()).setWallpaperType(true);
                    startActivity(intent);
                } else {
                    // 個別のフォルダを選択した場合
                    ((AppRadiaoLauncherApp) getApplicationContext()).setWallpaperType(false);

                    // サムネイル一覧でフォルダ別に表示するため、グループを引数として渡す
                    Bundle bundle = new Bundle();
                    // grouplistとpositionが1ずれるため補正する
                    bundle.putString("GROUP", groupList.get(position - 1));
                    // Example: tapping list position 3 passes groupList.get(2), the full path of
                    // the third folder.
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }
    
    @Override
    public void onResume() {
    	// Also runs when returning from the wallpaper screen, which re-enables taps.
    	super.onResume();
    	// クリックを許可する
    	mIsBtnClicked = false;
    }

	@Override
	public void onDestroy() {

		// Bitmaps are freed in three stages: the manager's own, then each Photos entry's, then the
		// folder thumbnails. The lists are emptied before the activity leaves the application
		// registry.
		if (photoManager != null) {
			photoManager.releaseBitmap();
		}
		
		if (thumbnailsList != null) {
			if (!thumbnailsList.isEmpty()) {
				for (int i = 0; i < thumbnailsList.size(); i++) {
					thumbnailsList.get(i).releaseBitmap();
				}
				thumbnailsList.clear();
			}
		}
		
		if (groupBitmap != null) {
			if (!groupBitmap.isEmpty()) {
				for (int i = 0; i < groupBitmap.size(); i++) {
					// Thumbnails that are already recycled are skipped.
					if (!groupBitmap.get(i).isRecycled()) {
						groupBitmap.get(i).recycle();
					}
				}
				groupBitmap.clear();
			}
		}
		
		if (app != null) {
			app.remove(this);
		}
		
		super.onDestroy();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * グループ（フォルダ）リストアダプター
     */
    class MyListAdapter extends BaseAdapter {

        public MyListAdapter(Context context) {
        	// Stores the context in the activity's mContext field, since the adapter declares none
        	// of its own; getView inflates rows with it.
        	mContext = context;
        }

        @Override
        public int getCount() {
        	int count = 0;
        	// Folder rows are listed only when the application list mode is 1. In any other mode
        	// the count is 0, so only the header row appears.
        	if (ApplicationInfomation.access().getmAppListMode() == 1) {
        		count = groupList.size();
        	}
            return count;
        }
        
        @Override
        public Object getItem(int position) {
            // Items are identified only by position; getItem returns the position itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bitmap bmp;

            // A row is inflated only when the list offers no reused view. Otherwise the reused
            // row's text and image are filled in again.
            if (convertView == null) {
                LayoutInflater inflate = LayoutInflater.from(mContext);
                convertView = inflate.inflate(photo_group_item_id, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.photoAlbumNameTextView);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.photoAlbumThumbnailImageView);

            // This position counts folder rows only, starting at 0, because the list handles the
            // header row itself; it indexes groupBitmap and groupList directly.
            bmp = groupBitmap.get(position);
            if (bmp != null) {
                // A null or recycled thumbnail is not set on the image view.
                if (!bmp.isRecycled()) {
                    imageView.setImageBitmap(bmp);
                }
            }

            // フルパスからディレクトリ名を取得
            String name = groupList.get(position);
            // Example: "/sdcard/DCIM/Camera" is shown as "Camera". A path with no slash gives
            // lastIndexOf -1, so the whole string is shown.
            textView.setText(name.substring(name.lastIndexOf("/") + 1, name.length()));

            return convertView;
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    private Context mContext;
    /**
     * Layout ids chosen per resolution in onCreate; the adapter inflates rows with
     * photo_group_item_id.
     */
    private int photo_group_item_id = 0;
    private int mPhoto_Album_Select_List_Header_Id = 0;

    /**
     * Full folder paths, one per list row below the header, taken from the manager in onCreate.
     */
    private ArrayList<String>  groupList = new ArrayList<String>();     // グループ（フォルダ）
    private ArrayList<Bitmap> groupBitmap = new ArrayList<Bitmap>();    // グループのサムネイル
    private ArrayList<Photos> thumbnailsList = new ArrayList<Photos>();

    private PhotoManager photoManager;
    private MyListAdapter adapter;

    private int photoCount = 0;                 // 写真の枚数
    
    private AppRadiaoLauncherApp app = null;
    
    // クリック連打防止用
    private boolean mIsBtnClicked = false;
}
