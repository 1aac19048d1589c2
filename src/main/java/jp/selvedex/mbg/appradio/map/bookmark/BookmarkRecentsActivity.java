/*
 * Shows a two-tab screen, bookmarks first and recents second, and runs a delete flow for bookmarks
 * from the options menu. Most of the state lives in BookmarkView's static fields: this activity
 * toggles checkbox visibility, refreshes the shared adapter and, on confirm, deletes the checked
 * entries from both the list and the mapBookmark table. The select_menu_flag field records whether
 * the bookmark tab is in normal or selection mode. BookmarkView reads it through getInstance and
 * getMenuType to decide what a row tap does. Each resume may redirect to GateWayConnect instead.
 */
package jp.selvedex.mbg.appradio.map.bookmark;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class BookmarkRecentsActivity extends BaseActivity {
	private static final int SELECT = 1;
	private static final int DONE = 2;
	private static final int CLEAR = 3;
	public static final int VERSION = 1;
	/**
	 * True while the bookmark tab is in normal mode, where the menu offers select; false while
	 * checkboxes are shown, where the menu offers done.
	 */
	private boolean select_menu_flag = true;
	private static TabHost tabHost;
	private SQLiteDatabase db;
	private MySQLiteOpenHelper helper;
	
	private static BookmarkRecentsActivity mInstance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same database file and version as BookmarkView; this handle stays open until onDestroy
		// because enter() deletes through it.
		helper = new MySQLiteOpenHelper(this, "mapbookmarkTest00.db" , null, VERSION);
		db = helper.getWritableDatabase();
		setContentView(R.layout.map_bookmark_recents);
		setTitle(R.string.STR_01_03_12_ID_01); 

		tabHost = (TabHost)findViewById(R.id.tabs);
		// setup() must run before addTab on a TabHost that was found by id.
		tabHost.setup();

		TabHost.TabSpec bookmarkTab = tabHost.newTabSpec(getString(R.string.STR_01_03_12_ID_02));
		bookmarkTab.setContent(R.id.tab_bookmark);
		bookmarkTab.setIndicator(getString(R.string.STR_01_03_12_ID_02), this.getResources().getDrawable(R.drawable.tab_bookmark));
		TabHost.TabSpec recentsTab = tabHost.newTabSpec(getString(R.string.STR_01_03_12_ID_03));
		recentsTab.setContent(R.id.tab_recents);
		recentsTab.setIndicator(getString(R.string.STR_01_03_12_ID_03), this.getResources().getDrawable(R.drawable.tab_recents));
		tabHost.addTab(bookmarkTab);
		tabHost.addTab(recentsTab);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			// Any tab switch hides the checkboxes, but only a switch to the bookmark tab resets
			// the menu to select mode.
			public void onTabChanged(String tabId) {
				if (tabId.equals(getString(R.string.STR_01_03_12_ID_02))) {
					select_menu_flag = true;
				}
				BookmarkView.checkboxetVisibility = false;
			}
		});
		BookmarkView.checkboxetVisibility = false;
		// Relies on the static BookmarkView.adapter having already been created by a BookmarkView
		// constructor.
		BookmarkView.adapter.notifyDataSetChanged();
		mInstance = this;
	}
	
	/**
	 * The menu is rebuilt on every call. Tab index 0 is the bookmark tab because it was added
	 * first, so the bookmark tab in selection mode yields only the done item.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		super.onPrepareOptionsMenu(menu);
		if (tabHost.getCurrentTab()==0) {
			if (select_menu_flag) {
				menu.add(0, SELECT, 0, R.string.STR_01_03_12_ID_04).setIcon(R.drawable.icon_delete);
			} else{
				menu.add(0, DONE, 0, R.string.STR_01_03_12_ID_05).setIcon(R.drawable.icon_enter);
			}
		} else {
			menu.add(0, CLEAR, 0, R.string.STR_01_03_13_ID_04).setIcon(R.drawable.icon_clear);
		}
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SELECT:
			select();
			break;
		case DONE:
			enter();
			break;
		case CLEAR:
			clear();
			break;

		default:
			break;
		}
		return true;
	}

	private void clear() {
		RecentsView.clear();
	}

	private void select() {
		BookmarkView.checkboxetVisibility = true;
		BookmarkView.adapter.notifyDataSetChanged();
		select_menu_flag = false;
	}

	/**
	 * Deletes each checked bookmark from the in-memory list, matched by ArrayList.remove's equals
	 * check, and its table row by _id, then leaves selection mode.
	 */
	private void enter() {
		int size = BookmarkView.isSelected.size();
		for (int i=0;i < size;i++) {
			int id = BookmarkView.isSelected.get(i).getID();
			BookmarkView.bookmarksList.remove(BookmarkView.isSelected.get(i));
			db.delete("mapBookmark", "_id="+id, null);
		}
		BookmarkView.checkboxetVisibility = false;
		BookmarkView.adapter.notifyDataSetChanged();
		select_menu_flag = true;
	}
			
	public static BookmarkRecentsActivity getInstance() {
		return mInstance;
	}
	public boolean getMenuType () {
		return select_menu_flag;
	}
	public void backToMap(){
		Intent intent = new Intent();
		intent.setClass(BookmarkRecentsActivity.this, AndroidStyleMainMapActivity.class);
		intent.addFlags(0x24020000);
		startActivity(intent);
		finish();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The screen hands off to GateWayConnect and finishes only when all four conditions hold:
		// not a third-party build, no debug jump to launcher home, connected mode 0 and not
		// advanced app mode.
		if (!getApplicationContext().getResources()
				.getBoolean(R.bool.isForThirdParty) 
		        && !App_Debug_MainMenu.isToLauncherHome()
				&& SDKStateManager.getConnectedMode() == 0
				&& !SDKStateManager.pIsAdvancedAppMode()) {
			Intent intent = new Intent();
			intent.setClass(BookmarkRecentsActivity.this, GateWayConnect.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		
	
	}
	
	protected void onDestroy() {
		BookmarkView.isSelected.clear();
		if (db!=null) {
			db.close();
		}
		
		((AppRadiaoLauncherApp)getApplicationContext()).remove(this);
		// Static references are cleared only if they still belong to this instance, so a newer
		// instance's references survive.
		if (mInstance == this) {
			mInstance = null;
			tabHost = null;
		}
		
		super.onDestroy();
	}

}
