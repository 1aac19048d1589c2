/*
 * Feeds an AdapterView with one row per category string. It inflates a row layout chosen by
 * ScreenInfo.SCREEN_RESOULUTION and writes the string into that row's item TextView. The adapter
 * reads the caller's list directly, so rows show that list's contents at the moment the widget
 * asks for them.
 */
package jp.selvedex.mbg.appradio.recommend;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * @details 类型列表Adapter
 */
public class CategoryListAdapter extends BaseAdapter {
    private List<String> categoryList =new ArrayList<String>();

    /**
     * The constructor stores the caller's list by reference and replaces the empty initial list,
     * so later changes to that list show up in getCount and getView.
     */
    public CategoryListAdapter(List<String> list){
        super();
        categoryList = list;
    }

    @Override
    public int getCount() {
        return categoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return categoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id no longer points to the same category once the list
        // is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        /**
         * Resolution对应布局
         */
        if (view == null) {
            // Only a fresh row picks its layout here; a recycled view keeps the layout it was
            // built with. Codes 0–1 use the 854 layout, 2 the 960, 3–4 the 1280 and 5–6 the 1920,
            // and any other value uses the 2560 layout.
            switch (ScreenInfo.SCREEN_RESOULUTION){
                case 0:
                case 1:
                    view = LayoutInflater.from(AppRadiaoLauncherApp.getAppContext()).inflate(R.layout
                            .compatible_category_list_item854, null);
                    break;
                case 2:

                    view = LayoutInflater.from(AppRadiaoLauncherApp.getAppContext()).inflate(R.layout
                            .compatible_category_list_item960, null);
                    break;
                case 3:
                case 4:
                    view = LayoutInflater.from(AppRadiaoLauncherApp.getAppContext()).inflate(R.layout
                            .compatible_category_list_item1280, null);
                    break;
                case 5:

                case 6:
                    view = LayoutInflater.from(AppRadiaoLauncherApp.getAppContext()).inflate(R.layout
                            .compatible_category_list_item1920, null);
                    break;
                default :
                    view = LayoutInflater.from(AppRadiaoLauncherApp.getAppContext()).inflate(R.layout
                            .compatible_category_list_item2560, null);
            }
        }
            /**
             * 当前类型项
             */
            TextView textView = (TextView) view.findViewById(R.id.item);
            // Set on every call because a recycled row still shows the text of the position it
            // held before.
            textView.setText(categoryList.get(position));

        return view;
    }
}
