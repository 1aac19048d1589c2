/*
 * Activity base that passes SPP state queries and start/stop requests straight to the static
 * ExtDeviceServiceIF calls. Subclasses use it so they never touch that library themselves. On exit
 * it disconnects from the service before the inherited exit runs.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import jp.selvedex.mbg.pioneerkit.ExtDeviceServiceIF;

//--------------------------------------------------------------------------------
//## ServerBaseActivity #

public class ServerBaseActivity extends ExtBaseActivity {

    //---- フィールド ----
    protected static final String SP_SERVICE = "SPP_SERVICE";

    //---- メソッド ----
    // メニュー選択時イベント
    @Override
    protected void onBtSettingItemClick() {
        super.onBtSettingItemClick();
    }

    // 終了します
    @Override
    protected void exitApl() {
        // Disconnect comes first, so the library link is dropped before the superclass exit steps
        // run.
        ExtDeviceServiceIF.disConnectFromService(this);
        super.exitApl();
    }

    // 下位Activityからのクエリをライブラリにリレーします
    protected int getSppState() {
        return ExtDeviceServiceIF.getSppState();
    }

    protected void stopSpp() {
        ExtDeviceServiceIF.stopSpp();
    }

    protected void startSpp() {
        ExtDeviceServiceIF.startSpp();
    }

    protected String getSppConnectedDevice() {
        return ExtDeviceServiceIF.getSppConnectedDevice();
    }

}

// EOF
