/*
 * Lists the main map activity's search results and lets the user start a new search there by
 * typing or by voice. The screen and row layouts are chosen from the screen resolution code. The
 * result list is pulled from the map activity in onCreate and again in updateList, and tapping a
 * result opens MapPinInfoActivity with a SearchResultData copy. Between onResume and onPause the
 * activity is registered with both required-listener singletons and the voice tools, whose
 * callbacks it forwards. A static instance and the searchInList flag let other code reach this
 * screen and tell whether a search began here.
 */
package jp.selvedex.mbg.appradio.map;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AAM2RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.common.VoiceRecognitionTools;
import jp.selvedex.mbg.appradio.map.search.SearchResultData;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class searchlistActivity extends BaseActivity {
	/**
	 * May be null; the adapter is only given it when it is not.
	 */
	private ArrayList<SearchResultData> mresultList;
	private MapListAdapter mRltAdapter;
	/**
	 * Set true when a search is started from this screen; other code reads and resets it through
	 * the getter and setter.
	 */
	private boolean searchInList = false;
	/**
	 * Set in onCreate and cleared in finish, so getInstance returns null once this screen is
	 * finishing.
	 */
	private static searchlistActivity mInstance = null;
	private int itemId;

    /**
     * Undoes the registrations made in onResume and stops any running voice recognition.
     */
    @Override
    protected void onPause() {
    	RequiredListener.Instance().unregSearchlistActivity();
    	AAM2RequiredListener.Instance().unregSearchlistActivity();
    	VoiceRecognitionTools.getInstance().StopVoiceRcognizer(this);
        super.onPause();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppRadiaoLauncherApp)getApplicationContext()).add(this);
		
        // Resolution codes 0, 2, 3 and 4 pick the 800, 960, 1280 and 1184 layouts; any other code,
        // such as 1, falls back to the default screen and row layouts.
        if(0 == ScreenInfo.SCREEN_RESOULUTION){
            itemId = R.layout.map_search_list_item_800;
            setContentView(R.layout.map_search_list_800);
        }else if(2 == ScreenInfo.SCREEN_RESOULUTION){
            itemId = R.layout.map_search_list_item_960;
            setContentView(R.layout.map_search_list_960);
        }else if(3 == ScreenInfo.SCREEN_RESOULUTION){
            itemId = R.layout.map_search_list_item_1280;
            setContentView(R.layout.map_search_list_1280);
        }else if(4 == ScreenInfo.SCREEN_RESOULUTION){
            itemId = R.layout.map_search_list_item_1184;
            setContentView(R.layout.map_search_list_1184);
        }else{
            itemId = R.layout.map_search_list_item;
            setContentView(R.layout.map_search_list);
        }
		mInstance = this;
		// Captured once; it can be null, so each use below checks it.
		final AndroidStyleMainMapActivity mapInstance = AndroidStyleMainMapActivity.getInstance();

		final EditText editSearch = (EditText) findViewById(R.id.EditTextSearch);
		editSearch
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int action,
							KeyEvent arg2) {
						CommonFunction.debugOutput("SearchMap action:" + action + ",arg2" + arg2);
						if (action == EditorInfo.IME_ACTION_SEARCH) {
							CommonFunction.debugOutput("onEditorAction action search!!!");
							
							// Blank or whitespace-only text starts no search; returning false
							// leaves the editor's default handling in place.
							if(null != mapInstance && !editSearch.getText().toString().trim().isEmpty())
							{
								mapInstance.startSearch(editSearch.getText()
										.toString());
								searchInList = true;
							}

						}
						return false;
					}
				});
		editSearch.addTextChangedListener(new TextWatcher() {
			// Tracks which icon is showing, so visibility changes only when the text moves between
			// empty and non-empty. Typing the first character hides the voice icon and shows the
			// clear icon, and emptying the box swaps them back.
			private boolean VoiceIconEditTextSearchButtonFlag = true;

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s == null)
					return;
				if (s != null && s.toString().equals(new String(""))) {
					if (!VoiceIconEditTextSearchButtonFlag) {
						searchlistActivity.this
								.findViewById(
										R.id.voice_map_search_list_EditTextSearch_image_button_show)
								.setVisibility(View.VISIBLE);
						searchlistActivity.this
								.findViewById(
										R.id.voice_map_search_list_EditTextSearch_image_button_error)
								.setVisibility(View.GONE);
						VoiceIconEditTextSearchButtonFlag = true;
					}
				} else {
					if (VoiceIconEditTextSearchButtonFlag) {
						searchlistActivity.this
								.findViewById(
										R.id.voice_map_search_list_EditTextSearch_image_button_show)
								.setVisibility(View.GONE);
						searchlistActivity.this
								.findViewById(
										R.id.voice_map_search_list_EditTextSearch_image_button_error)
								.setVisibility(View.VISIBLE);
						VoiceIconEditTextSearchButtonFlag = false;
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		mRltAdapter = new MapListAdapter(this, itemId);
		mRltAdapter.listType = 2;
		ListView mResultListView = (ListView) findViewById(R.id.map_search_list_view);
		// Results are read once here; later changes arrive through updateList.
		if(null != mapInstance)
		{
			mresultList = mapInstance.getSearchResult();
		}

		if(null != mresultList){
			mRltAdapter.setResultList(mresultList);
		}
		mResultListView.setAdapter(mRltAdapter);
		mResultListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Object selection = mRltAdapter.getObjectofPos(position);
						// Positions without a result object are ignored.
						if (selection == null) {
							return;
						}

						SearchResultData item = (SearchResultData) selection;

				        double lat = item.getmLatitude();
				        double lng = item.getmLongitude();
				        // Any pin-info screen already open is finished before a new one is
				        // started.
				        if(MapPinInfoActivity.getInstance()!=null){
				        	MapPinInfoActivity.getInstance().finish();
				        }
				        Intent intent = new Intent();
				        intent.setClass(searchlistActivity.this, MapPinInfoActivity.class);
						intent.putExtra("key_PinInfo_show_remBtn", false);
				        // The coordinates pass through GeoPoint's integer microdegrees and back,
				        // which truncates past six decimals: 35.68123456 becomes 35681234 and then
				        // 35.681234.
				        GeoPoint pt = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
				        /* create SearchResultData for transfer */
				        SearchResultData data = new SearchResultData();
						data.setmLatitude((double) pt.getLatitudeE6()/1E6);
						data.setmLongitude((double) pt.getLongitudeE6()/1E6);
						data.setmName(item.getmName());
						data.setmAddress(item.getDisplayAddress());
						Bundle bundle = new Bundle();
				    	bundle.putSerializable("key_PinInfo_ItemData", data);
				    	intent.putExtras(bundle);
				        startActivity(intent);  
					}
				});

		final EditText editTextSearch = (EditText) findViewById(R.id.EditTextSearch);
		// Starts with the voice icon shown, matching the text watcher's initial flag.
		findViewById(
				R.id.voice_map_search_list_EditTextSearch_image_button_show)
				.setVisibility(View.VISIBLE);
		findViewById(
				R.id.voice_map_search_list_EditTextSearch_image_button_show)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A new text listener is registered on each tap. Recognized text replaces
						// the box contents, which also swaps the icons through the watcher, and
						// starts a search when the map activity exists.
						VoiceRecognitionTools.getInstance().RegisterTextListener(
								new VoiceRecognitionTools.TextListener() {
									public void onTextChange(String info) {
										editTextSearch.setText(info);
										if (null != mapInstance) {
											mapInstance.startSearch(editTextSearch.getText()
													.toString());
											searchInList = true;
										}
									}
								});
						VoiceRecognitionTools.getInstance()
								.StartVoiceRecognition();
					}
				});

		findViewById(
				R.id.voice_map_search_list_EditTextSearch_image_button_error)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Emptying the box makes the text watcher bring the voice icon back.
						editTextSearch.setText("");
					}
				});
	}
	
	public static searchlistActivity getInstance() {
		return mInstance;
	}


	public boolean onCreateOptionsMenu(Menu menu) {		
		// Returning false means no options menu is shown for this screen.
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Same hand-off to GateWayConnect as the bookmark screen; the early return skips the
		// registrations below.
		if (!getApplicationContext().getResources()
				.getBoolean(R.bool.isForThirdParty)
		        && !App_Debug_MainMenu.isToLauncherHome()
				&& SDKStateManager.getConnectedMode() == 0
				&& !SDKStateManager.pIsAdvancedAppMode()) {
			Intent intent = new Intent();
			intent.setClass(searchlistActivity.this, GateWayConnect.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}

		// Registered on every resume and undone in onPause.
		RequiredListener.Instance().regSearchlistActivity(searchlistActivity.this);
		AAM2RequiredListener.Instance().regSearchlistActivity(searchlistActivity.this);
		VoiceRecognitionTools.getInstance().InitResource(this);
	}
	
	public void finish() {
		// Cleared before finishing so getInstance stops returning this screen at once.
		mInstance = null;
		super.finish();
	}

	protected void onDestroy() {
		((AppRadiaoLauncherApp)getApplicationContext()).remove(this);
		VoiceRecognitionTools.getInstance().StopVoiceRcognizer(this);
		super.onDestroy();

	}
	
	/**
	 * Pulls the latest results when the map activity exists; otherwise the previous list stays.
	 * The adapter is refreshed either way.
	 */
	public void updateList(){
		AndroidStyleMainMapActivity mainInstance = AndroidStyleMainMapActivity.getInstance();
		if (mainInstance != null) {
			mresultList = mainInstance.getSearchResult();
			}
		if(null != mresultList){
			mRltAdapter.setResultList(mresultList);
		}
		mRltAdapter.notifyDataSetChanged();
	}
	
	public boolean getIsSearchInList()
	{
		return searchInList;
	}
	
	public void setIsSearchInList(boolean search)
	{
		searchInList = search;
	}

	/**
	 * Voice-recognition callbacks are forwarded unchanged to the shared VoiceRecognitionTools
	 * instance.
	 */
	public void onReceiveVRStateInfo(boolean m_bActive) {
		VoiceRecognitionTools.getInstance().onReceiveVRStateInfo(m_bActive);
	}

	public void onReceiveVRReply(int result_code, int option) {
		VoiceRecognitionTools.getInstance().onReceiveVRReply(result_code, option);
	}

	public void onReceiveVRTerminate() {
		VoiceRecognitionTools.getInstance().onReceiveVRTerminate();
	}
}
