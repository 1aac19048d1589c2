/*
 * Shows a greeting chosen by time of day, in a layout chosen by screen resolution, then starts
 * MainActivity after two seconds and finishes itself one second later. A HandlerThread created in
 * onCreate runs both delayed steps, and onDestroy quits it. The static lock together with the
 * isshowMain flag lets the transition run at most once per instance. The back key is swallowed
 * during the wait.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;

import java.util.Calendar;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class OpeningMessage extends Activity {
	static byte[] mShowMainLock = {}; // 同期用ロック

	private boolean isshowMain = false;
	private Handler mRunableHandler = null;
	private HandlerThread mRunableThread = null;

	/***
	 * @OnCreate / Create
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GateWayConnect.startPioneerKit(this);
		((AppRadiaoLauncherApp) this.getApplicationContext()).add(this);

		// Values not listed, including any above 6, fall to the 2560x1440 layout.
		switch (ScreenInfo.SCREEN_RESOULUTION) {
		case 0: {
			setContentView(R.layout.openingmessage_800x480);
			break;
		}
		case 1: {
			setContentView(R.layout.openingmessage);
			break;
		}
		case 2: {
			setContentView(R.layout.openingmessage_960x540);
			break;
		}
		case 3:
		case 4: {
			setContentView(R.layout.openingmessage_1280x720);
			break;
		}
		case 5:
		case 6: {
			setContentView(R.layout.openingmessage_1920x1080);
			break;
		}
		default: {
			setContentView(R.layout.openingmessage_2560x1440);
			break;
		}

		}

		TextView openingMessage = (TextView) findViewById(R.id.openingMessage);
		Calendar c = Calendar.getInstance();
		int nHour = c.get(Calendar.HOUR_OF_DAY);
		int nMinute = c.get(Calendar.MINUTE);
		// Hours 6 through 8, plus exactly 9:00, get the first message; every other time, including
		// 5:59 and 9:01, gets the second.
		if (nHour > 5 && nHour < 9) {
			if (null != openingMessage) {
				openingMessage.setText(getString(R.string.STR_01_01_03_ID_01));
			}
		} else if (nHour == 9 && nMinute == 0) {
			if (null != openingMessage) {
				openingMessage.setText(getString(R.string.STR_01_01_03_ID_01));
			}
		} else {
			if (null != openingMessage) {
				openingMessage.setText(getString(R.string.STR_01_01_03_ID_02));
			}
		}

		// 文字の初期化が終わった後
		mRunableThread = new HandlerThread("closeActivity");
		mRunableThread.start();
		// The handler runs on the worker thread, so showMainActivity and the later finish are
		// called off the main thread.
		mRunableHandler = new Handler(mRunableThread.getLooper());
		mRunableHandler.postDelayed(mRunRunable, 2000); // 2秒後に遅延する
	}


	@Override
	protected void onDestroy() {
		((AppRadiaoLauncherApp) this.getApplicationContext()).remove(this);
		if (mRunableThread != null) {
			mRunableThread.quit();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning false for the back key without calling super keeps back from closing this
			// screen during the wait.
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	
	/* -------------------------------------------------------
	 * Extra Object ( Layer)　定義部
	 * --------------------------------------------------------*/
	/**
	 * @TimeControl　2秒
	 * */
	private Runnable mRunRunable = new Runnable() {
		@Override
		public void run() {
			{
				// The lock is a static array, so every instance of this class shares it.
				synchronized (mShowMainLock) {

					if (isshowMain == false) {
						isshowMain = true;

						showMainActivity();// 2秒後に次画面処理遷移

						// A second handler on the same looper schedules finish; if onDestroy has
						// already quit the thread, that message never runs.
						Handler closeActivityHandler = new Handler(
								mRunableThread.getLooper());
						closeActivityHandler.postDelayed(new Runnable() {

							public void run() {

								finish();// 1秒後に終了
							}
						}, 1000);

						return;
					}
				}
			}
		}
	};

	/**
	 * 次画面処理 遷移　::  MainActivity
	 * */
	private void showMainActivity() {

		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes activities above an existing MainActivity in its task rather than
		// stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
	}



}
