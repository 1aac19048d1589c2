/*
 * Shows the current route as rows, all read from the first entry of MapRouteDirection.mRoadList:
 * an overview row, the start, one row per step, and the goal. Tapping a row drives the main map
 * activity through its static getInstance(). Depending on the row, that activity centres on the
 * start or goal, shows the overview, or guides from a step, and is then brought to the front. Row
 * layouts are chosen once in onCreate from the screen resolution setting. RouteListAdapter picks
 * an icon row or a numbered step row for each position.
 */
package jp.selvedex.mbg.appradio.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.map.route.MapRouteDirection;
import jp.selvedex.mbg.appradio.map.route.RouteData;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class MapRouteListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView regionListView;
	private RouteListAdapter adapter;
	/**
	 * Layout resources for icon rows and step rows, chosen in onCreate and inflated by the
	 * adapter.
	 */
	private int iconItemId;
	private int infoItemId;
	
	/**
	 * Set at the end of onCreate and cleared in finish(), so getInstance() returns null before
	 * creation and after finishing.
	 */
	private static MapRouteListActivity mInstance;
	
	public static MapRouteListActivity getInstance(){
		return mInstance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// SCREEN_RESOULUTION values 0, 2, 3 and 4 each pick their own layout pair; any other
		// value, 1 included, uses the default pair.
		if(ScreenInfo.SCREEN_RESOULUTION == 0)
		{
			iconItemId = R.layout.map_route_list_icon_item_800;
			infoItemId = R.layout.map_route_list_info_item_800;
		}
		else if(2 == ScreenInfo.SCREEN_RESOULUTION)
		{
			iconItemId = R.layout.map_route_list_icon_item_960;
			infoItemId = R.layout.map_route_list_info_item_960;
		}
		else if(3 == ScreenInfo.SCREEN_RESOULUTION)
		{
			iconItemId = R.layout.map_route_list_icon_item_1280;
			infoItemId = R.layout.map_route_list_info_item_1280;
		}
		else if(4 == ScreenInfo.SCREEN_RESOULUTION)
		{
			iconItemId = R.layout.map_route_list_icon_item_1184;
			infoItemId = R.layout.map_route_list_info_item_1184;
		}
		else 
		{
			iconItemId = R.layout.map_route_list_icon_item;
			infoItemId = R.layout.map_route_list_info_item;
		}
		
		setContentView(R.layout.map_route_list);
		setTitle(R.string.STR_01_03_06_ID_01);
		
		regionListView = (ListView)findViewById(R.id.map_route_list_view);
		
		getDate();
		
		adapter = new RouteListAdapter(this);
		regionListView.setAdapter(adapter);
		
		regionListView.setOnItemClickListener(this);
		mInstance = this;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// With n steps the rows are: 0 overview, 1 start, 2 to n+1 steps, n+2 goal, so
		// roadListSize-1 is the goal row. For example, 5 steps give 8 rows with the goal at 7.
		// mRoadList must hold at least one road.
		int roadListSize = MapRouteDirection.mRoadList.get(0).getStepsList().size() + 3;	
		
		if (position == 1) {
			// Degrees are scaled by 1e6 into GeoPoint's integer microdegrees and truncated toward
			// zero, so 35.6812345 becomes 35681234.
			GeoPoint gp = new GeoPoint((int)(MapRouteDirection.mRoadList.get(0).getStart_locatin().getmLatitude()*1e6), (int)(MapRouteDirection.mRoadList.get(0).getStart_locatin().getmLongitude()*1e6));
			AndroidStyleMainMapActivity.getInstance().mapControl.animateTo(gp);
			AndroidStyleMainMapActivity.getInstance().mapControl.setZoom(17);
			
			AndroidStyleMainMapActivity.getInstance().setZoomControlEnabled();
			
			AndroidStyleMainMapActivity.getInstance().showRouteInfo(true);
			
			AndroidStyleMainMapActivity.getInstance().showRouteView(false, false);
			AndroidStyleMainMapActivity.getInstance().showRouteOverview(false);
			
			String str = MapRouteDirection.mRoadList.get(0).getStart_address();
			AndroidStyleMainMapActivity.getInstance().setGuideString(str);
				
			AndroidStyleMainMapActivity.getInstance().bGuidence = true;
			// Guidance indices follow position-2: the start is -1, steps are 0 to n-1, and the
			// goal is n.
			AndroidStyleMainMapActivity.getInstance().mGuidenceIndex = -1;
			AndroidStyleMainMapActivity.getInstance().guideToNode(-1);
		
		} else if (position == roadListSize-1) {
			GeoPoint gp = new GeoPoint((int)(MapRouteDirection.mRoadList.get(0).getEnd_location().getmLatitude()*1e6), (int)(MapRouteDirection.mRoadList.get(0).getEnd_location().getmLongitude()*1e6));
			AndroidStyleMainMapActivity.getInstance().mapControl.animateTo(gp);
			AndroidStyleMainMapActivity.getInstance().mapControl.setZoom(17);
			
			AndroidStyleMainMapActivity.getInstance().setZoomControlEnabled();
			
			AndroidStyleMainMapActivity.getInstance().showRouteInfo(true);
			AndroidStyleMainMapActivity.getInstance().showRouteOverview(false);
			
			String str = MapRouteDirection.mRoadList.get(0).getEnd_address();
			AndroidStyleMainMapActivity.getInstance().setGuideString(str);
			
			AndroidStyleMainMapActivity.getInstance().bGuidence = true;
			AndroidStyleMainMapActivity.getInstance().mGuidenceIndex = MapRouteDirection.mRoadList.get(0).getStepsList().size();
			AndroidStyleMainMapActivity.getInstance().guideToNode(MapRouteDirection.mRoadList.get(0).getStepsList().size());
		
		} else if ( position == 0 ) {
			AndroidStyleMainMapActivity.getInstance().showRouteInfo(false);
			AndroidStyleMainMapActivity.getInstance().showRouteOverview(true);
			
		
		} else {
			// Guidance goes on from the chosen step, as for the start and goal rows.
			AndroidStyleMainMapActivity.getInstance().bGuidence = true;
			AndroidStyleMainMapActivity.getInstance().mGuidenceIndex = position - 2;
			AndroidStyleMainMapActivity.getInstance().showRouteInfo(true);
			AndroidStyleMainMapActivity.getInstance().showRouteOverview(false);
			AndroidStyleMainMapActivity.getInstance().guideToNode(position - 2);
		}

		AndroidStyleMainMapActivity.getInstance().showRouteView(false, false);
		
		Intent intent = new Intent();
		intent.setClass(this, AndroidStyleMainMapActivity.class);
		// REORDER_TO_FRONT brings an existing map activity forward instead of stacking a new one,
		// so getInstance() still points at the instance just updated.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		
		AndroidStyleMainMapActivity.getInstance().changeMapMode(262144);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// These checks run only when isForThirdParty is false, and they are skipped while
		// App_Debug_MainMenu.isToLauncherHome() is true.
		if(getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) == false){
			if (App_Debug_MainMenu.isToLauncherHome()) {
				return;
			}
			
			// Not connected: go back to the connection screen
			if ( SDKStateManager.getConnectedMode() == 0 && !SDKStateManager.pIsAdvancedAppMode() ) {	
				Intent intent = new Intent();
				intent.setClass(this, GateWayConnect.class);
				// CLEAR_TOP drops activities above an existing connection screen, and finish()
				// removes this list as well.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return;
			}
		}
	}
	
	@Override
	public void finish() {
		// The static reference is cleared first, so getInstance() never hands out an activity that
		// is finishing.
		mInstance = null;
		super.finish();
	}
	
	class RouteListAdapter extends BaseAdapter {
		final int TYPE_ICON = 0;
	    final int TYPE_STEP = 1;
	     
		private Context mContext;
		
		public RouteListAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public int getCount() {
			// Three fixed rows plus one per step, read from the first road on each call.
			int count = MapRouteDirection.mRoadList.get(0).getStepsList().size();
			return count+3;
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Two view types with getViewTypeCount() of 2 make ListView recycle views only within
			// a type, so the getTag() casts below match the holder made for that type.
			int type = getItemViewType(position);
			
			viewItem0 holder0 = null;
			viewItem1 holder1 = null;

			if (convertView == null) {
				
				switch(type){
				case TYPE_ICON:
					// With a null root the inflater ignores the XML root's layout params; step
					// rows pass parent with false so theirs apply.
					convertView = LayoutInflater.from(mContext).inflate(iconItemId, null);
					holder0 = new viewItem0();
					holder0.routeIcon = (ImageView)convertView.findViewById(R.id.icon);
					holder0.textRoute = (TextView)convertView.findViewById(R.id.routeInfo);
					convertView.setTag(holder0);
					break;
				case TYPE_STEP:
					convertView = LayoutInflater.from(mContext).inflate(infoItemId, parent, false);
					RelativeLayout relativeLayout = (RelativeLayout)convertView.findViewById(R.id.relativeLayout1);
					holder1 = new viewItem1();
					holder1.routeNum = (TextView)convertView.findViewById(R.id.number);
					holder1.textRoute = (TextView)relativeLayout.findViewById(R.id.textViewRouteInfo);
					holder1.textDistance = (TextView)relativeLayout.findViewById(R.id.textViewDistance);
					convertView.setTag(holder1);
					break;
				}
			} else {
				
				switch(type){
				case TYPE_ICON:
					holder0 = (viewItem0) convertView.getTag();
					break;
				case TYPE_STEP:
					holder1 = (viewItem1) convertView.getTag();
					break;
				}
			}

			switch(type){
			case TYPE_ICON:
				if(position == 0){
					holder0.routeIcon.setImageResource(R.drawable.icon_route_overview);
					holder0.textRoute.setText(Html.fromHtml(MapRouteDirection.getOverview()));
				}else if(position == 1){
					holder0.routeIcon.setImageResource(R.drawable.place_mark_start);
					holder0.textRoute.setText(Html.fromHtml(MapRouteDirection.mRoadList.get(0).getStart_address()));
				}else{
					holder0.routeIcon.setImageResource(R.drawable.place_mark_goal);
					holder0.textRoute.setText(Html.fromHtml(MapRouteDirection.mRoadList.get(0).getEnd_address()));
				}
				break;
				
			case TYPE_STEP:
				ArrayList<RouteData.Step> stepList = MapRouteDirection.mRoadList.get(0).getStepsList();
				// Step rows start at position 2, so step j is position-2 and its number is
				// position-1; position 2 shows step 0 as number 1.
				int j = position - 2;
				
				// Only the first line of the converted plain text is shown; anything after the
				// first newline is dropped.
				String html = Html.fromHtml(stepList.get(j).getHtml_instructions()).toString();
				final String str3 = "\n";
				int convertposi = html.indexOf(str3);
				if (convertposi != -1) {
					html = html.substring(0, convertposi);
				}
				
				String num = new String();
				num += (position-1);
				
				holder1.routeNum.setText(num);
				holder1.textRoute.setText(html);
				holder1.textDistance.setText(MapRouteDirection.mRoadList.get(0).getStepsList().get(position - 2).getDisText());
				break;
			}

			return convertView;
		}
		
		@Override
	    public int getItemViewType(int position) {
	        // Positions 0, 1 and the last are icon rows. With no steps the count is 3, so position
	        // 2 is the goal icon row.
	        return (position > 1 && position != getCount() -1 ) ? TYPE_STEP : TYPE_ICON;
	    }

	    @Override
		public int getViewTypeCount() {
	        return 2;
	    }
		
		/**
		 * Holders are stored in the row's tag, so findViewById runs only when a row is first
		 * inflated.
		 */
		class viewItem0{
			ImageView routeIcon;
			TextView textRoute;
		}
		
		class viewItem1{
			TextView routeNum;
			TextView  textRoute;
			TextView  textDistance;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}	
	
	private void getDate() {
	}
	
	@Override
	protected void onDestroy() {
		((AppRadiaoLauncherApp)getApplicationContext()).remove(this);
		super.onDestroy();      
	}
}
