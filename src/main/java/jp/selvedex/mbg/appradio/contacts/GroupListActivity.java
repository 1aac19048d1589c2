/*
 * Shows the device's contact groups so the user can pick one, then opens ContactsListActivity for
 * that group and closes itself. onCreate picks a layout by ScreenInfo.SCREEN_RESOULUTION, fills
 * contactsGroupList through getGroup, and binds it to MyListAdapter. A row tap, or the case where
 * only one entry exists, goes through backToContactsList, which collects raw contact ids with
 * getRawID. Entry 0 is always an all-contacts entry with a null id, and any other group appears
 * only if at least one group-membership data row points at it. onResume may redirect to
 * GateWayConnect, and the static reference behind getInstance is set in onCreate and cleared in
 * onDestroy.
 */
package jp.selvedex.mbg.appradio.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class GroupListActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Written by MyListAdapter's constructor rather than here; getView inflates row layouts with
	 * it.
	 */
	private Context mContext;
	private ListView mListView;
	private MyListAdapter myAdapter;
	
	/**
	 * Set in onCreate, so getInstance returns the latest created instance, or null before any
	 * onCreate and after that instance is destroyed.
	 */
	private static GroupListActivity mGroupList =null;
	public static GroupListActivity getInstance() {
		return mGroupList;
	}
	
	/**
	 * Application object that tracks live activities; this instance is added in onCreate and
	 * removed in onDestroy.
	 */
	private AppRadiaoLauncherApp app;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (AppRadiaoLauncherApp) getApplicationContext();
		app.add(this);
		mGroupList = this;
		// Values 0 to 6 each pick a layout sized for the screen; 5 and 6 share the 1920 layout,
		// and any other value falls to 2560. The adapter's getView repeats the same mapping for
		// row layouts.
		if (1 == ScreenInfo.SCREEN_RESOULUTION) {
			setContentView(R.layout.contacts_group_list854);
		} else if (0 == ScreenInfo.SCREEN_RESOULUTION) {
			setContentView(R.layout.contacts_group_list800);
		} else if (2 == ScreenInfo.SCREEN_RESOULUTION){
			setContentView(R.layout.contacts_group_list960);
		} else if (3 == ScreenInfo.SCREEN_RESOULUTION){
			setContentView(R.layout.contacts_group_list1280);
		} else if (4 == ScreenInfo.SCREEN_RESOULUTION){
			setContentView(R.layout.contacts_group_list1184);
		} else if (5 == ScreenInfo.SCREEN_RESOULUTION){
			setContentView(R.layout.contacts_group_list1920);
		} else if(6 == ScreenInfo.SCREEN_RESOULUTION){
			setContentView(R.layout.contacts_group_list1920);
		} else{
			setContentView(R.layout.contacts_group_list2560);
		}
		// The list must exist before getGroup, which appends to it, and before the adapter, whose
		// getCount reads it.
		contactsGroupList = new ArrayList<ContactsGroup>();
		getGroup();
		// Reset on each creation so a value left by an earlier instance does not carry over; it is
		// set true below only when the list holds just the all-contacts entry.
		Definition.bIsOnlyAllContactsGroup = false;
		// Size 1 means no real group has members, so the choice is skipped and position 0 opens
		// the contacts list for all contacts. finish does not return from onCreate, so the list
		// view below is still built.
		if( 1==contactsGroupList.size()){
			backToContactsList(0, true);
			Definition.bIsOnlyAllContactsGroup=true;
		}
		
		mListView = (ListView) findViewById(R.id.grouopListView);
		myAdapter = new MyListAdapter(this);
		mListView.setAdapter(myAdapter);
		// The position indexes contactsGroupList directly, matching getItem and getItemId, which
		// both return the position.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				backToContactsList(position, false);
			}
		});

		setTitle(R.string.STR_01_06_02_ID_01);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		//if disconnect from handset
		boolean bIsThirdForApp = getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty);
		// The redirect happens only when every check passes: a launcher build, the debug option to
		// go to launcher home off, connected mode 0, and not advanced-app mode.
		// FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing GateWayConnect in the task,
		// and finish removes this screen as well.
		if( !bIsThirdForApp)	//only for launcher, not for third party app
		{
			if( !jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu.isToLauncherHome() )
			{
				if (0 == SDKStateManager.getConnectedMode())
				{
					if(!SDKStateManager.pIsAdvancedAppMode())	//if this app is not advance app mode.
					{	
						Intent intent = new Intent();
						intent.setClass(this, jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						this.finish();
				
						return;								
					}
				}
			}
		}
	}

	@Override
	public void onDestroy()
	{
		app.remove(this);
		// Guarded so that destroying an older instance after a newer one's onCreate leaves the
		// newer reference in place.
		if (mGroupList == this) {
			mGroupList = null;
		}
		super.onDestroy();
	}

	/**
	 * Menu.FIRST is 1, so this item id is 1.
	 */
	public static final int MENU_MAIL_ACCOUNT = Menu.FIRST;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The mail-account item is offered only while no map activity instance exists; returning
		// false in the other case keeps the options menu from showing.
		if (!isFromMap())
		{
			menu.add(Menu.NONE, MENU_MAIL_ACCOUNT, Menu.FIRST, R.string.STR_01_06_02_ID_02);
			// MENU_MAIL_ACCOUNT - Menu.FIRST is 0, so the icon goes on the menu's first item.
			menu.getItem(MENU_MAIL_ACCOUNT - Menu.FIRST).setIcon(R.drawable.icon_mailicon);
			return super.onCreateOptionsMenu(menu);
		} else
		{
			return false;
		}

	}

	/**
	 * Decides only from whether AndroidStyleMainMapActivity.getInstance returns non-null.
	 */
	public boolean isFromMap()
	{
		if (null != AndroidStyleMainMapActivity.getInstance())
		{
			return true;
		} else
		{
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == MENU_MAIL_ACCOUNT)
		{
			Intent intent = new Intent(this, AccountSettingActivity.class);
			startActivity(intent);
		}
		// Returns true for every item, so any selection is treated as handled here.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed: the result code is set before finish so the caller receives it; other
		// keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(65535);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	class MyListAdapter extends BaseAdapter
	{

		public MyListAdapter(Context context)
		{
			mContext = context;
		}

		public int getCount()
		{
			return contactsGroupList.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Returning false makes ListView ask isEnabled for each row; the isEnabled inherited from
		 * BaseAdapter answers true, so every row stays clickable.
		 */
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{

			// Only a null convertView is inflated; a recycled row keeps its layout and gets its
			// title reset below, so it never shows a stale group name.
			if (convertView == null)
			{
				if (1 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_group_item854, null);
				} else if (0 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_group_item800, null);
				} else if (2 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_group_item960, null);
				} else if (3 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_group_item1280, null);
				} else if (4 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_group_item1184, null);
				} else if (5 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_group_item1920, null);
				} else if (6 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_group_item1920, null);
				} else
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_group_item2560, null);
				}

			}

			TextView tv_title = (TextView) convertView.findViewById(R.id.group_name);
			tv_title.setText(contactsGroupList.get(position).groupTitle);
			
			return convertView;
		}
		

	}

	// ///////////////////////////////////////////////////////////////////////////////////
	private void backToContactsList(int position, boolean bIsChooseAllContacts)
	{
		// Passes the group title as GROUP and the list of raw contact ids as RAWID, then finishes
		// so Back does not return here. For the all-contacts entry at position 0 groupId is null,
		// so getRawID receives null and its selection argument becomes the text "null".
		Intent intent = new Intent(this, ContactsListActivity.class);
		intent.putExtra("GROUP", contactsGroupList.get(position).groupTitle);
		intent.putExtra("RAWID", getRawID(contactsGroupList.get(position).groupId)); 
		startActivity(intent);
		finish(); 
	}

	// //////////////////////////////////////////////////////////////////
	private ArrayList<ContactsGroup> contactsGroupList;

	/**
	 * One list entry; groupId is the group's _ID as text, or null for the all-contacts entry built
	 * in getGroup.
	 */
	public class ContactsGroup
	{
		public String groupTitle;
		public String groupId;
		public ArrayList<String> contactsIdList = new ArrayList<String>();
	}

	// /////////////////////////////////////////////////////////////////////////////
	private void getGroup()
	{

		// Reads each group's _ID and TITLE with no filter and no sort order, so groups come in the
		// provider's default order.
		String[] mProjection = new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE };
		Cursor mCursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI, mProjection, null, null, null);
		
		// The all-contacts entry is added before any cursor work, so it sits at index 0 even when
		// the query returns null or no rows.
		ContactsGroup mAllContactsGroup = new ContactsGroup();
		mAllContactsGroup.groupId = null;
		mAllContactsGroup.groupTitle = getResources().getString(R.string.STR_01_06_01_ID_01);
		contactsGroupList.add(mAllContactsGroup);

		if (mCursor != null && mCursor.getCount() > 0)
		{
			while (mCursor.moveToNext())
			{
				// The column indexes are looked up again on each row, though they are the same for
				// every row.
				int groupNameIndex = mCursor.getColumnIndex(ContactsContract.Groups.TITLE);
				int groupIDIndex = mCursor.getColumnIndex(ContactsContract.Groups._ID);

				String groupTitle = mCursor.getString(groupNameIndex);
				String groupID = mCursor.getString(groupIDIndex);

				ContactsGroup cGroupTemp = new ContactsGroup();
				// Costs one extra query per group, and groups without membership rows are left
				// out. Example: group A with 3 members and group B with none give a list of the
				// all-contacts entry and A, size 2.
				if (getGroupIncludeContacts(groupID)) {
					cGroupTemp.groupId = groupID;
					cGroupTemp.groupTitle = groupTitle;
					contactsGroupList.add(cGroupTemp);
				}
			}
		}
		// The cursor is closed on both the filled and the empty path.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
	}

	/**
	 * Looks for group-membership data rows whose DATA1, the group row id for this mime type,
	 * equals groupId; a single row from any raw contact makes the result true. The id is passed as
	 * a selection argument while the mime type is joined into the selection as a literal.
	 */
	private boolean getGroupIncludeContacts(String groupId)
	{
		boolean bIsContainsData= false;
		
		String[] mProjection = new String[] { ContactsContract.Data.SORT_KEY_PRIMARY,
				ContactsContract.Data.RAW_CONTACT_ID };
		Cursor mCursor = getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				mProjection,
				ContactsContract.Data.DATA1 + "=? and " + ContactsContract.Data.MIMETYPE + "='"
						+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'",// mime
				new String[] { "" + groupId },
				ContactsContract.Data.SORT_KEY_PRIMARY);
				
		if (mCursor != null && mCursor.getCount() > 0)	//return true, if contacts_group has contact info.
		{
			bIsContainsData = true;
		}
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		
		return bIsContainsData;
	}
	
	/**
	 * Maps each membership row to a contact id through getConId, one extra query per row, and
	 * skips rows whose raw contact has no structured-name row. Two raw contacts of the same
	 * contact in one group yield that contact id twice.
	 */
	private ArrayList<String> getGroupContacts(String groupId)
	{
		ArrayList<String> contactsIdList = new ArrayList<String>();
		String[] mProjection = new String[] { ContactsContract.Data.SORT_KEY_PRIMARY,
				ContactsContract.Data.RAW_CONTACT_ID };
		Cursor mCursor = getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				mProjection,
				ContactsContract.Data.DATA1 + "=? and " + ContactsContract.Data.MIMETYPE + "='"
						+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'",// mime
				new String[] { "" + groupId },
				ContactsContract.Data.SORT_KEY_PRIMARY);

		if (mCursor != null && mCursor.getCount() > 0)
		{
			String contactsId;
			int RAW_CONTACT_ID = mCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
			while (mCursor.moveToNext())
			{
				contactsId = getConId(mCursor.getLong(RAW_CONTACT_ID));

				if (null != contactsId)
				{
					contactsIdList.add(contactsId);
				}
			}
		}
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		return contactsIdList;
	}

	/**
	 * Returns the raw contact ids of the group's members as decimal strings in SORT_KEY_PRIMARY
	 * order, skipping any row whose raw contact id reads as 0. A null cursor or no rows gives an
	 * empty list.
	 */
	private ArrayList<String> getRawID(String groupId)
	{
		ArrayList<String> rawIdList = new ArrayList<String>();
		String[] mProjection = new String[] { ContactsContract.Data.SORT_KEY_PRIMARY,
				ContactsContract.Data.RAW_CONTACT_ID };
		Cursor mCursor = getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				mProjection,
				ContactsContract.Data.DATA1 + "=? and " + ContactsContract.Data.MIMETYPE + "='"
						+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'",// mime
				new String[] { "" + groupId },
				ContactsContract.Data.SORT_KEY_PRIMARY);

		if (mCursor != null && mCursor.getCount() > 0)
		{
			long rawId;
			int RAW_CONTACT_ID = mCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
			while (mCursor.moveToNext())
			{
				rawId = mCursor.getLong(RAW_CONTACT_ID);
				if (0 != rawId)
				{
					rawIdList.add(Long.toString(rawId));
				}
			}
		}
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		return rawIdList;
	}
	

	/**
	 * Finds the structured-name data row of one raw contact and returns its CONTACT_ID as text, or
	 * null when no such row exists. raw_id is a long, so joining it into the selection puts only
	 * digits there; the do-while(false) runs its body exactly once.
	 */
	private String getConId(long raw_id)
	{
		String contactsId = null;
		Cursor mCursor = null;

		do
		{
			mCursor = getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.RAW_CONTACT_ID + " = " + raw_id + " and " + ContactsContract.Data.MIMETYPE
							+ " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", 
							null,
					null);

			if (mCursor != null && mCursor.getCount() > 0)
			{
				mCursor.moveToFirst();
				int CONTACT_ID = mCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
				contactsId = mCursor.getString(CONTACT_ID);
			}else
			{
				contactsId = null;
			}
		}while(false);
		
		if (mCursor != null && !mCursor.isClosed())
		{
			mCursor.close();
			mCursor = null;
		}

		return contactsId;
	}
	

	@Override
	public void onClick(View v) {
		
	}
}
