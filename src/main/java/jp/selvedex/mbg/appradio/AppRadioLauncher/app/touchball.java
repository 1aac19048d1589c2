/*
 * Builds its whole view in code: a black frame with the key text at the top and a round ball
 * placed at random. onCreate fills the key from the starting intent and registers the close
 * receiver, which onDestroy unregisters, and onNewIntent refreshes the key for a reused screen.
 * Lifting a finger on the ball tells each connected kit and finishes. A broadcast with SHOW_STATE
 * false finishes without telling them.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Random;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2DeviceServiceIF;
import jp.selvedex.ce.aam2.AAM2Kit.AAM2Kit;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.pioneerkit.ExtDeviceServiceIF;
import jp.selvedex.mbg.pioneerkit.PioneerKit;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;

/**
 * HDMI matching screen the service opens: shows the head unit's serial key and a ball at a random
 * place, to be touched on the head unit's screen; the touch confirms the match. Closed then, or by
 * the service's broadcast with SHOW_STATE false.
 */
public class touchball extends Activity {

	public static final String ACTION_TOUCHBALL = "jp.selvedex.mbg.appradio.AppRadioLauncher.app.touchball";
	/**
	 * Ball side in pixels, used both for its layout size and to keep the random position inside
	 * the frame.
	 */
	private static final int BALL_SIZE = 160;

	private TextView mKeyView;
	private View mBall;
	private boolean mTopApp3rd;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An absent SHOW_STATE counts as true, so only an explicit false closes the screen; an
			// absent TOPAPP_3RD keeps the current value.
			if (!intent.getBooleanExtra("SHOW_STATE", true)) {
				mTopApp3rd = intent.getBooleanExtra("TOPAPP_3RD", mTopApp3rd);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		mKeyView = new TextView(this);
		mKeyView.setTextColor(Color.WHITE);
		mKeyView.setTextSize(24);
		root.addView(mKeyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		ShapeDrawable ball = new ShapeDrawable(new OvalShape());
		ball.getPaint().setColor(Color.rgb(0, 160, 233));
		mBall = new View(this);
		mBall.setBackgroundDrawable(ball);
		root.addView(mBall, new FrameLayout.LayoutParams(BALL_SIZE, BALL_SIZE));
		mBall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					onBallTouched();
				}
				// Consuming every event, ACTION_DOWN included, is what lets the view receive the
				// later ACTION_UP.
				return true;
			}
		});
		root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Only a change of size moves the ball, so relayouts at the same size do not make
				// it jump. The first layout always qualifies because the old size is 0x0.
				if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
					placeBall(right - left, bottom - top);
				}
			}
		});
		setContentView(root);
		// Must follow the creation of mKeyView, which showIntent writes to.
		showIntent(getIntent());
		registerReceiver(mReceiver, new IntentFilter(ACTION_TOUCHBALL));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showIntent(intent);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void showIntent(Intent intent) {
		String key = intent.getStringExtra("HMISerial_Key");
		mKeyView.setText(key != null ? key : "");
		mTopApp3rd = intent.getBooleanExtra("TOPAPP_3RD", false);
	}

	private void placeBall(int width, int height) {
		Random random = new Random();
		// A frame of 800x480 gives x in 0..639 and y in 0..319. When the frame is no larger than
		// the ball, Math.max keeps the bound at 1, because nextInt rejects a bound below 1, so the
		// position becomes 0.
		mBall.setTranslationX(random.nextInt(Math.max(1, width - BALL_SIZE)));
		mBall.setTranslationY(random.nextInt(Math.max(1, height - BALL_SIZE)));
	}

	/** The user confirmed the match: tells the service of the connected link (through its kit) and closes. */
	private void onBallTouched() {
		ExtScreenHelper.ExtLog_Debug("touchball touched, key " + mKeyView.getText() + ", 3rd app on top " + mTopApp3rd);
		// Each kit is told only if its own link reports connected, so both, one or neither may be
		// told; the screen closes either way.
		if (ExtDeviceServiceIF.getSppState() == GateWayConnect.STATE_CONNECTED)
			PioneerKit.pnotifyHDMICertifiedStatus(true);
		if (AAM2DeviceServiceIF.getSppState() == GateWayConnect.STATE_CONNECTED)
			AAM2Kit.pnotifyHDMICertifiedStatus(true);
		finish();
	}
}
