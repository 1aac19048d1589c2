/*
 * Loads every row of the mapBookmark table, newest _id first, into a static list and shows it in a
 * ListView through the inner adapter. The static list, adapter, checkbox flag and selection list
 * are shared with BookmarkRecentsActivity, which switches selection mode and deletes what is
 * selected. In selection mode a row tap toggles that row's checkbox. Otherwise it hands the
 * bookmark's name and position to the main map activity and finishes the bookmark screen. Each
 * checkbox listener keeps isSelected in step with what the user checks.
 */
package jp.selvedex.mbg.appradio.map.bookmark;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class BookmarkView extends LinearLayout {
	private Context mContext;
	public static final int VERSION = 1;
	
	public static ListView bookmarkList;
	public static MyListAdapter adapter;
	/**
	 * Adapter positions index straight into this list; getBookmarks refills it on each
	 * construction.
	 */
	public static ArrayList<Bookmarks> bookmarksList = new ArrayList<Bookmarks>();
	public static boolean checkboxetVisibility;
	/**
	 * Holds the Bookmarks objects whose boxes are checked; BookmarkRecentsActivity deletes these
	 * on done and clears the list on destroy.
	 */
	public static List<Bookmarks> isSelected = new ArrayList<Bookmarks>();
	private SQLiteDatabase db;
	private MySQLiteOpenHelper helper;
	TextView textTitle;

	public BookmarkView(Context context) {
		this(context,null);
		
	}
	public BookmarkView (Context context, AttributeSet attr) {
		super(context,attr);
		
		mContext = context;
	
		// Inflation must come before findViewById, and getBookmarks must fill the list before the
		// adapter is created and set.
		LayoutInflater.from(context).inflate(R.layout.map_bookmark,this,true);
		getBookmarks();
		bookmarkList = (ListView)findViewById(R.id.bookmarks_list);
		adapter = new MyListAdapter(mContext);
		bookmarkList.setAdapter(adapter);
		
		bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// A false menu type means selection mode; toggling the box fires its listener,
				// which updates isSelected.
				if (!BookmarkRecentsActivity.getInstance().getMenuType()) {
					CheckBox cb = (CheckBox)view.findViewById(R.id.cb);
					cb.setChecked(!cb.isChecked());
					return;
				}
				
				if(!AndroidStyleMainMapActivity.getInstance().mIsSearch){
					String text = bookmarksList.get(position).getBOOKMARK_NAME();
					// Degrees become integer microdegrees for GeoPoint, so a latitude of 35.6812
					// gives 35681200.
					GeoPoint pt = new GeoPoint((int)(bookmarksList.get(position).getLatitude()*1E6),(int)(bookmarksList.get(position).getLongitude()*1E6));
					AndroidStyleMainMapActivity.getInstance().setCurrentAddress(text,AndroidStyleMainMapActivity.choiceType.INFO_LOCATION,pt);
					BookmarkRecentsActivity.getInstance().finish();
				

				}
				else {
					// In search mode only the name is passed, and the map activity is brought back
					// to the front rather than recreated.
					String displayName = bookmarksList.get(position).getBOOKMARK_NAME();
					AndroidStyleMainMapActivity.getInstance().setCurrentAddress(displayName);
					BookmarkRecentsActivity.getInstance().finish();
					
					Intent intent = new Intent ();
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(mContext, AndroidStyleMainMapActivity.class);
					mContext.startActivity(intent);
				}
			}
		});


	}
	
	private void getBookmarks() {
		// Clearing first stops a second construction from appending duplicates to the static list.
		bookmarksList.clear();
		helper = new MySQLiteOpenHelper(mContext, "mapbookmarkTest00.db" , null, VERSION);
		db = helper.getWritableDatabase();
	    Cursor cursor = db.query("mapBookmark", null, null, null, null, null, "_id DESC");
	    int bookname_col = cursor.getColumnIndexOrThrow("bookmarkName");
	    int id_col = cursor.getColumnIndexOrThrow("_id");
	    int latitude_col = cursor.getColumnIndexOrThrow("latitude");
	    int longitude_col = cursor.getColumnIndexOrThrow("longitude");
	    
	    // On an empty table moveToFirst returns false and the list stays empty;
	    // getColumnIndexOrThrow above throws if a column is missing.
	    if (cursor.moveToFirst())
	    do {
	    	int id = cursor.getInt(id_col);
	    	String bookname = cursor.getString(bookname_col);
	    	double latitude = cursor.getDouble(latitude_col);
	    	double longitude = cursor.getDouble(longitude_col);
	    	Bookmarks bookmarks = new Bookmarks();
	    	bookmarks.setID(id);
	    	bookmarks.setBOOKMARK_NAME(bookname);
	    	bookmarks.setLatitude(latitude);
	    	bookmarks.setLongitude(longitude);
	    	bookmarksList.add(bookmarks);
	    	
	    } while (cursor.moveToNext());
	    cursor.close();
	    db.close();
	}
	
	
	
	int touchNum = 0;
	class MyListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		
		public MyListAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(context);
			
		}

		
		public int getCount() {
			return bookmarksList.size();
		}

		
		public Object getItem(int position) {
			// Returns the position, not the bookmark; callers read bookmarksList directly.
			return position;
		}

		
		public long getItemId(int position) {
			return position;
		}

		
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			// Reuses a recycled row when the list offers one, so each bound view must reset its
			// text, check state and visibility.
			if (convertView == null) {
				view = inflater.inflate(R.layout.map_bookmark_list_item, null);
			} else {
				view = convertView;
			}
			TextView title = (TextView)view.findViewById(R.id.title);
			touchNum = position;
			title.setHeight(70);
			title.setGravity(Gravity.CENTER_VERTICAL);
			CheckBox cb = (CheckBox)view.findViewById(R.id.cb);
			// The tag carries the row's position, which the listener reads back to find the
			// bookmark.
			cb.setTag(new Integer(position));
			title.setText(bookmarksList.get(position).getBOOKMARK_NAME());
			// The recycled row's listener is dropped first, so binding does not change isSelected;
			// the box shows whether this bookmark is selected. Visibility follows the shared flag.
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(isSelected.contains(bookmarksList.get(position)));
		if (checkboxetVisibility){
				cb.setVisibility(View.VISIBLE);
			}
			else cb.setVisibility(View.GONE);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int mTag = ((Integer)buttonView.getTag()).intValue();
				if(isChecked) {

					// Checking the row at position 2 adds bookmarksList.get(2). Calling setChecked
					// with the same state does not call the listener again.
					isSelected.add(bookmarksList.get(mTag));
					buttonView.setChecked(true);
				}else {

					isSelected.remove(bookmarksList.get(mTag));
					buttonView.setChecked(false);
				}
				
			}
		});
			return view;
		}

		
		public boolean areAllItemsEnabled() {
			return false;
		}
		
	}
	
}
