package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.AplContentFilter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.Filter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class MainActivity extends BaseActivity {
	private AplContentFilter mContentFilter;
	public static List<Filter.PackageInfoWrap> mApks;
	private LayoutInflater mInflater;
	private ArrayList<CharSequence> appList;
	private ArrayList<CharSequence> destAppList;
	/**
	 * Maps app label to its index in mApks; shared by all instances.
	 */
	private static HashMap appInfoPos = new HashMap();
	private final HashMap appNamePos;
	private static ApplicationInfomation appInfo = ApplicationInfomation.access();
	private static int nNaviType;
	private static int mCurrentScreen;
	public static boolean mIsChangingView = false;
	private String[] appsNames;
	private int mCalenderDate;
	private String mWeekDayString;
	private Bitmap caleaderBitmap;
	private List<ImageView> mIamgeViewList;
	public List<Bitmap> mBitmapList;
	private ScrollLayoutlauncher scrollLayout;
	private boolean isFirstIn;
	private SharedPreferences setting;
	private int mAddFlag;
	private FavouriteAppUtils mFavAppUtils;
	private SharedPreferences.Editor mPublicAppIndexPrefEditor;
	private SharedPreferences mPublicModePref;
	private boolean isPublicModeHasOn;
	private boolean mIsRegionChange;


	/**
	 * Returns null when the label is unknown or mApks is not loaded.
	 */
	public static String getPackageNameByLableName(String appName) {
		ExtScreenHelper.ExtLog_Debug("MainActivity_getPackageNameByLableName_in ");

		String packageName = null;
		Object pos = appInfoPos.get(appName);
		if (pos != null && mApks != null) {
			int i = (Integer) pos;
			packageName = mApks.get(i).packageInfo.packageName;
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_getPackageNameByLableName_out ");

		return packageName;
	}

	/**
	 * Rebuilds the launcher order in appsNames and saves it with AppManager; each step below
	 * reshapes that one list, so their order matters.
	 */
	private void getApps() {
		ExtScreenHelper.ExtLog_Debug("MainActivity_getApps_in ");

		mContentFilter = new AplContentFilter();
		mInflater = LayoutInflater.from(this);
		// Clears the previous list object in place before replacing it, so anything still holding
		// that list sees it emptied.
		if(mApks != null){
			mApks.clear();
		}
		mApks = mContentFilter.getPackageInfos(this);
		appList.clear();
		// These five fixed entries have no appInfoPos entry unless an installed app has the same
		// label, so their package name is looked up as null.
		appList.add("Compatible Apps");
		appList.add("Photos");
		appList.add("Maps");
		appList.add("Contacts");
		appList.add("Calendar");
		String[]tempAppsNames = AppManager.getPackageNames(this);
		setting = getSharedPreferences("setting_infos", 0);
		if (mApks != null) {
			for (int i = 0; i < mApks.size(); i++) {
				PackageInfo packageInfo = mApks.get(i).packageInfo;
				CharSequence appName = this.getPackageManager()
						.getApplicationLabel(packageInfo.applicationInfo);
				appList.add(appName);
				// Labels are keys, so of two apps with the same label the later index wins.
				appInfoPos.put(appName, new Integer(i));
			}
		}

		ArrayList<CharSequence> tempList = new ArrayList<CharSequence>();
		// A null saved order means nothing has been stored yet, so the full list is filtered and
		// sorted from scratch.
		if (tempAppsNames == null) {//It is only run at the first time of starting up!
			for(int i=0; i<appList.size(); i++){
				String appName = appList.get(i).toString();
				// i is stepped back after each removal so the element that shifted into slot i is
				// still checked.
				if(isNeedShow(appName) == false){
					appList.remove(i);
					i--;
				}
			}
			appList = appInfo.sortListByLocalitemSubAppAndCompatible(appList);
			AppManager.savePackageNames(this, appList);
			appsNames = AppManager.getPackageNames(this);
			if(appsNames == null){
				appsNames = new String[]{};
			}
		} else {
			// Keeps the saved order for entries still present and takes them out of appList, so
			// appList is left with only new entries.
			for (int i = 0; i <tempAppsNames.length; i++) {
                ExtScreenHelper.ExtLog_Debug("getApps tempAppsNames aaa:"+ tempAppsNames[i]);
                if(appList.contains(tempAppsNames[i])){
					tempList.add(tempAppsNames[i]);
					appList.remove(appList.indexOf(tempAppsNames[i]));
                }
            }
			// ADDFLAG holds the list length saved at the end of the last run, so it marks where
			// that saved order ends.
			if(mAddFlag == 0) {
				mAddFlag = setting.getInt("ADDFLAG", 0);
			}
			for(int i=0; i<appList.size(); i++){
				String appNameCur = appList.get(i).toString();
				String packageNameCur = null;
				Object curPos = appInfoPos.get(appNameCur);
				if (curPos != null && mApks != null) {
					int j = (Integer) curPos;
					packageNameCur = mApks.get(j).packageInfo.packageName;
				}
				int locationNumCur = appInfo.getAppNum(appNameCur, packageNameCur);
				boolean isInsert = false;
				// Clamped because saved entries may have disappeared since ADDFLAG was written.
				if(mAddFlag > tempList.size())
					mAddFlag = tempList.size();
				// New apps are placed only at or after mAddFlag, so saved positions stay put.
				// Unranked apps (-1) go to the end; a ranked app goes before the first later entry
				// that is unranked or ranked the same or higher. Example: saved [A,B], mAddFlag 2;
				// X rank 3 is appended, then Y rank 1 lands before X, giving [A,B,Y,X].
				for(int j=mAddFlag; j<=tempList.size(); j++){
					if(j == tempList.size()){
						if(isInsert == false){
							isInsert = true;
							tempList.add(appList.get(i));
							break;
						}
					}else if (locationNumCur == -1) {
						if(isInsert == false){
							isInsert = true;
							tempList.add(appList.get(i));
							break;
						}
					}else{
						CharSequence tempd = tempList.get(j);
						String packageNameTemp = null;
						String tempbb = tempd.toString();
						Object temp = appInfoPos.get(tempbb);
						if (temp != null && mApks != null) {
							int k = (Integer) temp;
							packageNameTemp = mApks.get(k).packageInfo.packageName;
						}
						int locationNumTemp = appInfo.getAppNum(tempbb, packageNameTemp);
						if (locationNumTemp == -1) {
							if(isInsert == false){
								isInsert = true;
								tempList.add(j, appList.get(i));
								break;
							}
						}else if(locationNumCur <= locationNumTemp){
							if(isInsert == false){
								isInsert = true;
								tempList.add(j, appList.get(i));
								break;
							}
						}
					}
				}
			}
			// Filtering after the merge also drops saved entries that should no longer show, such
			// as apps that became favourites.
			for(int i=0; i<tempList.size(); i++){
				String appName = tempList.get(i).toString();
				if(isNeedShow(appName) == false){
					tempList.remove(i);
					i--;
				}
			}
			SharedPreferences pref = getSharedPreferences("File.AppSortIsChange", MODE_PRIVATE);
			// Re-sorts only when the user has not reordered and the region changed;
			// mIsRegionChange is cleared so the sort is not repeated.
			if(!(pref.getBoolean("AppSortIsChange", false))
					&& mIsRegionChange) {
				tempList = appInfo.sortListByLocalitemSubAppAndCompatible(tempList);
				mIsRegionChange = false;
			}
			AppManager.savePackageNames(this, tempList);
			appsNames = new String[tempList.size()];
			for(int i=0; i<tempList.size(); i++){
				appsNames[i] = (String) tempList.get(i);
			}
		}
		mFavAppUtils.restoreGhostFavApp();
		ArrayList<String> mGhotestList = mFavAppUtils.getGhostFavAppName();
		ArrayList mTempList = new ArrayList();
		mTempList.clear();
		if(mGhotestList.size()>0) {
			for (int i = 0; i < appsNames.length; i++) {
				if (!mGhotestList.contains(appsNames[i]))
					mTempList.add(appsNames[i]);
			}
			appsNames = new String[mTempList.size()];
			for (int i = 0; i < mTempList.size(); i++) {
				appsNames[i] = (String) mTempList.get(i);
				ExtScreenHelper.ExtLog_Debug("filter out ghost "
						+ "appsNames:" + appsNames[i]);
			}
		}

		mPublicModePref = getSharedPreferences("setting_infos",
				MODE_PRIVATE);
		mPublicAppIndexPrefEditor = mPublicModePref.edit();
		boolean hasPublicModeOn = mPublicModePref.getBoolean(
				"PUBLIC_MODE", false);
		ArrayList<CharSequence> normalList = new ArrayList();
		isPublicModeHasOn = mPublicModePref.getBoolean("public_mode_has_on_for_scroll_key", true);

		//for the situation of public mode has on
		if(hasPublicModeOn){
			normalList.clear();
			if(isPublicModeHasOn){
				isPublicModeHasOn=false;
				mPublicAppIndexPrefEditor.putBoolean("public_mode_has_on_for_scroll_key", isPublicModeHasOn);
				//remove photo, contacts and calendar from the list and store their indexes in the preferences
				//an index of -1 means the application is not in the list
				boolean isHasPhoto=false;
				boolean isHasContacts=false;
				boolean isHasCalendar=false;
 				for (int i = 0; i < appsNames.length; i++) {
					normalList.add(appsNames[i]);

					// The index stored is the position in appsNames before any removal, which is
					// what the restore step expects.
					if (appsNames[i].equals("Photos")) {
						mPublicAppIndexPrefEditor.putInt("Photo_index_for_scroll", i);
 						normalList.remove(appsNames[i]);
						isHasPhoto=true;
					}
					if (appsNames[i].equals("Contacts")) {
						mPublicAppIndexPrefEditor.putInt("Contacts_index_for_scroll",i);
 						normalList.remove(appsNames[i]);
						isHasContacts=true;
					}
					if (appsNames[i].equals("Calendar")) {
						mPublicAppIndexPrefEditor.putInt("Calendar_index_for_scroll", i);
						normalList.remove(appsNames[i]);
						isHasCalendar=true;
					}
				}
					if(!isHasPhoto)
						mPublicAppIndexPrefEditor.putInt("Photo_index_for_scroll", -1);
					if(!isHasContacts)
						mPublicAppIndexPrefEditor.putInt("Contacts_index_for_scroll",-1);
					if(!isHasCalendar)
						mPublicAppIndexPrefEditor.putInt("Calendar_index_for_scroll",-1);

					mPublicAppIndexPrefEditor.commit();
					appsNames = new String[normalList.size()];
					for (int i = 0; i < normalList.size(); i++) {
						appsNames[i] = (String) normalList.get(i);
					}
					AppManager.savePackageNames(this, normalList);
				}else{
				for (int i = 0; i < appsNames.length; i++) {
					normalList.add(appsNames[i]);
					if (appsNames[i].equals("Photos")) {
 						normalList.remove(appsNames[i]);
 					}
					if (appsNames[i].equals("Contacts")) {
						normalList.remove(appsNames[i]);
					}
					if (appsNames[i].equals("Calendar")) {
						normalList.remove(appsNames[i]);
					}
				}

				appsNames = new String[normalList.size()];
				for (int i = 0; i < normalList.size(); i++) {
					appsNames[i] = (String) normalList.get(i);
				}
			}
		}else if(!isPublicModeHasOn){
			isPublicModeHasOn=true;
			mPublicAppIndexPrefEditor.putBoolean("public_mode_has_on_for_scroll_key", isPublicModeHasOn);
			//get the stored indexes of photo, contacts and calendar
			int indexPhoto=mPublicModePref.getInt("Photo_index_for_scroll",-1);
			int indexContacts=mPublicModePref.getInt("Contacts_index_for_scroll",-1);
			int indexCalemdar=mPublicModePref.getInt("Calendar_index_for_scroll",-1);

			destAppList.clear();

			for (int i = 0; i < appsNames.length; i++) {
 				destAppList.add(appsNames[i]);
			}

			//sort the indexes ascending and restore the items in that order;
			//an index of -1 is ignored
			int []appsInexList={indexPhoto,indexContacts,indexCalemdar};

			// Three compare-and-swaps put the three indexes in ascending order; -1 values sort
			// first and are skipped below.
			int tempMin=0;
			if(appsInexList[0]>appsInexList[1]){
				tempMin=appsInexList[0];
				appsInexList[0]=appsInexList[1];
 				appsInexList[1]=tempMin;
			}
			if(appsInexList[0]>appsInexList[2]){
				tempMin=appsInexList[0];
				appsInexList[0]=appsInexList[2];
 				appsInexList[2]=tempMin;
			}
			if(appsInexList[1]>appsInexList[2]){
				tempMin=appsInexList[1];
				appsInexList[1]=appsInexList[2];
 				appsInexList[2]=tempMin;
			}

			for (int i = 0; i < appsInexList.length; i++) {

				if(appsInexList[i]!=-1){//ignore the item of -1

					if(appsInexList[i]==indexPhoto){

						restorePhotoIndex(indexPhoto);

					}else if(appsInexList[i]==indexContacts){

						restoreContactIndex(indexContacts);

					}else if(appsInexList[i]==indexCalemdar){

						restoreCalendarIndex(indexCalemdar);

					}

				}
			}
			mPublicAppIndexPrefEditor.commit();

			appsNames = new String[destAppList.size()];
			for (int i = 0; i < destAppList.size(); i++) {
				appsNames[i] = (String) destAppList.get(i);
 			}
			AppManager.savePackageNames(this, destAppList);//refresh the mainList
		}

		// Entries returned by getTrashFavAppName go to the front, ahead of the current order, with
		// duplicates skipped. The trash list is cleared so this happens once.
		ArrayList favappNameList = mFavAppUtils.getTrashFavAppName();
		mTempList.clear();
		if(favappNameList.size()>0){
			for (int i = 0; i < favappNameList.size(); i++) {
				mTempList.add(favappNameList.get(i));
			}
			for (int i = 0; i < appsNames.length; i++) {
				if(!mTempList.contains(appsNames[i]))
					mTempList.add(appsNames[i]);
			}
			appsNames = new String[mTempList.size()];
			for (int i = 0; i < mTempList.size(); i++) {
				appsNames[i] = (String) mTempList.get(i);}
			//refresh the mainList
			AppManager.savePackageNames(this, mTempList);
			mFavAppUtils.clearTrashFavAppName();
		}

		// The list is capped at 100 entries; anything past that is dropped from the saved order
		// too.
		if(appsNames.length>100){
			ArrayList<CharSequence>normalList1 = new ArrayList();
			for (int i = 0; i < 100; i++) {
				normalList1.add(appsNames[i]);
			}
			appsNames = new String[100];
			for (int i = 0; i < 100; i++) {
				appsNames[i] = normalList1.get(i).toString();
			}
			//refresh the mainList
			AppManager.savePackageNames(this, normalList1);
		}

		for (int i = 0; i < appsNames.length; i++) {
			appNamePos.put(appsNames[i], new Integer(i));
 			ExtScreenHelper.ExtLog_Debug("end appsNames :"+ appsNames.length
					+ ",appsNames:" + appsNames[i]);
		}

		// Stored so the next run inserts new apps after everything kept here.
		mAddFlag = appsNames.length;
		setting.edit().putInt("ADDFLAG", mAddFlag).apply();

		// Favourites that fail the check are deleted from the favourite store.
		ArrayList<String> favAppNameList = mFavAppUtils.getFavouriteNameList();
		for (int i = 0; i < favAppNameList.size(); i++) {
			String appName = favAppNameList.get(i);
 			boolean isNeedShowNewForFavourite = isNeedShowNoConsiderFavourite(appName);
			ExtScreenHelper.ExtLog_Debug("favorate handle before appName:"
					+ appName);
			if(!isNeedShowNewForFavourite){
				mFavAppUtils.deleteFavouriteItem(appName);
				ExtScreenHelper.ExtLog_Debug("favorate handle end delete appName:"
						+ appName);
			}
		}
 		ExtScreenHelper.ExtLog_Debug("MainActivity_getApps_out ");

	}

	public boolean checkATOKList(String string, String pack) {
		ExtScreenHelper.ExtLog_Debug("MainActivity_checkATOKList_in ");

		// If the package is not installed, this default keeps the result false.
		String strInfo = "1.3.0";
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(pack, 0);
			strInfo = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Versions are compared as strings, character by character. True needs a version of at
		// least "1.4.0" and pack contained in string.
		if (strInfo.compareTo("1.4.0") < 0) {
			return false;
		}
		if (string.contains(pack)) {
			return true;
		}
		ExtScreenHelper.ExtLog_Debug("MainActivity_checkATOKList_out ");

		return false;
	}

	private void setCalendarIcon(){
		ExtScreenHelper.ExtLog_Debug("MainActivity_setCalendarIcon_in ");

		View view;
		// Any resolution value outside 0 to 6 uses the 2560 layout.
		switch (ScreenInfo.SCREEN_RESOULUTION){
			case 0: {
				view = mInflater.inflate(R.layout.calendaricon800, null);
				break;}
			case 1: {
				view = mInflater.inflate(R.layout.calendaricon, null);
				break;}
			case 2: {
				view = mInflater.inflate(R.layout.calendaricon960, null);
				break;}
			case 3: {
				view = mInflater.inflate(R.layout.calendaricon1280, null);
				break;}
			case 4: {
				view = mInflater.inflate(R.layout.calendaricon1184, null);
				break;}
			case 5: {
				view = mInflater.inflate(R.layout.calendaricon1920, null);
				break;}
			case 6: {
				view = mInflater.inflate(R.layout.calendaricon1794, null);
				break;}
			default: {
					view = mInflater.inflate(R.layout.calendaricon2560, null);
				break;}
		}

		TextView calenderDate = (TextView) view.findViewById(R.id.calendar_Day);
		TextView weekText = (TextView) view.findViewById(R.id.calendar_WeekDay);
		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.calendar_bg);

		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		if(calenderDate != null){
			mCalenderDate = calendar.get(Calendar.DAY_OF_MONTH);
			calenderDate.setText(String.valueOf(mCalenderDate));

		}
		calendar.setTime(date);
		mWeekDayString = DateUtils.formatDateRange(this, calendar.getTimeInMillis(),
				calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY);
		if(weekText != null){
			// The weekday is cut to its first three characters.
			if(mWeekDayString.length() > 3){
				weekText.setText(mWeekDayString.substring(0, 3));
			}else{
				weekText.setText(mWeekDayString);
			}
			}
 		layout.setBackgroundResource(R.drawable.calender);
		view.setDrawingCacheEnabled(true);
		// Measuring with UNSPECIFIED gives the view its natural size, and the layout call must
		// come before buildDrawingCache or the cache has no size.
		view.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		caleaderBitmap = view.getDrawingCache();
		ExtScreenHelper.ExtLog_Debug("MainActivity_setCalendarIcon_out ");

	}

	private void initUI() {
		ExtScreenHelper.ExtLog_Debug("MainActivity_initUI_in ");

		// Bitmaps from the previous build are recycled before the list is emptied so they are
		// released.
		for(int i= 0; i<mBitmapList.size(); i++){
			if(mBitmapList.get(i) != null && !mBitmapList.get(i).isRecycled()){
				mBitmapList.get(i).recycle();
			}
		}
		mBitmapList.clear();
 		AnimationSet inAnimationSet = new AnimationSet(false);
		int nTotal = appsNames.length;
		scrollLayout.removeAllViews();
		scrollLayout.clearListView();

		for(int i=0; i<mIamgeViewList.size(); i++){
			mIamgeViewList.get(i).setBackgroundDrawable(null);
		}
		mIamgeViewList.clear();

		scrollLayout.setScreenStatus(mBigView);
		AddViewToScroller();
		int pageSize = 0;
		// Page count rounds up: 3 icons per page in big view, 5 otherwise. Example: 7 apps give 3
		// pages big, 2 small.
		if(mBigView){
			if (nTotal % 3 == 0){
				pageSize = nTotal / 3;
			}else{
				pageSize = nTotal / 3 + 1;
			}
		}else{
			if (nTotal % 5 == 0){
				pageSize = nTotal / 5;
			}else{
				pageSize = nTotal / 5 + 1;
			}
		}
		scrollLayout.setTotalScreen(pageSize);
		if(mIsChangingView) {
			mCurrentScreen = 0;
		}
		scrollLayout.setToScreen(mCurrentScreen);

		Animation animationSet;
		if(mBigView){
			animationSet = AnimationUtils.loadAnimation(this, R.anim.bigiconanimation);
		}else{
			animationSet = AnimationUtils.loadAnimation(this, R.anim.smalliconanimation);
		}
		if(mIsChangingView) {
			mCurrentScreen = 0;
		}
		scrollLayout.setToScreen(mCurrentScreen);

		// mIsChangingView is cleared right away on the first build and otherwise only when the
		// animation ends.
		if (isFirstIn) {//on the first run just invalidate the view, without animation
			isFirstIn = false;
			scrollLayout.invalidate();
			mIsChangingView = false;
		} else {
			scrollLayout.clearAnimation();
			scrollLayout.setAnimation(animationSet);
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override   
				public void onAnimationStart(Animation animation) {
				}

				@Override   
				public void onAnimationRepeat(Animation animation) {
				}

				@Override   
				public void onAnimationEnd(Animation animation) {
					scrollLayout.invalidate();
					mIsChangingView = false;
				}
			});
		}

		onScreenChange(mCurrentScreen, pageSize);
		ExtScreenHelper.ExtLog_Debug("MainActivity_initUI_out ");

	}

	/**
	 * Favourites are never shown in the main list. With the debug option on, the five fixed
	 * entries skip the appInfo check.
	 */
	public boolean isNeedShow(String appName) {
		String packageName = null;
		Object temp = appInfoPos.get(appName);
		if (temp != null){
			int i = (Integer) temp;
			packageName = mApks.get(i).packageInfo.packageName;
		}
		ExtScreenHelper.ExtLog_Debug("isNeedShow AppName:" + appName+",packageName:"+packageName);

		boolean resultNeedShow = appInfo.isNeedShow(appName,
				packageName, nNaviType);
		ExtScreenHelper.ExtLog_Debug("isNeedShow step 1 AppName:" + appName+",packageName:"+packageName+",isNeedShow:"+resultNeedShow);

		if(App_Debug_MainMenu.isShowBasicAppsAllTime()
				&& (appName.equals("Maps") || appName.equals("Compatible Apps") ||
					appName.equals("Photos") || appName.equals("Contacts") || appName.equals("Calendar"))){
			return !mFavAppUtils.isFavouriteApp(appName);
		}
		boolean result = (resultNeedShow && !mFavAppUtils.isFavouriteApp(appName));
		ExtScreenHelper.ExtLog_Debug("isNeedShow step 2 AppName:" + appName + ",packageName:" + packageName + ",isNeedShow:" + result);
		return result;
	}

}
