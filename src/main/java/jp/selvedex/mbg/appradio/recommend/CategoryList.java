/*
 * Groups the app list by category on every resume and shows the chosen category's apps one page at
 * a time in a grid beside a category list. loadCategories fills three parallel lists (ids, names,
 * apps) that share each index, and showPage is the single path for every change of category or
 * page. onResume has to run loadCategories before showPage, because showPage looks up
 * mCategoryApps by mCategory. isLocal switches orientation, model filtering, the gateway check and
 * the detail screen for the phone-side subclass.
 */
package jp.selvedex.mbg.appradio.recommend;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * Compatible apps for the head unit (landscape, full screen): the categories of the region's apps
 * that the connected model may show, and the chosen category's apps in pages of six; a tapped app
 * becomes the current application and its detail page opens.
 */
public class CategoryList extends BaseActivity {
	/**
	 * Supplies the app list, the region filter and category names, and takes the tapped app before
	 * the detail activity starts.
	 */
	protected ApplicationInfomation appInfo = ApplicationInfomation.access();
	/** Category ids in the order their first app is listed, and their apps in list order. */
	private ArrayList<String> mCategoryIds = new ArrayList<String>();
	/**
	 * Display name at the same index as mCategoryIds. If no name is known, it holds the id's text.
	 */
	private ArrayList<String> mCategoryNames = new ArrayList<String>();
	/**
	 * Apps of the category at the same index, in the order the app list gives them.
	 */
	private ArrayList<List<ImageAndText>> mCategoryApps = new ArrayList<List<ImageAndText>>();
	/**
	 * Index into the three parallel lists. onResume resets it to 0 when a reload leaves fewer
	 * categories.
	 */
	private int mCategory = 0;
	/**
	 * Zero-based page within the chosen category. It is kept across resumes and clamped by
	 * showPage.
	 */
	private int mPage = 0;

	/**
	 * Built over mCategoryNames when the field is initialized, so loadCategories clears and
	 * refills that same list instead of replacing it, and onResume then calls
	 * notifyDataSetChanged.
	 */
	private CategoryListAdapter mCategoryAdapter = new CategoryListAdapter(mCategoryNames);
	private GridView mGridView;
	private TextView mPageText;
	private View mPrevButton;
	private View mNextButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppRadiaoLauncherApp) getApplicationContext()).add(this);
		// The phone-side list runs in portrait with the window's normal flags. The head-unit list
		// is landscape and full screen.
		if (isLocal()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.compatible_category_list);
		setTitle(R.string.STR_01_01_01_ID_01);

		ListView categoryView = (ListView) findViewById(R.id.category_listview);
		categoryView.setAdapter(mCategoryAdapter);
		// Choosing a category always starts at its first page.
		categoryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCategory = position;
				showPage(0);
			}
		});
		mGridView = (GridView) findViewById(R.id.app_gridview);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the grid's current page adapter. It is stored as the current
				// application before the detail activity for this side starts.
				appInfo.setCurrentApplication((ImageAndText) parent.getItemAtPosition(position));
				startActivity(new Intent(CategoryList.this, isLocal() ? ApplicationDetailLocal.class : ApplicationDetail.class));
			}
		});
		mPageText = (TextView) findViewById(R.id.page_text);
		mPrevButton = findViewById(R.id.page_prev);
		mPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prev is enabled only while mPage > 0, and next only while a later page exists,
				// so the buttons keep within the category's pages.
				showPage(mPage - 1);
			}
		});
		mNextButton = findViewById(R.id.page_next);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(mPage + 1);
			}
		});
	}

	/** true for the phone-side list (CategoryListLocal): portrait, no head-unit model, no gateway check. */
	protected boolean isLocal() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the head-unit side, a build not for third parties, with the debug to-launcher-home
		// switch off, connected mode 0 and no advanced app mode, leaves this screen for
		// GateWayConnect. The return skips loading a list that would not be shown.
		if (!isLocal() && !getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)
				&& !App_Debug_MainMenu.isToLauncherHome()
				&& SDKStateManager.getConnectedMode() == 0 && !SDKStateManager.pIsAdvancedAppMode()) {
			Intent intent = new Intent();
			intent.setClass(this, GateWayConnect.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		// The list may have been downloaded since, so it is read again on every resume.
		loadCategories();
		// Example: with 5 categories and mCategory 4, a reload that finds only 3 moves back to the
		// first category, page 0.
		if (mCategory >= mCategoryIds.size()) {
			mCategory = 0;
			mPage = 0;
		}
		mCategoryAdapter.notifyDataSetChanged();
		showPage(mPage);
	}

	/**
	 * Skips apps outside the region, and on the head-unit side also apps whose invalid-model list
	 * holds this device's model id. The rest are grouped by category id in first-seen order, using
	 * a linear indexOf for each app.
	 */
	private void loadCategories() {
		mCategoryIds.clear();
		mCategoryNames.clear();
		mCategoryApps.clear();
		int model = FunctionSupport.pGetDeviceModelID();
		for (ImageAndText app : appInfo.loadAppList()) {
			if (!app.inRegion(appInfo.getRegion()) || (!isLocal() && app.hasModel(model))) {
				continue;
			}
			int index = mCategoryIds.indexOf(app.getCategoryID());
			if (index < 0) {
				String name = appInfo.getCategoryByCategoryId(app.getCategoryID());
				mCategoryIds.add(app.getCategoryID());
				mCategoryNames.add(name != null ? name : String.valueOf(app.getCategoryID()));
				mCategoryApps.add(new ArrayList<ImageAndText>());
				index = mCategoryIds.size() - 1;
			}
			mCategoryApps.get(index).add(app);
		}
	}

	/** Shows the given page of the chosen category; the buttons step only within its pages. */
	private void showPage(int page) {
		// With no categories an empty list is used, so the grid is empty and the page text reads
		// 1/1.
		List<ImageAndText> apps = mCategoryIds.isEmpty() ? new ArrayList<ImageAndText>() : mCategoryApps.get(mCategory);
		// Ceiling division with at least one page. With a page size of 6, 13 apps give (13 + 5) /
		// 6 = 3 pages and 0 apps give max(1, 0) = 1.
		int pages = Math.max(1, (apps.size() + AppAdapter.APP_PAGE_SIZE - 1) / AppAdapter.APP_PAGE_SIZE);
		// A page past the end lands on the last page. Example: page 4 of a category that now has 2
		// pages shows page index 1.
		mPage = Math.min(page, pages - 1);
		// A new adapter is built for each page, given the whole category list and the page index.
		mGridView.setAdapter(new AppAdapter(this, apps, mPage, mGridView));
		// Shown one-based, e.g. "2/3" for page index 1 of 3 pages.
		mPageText.setText((mPage + 1) + "/" + pages);
		mPrevButton.setEnabled(mPage > 0);
		mNextButton.setEnabled(mPage < pages - 1);
	}

	@Override
	protected void onDestroy() {
		((AppRadiaoLauncherApp) getApplicationContext()).remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
}
