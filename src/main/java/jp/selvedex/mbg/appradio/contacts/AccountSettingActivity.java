/*
 * Lets the user enter a Gmail account name and password, checks them against the mail server on a
 * background thread, and stores them encrypted in shared preferences. The OK button is enabled
 * only while both fields hold text. Pressing it builds the address as account plus "@gmail.com",
 * shows a cancellable progress dialog and posts the check runnable to a HandlerThread. On success
 * the runnable saves the encrypted values and finishes the activity. On failure it shows an error
 * dialog on the UI thread, unless the user cancelled. Saved values are restored in onCreate, and a
 * menu popup lets the user clear them after confirming.
 */
package jp.selvedex.mbg.appradio.contacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.common.Encryptor;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class AccountSettingActivity extends BaseActivity implements OnClickListener {
	private AppRadiaoLauncherApp app=null;
	private TextView domainTV;
	private Button okButton;

	private EditText mmUserName;
	private EditText mmPassword;
	private boolean userNameisNull = true; // 用户名EditView是否有字符
	private boolean passwordisNull = true; // 密码EditView是否有字符
	private String account = null; // 用户名
	private String password = null; // 密码
	private String email = null;
	private ProgressDialog pdialog = null; // 校对用户名密码时等待对话框
	private volatile boolean isCanceled = false; // 邮箱校验对话框是否被取消标志
	/**
	 * Progress dialog text, loaded once in onCreate and reused for each check.
	 */
	String pd_message;

	/**
	 * Created lazily by startCheckEmailThread and released by stopCheckEmailThread; the handler
	 * runs on this thread's looper.
	 */
	private HandlerThread mmCheckEmailThread = null;
	private Handler mmCheckAccountHandler = null;

	public static final int MENU_LOGOUT = Menu.FIRST;
	private SharedPreferences userInfo;
	private MailSender sender;
	private Encryptor mEncryptor;

	/**
	 * Runs on the check thread and reads email, password and account, which onClick sets before
	 * posting it. isCanceled is cleared at the start, set by cancelListener while the check runs,
	 * and read afterwards to decide whether to report or save.
	 */
	private Runnable mmCheckEmailRunnable = new Runnable() {
		@Override
		public void run() {
			isCanceled = false;
			try {
				// 校验用户名密码是否可登陆gmail
				sender = new MailSender(email, password);
				// Any exception from the check counts as a failed login and goes to the catch
				// below.
				sender.chechMail(email, password);
			} catch (Exception e) {
				if (sender != null) {
					sender = null;
				}
				// Dialogs must be built on the UI thread, so the error dialog is posted there. It
				// is skipped when the progress dialog was cancelled during the check.
				if (!isCanceled) {
					AccountSettingActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showEmailCheckDialog();
						}
					});
				}
				isCanceled = false;
				return;
			}
			if (!isCanceled) {
				try {
					// Stores the bare account name rather than the full address, as hex text,
					// which is the form onCreate passes to decrypt.
					String mEnUser = Encryptor.bytesToHex(mEncryptor.encrypt(account));
					String mEnPwd = Encryptor.bytesToHex(mEncryptor.encrypt(password));
					// Each value is committed on its own. hasEncrypted marks the stored strings as
					// hex ciphertext so onCreate decrypts them rather than treating them as plain
					// text.
					userInfo.edit().putString("name", mEnUser).commit();
					userInfo.edit().putString("password", mEnPwd).commit();
					userInfo.edit().putBoolean("hasInputed", true).commit();
					userInfo.edit().putBoolean("hasEncrypted", true).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Finishing leads to onDestroy, which cancels the still-showing progress dialog
				// and quits the check thread.
				AccountSettingActivity.this.finish();// 关闭帐号设置Activity
			}
			isCanceled = false;
		}
	};

	/**
	 * 开始校对帐号线程
	 */
	public void startCheckEmailThread() {
		// The thread and handler are created when missing and then reused;
		// stopCheckEmailThread clears both.
		if (mmCheckEmailThread == null) {
			mmCheckEmailThread = new HandlerThread("CheckEmailThread");
			mmCheckEmailThread.start();
		}
		if (mmCheckAccountHandler == null) {
			mmCheckAccountHandler = new Handler(mmCheckEmailThread.getLooper());
		}
		// A zero delay runs the check as soon as the looper is free. Repeated OK taps queue checks
		// one after another on the same thread.
		mmCheckAccountHandler.postDelayed(mmCheckEmailRunnable, 0);
	}
	/**
	 * 停止校对帐号线程
	 * */
	public void stopCheckEmailThread() {
	    // removeCallbacks drops only a pending run. A check already in progress keeps running
	    // after quit, but the cancelled progress dialog makes its result ignored.
	    if (mmCheckAccountHandler != null) {
	        mmCheckAccountHandler.removeCallbacks(mmCheckEmailRunnable);
	        mmCheckAccountHandler = null;
	    }
	    if (mmCheckEmailThread != null) {
	        mmCheckEmailThread.quit();
	        mmCheckEmailThread = null;
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		app=(AppRadiaoLauncherApp)getApplicationContext();
		app.add(this);
		// 设置Title
		setTitle(R.string.STR_01_06_05_ID_01);
		// Picks a layout by the ScreenInfo resolution code 0 to 6. Any other value falls through
		// to the 2560 layout.
		if(1==ScreenInfo.SCREEN_RESOULUTION){
			setContentView(R.layout.account_setting_854);
		}else if(ScreenInfo.SCREEN_RESOULUTION==0){
			setContentView(R.layout.account_setting_800);
		}else if(2==ScreenInfo.SCREEN_RESOULUTION){
			setContentView(R.layout.account_setting_960);
		}else if(3==ScreenInfo.SCREEN_RESOULUTION){
			setContentView(R.layout.account_setting_1280);
		}else if(4==ScreenInfo.SCREEN_RESOULUTION){
			setContentView(R.layout.account_setting_1184);
		}else if(5==ScreenInfo.SCREEN_RESOULUTION){
			setContentView(R.layout.account_setting_1920);
		}else if(6==ScreenInfo.SCREEN_RESOULUTION){
			setContentView(R.layout.account_setting_1794);
		}else{
			setContentView(R.layout.account_setting_2560);
		}
		mEncryptor = new Encryptor();
		
		domainTV = (TextView) findViewById(R.id.domain);	
		String domain=getString(R.string.STR_01_06_05_ID_03);
		// The label shows this resource string after "@". The address checked in onClick always
		// uses a fixed "@gmail.com" suffix instead.
		domainTV.setText("@"+domain);
		okButton = (Button) findViewById(R.id.account_setting_ok_button);
		// Stays disabled until both text watchers have seen non-empty text. The setText calls
		// below also fire the watchers, so restored values enable it.
		okButton.setEnabled(false);
		okButton.setOnClickListener(this);
		mmUserName = (EditText) findViewById(R.id.username_edit);
		// 输入用户名
		mmUserName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				String str = mmUserName.getText().toString();
				// Example: with the password already filled, typing "a" into an empty user field
				// makes both flags false, so OK becomes enabled. Deleting that letter disables it
				// again.
				userNameisNull = str.equals("");

				// 当用户名和密码Edit都输入了...okButton才可以使用
				if (!userNameisNull && !passwordisNull)
					okButton.setEnabled(true);
				else
					okButton.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mmPassword = (EditText) findViewById(R.id.password_edit);
		// 输入密码
		mmPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				String str = mmPassword.getText().toString();
				passwordisNull = str.equals("");

				if (!userNameisNull && !passwordisNull)
					okButton.setEnabled(true);
				else
					okButton.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});


		// 如果之前已经保存过...恢复显示
		userInfo = getSharedPreferences("email_sender_user_info", MODE_PRIVATE);
		// Three cases: nothing saved leaves the fields empty; hasEncrypted set means the hex
		// values are decrypted; otherwise the values are plain text, shown as is and rewritten in
		// encrypted form.
		if (userInfo.getBoolean("hasInputed", false)) {
			if (userInfo.getBoolean("hasEncrypted", false)) {
				String mEnUser = userInfo.getString("name", "");
				String mEnPwd = userInfo.getString("password", "");
				try {
					// trim strips leading and trailing whitespace from the decrypted text before
					// it is displayed.
					String mUser = new String(mEncryptor.decrypt(mEnUser));
					String mPwd = new String(mEncryptor.decrypt(mEnPwd));
					mmUserName.setText(mUser.trim());
					mmPassword.setText(mPwd.trim());
				} catch (Exception e) {
					e.printStackTrace();
					mmUserName.setText("");
					mmPassword.setText("");
				}
			} else {
				// These assignments are overwritten by onClick before any check uses them.
				account = userInfo.getString("name", "");
				password = userInfo.getString("password", "");
				mmUserName.setText(account);
				mmPassword.setText(password);
				try {
					String mEnUser = Encryptor.bytesToHex(mEncryptor.encrypt(account));
					String mEnPwd = Encryptor.bytesToHex(mEncryptor.encrypt(password));
					userInfo.edit().putString("name", mEnUser).commit();
					userInfo.edit().putString("password", mEnPwd).commit();
					userInfo.edit().putBoolean("hasInputed", true).commit();
					userInfo.edit().putBoolean("hasEncrypted", true).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		pd_message = getResources().getString(R.string.STR_01_06_05_ID_06);
		ImageView menu=(ImageView) findViewById(R.id.buttonMenu);
		menu.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				initPopWindow();
			}					 
		 });
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The redirect applies only when the build is not the third-party variant and the debug
		// menu has not chosen the launcher home.
		if(!getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)&&!App_Debug_MainMenu.isToLauncherHome()){
			// With connected mode 0 and advanced app mode off, the activity hands over to
			// GateWayConnect, clearing the activities above it, and closes itself.
			if(SDKStateManager.getConnectedMode()==0&&!SDKStateManager.pIsAdvancedAppMode()){
				Intent gatewayintent = new Intent();
				gatewayintent.setClass(this,GateWayConnect.class);
				gatewayintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(gatewayintent);
				finish();
				return;
			}
		}
	}

	@Override
	public void onDestroy() {
		// 取消Dialog
		if (pdialog != null) {
			pdialog.cancel();
			pdialog = null;
		}
		// 取消查看邮箱线程
		stopCheckEmailThread();
		if(app!=null){
			app.remove(this);
		}
		super.onDestroy();
	}

	// okButtonの優先処理
	@Override
	public void onClick(View v) {
		// Only the OK button reaches this handler; the menu icon has its own listener.
		if (v.equals(okButton) == true) {
			// 获取用户名 密码
			account = mmUserName.getText().toString();
			password = mmPassword.getText().toString();
			email = account +"@gmail.com";
			// 设置明细
			pdialog = new ProgressDialog(AccountSettingActivity.this);
			pdialog.setMessage(pd_message);
			pdialog.setIndeterminate(true);
			// Back cancels the dialog, which sets isCanceled through cancelListener. The check
			// itself is not stopped; its result is just ignored.
			pdialog.setCancelable(true);

			// 开始校验用户名密码
			pdialog.setOnCancelListener(cancelListener);

			// The dialog is shown before the thread starts so it is visible for the whole check.
			pdialog.show();
			startCheckEmailThread();
		}
	}

	// 清空用户名密码提示
	private void showLogoutCaution() {
		AlertDialog.Builder builder = null;
		// From API 28 the dialog uses the app's AlertDialog theme.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
		}else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(R.string.STR_01_06_05_ID_07)
				.setIcon(R.drawable.message_icon_check)
				.setMessage(R.string.STR_01_06_05_ID_08)
				.setNegativeButton(
						getResources().getString(R.string.STR_01_06_05_ID_09),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// 放弃清空用户名密码的操作
								dialog.dismiss();
							}
						})
				.setPositiveButton(
						getResources().getString(R.string.STR_01_06_05_ID_10),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// 清空用户名密码的数
								if (userInfo.getBoolean("hasInputed", false)) {
									SharedPreferences.Editor editor = userInfo
											.edit();
									editor.remove("name");
									editor.remove("password");
									editor.remove("hasInputed");
									editor.remove("hasEncrypted");
									editor.commit();
									mmUserName.setText(null);
									mmPassword.setText(null);
								}
							}
						}).show();
	}

	private void showEmailCheckDialog() {
		AlertDialog.Builder builder = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
		    builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
        }else {
            builder = new AlertDialog.Builder(this);
        }
		builder.setTitle(R.string.STR_01_06_05_ID_11)
				.setIcon(R.drawable.message_icon_error)
				.setMessage(R.string.STR_01_06_05_ID_12)
				.setPositiveButton(
						getResources().getString(R.string.STR_01_06_05_ID_13),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 再次填写用户名密码
								if (pdialog != null) {
									pdialog.cancel();
									pdialog = null;
								}
								mmUserName.setText(null);
								mmPassword.setText(null);
							}
						}).show()
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Back acts like the positive button, and the event is consumed so
						// the dialog closes only through this path.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (pdialog != null) {
								pdialog.cancel();
								pdialog = null;
							}
							mmUserName.setText(null);
							mmPassword.setText(null);
							dialog.dismiss();
							return true;
						} else {
							return false;
						}
					}
				});
	}

	/**
	 * Set on each progress dialog. It only writes the flag, which is volatile so the check thread
	 * sees the change.
	 */
	private OnCancelListener cancelListener = new OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			isCanceled = true;
		}
	};
	
	private View popView;
	private LinearLayout l1;
	PopupWindow window = null;
	/**
	 * Tracks menu-key presses: true means the next MENU key in onKeyDown opens a new popup.
	 */
	private boolean popupFirst = true;
	
	/**
	 * Builds a new view and PopupWindow on each call, replacing the window and l1 fields, and
	 * shows the popup at the bottom of the menu icon's window at full width.
	 */
	private void initPopWindow(){
		LayoutInflater inflater=(LayoutInflater)getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		popView = inflater.inflate(R.layout.menulayout,null);
		
		popView.setFocusable(true);
		popView.setFocusableInTouchMode(true);
		popView.setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// window is assigned further down, before the popup is shown, so it is set
						// by the time a key reaches here. While the popup is showing, the first
						// MENU event only clears popupFirst and the next one dismisses it.
						if(keyCode==KeyEvent.KEYCODE_MENU&&window.isShowing()){
							if(!popupFirst){
								window.dismiss();
								popupFirst = true;
							}else{
								popupFirst = false;
							}
						}else if(keyCode==KeyEvent.KEYCODE_MENU&&!window.isShowing()){
							window.setAnimationStyle(R.style.mypopwindow_anim_style);
							window.showAtLocation((View) findViewById(R.id.buttonMenu),
									Gravity.BOTTOM, 0, 0); 
						}
						// Returning false leaves the key event unconsumed.
						return false;
					}
		});
		TextView textview1 = (TextView) popView.findViewById(R.id.textview1);
		textview1.setText(R.string.STR_01_06_05_ID_14);
		ImageView imageview1 = (ImageView) popView.findViewById(R.id.imageview1);
		imageview1.setBackgroundResource(R.drawable.menu_contact_logout);
		l1 = (LinearLayout)popView.findViewById(R.id.linerlayout1);
		l1.setBackground(new ColorDrawable(Color.BLACK));
		// Alpha 200 of 255 makes the black row background partly transparent.
		l1.getBackground().setAlpha(200);
		window = new PopupWindow(popView,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setAnimationStyle(R.style.mypopwindow_anim_style);
		window.showAtLocation((View) findViewById(R.id.buttonMenu),
				Gravity.BOTTOM, 0, 0); 
		window.setTouchable(true);     
		window.setOutsideTouchable(true); 
		// On a touch-up the row returns to black. If credentials are saved, the popup closes and
		// the clear-confirmation dialog opens; with nothing saved the popup stays open. Touch-down
		// darkens the row as press feedback.
		window.setTouchInterceptor(new OnTouchListener() {  
	        @Override  
	        public boolean onTouch(View v, MotionEvent event) {  
	            if(event.getAction() == MotionEvent.ACTION_UP){  
	            	l1.setBackground(new ColorDrawable(Color.BLACK));
	    			l1.getBackground().setAlpha(200);
	                if (userInfo.getBoolean("hasInputed", false)){
		                window.dismiss();
		                showLogoutCaution();
	                }
	            }
	            if(event.getAction() == MotionEvent.ACTION_DOWN){  
	            	l1.setBackground(new ColorDrawable(Color.DKGRAY));
	    			l1.getBackground().setAlpha(200);
	            }
	            // Returning false lets the popup continue its normal touch handling.
	            return false;  
	        }
	    });
		window.setOnDismissListener(new OnDismissListener() {			
			@Override
			public void onDismiss() {
				// Any dismissal resets the flag, so the next MENU key in onKeyDown opens the popup
				// again.
				popupFirst = true;
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Opens the popup only when popupFirst is set. The key is still passed to the superclass
		// either way.
		if (keyCode == KeyEvent.KEYCODE_MENU && popupFirst) {
				initPopWindow();
		}
		return super.onKeyDown(keyCode, event);
	}
}
