/*
 * A Bluetooth service built on ExtBaseService. onCreate keeps one binder wrapper and runs the
 * one-time setup only on the first creation. Every bind, start and start command calls
 * setupBtService, and s_count logs how many clients are bound. onDestroy stops Bluetooth, the
 * callbacks, the monitor and the serializer thread, then calls exitApl.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import jp.selvedex.mbg.appradio.AppRadioService.bt.BluetoothCommunication;
import jp.selvedex.mbg.appradio.AppRadioService.event.LocalDefine;
import jp.selvedex.mbg.appradio.AppRadioService.event.SmartPhonePFEventSender;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class ExtScreenService extends ExtBaseService {

    /**
     * Static, so the count survives across service instances within the process.
     */
    static int s_count = 0;

    @Override
	public void onCreate() {
		super.onCreate();
		{
		    // An existing wrapper is kept, so bound clients keep the same binder.
		    if( mService == null ){
                mService = new IIRemoteServiceWrapper(this);
            }
			if ( ! mbFirstCreated ) {
				mbFirstCreated = true;
				//isFor3rdFlag read here!
				if (getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty))
				{
					// A third-party build turns off HDMI matching. This must happen before the
					// value is passed to the event sender below.
					mService.mbNeedHDMIMatchingStatus = false;
					isFor3rd = true;
				}
				LocalDefine.localWindowSize( this );
		        mFrontAplMonitor.start( this );
		        mSerializeThread.start();

				SmartPhonePFEventSender.instance().setNeedHDMICertified(mService.mbNeedHDMIMatchingStatus);
	        }
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Window metrics are recomputed on every configuration change, such as rotation.
		LocalDefine.localWindowSize( this );
	}

        @Override
        public IBinder onBind(Intent intent) {
            // onUnbind returns true, so later binds go to onRebind and are not counted here.
            s_count ++;
            setupBtService();            
            ExtScreenHelper.ExtLog_Debug("Service onBind: Bound left " + s_count);
            return mService;
        }
		@Override
        public void onStart(Intent intent, int startId) {
            ExtScreenHelper.ExtLog_Debug("Service onStart");
            setupBtService();
            super.onStart(intent, startId);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            ExtScreenHelper.ExtLog_Debug("Service onStartCommand");
            setupBtService();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void handleConnected() {
          // The receiver's state is reset on each new connection before the base class handles it.
          if (dataReceiver != null)
            dataReceiver.reset();
          super.handleConnected();
        }

        @Override
        public boolean onUnbind(Intent intent) {
            s_count --;
            ExtScreenHelper.ExtLog_Debug("Service onUnbind: Bound left " + s_count);
            return true;
        }

        @Override
		public void onDestroy() {
    		ExtScreenHelper.ExtLog_Debug("Service onDestroy: Bound left " + s_count);
    		// Bluetooth and the callbacks are stopped first, the wrapper is cleared so a new
    		// onCreate builds a fresh one, then the monitor and the thread stop before the
    		// superclass teardown and exitApl.
    		BluetoothCommunication.instance().stop();
    		if( mService != null ){
    		    mService.getCallBack().kill();
            }
    		mService = null;

            mFrontAplMonitor.stop();
            mSerializeThread.quit();

			super.onDestroy();

			exitApl();
		}
}
