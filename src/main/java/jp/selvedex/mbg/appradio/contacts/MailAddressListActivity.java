/*
 * Lists mail addresses handed over in the intent and sends a mail to the one the user confirms.
 * onCreate reads the MAIL list, whose maps hold a label under KEY and an address under ELEMENT,
 * plus the body text, and opens the email_sender_user_info preferences; a row tap stores the
 * address and shows a caution dialog. Confirming posts mmSendMailRunnable to a HandlerThread made
 * on first use, which reads the stored account, builds the sender address and calls
 * MailSender.sendMail. toMailAddress, bodyString and the credential fields are written on the UI
 * thread and read by the worker when the runnable runs; onDestroy quits that thread.
 */
package jp.selvedex.mbg.appradio.contacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.common.Encryptor;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class MailAddressListActivity extends BaseActivity implements View.OnClickListener
{

	private AppRadiaoLauncherApp app;
	private Button buttonCancel;
	private Context mContext;

	private ListView listView;
	private MyListAdapter adapter;
	private ArrayList<HashMap<String, String>> mailList;
	private String toMailAddress = null;
	private String bodyString = null;
	private String subjectString = null;
	ProgressDialog mydialog;
	private String account = null;
	private String email = null;
	private String psword = null;
	private SharedPreferences userInfo;

	/**
	 * Preference keys; KEY_HAS_INPUT must be true for the stored name and password to be read at
	 * all.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_HAS_INPUT = "hasInputed";
	
	/**
	 * The list made here is replaced in onCreate by the intent's MAIL extra.
	 */
	public MailAddressListActivity()
	{
		mailList = new ArrayList<HashMap<String, String>>();
	}
	
	private HandlerThread mmSendMailThread = null;
	private Handler mmSendMailThreadHandler = null;
	
	/**
	 * Runs on the send thread. When hasInputed is false, email and psword keep whatever an earlier
	 * run set, null on the first run. When hasEncrypted is true, the name and password both pass
	 * through Encryptor.decrypt and are trimmed, and the sender address built from the plain name
	 * is overwritten. Any exception ends the attempt and is reported in a long toast with its
	 * message.
	 */
	private Runnable mmSendMailRunnable = new Runnable() {
		
		public void run() {
			try {
				if (userInfo.getBoolean(KEY_HAS_INPUT, false)) {
					account = userInfo.getString(KEY_NAME, "");
					email = account + "@gmail.com";
					psword = userInfo.getString(KEY_PASSWORD, "");
					if (userInfo.getBoolean("hasEncrypted", false)) {
						Encryptor encryptor = new Encryptor();
						email = new String(encryptor.decrypt(account)).trim() + "@gmail.com";
						psword = new String(encryptor.decrypt(psword)).trim();
					}
				}
				subjectString = getResources().getString(R.string.STR_01_03_10_ID_04);
				// The same address signs in and is the sender. toMailAddress is read now, so a row
				// tapped after posting but before this runs decides the recipient.
				MailSender sender = new MailSender(email, psword);
				sender.sendMail(subjectString, bodyString, email, toMailAddress,getPackageName());
			} catch (Exception e) {
				Toast.makeText(getBaseContext(), "Sent Fail" + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * The thread and handler are created once per activity. Each call posts one send.
	 */
	public void startSendMailThread()
	{
		if (null == mmSendMailThread)
		{
			mmSendMailThread = new HandlerThread("SendMailThread");
			mmSendMailThread.start();
		}
		if (null == mmSendMailThreadHandler)
		{
			// Bound to the worker's looper, so posted sends run off the UI thread, one at a time
			// in posting order.
			mmSendMailThreadHandler = new Handler(mmSendMailThread.getLooper());
		}
		mmSendMailThreadHandler.postDelayed(mmSendMailRunnable, 0); //no delay for this mail sending thread
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (AppRadiaoLauncherApp) getApplicationContext(); 
		app.add(this);
		setTitle(R.string.STR_01_06_04_ID_02);

		// Same resolution mapping as the adapter's row layouts: 5 and 6 share the 1920 layout, and
		// any other value uses 2560.
		if (1 == ScreenInfo.SCREEN_RESOULUTION)
		{
			setContentView(R.layout.contacts_mail_list854);
		} else if (0 == ScreenInfo.SCREEN_RESOULUTION)
		{
			setContentView(R.layout.contacts_mail_list800);
		} else if (2 == ScreenInfo.SCREEN_RESOULUTION)
		{
			setContentView(R.layout.contacts_mail_list960);
		} else if (3 == ScreenInfo.SCREEN_RESOULUTION)
		{
			setContentView(R.layout.contacts_mail_list1280);
		} else if (4 == ScreenInfo.SCREEN_RESOULUTION)
		{
			setContentView(R.layout.contacts_mail_list1184);
		} else if (5 == ScreenInfo.SCREEN_RESOULUTION)
		{
			setContentView(R.layout.contacts_mail_list1920);
		} else if (6 == ScreenInfo.SCREEN_RESOULUTION )
		{
			setContentView(R.layout.contacts_mail_list1920);
		} else
		{
			setContentView(R.layout.contacts_mail_list2560);
		}

		listView = (ListView) findViewById(R.id.mailListView);
		buttonCancel = (Button) findViewById(R.id.contacts_mail_cancel);
		buttonCancel.setOnClickListener(this);

		Intent intent = getIntent();
		// Replaces the constructor's list; rows show in this list's order and each tap indexes it
		// by position.
		mailList = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("MAIL");
		bodyString = intent.getStringExtra("body");
		// Private preferences read only by the send runnable; this must be set before any send can
		// be posted.
		userInfo = getSharedPreferences("email_sender_user_info", Context.MODE_PRIVATE);

		adapter = new MyListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only the address is stored here; nothing is sent until the dialog's positive
				// button is pressed.
				toMailAddress = mailList.get(position).get("ELEMENT");
				showEmailSendCautionDialog();
			}

		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		//if disconnect from handset
		boolean bIsThirdForApp = getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty);
		// Same redirect as in GroupListActivity: a launcher build, the debug home option off,
		// connected mode 0 and not advanced mode together send the user to GateWayConnect and
		// close this screen.
		if( !bIsThirdForApp)	//only for launcher, not for third party app
		{
			if( !App_Debug_MainMenu.isToLauncherHome() )
			{
				if (0 == SDKStateManager.getConnectedMode())
				{
					if(!SDKStateManager.pIsAdvancedAppMode())	//if this app is not advance app mode.
					{	
						Intent intent = new Intent();
						intent.setClass(this, jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						this.finish();
						
						return;
					}
				}
			}
		}
			
	}

	@Override
	public void onDestroy()
	{
		if( null != app)
			app.remove(this);
		// quitSafely lets sends already due in the queue finish before the thread stops, while
		// later-timed work is dropped.
		if (null != mmSendMailThread)
			mmSendMailThread.quitSafely();
		super.onDestroy();
	}
	
	class MyListAdapter extends BaseAdapter
	{

		public MyListAdapter(Context context)
		{
			mContext = context;
		}

		public int getCount()
		{
			return mailList.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Returning false makes ListView ask isEnabled per row, which BaseAdapter answers true for
		 * every row.
		 */
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{

			if (convertView == null)
			{
				if (1 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_mail_item854, null);
				} else if (0 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_mail_item800, null);
				} else if (2 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_mail_item960, null);
				} else if (3 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_mail_item1280, null);
				} else if (4 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_mail_item1184, null);
				} else if (5 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_mail_item1920, null);
				} else if (6 == ScreenInfo.SCREEN_RESOULUTION)
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_mail_item1920, null);
				} else
				{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_mail_item2560, null);
				}

			}

			// Both text views are reset on every call, so a recycled row shows the current entry's
			// KEY and ELEMENT.
			TextView tvTitle = (TextView) convertView.findViewById(R.id.mail_item_title);
			TextView tvText = (TextView) convertView.findViewById(R.id.mail_item_text);
			tvTitle.setText(mailList.get(position).get("KEY"));
			tvText.setText(mailList.get(position).get("ELEMENT"));
			return convertView;
		}
	}

	// Add caution dialog, show it when user send message. 
	private void showEmailSendCautionDialog() {
		AlertDialog.Builder builder = null;
		// From Android P on, the app's AlertDialogTheme style is applied; earlier versions use the
		// default dialog theme.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(R.string.STR_01_06_04_ID_04)
				.setIcon(R.drawable.message_icon_check)
				.setMessage(R.string.STR_01_06_04_ID_05)
				.setNegativeButton(getResources().getString(R.string.STR_01_06_04_ID_06), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getResources().getString(R.string.STR_01_06_04_ID_07),
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) {
								// The toast is shown before the send is queued, so it appears
								// whether or not the later send succeeds.
								String toastString = getResources().getString(R.string.STR_01_06_04_ID_08);
								Toast.makeText(getBaseContext(), toastString, Toast.LENGTH_SHORT).show();
								
								startSendMailThread();
								
								dialog.dismiss();
							}
						}).show();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back sets result code 1 and closes; the Cancel button in onClick closes without setting
		// a result.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.setResult(1);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v)
	{
		if (v.equals(buttonCancel))
		{
			finish();
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false keeps the options menu from showing on this screen.
		return false;
	}

}
