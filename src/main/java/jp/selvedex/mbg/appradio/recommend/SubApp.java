/*
 * Holds an app's name, a second name with a JP suffix and a comma-separated string of model codes.
 * It keeps both the raw string and its split entries so callers can test whether a model appears
 * in it. setLauncherInvalidModel fills the list that both hasModel overloads search, and clone
 * pushes these values into another instance.
 */
package jp.selvedex.mbg.appradio.recommend;

import java.util.ArrayList;
import java.util.List;

public class SubApp {
	
	private String appName = null;
	private String appNameJP = null;
	private String launcherInvalidModel = null;
	/**
	 * Split entries of launcherInvalidModel, rebuilt only by setLauncherInvalidModel; it is
	 * package-private.
	 */
	List<String> launcherInvalidModelList = new ArrayList<String>();

	
	/**
	 * @details  setAppName
	 * */
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	/**
	 * @details  setAppNameJP
	 * */
	public void setAppNameJP(String appNameJP) {
		this.appNameJP = appNameJP;
	}
	
	/**
	 * @details  getAppName
	 * */
	public String getAppName() {
		return appName;
	}
	
	/**
	 * @details  getAppNameJP
	 * */
	public String getAppNameJP() {
		return appNameJP;
	}
	
	/**
	 * @details  setLauncherInvalidModel
	 * */
	public void setLauncherInvalidModel( String model){
		// A null string returns early and leaves both the previous list and the raw string
		// unchanged.
		if(model == null){
			return;
		}
		launcherInvalidModelList.clear();
		String mTempString = ApplicationInfomation.removeSpaces(model);		//去掉空格
		// For example, "0x01,0x0A" yields the two entries "0x01" and "0x0A".
		String[] modelArray = mTempString.split(",");						//按逗号分割
		for(int idx = 0;idx < modelArray.length;idx++) {
			String mPackageName =  modelArray[idx];
			launcherInvalidModelList.add(mPackageName);
		}
		
		launcherInvalidModel = model;
	}
	
	/**
	 * @details  getLauncherInvalidModel
	 * */
	public String getLauncherInvalidModel() {
		return launcherInvalidModel;
	}
	
	/**
	 * @details  String model
	 * */
	public  boolean hasModel( String model ){
		
		boolean mIsDismiss = false;
		for(int idx = 0;idx < launcherInvalidModelList.size();idx++){					//查找List中是否已存在
			String mTemp = launcherInvalidModelList.get(idx);	
			// Exact, case-sensitive comparison, so a null model never matches.
			if(mTemp.equals(model)){
				mIsDismiss = true;
				break;
			}
		}
		
		return mIsDismiss;
	}
	
	/**
	 * @details  int model
	 * */
	public  boolean hasModel( int model ){
		
		boolean mIsDismiss = false;
		for(int idx = 0;idx < launcherInvalidModelList.size();idx++){					//查找List中是否已存在
			String mTemp = launcherInvalidModelList.get(idx);	
			int mModelId = 0;
			// Skips the first two characters and reads the rest as hex, so "0x1A" gives 26. An
			// entry shorter than two characters throws an index exception, and one with no valid
			// hex after them throws NumberFormatException.
			mModelId = Integer.parseInt(mTemp.subSequence(2, mTemp.length()).toString(), 16);
			if(mModelId == model){
				mIsDismiss = true;
				break;
			}
		}
		
		return mIsDismiss;
	}
		//clone object
	public void clone( SubApp oldDmcTab){
		// Copies from this object into the argument. Because the setter ignores a null model
		// string, the target keeps its own model list in that case.
		oldDmcTab.setAppName(this.getAppName());
		oldDmcTab.setAppNameJP(this.getAppNameJP());
		oldDmcTab.setLauncherInvalidModel(this.getLauncherInvalidModel());
	}
}
