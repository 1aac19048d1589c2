/*
 * Screen that shows the BluetoothCommunication state and lets the user start or stop
 * ExtScreenService with one button. On start it asks the system to turn Bluetooth on if it is off,
 * and it begins accepting connections once the user agrees. On resume it redraws the address and
 * button from the current state, then subscribes to BtHandler callbacks. Those callbacks update
 * the same views until onPause unsubscribes. The button's current label decides what a click does.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioService.bt.BluetoothCommunication;
import jp.selvedex.mbg.appradio.AppRadioService.bt.BtHandler;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

//--------------------------------------------------------------------------------
//## ServiceControl_Activity #

public class ServiceControl_Activity extends Activity implements View.OnClickListener, BtHandler.BTListener {

    //---- 定数 ----
    private static final int REQUEST_ENABLE_BT = 65283;

    //---- フィールド ----
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Shows the connected peer's address, or the empty string resource when there is none.
     */
    private TextView address;
    /**
     * Toggle whose label is also its state: available, changing or unavailable. onClick reads the
     * label back to pick an action.
     */
    private Button state;

    //---- コンストラクタ ----
    //  なし

    //---- メソッド ----
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.serverbtsetting);
        setContentView(R.layout.servicecontrol_activity);

        initView();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ((AppRadiaoLauncherApp) getApplicationContext()).add(this);
    }

    @Override
    synchronized protected void onStart() {
        super.onStart();
        // When Bluetooth is off, the system enable prompt opens, and its answer comes back in
        // onActivityResult under REQUEST_ENABLE_BT.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    synchronized protected void onResume() {
        // Views are refreshed before subscribing, because events sent while paused reached no
        // listener.
        initBTInfo();
        super.onResume();
        BtHandler.addListener(this);
    }

    @Override
    protected void onPause() {
        // Unsubscribing here stops callbacks from updating views while the screen is paused.
        BtHandler.removeListener(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth has just been turned on, so the server starts accepting; a refusal or
                // error closes this screen instead.
                BluetoothCommunication.instance().startToAccept();
            } else {
                // User did not enable Bluetooth or an error occurred
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((AppRadiaoLauncherApp) getApplicationContext()).remove(this);
    }

    // Viewのフィールド初期化
    private void initView() {
        findViewById(R.id.bt_connect_target).setClickable(false);

        address = (TextView) findViewById(R.id.bt_connect_target_address);
        state = (Button) findViewById(R.id.bt_connect_state);
        state.setOnClickListener(this);
    }

    // 今のBT関連の状態を取得し、Viewに表示する
    private void initBTInfo() {
        // This local state hides the Button field, which is why the label is reached through
        // this.state below.
        int state = BluetoothCommunication.instance().getState();

        // 接続済みの場合は接続先を表示する
        if (BluetoothCommunication.STATE_CONNECTED == state) {
            String addr = BluetoothCommunication.instance().getConnectedDevice();
            if (addr == null) {
                address.setText(R.string.empty);
            } else {
                address.setText(addr);
            }
        } else {
            address.setText(R.string.empty);
        }

        // Every state except EXCEPTION and NONE counts as active and shows unavailable. For
        // example, STATE_CONNECTED gives unavailable and STATE_NONE gives available.
        boolean isAccepting = (BluetoothCommunication.STATE_EXCEPTION != state) && (BluetoothCommunication.STATE_NONE != state);
        this.state.setText(isAccepting ? R.string.unavailable : R.string.available);
    }

    @Override
    public void onClick(View v) {
        if (v == state) {
            CharSequence text = state.getText();
            // The label is matched against the resource strings, so those strings must stay
            // distinct. While it reads changing, neither branch matches and clicks do nothing
            // until handleAccept or handleReset sets a new label.
            if (getResources().getString(R.string.available).contentEquals(text)) {
                Intent service = new Intent(this, ExtScreenService.class);
                startService(service);
                state.setText(R.string.changing);
            } else if (getResources().getString(R.string.unavailable).contentEquals(text)) {
                Intent service = new Intent(this, ExtScreenService.class);
                stopService(service);
                // Unlike starting, stopping sets the final label at once without waiting for a
                // callback.
                state.setText(R.string.available);
            }
        }
    }

    @Override
    public void handleConnected() {
        ExtScreenHelper.ExtLog_Debug(getClass().getSimpleName() + "\thandleConnected");

        // Reads the address again from the singleton, so a null address shows the empty string,
        // just as in initBTInfo.
        String peerAddressLog = BluetoothCommunication.instance().getConnectedDevice();
        if (peerAddressLog != null) {
            address.setText(peerAddressLog);
        } else {
            address.setText(R.string.empty);
        }
        address.invalidate();
    }

    @Override
    public void handleAccept() {
        ExtScreenHelper.ExtLog_Debug(getClass().getSimpleName() + "\thandleAccept");
        // Accepting has begun, so a click on the toggle will now stop the service.
        state.setText(R.string.unavailable);
        state.invalidate();
    }

    @Override
    public void handleReset() {
        ExtScreenHelper.ExtLog_Debug(getClass().getSimpleName() + "\thandleReset");
        // Back to idle: the address is cleared and the toggle starts the service again.
        address.setText(R.string.empty);
        state.setText(R.string.available);
        address.invalidate();
        state.invalidate();
    }

    @Override
    public void handleConnecting() {

    }

    @Override
    public void handleException() {

    }
}

// EOF
