/*
 * Shows recent map searches and routes read from the bookmark database as a list, and on a tap
 * goes back to the map and replays the chosen entry as a search or a route. The constructor copies
 * the cursor rows into a static list, then closes the cursor and database, so the adapter reads
 * only that list. The list, the adapter and the context are static and shared with the static
 * handler. Each new view refills the list and replaces the adapter, so the handler always
 * refreshes the most recently built view. Clearing, through clear() or the dialog's clear button,
 * first wipes the recents in the database, then posts MSG_CLEAR_ALL_RECENTS so the handler empties
 * the list and redraws.
 */
package jp.selvedex.mbg.appradio.map.bookmark;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbg.appradio.map.DB.DatabaseAPI;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class RecentsView extends LinearLayout implements OnItemClickListener {
	
	public static final int VERSION = 1;
	public static final String DB_NAME = "mapbookmarks.db";
	
	private DatabaseAPI helper;
	private Cursor mCur;
	/**
	 * Set by this view's constructor and by the adapter's constructor; clear() builds its database
	 * helper from it, so a RecentsView must have been constructed before clear() is called.
	 */
	private static Context mContext;	
	private ListView recentsList;
	/**
	 * Shared by every instance, the handler and the adapter; each constructor empties it and
	 * refills it from the database.
	 */
	private static ArrayList<RecentsSearchInfo> mRecentsSearchInfoList = new ArrayList<RecentsSearchInfo>();
	
	public static final int MSG_CLEAR_ALL_RECENTS = 1;
	/**
	 * Made with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that initialises this class, and the clear message is handled on that thread.
	 */
	public static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CLEAR_ALL_RECENTS: {
				mRecentsSearchInfoList.clear();
				adapter.notifyDataSetChanged();
			}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	/**
	 * Replaced by each constructor, so the handler's notifyDataSetChanged reaches only the list of
	 * the last view built.
	 */
	private static RecentListAdapter adapter;
	
	/**
	 * Row layouts for the search type and the route type, picked once per view from the screen
	 * resolution code.
	 */
	private int searchItemId;
	private int directionItemId;
	
	public RecentsView(Context context){
		this(context, null);
	}
	
	public RecentsView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		// Resolution codes 0, 2, 3 and 4 pick the 800, 960, 1280 and 1184 layouts; code 1 and any
		// other value fall through to the unsuffixed layouts.
		if(ScreenInfo.SCREEN_RESOULUTION == 0){
			searchItemId = R.layout.map_recents_search_info_800;
			directionItemId = R.layout.map_recents_direcation_info_800;
		}else if(2 == ScreenInfo.SCREEN_RESOULUTION){
			searchItemId = R.layout.map_recents_search_info_960;
			directionItemId = R.layout.map_recents_direcation_info_960;
		}else if(3 == ScreenInfo.SCREEN_RESOULUTION){
			searchItemId = R.layout.map_recents_search_info_1280;
			directionItemId = R.layout.map_recents_direcation_info_1280;
		}else if(4 == ScreenInfo.SCREEN_RESOULUTION){ 
			searchItemId = R.layout.map_recents_search_info_1184;
			directionItemId = R.layout.map_recents_direcation_info_1184;
		}else{
			searchItemId = R.layout.map_recents_search_info;
			directionItemId = R.layout.map_recents_direcation_info;
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.map_recents, this, true);
		
		mContext = context;
		helper = new DatabaseAPI(context);
		helper.openDefultDatabase();
		mCur = helper.getRecents(25);
		mCur.moveToFirst();

		// The list is static, so without this clear a second RecentsView would append its rows
		// after the first one's and show duplicates.
		mRecentsSearchInfoList.clear();
		while (!mCur.isAfterLast()){
			// Column 1 holds the row type, and columns 2 and 3 hold the first and second address;
			// column 0 is not read.
			int type = mCur.getInt(1);
			String address1 = mCur.getString(2);
			String address2 = mCur.getString(3);
			mRecentsSearchInfoList.add(new RecentsSearchInfo(type, address1, address2));
			mCur.moveToNext();
		}

		recentsList = (ListView) findViewById(R.id.recentsListView);
		
		// display the recent searchs in a list
		adapter = new RecentListAdapter(context);
		recentsList.setOnItemClickListener(this);
		recentsList.setAdapter(adapter);
		

		// The rows are already copied into the list, so the cursor and the database can close here
		// without affecting the adapter.
		helper.closeCursor();
		mCur = null;
		helper.close();
		helper = null;
	}

	
	/**
	 * Uses three view types, and each row's type comes straight from its stored mType, so stored
	 * types must be 0, 1 or 2 to stay below getViewTypeCount as ListView requires.
	 */
	class RecentListAdapter extends BaseAdapter{
		
		final int VIEW_TYPE = 3;
		final int TYPE_1 = 0;
		final int TYPE_2 = 1;
		final int TYPE_3 = 2;
		
		public RecentListAdapter(Context context){
			mContext = context;
		}

		public int getCount() {
			return mRecentsSearchInfoList.size();
		}

		/**
		 * Returns the position itself, not the RecentsSearchInfo at that position.
		 */
		public Object getItem(int arg0) {
			return arg0;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public int getItemViewType(int position) {
			return mRecentsSearchInfoList.get(position).mType;
		}
		
		
		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The type decides both which layout is inflated and which holder class is stored in
			// the view's tag.
			int type =  getItemViewType(position);
			 
			viewItem0  holder0 = null;
			viewItem1 holder1 = null;
			
			// ListView recycles views only within the same view type, so in the else branch the
			// cast of the tag always matches the holder created for that type.
			if (convertView == null) {
				switch (type) {
				case TYPE_1: {
					
					// Type 0 (search) uses the resolution-specific layout; its label never
					// changes, so it is set only once, when the view is inflated.
					convertView = LayoutInflater.from(mContext).inflate(searchItemId, null);
					
					holder0 = new viewItem0(); 
					holder0.textAddress = (TextView)convertView.findViewById(R.id.address);
					convertView.setTag(holder0); 
					holder0.textAddress.setHeight(77);
					((TextView)convertView.findViewById(R.id.label)).setText(mContext.getString(R.string.STR_01_03_07_ID_01));
				}
					break;
					
				case TYPE_2:
					// Type 1 uses one layout for every resolution and sets no label.
					convertView = LayoutInflater.from(mContext).inflate(R.layout.map_recents_location_info, parent, false);
					holder0 = new viewItem0(); 
					holder0.textAddress = (TextView)convertView.findViewById(R.id.address);
					convertView.setTag(holder0); 
					holder0.textAddress.setHeight(77);
					break;
					
				case TYPE_3: {
					
					// Type 2 (route) holds two RelativeLayouts that share the id R.id.label, so
					// each label is looked up inside its own layout rather than from convertView.
					convertView = LayoutInflater.from(mContext).inflate(directionItemId, parent, false);
					holder1 = new viewItem1(); 
					
					RelativeLayout layoutStart = (RelativeLayout)convertView.findViewById(R.id.relativeLayout1);
					RelativeLayout layoutEnd = (RelativeLayout)convertView.findViewById(R.id.relativeLayout2);
					
					String startString, endString;
					startString = mContext.getString(R.string.STR_01_03_03_ID_01);
					endString = mContext.getString(R.string.STR_01_03_03_ID_03);
					
					((TextView)layoutStart.findViewById(R.id.label)).setText(startString);
					((TextView)layoutEnd.findViewById(R.id.label)).setText(endString);
					
					
					holder1.textStart = (TextView)convertView.findViewById(R.id.start);
					holder1.textEnd = (TextView)convertView.findViewById(R.id.end);
					
					convertView.setTag(holder1);
				}
					break;
				default:
					break;
				}
			}
			else {
				switch (type) {
				case TYPE_1:
					holder0 = (viewItem0) convertView.getTag();
					break;
				case TYPE_2:
					holder0 = (viewItem0) convertView.getTag();
					break;
				case TYPE_3:
					holder1 = (viewItem1) convertView.getTag();
					break;
				default:
					break;
				}
			}
			
			// Binding runs for both new and recycled views, so a reused row always shows the
			// current position's addresses.
			switch (type) {
			case TYPE_1:
				holder0.textAddress.setText(mRecentsSearchInfoList.get(position).mAddress1);
				break;
			case TYPE_2:
				holder0.textAddress.setText(mRecentsSearchInfoList.get(position).mAddress1);
				break;
			case TYPE_3:
				// For a route, the first address is the start and the second is the end.
				holder1.textStart.setText(mRecentsSearchInfoList.get(position).mAddress1);
				holder1.textEnd.setText(mRecentsSearchInfoList.get(position).mAddress2);
				break;
			default:
				break;
			}
			
			return convertView;
		}

		 class viewItem0{ 
			 TextView textAddress; 
		 } 
		 
		 class viewItem1{ 
			 TextView textStart; 
			 TextView textEnd; 
		 } 

	}
	
	class RecentsSearchInfo {
		
		public int mType;
		public String mAddress1;
		public String mAddress2;
		
		public RecentsSearchInfo(int type, String address1, String address2) {
			mType = type;
			mAddress1 = address1;
			mAddress2 = address2;
		}
	}

	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Positions at or past the list size are ignored; for example, with 25 entries, a tap
		// reported at position 25 does nothing.
		if (position >= mRecentsSearchInfoList.size()) {
			return;
		}
		
		// back to map view
		
		String address1 = mRecentsSearchInfoList.get(position).mAddress1;
		String address2 = mRecentsSearchInfoList.get(position).mAddress2;
		
		// The recents activity returns to the map before the map activity starts the search or the
		// route.
		BookmarkRecentsActivity.getInstance().backToMap();
		
		// types 0 and 1 are searches, anything else is a route
		if(mRecentsSearchInfoList.get(position).mType != 0  && mRecentsSearchInfoList.get(position).mType != 1){
	
			// A route passes both stored addresses, as start and end.
			AndroidStyleMainMapActivity.getInstance().startRoute(address1, address2);
			
		}else{
			
			AndroidStyleMainMapActivity.getInstance().startSearch(address1);
		}
		
	}
	
	/**
	 * Needs the static mContext set by an earlier constructor; the database is cleared at once,
	 * and the list is emptied later when the handler runs the posted message.
	 */
	public static void clear() {
		DatabaseAPI helper = new DatabaseAPI(mContext);
		helper.openDefultDatabase();
		helper.clearRecents();
		helper.close();
		
		Message msg = new Message();
		msg.what = RecentsView.MSG_CLEAR_ALL_RECENTS;
		mHandler.sendMessage(msg);
	}
	
	public class RecentsClearDialog extends Dialog {
		
		Context mContext;
		private Window window = null;
		private Button clearButton;
		private Button cancelButton;
		
		public RecentsClearDialog(Context context) {
			super(context);
			mContext = context;
		}

		public RecentsClearDialog(Context context, int theme) {
			super(context, theme);
			mContext = context;
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.map_recents_clear_dialog);

			clearButton = (Button) findViewById(R.id.clear);
			clearButton.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Repeats clear() but uses the dialog's own context instead of the static one.
					DatabaseAPI helper = new DatabaseAPI(mContext);
					helper.openDefultDatabase();
					helper.clearRecents();
					helper.close();
					Message msg = new Message();
					msg.what = RecentsView.MSG_CLEAR_ALL_RECENTS;
					mHandler.sendMessage(msg);
					// The dialog closes right after the message is posted; the list empties when
					// the handler processes it.
					RecentsClearDialog.this.dismiss();
				}
				});
			
			cancelButton = (Button) findViewById(R.id.cancel);
			cancelButton.setOnClickListener(new android.view.View.OnClickListener(){
				public void onClick(View v){
					RecentsClearDialog.this.dismiss();
				}
				});
			
			setProperty();
			setTitle("");
		}
			
		/**
		 * Called from onCreate after setContentView; it anchors the dialog to the bottom of the
		 * window with zero x and y offsets.
		 */
		public void setProperty() {
			window = getWindow();

			WindowManager.LayoutParams lp = window.getAttributes();
			lp.x = 0;
			lp.y = 0;
			lp.gravity = Gravity.BOTTOM;	 
			window.setAttributes(lp);
		}
	}
}
