/*
 * Shows the Bluetooth SPP connection state and the connected device's address, and lets the user
 * start or stop SPP. On start it asks for Bluetooth to be enabled and closes itself if the user
 * declines. While resumed, it refreshes the address and state button from ExtDeviceServiceIF and
 * receives SPP status callbacks, which it posts to the main thread to update the views. The state
 * button's text also serves as the state that the click handler reads. Three buttons unlock a
 * debug mode when long-pressed in a fixed order, and another button opens a log viewer.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.LogCatViewer;
import jp.selvedex.mbg.pioneerkit.ExtDeviceServiceIF;
import jp.selvedex.mbg.pioneerkit.ISPPStatusListener;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * 接続デバイス情報画面クラス.
 *
 */
public class ServiceControl_Activity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener,
        ISPPStatusListener {

	/**
	 * 定義
	 */
    // ブルートゥース活性結果の選択 定数項目
    private static final int REQUEST_ENABLE_BT = 0xff03;
    
    /**
     * ローカルBluetoothアダプタ
     *
     * アプリ中の唯一Bluetoothアダプタ
     *
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * 現在端末の接続先のアドレス
     *
     */
    private TextView address = null;

    /**
     * 現在端末の接続状態ボタン
     *
     */
    private Button state = null;
    
    /**
     * DEBUGモード ボタン
     *
     */
    private Button debug1 = null;

    /**
     * DEBUGモード ボタン
     *
     */
    private Button debug2 = null;

    /**
     * DEBUGモード ボタン
     *
     */
    private Button debug3 = null;
    
    /**
     * Progress through the debug unlock sequence: 0 before any step, 1 after the first, 2 after
     * the second. Any out-of-order press resets it to 0.
     */
    private int idebugMode = 0;
    
    /**
     * ログ表示ボタン
     */
    private Button showLog;

    /**
     * Activity機能のライフサイクルコントロール。
     * @param savedInstanceState インスタンス状態の保留。
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers this activity with the application object; onDestroy removes it.
        super.onCreate(savedInstanceState);
        ((AppRadiaoLauncherApp) getApplicationContext()).add(this);
        this.setTitle(R.string.serverbtsetting);

        /**
         * 接続設定画面を初期化する。
         *
         */
        setContentView(R.layout.servicecontrol_activity);

        /**
         * Viewの初期化
         * Userが使える機能選択コントロール
         *
         */
        initView();

        //  BTアダプタを初期化
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * ブルートゥースが起動状態を判断
     *
     * 未起動状態：ブルートゥースの有効化を要求する。
     *
     */
    @Override
    protected synchronized void onStart() {
        super.onStart();
        // If Bluetooth is off, this starts the system enable request. Its outcome arrives in
        // onActivityResult under REQUEST_ENABLE_BT.
        if (!mBluetoothAdapter.isEnabled()) {
            // ブルートゥースが起動しない場合を対応
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }
    
    @Override
    protected synchronized void onResume() {
            
        // Bluetooth 関連の情報を更新する
        initBTInfo();

        // The views are refreshed from the current SPP state before the listener is registered.
        // onPause unregisters it, so callbacks only update the screen while it is in the
        // foreground.
        super.onResume();

        ExtDeviceServiceIF.registerSPPListener(this);
    }
    
    @Override
    protected void onPause() {
    	
    	ExtDeviceServiceIF.unregisterSPPListener(this);
    	
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_ENABLE_BT:
            // Enabling Bluetooth starts SPP. Any other result, including a cancel, finishes this
            // screen.
            if (RESULT_OK == resultCode) {
                // BTを起動し、SPPを起動する。
                ExtDeviceServiceIF.startSpp();
            } else {
                // ブルートゥースが起動しない場合、本アプリを閉じる。
                finish();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     *
     * 接続情報のViewの初期化。
     *
     */
    private void initView() {
        final View bt_connect_target = findViewById(R.id.bt_connect_target);
        // The connection-target row only displays information and does not respond to taps.
        bt_connect_target.setClickable(false);

        // 接続先情報のシリアル番号の表示
        address = (TextView) findViewById(R.id.bt_connect_target_address);

        // 現在端末の接続状態ボタン
        state = (Button) findViewById(R.id.bt_connect_state);
        state.setOnClickListener(this);
        
        // DEBUGモード ボタン
        debug1 = (Button) findViewById(R.id.button1);
        debug1.setOnLongClickListener(this);
        
        // DEBUGモード ボタン
        debug2 = (Button) findViewById(R.id.button2);
        debug2.setOnLongClickListener(this);
        
        // DEBUGモード ボタン
        debug3 = (Button) findViewById(R.id.button3);
        debug3.setOnLongClickListener(this);
        
        // Each call to initView restarts the debug sequence from the beginning.
        idebugMode = 0;

        showLog = (Button) findViewById(R.id.buttonShowLog);
        showLog.setOnClickListener(this);
    }

    /**
     * 接続情報の初期化
     *
     */
    private void initBTInfo() {
        // The address is shown only in the connected state, and a null address is shown as the
        // empty string resource.
        int sppState = ExtDeviceServiceIF.getSppState();

        // 現在の接続先を表示
        boolean isTransAvailable = (GateWayConnect.STATE_CONNECTED == sppState) ? true : false;
        if (isTransAvailable) {
            String address_300 = ExtDeviceServiceIF.getSppConnectedDevice();
            if (address_300 == null) {
                address.setText(R.string.empty);
            } else {
                address.setText(address_300);
            }
        } else {
            address.setText(R.string.empty);
        }

        // 現在の制御状態を表示
        isTransAvailable = ((GateWayConnect.STATE_EXCEPTION != sppState)
                && (GateWayConnect.STATE_NONE != sppState)) ? true : false;
        // Any state other than exception or none, such as STATE_CONNECTED, labels the button
        // R.string.unavailable, which onClick treats as a request to stop. Otherwise the button
        // shows R.string.available, meaning start.
        state.setText((isTransAvailable) ? R.string.unavailable : R.string.available);
    }

    public void onClick(View arg0) {
        if (arg0 == state) {
            CharSequence btnText = state.getText();
            // The action is chosen by comparing the button's current text with the two string
            // resources. Any other text, such as the changing label set after a start, matches
            // neither branch, so taps do nothing until a callback or initBTInfo resets the label.
            if (getResources().getString(R.string.available).contentEquals(btnText)) {
                
                // The label switches to changing only when startSpp reports success; on failure it
                // stays at available.
                boolean ret = ExtDeviceServiceIF.startSpp();

                //changing
                if (ret) state.setText(R.string.changing);
            } else if (getResources().getString(R.string.unavailable).contentEquals(btnText)) {
                ExtDeviceServiceIF.stopSpp();
                // Stopping sets the label back to available at once, without waiting for a
                // callback.
                state.setText(R.string.available);
            }

            // 状態表示を更新
            state.invalidate();
        } else if (arg0 == showLog) {
            Intent intent = new Intent();
            intent.setClass(ServiceControl_Activity.this, LogCatViewer.class);
            startActivity(intent);
        }
    }

    public boolean onLongClick(View arg0) {
        // The unlock order is debug3, then debug1, then debug2: debug3 moves the count from 0 to
        // 1, debug1 moves it from 1 to 2, and debug2 at 2 turns on debug mode through
        // AppSettingPrefenrence.
        if (arg0 == debug1) {
            if (idebugMode == 1) {
                idebugMode++;
            } else {
                idebugMode = 0;
            }
        } else if (arg0 == debug2) {
            if (idebugMode == 2) {
            	AppSettingPrefenrence.setDebugMode(true);
            }
            // debug2 resets the count whether or not it turned debug mode on, so the whole
            // sequence must be repeated to trigger it again.
            idebugMode = 0;
        } else if (arg0 == debug3) {
            if (idebugMode == 0) {
                idebugMode++;
            } else {
                idebugMode = 0;
            }
        }
        
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

	public void handleConnected() {
		
		ExtScreenHelper.ExtLog_Debug(this.getClass().getSimpleName() + "\thandleConnected");
		
		// The address is read on the calling thread; only the view update is posted to the main
		// thread, since views may be changed only there.
		String addres = ExtDeviceServiceIF.getSppConnectedDevice();
		final String textContent = (addres == null) ? this.getString(R.string.empty) : addres;
		// A new main-looper Handler in each callback lets these listener methods be called from
		// any thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		
		Runnable myRunnnable = new Runnable() {
			public void run() {
				address.setText(textContent);
				address.invalidate();
			}
		};
		
		mainHandler.post(myRunnnable);
	}

	public void handleAccept() {
		
		ExtScreenHelper.ExtLog_Debug(this.getClass().getSimpleName() + "\thandleAccept");
		
		Handler mainHandler = new Handler(Looper.getMainLooper());
		
		Runnable myRunnnable = new Runnable() {
			public void run() {
				// An accepted connection means SPP is in use, so the button offers to stop it.
				state.setText(R.string.unavailable);
				state.invalidate();
			}
		};
		
		mainHandler.post(myRunnnable);
	}

	public void handleReset() {
		
		ExtScreenHelper.ExtLog_Debug(this.getClass().getSimpleName() + "\thandleReset");
		
		Handler mainHandler = new Handler(Looper.getMainLooper());
		
		Runnable myRunnnable = new Runnable() {
			public void run() {
				// A reset clears the address and returns the button label to the start option.
				address.setText(R.string.empty);
				state.setText(R.string.available);
				address.invalidate();
				state.invalidate();
			}
		};
		
		mainHandler.post(myRunnnable);
	}

	public void handleException() {
		
		ExtScreenHelper.ExtLog_Debug(this.getClass().getSimpleName() + "\thandleException");
		
		Handler mainHandler = new Handler(Looper.getMainLooper());
		
		Runnable myRunnnable = new Runnable() {
			public void run() {
				// Only the address is cleared; the button label is left as it was.
				address.setText(R.string.empty);
				address.invalidate();
			}
		};
		
		mainHandler.post(myRunnnable);
	}

	public void handleConnecting() {
		
		ExtScreenHelper.ExtLog_Debug(this.getClass().getSimpleName() + "\thandleConnecting");
		
		Handler mainHandler = new Handler(Looper.getMainLooper());
		
		Runnable myRunnnable = new Runnable() {
			public void run() {
				// As with an exception, only the address is cleared and the button label is
				// unchanged.
				address.setText(R.string.empty);
				address.invalidate();
			}
		};
		
		mainHandler.post(myRunnnable);
	}
	
	/**
	 * Removes this activity from the application object it joined in onCreate.
	 */
	@Override
	protected void onDestroy() {
		
		((AppRadiaoLauncherApp) getApplicationContext()).remove(this);
		
		super.onDestroy();
	}
}
