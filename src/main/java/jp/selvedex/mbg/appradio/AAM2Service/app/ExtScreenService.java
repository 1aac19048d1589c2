/*
 * Bound service that hands out an IIRemoteServiceWrapper binder and runs AOA communication.
 * onCreate builds the binder if none exists and, on the first creation in the process, reads the
 * third-party flag, measures the window and starts the front-app monitor and the serializing
 * thread. Every bind, rebind and start path then calls setupAOAService. onDestroy stops the AOA
 * communication, the binder callbacks, the monitor and the thread, clears the binder and calls
 * exitApl. mService, mbFirstCreated, mFrontAplMonitor and mSerializeThread come from
 * ExtBaseService.
 */
package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import jp.selvedex.ce.aam2.AAM2Kit.common.ExtScreenHelper;
import jp.selvedex.mbg.appradio.AAM2Service.AOAUtility.AOAUtilityCommunication;
import jp.selvedex.mbg.appradio.AAM2Service.event.LocalDefine;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class ExtScreenService extends ExtBaseService {
	/**
	 * Binding count: onBind and onRebind add one and onUnbind takes one away. It is only written to the log.
	 */
	static int s_count;

	@Override
	public void onCreate() {
		super.onCreate();

		if (mService == null) {
			mService = new IIRemoteServiceWrapper(this);

		}

		// This class only ever sets mbFirstCreated, so the one-time setup below runs once for as
		// long as the flag stays true.
		if (mbFirstCreated == false) {
			// プロセスとして最初に呼ばれたかどうかの判定！！
			mbFirstCreated = true;

			// check if the app is running on a 3rd party project
			if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)){
				// Third-party builds turn off the HDMI matching status and mark isFor3rd.
				mService.mbNeedHDMIMatchingStatus = false;
				isFor3rd = true;
			}

			// The window size is measured here and again on every configuration change, such as a
			// rotation.
			LocalDefine.localWindowSize(this);
			mFrontAplMonitor.start(this);

			// Threadを含むクラスの処理は，Startを記述してあげます
			mSerializeThread.start();
		}
	}
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	 	super.onConfigurationChanged(newConfig);
		//構成が変更されたとき
		LocalDefine.localWindowSize(this);
	 }

	/**
	 * バインドされるたびに管理用の変数をインクリメントする
	 */
	@Override
	public IBinder onBind(Intent intent) {
		s_count++;

		// setupAOAService is called from onBind, onRebind, onStart and onStartCommand so that every way into
		// the service runs it.
		setupAOAService();

		ExtScreenHelper.ExtLog_Debug("Service onBind: Bound left " + s_count);

		return mService;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		ExtScreenHelper.ExtLog_Debug("Service onStart");
		setupAOAService();
		super.onStart(intent, startId);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		ExtScreenHelper.ExtLog_Debug("Service onStartCommand");
		setupAOAService();
		return super.onStartCommand(intent, flags, startId);
	}

	// 接続開始時にデータ受信側をリセットする
	@Override
	public void handleConnecting() {
		// dataReceiver may be null, so it is reset only when present, and always before the base
		// handler runs.
		if (dataReceiver != null) {
			dataReceiver.reset();
		}
		super.handleConnecting();
	}


	@Override
	public boolean onUnbind(Intent intent) {
		s_count--;
		ExtScreenHelper.ExtLog_Debug("Service onUnbind: Bound left " + s_count);

		// Returning true makes the system call onRebind, not onBind, when clients bind again,
		// which is why onRebind also counts and runs setupAOAService.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		s_count++;
		setupAOAService();
		ExtScreenHelper.ExtLog_Debug("Service onRebind: Bound left " + s_count);
	}

	@Override
	public void onDestroy() {

		ExtScreenHelper.ExtLog_Debug("Service onDestroy: Bound left " + s_count);
		AOAUtilityCommunication.writeAOAlogfile("ExtScreenService onDestroy stop", null, 0);
		// Stops the shared AOA communication before the binder's callbacks are killed.
		AOAUtilityCommunication.instance().stop();

		if(mService != null) {
			mService.getCallBack().kill();
		}
		// Clearing mService lets the null check in a later onCreate build a fresh wrapper.
		mService = null;

		mFrontAplMonitor.stop();
		// Threadを含むクラスの処理は，Destroyに記述します
		mSerializeThread.quit();
		super.onDestroy();
		// Called after super.onDestroy, so all cleanup above has finished first.
		exitApl();//アプリ死ぬ時は一緒に仕事死ぬ

	}
}
