/*
 * Feeds one page of a grid of app icons. The constructor copies the slice of the full list that
 * belongs to the given page, and getView binds each grid slot to its icon. Icons come from the
 * shared loader held by ApplicationInfomation. A cached drawable is shown at once; otherwise the
 * default image stays until the loader's callback delivers an image for the same row.
 */
package jp.selvedex.mbg.appradio.recommend;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/******************************************************************************//**
 * @class : AppAdapter
 * @brief : App Adapter manager class
 * 
 *******************************************************************************/
public class AppAdapter extends BaseAdapter {

    /**
     * Items per page; the page offset in the constructor is page times this.
     */
    public static final int APP_PAGE_SIZE = 6;

    private Context mContext;
    /**
     * Holds only this page's slice, so positions run from 0 to at most APP_PAGE_SIZE - 1, not
     * indexes into the full list.
     */
    private List<ImageAndText> mList;

    /**
     * View holder kept in the row view's tag, so recycled rows skip findViewById.
     */
    class AppItem {
        ImageView mAppIcon;
    }

    /**************************************************************************//**
     * @brief : AppAdapter Constractor
     * 
     *****************************************************************************/
    public AppAdapter(Context c, List<ImageAndText> l,int page,GridView gridView) {

        mContext = c;
        mList = new ArrayList<ImageAndText>();
        // Example: page 2 of a 14-item list gives offset 12. The loop copies items 12 and 13, so
        // getCount returns 2. A page past the end gives an empty list.
        int offset = page * APP_PAGE_SIZE;

        // Both bounds are needed: the first stops at the end of a short final page, the second at
        // the page limit.
        for ( int i = offset; i < l.size() && i < (offset + APP_PAGE_SIZE); ++i) {
            mList.add(l.get(i));
        }
    }

    /**************************************************************************//**
     * @brief : getCount
     * 
     *****************************************************************************/
    public int getCount() {

        return mList.size();
    }

    /**************************************************************************//**
     * @brief : getItem
     * 
     *****************************************************************************/
    public Object getItem(int position) {

        return mList.get(position);
    }

    /**************************************************************************//**
     * @brief : getItemId
     * 
     *****************************************************************************/
    public long getItemId(int position) {

        // The id is just the position within this page's slice.
        return position;
    }

    /**************************************************************************//**
     * @brief : getView
     * 
     *****************************************************************************/
    public View getView(int position, View convertView, ViewGroup parent) {

        ExtScreenHelper.ExtLog_Debug("AppAdapter_getView_in ");
        AppItem mItem;

        // A null convertView means no row to recycle, so a new one is inflated and its holder
        // attached. Otherwise the holder from the earlier inflate is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.app_item, null);

            // UI set
            mItem = new AppItem();
            mItem.mAppIcon = (ImageView) convertView.findViewById(R.id.app_image);

            convertView.setTag(mItem);
        } else {

            mItem = (AppItem) convertView.getTag();
        }

        // The icon: the loaded one, else the default until the download calls back for this row.
        final ImageView icon = mItem.mAppIcon;
        final ImageAndText app = mList.get(position);
        // The tag marks which item this ImageView shows now. The callback compares it by
        // reference, so a late download for a row that has since been recycled is dropped.
        icon.setTag(app);
        ApplicationInfomation appInfo = ApplicationInfomation.access();
        Drawable cached = appInfo.asyncImageLoader.loadDrawable(false, position, mContext, appInfo.getPath() + app.getImageUrl(),
                new AsyncImageLoader.ImageCallback() {
            public void imageLoaded(Drawable imageDrawable, String imageUrl, int pos) {
                // A null drawable leaves whatever image is already set, normally the default set
                // below.
                if (imageDrawable != null && icon.getTag() == app) {
                    icon.setImageDrawable(imageDrawable);
                }
            }
        });
        // The default image is set on every call so a recycled row never keeps the previous item's
        // icon while loading.
        icon.setImageDrawable(cached != null ? cached : mContext.getResources().getDrawable(R.drawable.default_image));

        ExtScreenHelper.ExtLog_Debug("AppAdapter_getView_out ");
        return convertView;
    }
}
