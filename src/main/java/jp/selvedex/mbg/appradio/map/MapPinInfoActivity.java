/*
 * Shows the details of one place passed in the launching intent as a SearchResultData. Its buttons
 * route to the place, show it on the main map, or save it as a bookmark in a SQLite table.
 * onCreate reads the place, builds a one-row list with the name in the header and the address in
 * the row, and wires the buttons. The click handlers and the bookmark dialog read the fields data,
 * latitude, longitude and location, which onCreate fills at its end. The map buttons and the back
 * key reach AndroidStyleMainMapActivity through its static getInstance, so that activity must
 * already exist.
 */
package jp.selvedex.mbg.appradio.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.map.bookmark.BookmarkRecentsActivity;
import jp.selvedex.mbg.appradio.map.bookmark.MySQLiteOpenHelper;
import jp.selvedex.mbg.appradio.map.search.SearchResultData;
import jp.selvedex.mbg.appradio.map.view.ListFooterView;
import jp.selvedex.mbg.appradio.map.view.ListHeaderView;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class MapPinInfoActivity extends BaseActivity
{
	/**
	 * Set in onCreate and cleared in finish, so it is null before creation and as soon as finish
	 * is called.
	 */
	private static MapPinInfoActivity mInstance = null;
	public static MapPinInfoActivity getInstance() {
		return mInstance;
	}
	
	private SearchResultData mresultData = null; //catch the data from Intent;
	public static final String key_resutldata = "key_PinInfo_ItemData";
	public static final String key_rembtn   = "key_PinInfo_show_remBtn";
	
	private int itemId;
	
	 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		((AppRadiaoLauncherApp) this.getApplicationContext()).add(this);
		// Registering with the application object is paired with remove in onDestroy.
		mInstance = this;
		
		setContentView(R.layout.map_info);
		
		// Picks the row layout by screen resolution code: 0, 2, 3 and 4 have their own layouts,
		// and any other value, including 1, uses the default.
		if (ScreenInfo.SCREEN_RESOULUTION == 0){
			itemId = R.layout.map_info_list_item_800;
		}else if (2 == ScreenInfo.SCREEN_RESOULUTION){
			itemId = R.layout.map_info_list_item_960;
		}else if (3 == ScreenInfo.SCREEN_RESOULUTION){
			itemId = R.layout.map_info_list_item_1280;
		}else if(4 == ScreenInfo.SCREEN_RESOULUTION){
			itemId = R.layout.map_info_list_item_1184;
		}else {
			itemId = R.layout.map_info_list_item;
		}
		
		setTitle(R.string.STR_01_02_04_ID_01);
		// The literal equals key_resutldata; without that extra, mresultData is null and the next
		// line throws NullPointerException.
		mresultData = (SearchResultData) this.getIntent().getSerializableExtra("key_PinInfo_ItemData");
		
		
		String name = mresultData.getmName();
		String addr = mresultData.GetmAddress();
		// When the place has no address, its name fills the single row instead.
		if(addr==null){
			addr=name;
		}
		String infos[] = {addr};
		ListView listview = (ListView)this.findViewById(R.id.info_listTest);
		listview.setClickable(false);
	
		ListHeaderView headerView = new ListHeaderView(this);
		headerView.setName(name);	
		listview.addHeaderView(headerView);
		listview.addFooterView(new ListFooterView(this));
		listview.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// The adapter puts the one address string into the info_value view of the
		// resolution-specific row layout, between the header and the footer.
		listview.setAdapter(new ArrayAdapter<String>(this, itemId, R.id.info_value, infos));
		
		//去这里按钮
		Button btn_dir = (Button)this.findViewById(R.id.map_info_dir);
		btn_dir.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// 加入开启地图界面的逻辑
				Intent intent = new Intent();
				intent.setClass(MapPinInfoActivity.this, AndroidStyleMainMapActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
   			   				
   				// data is assigned near the end of onCreate, before any click can run.
   				// startActivity returns at once, so the calls below go to the map activity
   				// instance that already exists.
   				GeoPoint pt = new GeoPoint(
   						(int)(data.getmLatitude()*1E6),
						(int)(data.getmLongitude()*1E6));
   				AndroidStyleMainMapActivity.getInstance().directionToHere(data.getmName(), pt);
				AndroidStyleMainMapActivity.getInstance().changeMapMode(327680);
			}
		});
		//看地图按钮
		 btn_dir = (Button)this.findViewById(R.id.map_info_map);
		 btn_dir.setOnClickListener(new View.OnClickListener()
		 	{
					public void onClick(View v)
					{
						// Closes the bookmark/recents screen if it is open, so the map comes to
						// the front instead.
						if (BookmarkRecentsActivity.getInstance() != null)
						{
							BookmarkRecentsActivity.getInstance().finish();
						}
						
						latitude = data.getmLatitude();
						longitude =data.getmLongitude();
						GeoPoint pt = new GeoPoint(
									(int)(data.getmLatitude()*1E6),
									(int)(data.getmLongitude()*1E6));
						AndroidStyleMainMapActivity.getInstance().mapControl.animateTo(pt);
						AndroidStyleMainMapActivity.getInstance().showPinView(pt, data.getmName(),data.GetmAddress()); 
						
						
						AndroidStyleMainMapActivity.getInstance().showSearchView(false);
				  		// 加入开启地图界面的逻辑
				  		Intent newintent = new Intent();
				  		newintent.setClass(MapPinInfoActivity.this, AndroidStyleMainMapActivity.class);
				  		newintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				  		startActivity(newintent);
				  	
				  		AndroidStyleMainMapActivity.getInstance().changeMapMode(327680);
					
						
				 	} 
		 	});
		//添加收藏按钮
		btn_dir = (Button)this.findViewById(R.id.map_info_add);
		btn_dir.setOnClickListener(new View.OnClickListener()
		 	{
					public void onClick(View v)
					{
						customDialog();
						
						return;
					} 
		 	});
		 		
		final Bundle bundle = new Bundle();
		data = (SearchResultData) getIntent().getExtras().getSerializable(MapPinInfoActivity.key_resutldata);
		
		
		if(data==null) return;
		
		// location is stored as "lat,lng"; for example 35.68 and 139.76 give "35.68,139.76". It
		// goes into the bookmark's location column.
		location = data.getmLatitude()+","+data.getmLongitude();
		latitude = data.getmLatitude();
		longitude = data.getmLongitude();
	}
	
    //弹出对话框
    private void customDialog(){
    	AlertDialog.Builder builder;
    	// From API 28 the dialog uses the app's AlertDialogTheme; older versions use the default
    	// theme.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    		builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    	} else {
    		builder = new AlertDialog.Builder(this);
    	}
		
		builder.setTitle(R.string.STR_01_03_08_ID_03);
		view = LayoutInflater.from(MapPinInfoActivity.this).inflate(R.layout.map_add_bookmark_dialog, null);

		edit_text =(EditText) view.findViewById(R.id.edit_text);
		// Pre-fills the bookmark name with the place name; the user can edit it before saving.
		edit_text.setText(data.getmName());
		
		builder.setView(view);
		// This button only closes the dialog; the insert is done by the other button below.
		builder.setPositiveButton(R.string.STR_01_03_08_ID_04, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();	
				
			}
		}); 
		
			
		//添加书签 按钮
		builder.setNegativeButton(R.string.STR_01_03_08_ID_05, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int judge = 1;//初始化为尚未被占用
				int id = 0;
				int freeid = 0;//初始化为无可用的空id
				ArrayList<Integer> arraylist = new ArrayList<Integer>();
				
				String bookmark_name = edit_text.getText().toString();//获取输入的书签名字
			
				
				/*connect to sqlite database and get all book_mark_id to a insert into the new arraylist*/
				helper = new MySQLiteOpenHelper(getApplicationContext(),"mapbookmarkTest00.db",null,1);
				db = helper.getWritableDatabase();
				// Collects every existing _id; the DESC order has no effect on the search below.
				Cursor cursor = db.query("mapBookmark", null, null, null, null, null, "_id DESC");
				if(cursor.moveToFirst()){
				do{  
					id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					arraylist.add(id);
					
				} while(cursor.moveToNext());
				}
				cursor.close();
				/*find the lowest unused id*/
				
				for (int j = 0;;j++){
					judge =1;//初始化
					freeid = j;//临时存储未被占用的id
						for (Integer temp:arraylist){
							if (freeid == temp)
								judge =0;
						}
					if (judge ==1){
						break;
					}
				}
				
				// Only the bookmark name is bound as a parameter. freeid, location and the
				// coordinates are concatenated in, and the other address columns get fixed
				// placeholder text.
				String sql_mapBookmark = "INSERT INTO mapBookmark" +
						"(_id,bookmarkName,country,countryCode,administrativeArea,subAdministrativeArea,locality,subLocality,thoroughfare,subThoroughfare,postalCode,formattedaddress,location,bounds,latitude,longitude) " +
						"VALUES ("+"'" +freeid+"' , "+"?," +
								"'CHINA'," +
								"'86'," +
								"'idk'," +
								"'idk'," +
								"'idk'," +
								"'idk'," +
								"'idk'," +
								"'idk'," +
								"'idk'," +
								"'idk'," +
								"'" +location+"'," +
								"'idk'," +
								latitude +"," +
								longitude+")";
				db.execSQL(sql_mapBookmark, new Object[] {bookmark_name});
				helper.close();
				dialog.dismiss();
			}
			
			
		});
		builder.create().show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// 不显示options menu
		return false;
	}
	
	private double latitude;
	private double longitude;
	private SearchResultData data;
	private MySQLiteOpenHelper helper;
	private String location;
	private View view;
	private SQLiteDatabase db;
	private EditText edit_text;
	public static final int VERSION = 1;
	
 	/**
 	 * Clears mInstance before finishing, so other screens stop reaching this one.
 	 */
 	public void finish()
 	{
 		mInstance = null;
 		
 		super.finish();
 	}
	
 	/**
 	 * The redirect needs all four checks to hold: not a third-party build,
 	 * App_Debug_MainMenu.isToLauncherHome() false, connected mode 0, and advanced app mode off. It
 	 * then jumps to GateWayConnect and closes this screen.
 	 */
 	protected void onResume() {
		super.onResume();
	 	//如果手机断开连接，直接跳到软件主界面
 		if(!getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) &&
 			!App_Debug_MainMenu.isToLauncherHome() &&
 			SDKStateManager.getConnectedMode() == 0 &&
 			!SDKStateManager.pIsAdvancedAppMode())
 		{
 			Intent GateWayConnect = new Intent();
 			GateWayConnect.setClass(this, GateWayConnect.class);
 			GateWayConnect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			this.startActivity(GateWayConnect);
 			this.finish();
 			return;
 		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a search list is still alive, back returns to it and finishes this screen;
		// otherwise it switches the map's mode. In both cases super.onKeyDown still handles the
		// key.
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			if (searchlistActivity.getInstance() != null)
			{
				Intent intent = new Intent();
				intent.setClass(this, searchlistActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				this.startActivity(intent);
				this.finish();
			}
			else
			{
				AndroidStyleMainMapActivity.getInstance().changeMapMode(196608);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
 	protected void onDestroy()
 	{
 		((AppRadiaoLauncherApp) this.getApplicationContext()).remove(this);
 		super.onDestroy();
 	}
}
