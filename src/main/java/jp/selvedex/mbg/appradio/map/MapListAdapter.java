/*
 * Backs a ListView that shows either search results or route steps, one row per entry.
 * setResultList and setRouteList rebuild listItems from scratch and set listType. getView and
 * getObjectofPos then read listType to decide what to show and return. Rows with isValid false are
 * blank placeholders. The constructor casts its context to searchlistActivity, so the adapter must
 * be created from that activity.
 */
package jp.selvedex.mbg.appradio.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvedex.mbg.appradio.map.route.RouteData;
import jp.selvedex.mbg.appradio.map.search.SearchResultData;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class MapListAdapter extends BaseAdapter {
	/**
	 * One row: map holds its values under the key_ constants, and isValid is false for placeholder
	 * rows that carry no data.
	 */
	class ItemData {
		public Map<String, Object> map = new HashMap<String, Object>();
		boolean isValid = false;
		int itype;
		int index;
		
	}

	private LayoutInflater mInflater;
	private List<ItemData> listItems;
	
	private int emptyNum =7;//默认填充7个空item
	
	public static final String key_routeresult = "routeresult";
	public static final String key_searchresult = "searchresult";
	public static final String key_title = "title";
	public static final String key_info = "textInfo";
	public static final String key_btnArrow ="btnarrow";

	public static final int type_route = 1;
	public static final int type_search = 2;
	public static final int type_null = 0;
	public int listType = 0;
	
	/*searchlist activity instance*/
	searchlistActivity mcontext = null;
	
	private int  mItemId;
	
	
	public MapListAdapter(Context context, int id) {
		mInflater = LayoutInflater.from(context);
		listItems = new ArrayList<ItemData>();
		// Throws ClassCastException if the context is any other activity.
		mcontext = (searchlistActivity)context;
		listType = type_null;
		mItemId = id;
	}
	
	
	/**
	 * Returns the SearchResultData or RouteData.Step behind a row. It returns null for
	 * placeholders and while listType is type_null. A position outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public Object getObjectofPos(int position){
		ItemData temp = listItems.get(position);
		if(temp.isValid&&listType == type_search)
			return temp.map.get(key_searchresult);
		else if(temp.isValid&&listType == type_route)
			return temp.map.get(key_routeresult);
		else
			return null;
	}
	/**
	 * 在ListView中显示搜索结果
	 * @param list
	 */
	public void setResultList(ArrayList<SearchResultData> list) {
		/*填充空的item*/
		if (list == null) {
			listItems.removeAll(listItems);
			// A null list leaves only emptyNum blank rows, so the ListView still shows its fixed
			// number of lines.
			listType = type_search;
			fillEmptyList();
			notifyDataSetChanged();
			return;
		}
		
			
		/*添加listdata*/
		
		 /*如果已经有数据，在添加之前先删除*/
		if (listItems.size() > 0) {
			listItems.removeAll(listItems);
		}
		
		int ndatasize = list.size();
		for (int i = 0; i < ndatasize; i++) {
			SearchResultData testdata = list.get(i);

			ItemData sitem = new ItemData();
			// The title slot holds the Integer position, not text; getView shows key_info instead.
			sitem.map.put(key_title, i);
			sitem.map.put(key_info, testdata.getmName());
			sitem.map.put(key_searchresult, testdata);
			sitem.index = i;
			sitem.isValid = true;
			listItems.add(sitem);
		}
		listType = type_search;
		// Unlike setRouteList, a non-null result list is not padded with placeholders.
		notifyDataSetChanged();
	}
	
	/**
	 * Tops the list up to emptyNum rows: with 3 rows present it adds 4, and with 7 or more it adds
	 * none. The placeholder index counts from 0 regardless of the rows before it.
	 */
	private void fillEmptyList(){
		int ifill = emptyNum;
		if(emptyNum > listItems.size()){
			ifill = emptyNum - listItems.size();
		}else {
			ifill = 0;
		}
		for(int i = 0;i < ifill;i++){
			ItemData sitem = new ItemData();
			sitem.itype = listType;
			sitem.index = i;
			sitem.isValid = false;
			listItems.add(sitem);
		}
	}
	
	/**
	 * 在ListView中显示路线规划信息
	 * @param list
	 */
	public void setRouteList(RouteData list) {
		/*填充空的item*/
		if (list == null) {  
			listItems.removeAll(listItems);
			listType = type_route;
			fillEmptyList();
			notifyDataSetChanged();
			return;
		}
		
		/*添加listdata*/
		ArrayList<RouteData.Step> routeSteps = list.getStepsList();
		int ndatasize = routeSteps.size();
	
		listItems.removeAll(listItems);
		for (int i = 0; i < ndatasize; i++) {
			RouteData.Step sTeptwo = routeSteps.get(i);

			ItemData sitem = new ItemData();
			sitem.map.put(key_title, i);
			// Route rows store their instructions, but getView prints text only in search mode, so
			// route rows render with an empty title.
			sitem.map.put(key_info, sTeptwo.getHtml_instructions());
			sitem.map.put(key_routeresult, sTeptwo);
			sitem.index = i;
			sitem.isValid = true;
			listItems.add(sitem);
		}

		listType = type_route;
		fillEmptyList();
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled views are reused as they are. The mItemId layout must contain
			// textViewTitle, or the title lookup below yields null.
			convertView = mInflater.inflate(mItemId, null);
		}



		TextView textviewTitle = (TextView) convertView
				.findViewById(R.id.textViewTitle);
	
		ItemData listobject = listItems.get(position);
		// Title text is shown only for real rows in search mode; other rows are cleared.
		if(listobject.isValid&&listType == type_search){
			textviewTitle.setText((String) listobject.map
					.get(key_info));
		}else {
			textviewTitle.setText("");
		}

		return convertView;
	}

}
