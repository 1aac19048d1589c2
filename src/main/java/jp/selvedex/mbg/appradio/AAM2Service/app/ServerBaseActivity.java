/*
 * Adds thin wrappers over the static AAM2DeviceServiceIF calls that read and control SPP state.
 */
package jp.selvedex.mbg.appradio.AAM2Service.app;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2DeviceServiceIF;

/**
 * SPP Serviceに接続するためのクラスです。
 */
public class ServerBaseActivity extends ExtBaseActivity{
	
	protected static final String SP_SERVICE ="SPP_SERVICE";
	
	@Override
	protected void onBtSettingItemClick() {
		super.onBtSettingItemClick();
	}

	@Override
	protected void exitApl() {
		// Disconnects from the device service before the base exitApl ends the process, since
		// nothing runs after that.
		AAM2DeviceServiceIF.disConnectFromService(this);
		super.exitApl();
	}
	
	protected int getSppState(){
		return AAM2DeviceServiceIF.getSppState();
	}

	protected void stopSpp(){
		AAM2DeviceServiceIF.stopSpp();
	}
	
	protected void startSpp(){
		AAM2DeviceServiceIF.startSpp();
	}
	
	protected String getSppConnectedDevice(){
		return AAM2DeviceServiceIF.getSppConnectedDevice();
	}
}
