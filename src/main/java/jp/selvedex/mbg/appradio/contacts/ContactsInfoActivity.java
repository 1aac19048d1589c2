/*
 * Shows one contact's phone numbers, email addresses, home pages and postal addresses as a list
 * and acts on taps: it places calls, picks a mail recipient, or passes an address to the map
 * screen or geocodes it for the "ddn.intent.action.showpoint" action. onCreate reads the contact
 * from the intent extras, getInfo fills the shared list and four counters, and MyListAdapter maps
 * each position to a row from those counters. The share row leads through checkMailBeforeSend and
 * getLocation to a confirm dialog, after which the mail runnable sends a map link on a
 * HandlerThread. onDestroy stops that thread, drops location updates and clears the static
 * instance.
 */
package jp.selvedex.mbg.appradio.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AAM2RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.EllipsizingTextView;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.cmLocation;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.common.Encryptor;
import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class ContactsInfoActivity extends BaseActivity implements View.OnClickListener, LocationListener, GpsStatus.Listener {
    
    /**
     * Managed dialog ids passed to showDialog and switched on in onCreateDialog and
     * createConfirmDialog, so they must stay distinct from each other.
     */
    public static final int DIALOG_DDN_UNINSTALL_ERROR = 0;
    public static final int DIALOG_GEOCODING_ERROR = 1;
    public static final int DIALOG_NETWORK_ERROR = 2;
    public static final int MAILLIST_BACK_RESULT = 1;
    public static final int MENU_MAIL_ACCOUNT = 1;
    /**
     * Request code used when MailAddressListActivity is started from checkMailBeforeSend;
     * onActivityResult in this class ignores every result.
     */
    public static final int MOVE_TO_MAILLIST_RESULT = 1;
    
    /**
     * Latest created instance, returned by getInstance so other classes can reach the live screen;
     * onDestroy clears it only if it still points at the instance being destroyed, so a newer
     * screen's reference survives.
     */
    private static ContactsInfoActivity mContactInfo = null;
    
    /**
     * Application object this screen adds itself to in onCreate and removes itself from in
     * onDestroy.
     */
    private AppRadiaoLauncherApp app;
    
    /**
     * Header data taken from the intent extras in onCreate and shown in row 0 by the adapter;
     * contactId also selects which contact getInfo reads.
     */
    Bitmap contactPhoto;
    String contactId;
    String contactName;
    String contactCompany;
    String contactJob;
    String contactMobile;
    String contactAddress;
    String contactMail;
    String contactHomePage;

    private LinearLayout l1;
    /**
     * Set by the MyListAdapter constructor and used by getView to inflate row layouts.
     */
    private Context mContext;
    private MyListAdapter myAdapter;
    /**
     * Every detail row in display order: getInfo appends phones, then emails, then home pages,
     * then addresses, each as a map with a "KEY" label and an "ELEMENT" value. Adapter position p
     * shows entry p - 1, because position 0 is the header.
     */
    private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    /**
     * Email rows, holding the same map objects as list. Whether it is empty decides if the adapter
     * adds a share row and if the menu button may appear, and checkMailBeforeSend picks the
     * recipient from it.
     */
    private ArrayList<HashMap<String, String>> mailList = new ArrayList<HashMap<String, String>>();
    private ListView mListView;
    /**
     * Recipient of the location mail, set by tapping an email row or by checkMailBeforeSend when
     * mailList has exactly one entry.
     */
    private String toMailAddress = null;
    
    /**
     * Last location read by getLocation or updateToNewLocation; both stay 0 until one arrives.
     */
    private double lng = 0;
    private double lat = 0;
    
    /**
     * Set once a location was read; checkMailBeforeSend only continues to the recipient step when
     * it is true.
     */
    private boolean hasGPSInfo = false;
    /**
     * Mail body: the HTML map link from getLink, or the location-error string when no location was
     * found.
     */
    private String bodyString = null;
    private String subjectString = null;
    private String link = null;
    /**
     * Sender account data filled in by the mail runnable from userInfo just before each send.
     */
    private String account = null;
    private String email = null;
    private String psword = null;
    private String addressForMap = null;
    /**
     * Row counts per kind, raised only when a row is actually appended. The adapter and the item
     * click handler compare positions against running sums of these counters, so each must equal
     * the number of rows its kind added to list.
     */
    private int addressCount = 0;
    /**
     * Notice shown only in the map flow when the contact has no address.
     */
    private TextView noStreetTextView = null;
    private int phoneCount = 0;
    private int emailCount = 0;
    private int homePageCount = 0;
    
    /**
     * Preferences holding "name", "password" and the "hasInputed" and "hasEncrypted" flags, read
     * by the mail runnable and checkMailBeforeSend.
     */
    private SharedPreferences userInfo;
    /**
     * Set once getLocation registers this activity with the LocationManager, so
     * unRequestLocationInfo knows there is a registration to remove.
     */
    private boolean mbUsedSystemGps = false;
    private LocationManager mLocationManager = null;
    /**
     * Created on first use inside the mail runnable and kept for later runs.
     */
    private Encryptor mEncryptor = null;
    
    /**
     * Worker thread and handler for sending mail; startSendMailThread creates them lazily and
     * stopSendMailThread tears them down.
     */
    private HandlerThread mmSendMailThread = null;
    private Handler mmSendMailThreadHandler = null;
    /**
     * Runs on the mail HandlerThread: loads the sender account from userInfo, then sends
     * subjectString and bodyString to toMailAddress through MailSender. Any exception ends in a
     * toast instead of escaping the thread.
     */
    private Runnable mmSendMailRunnable = new Runnable() {

        @Override
        public void run() {
            
        try{
            
            // Three cases: stored encrypted values are decrypted; stored plain values are used as
            // they are and then written back in encrypted hex form with both flags set, so the
            // next run takes the decrypt branch; with nothing stored, the login and password are
            // empty strings.
            if ( userInfo.getBoolean("hasInputed", false) ) {
                if ( userInfo.getBoolean("hasEncrypted", false) ) {
                    
                    String encryptedName = userInfo.getString("name", "");
                    String encryptedPassword = userInfo.getString("password", "");

                    try {
                        mEncryptor = new Encryptor();
                        // The sender address is the trimmed account name with the "@gmail.com"
                        // suffix appended; the password is trimmed the same way after decryption.
                        account = new String (mEncryptor.decrypt(encryptedName));
                        email = account.trim()+"@gmail.com";

                        psword = new String (mEncryptor.decrypt(encryptedPassword));
                        psword = psword.trim();
                    } catch (Exception e) {
                        // A decryption failure ends the run here, before any MailSender is built.
                        e.printStackTrace();
                        Toast.makeText(ContactsInfoActivity.this.getBaseContext(),"Sent Fail"+e.getMessage(),Toast.LENGTH_LONG).show();
                        return;
                    }       

                } else {
                    account = userInfo.getString("name", "");
                    email = account +"@gmail.com";
                    psword = userInfo.getString("password", "");

                    // Store the plain credentials encrypted from now on
                    try {
                        // The encryptor may already exist from an earlier run on this thread, in
                        // which case it is reused.
                        if (mEncryptor == null) {
                            mEncryptor = new Encryptor();
                        }
                        String encryptedName = Encryptor.bytesToHex( mEncryptor.encrypt(account) );
                        String encryptedPassword = Encryptor.bytesToHex( mEncryptor.encrypt(psword) );
                        // The hex strings replace the plain values under the same keys, which is
                        // why hasEncrypted has to be true before those keys are read again as
                        // ciphertext.
                        userInfo.edit().putString("name", encryptedName).commit();
                        userInfo.edit().putString("password", encryptedPassword).commit();
                        userInfo.edit().putBoolean("hasInputed", true).commit();
                        userInfo.edit().putBoolean("hasEncrypted", true).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }       

                }
            } else {
                email = "";
                psword = "";    
            }
            
            // email serves both as the login given to MailSender and as the from address passed to
            // sendMail; the package name goes in as the last argument.
            subjectString = getResources().getString(R.string.STR_01_03_10_ID_04);
            MailSender sender = new MailSender(email, psword);
            sender.sendMail(subjectString, bodyString, email, toMailAddress, getPackageName());
            
        } catch (Exception e) {
            Toast.makeText(ContactsInfoActivity.this.getBaseContext(),"Sent Fail"+e.getMessage(),Toast.LENGTH_LONG).show();
        }
            
        }
    
    };
    
    
    /**
     * Starts the HandlerThread on first use and binds a Handler to its Looper, then queues one
     * send. The thread is started before getLooper is called, because a HandlerThread has no
     * Looper until it runs. Repeated calls reuse the same thread and queue further sends in order.
     */
    public void startSendMailThread() {
        
        if ( null == mmSendMailThread ) {
            mmSendMailThread = new HandlerThread("SendMailThread");
            mmSendMailThread.start();
        }

        if ( null == mmSendMailThreadHandler ) {
            mmSendMailThreadHandler = new Handler(mmSendMailThread.getLooper());
        }
        
        // A zero delay runs the send as soon as the worker's queue reaches it.
        mmSendMailThreadHandler.postDelayed(mmSendMailRunnable, 0);
        
    }
    
    /**
     * Drops any queued send, then quits the looper. Both references are set to null so a later
     * startSendMailThread builds a fresh thread.
     */
    public void stopSendMailThread() {
        if (mmSendMailThreadHandler != null) {
            mmSendMailThreadHandler.removeCallbacks(mmSendMailRunnable);
            mmSendMailThreadHandler = null;
        }
        if (mmSendMailThread != null) {
            mmSendMailThread.quit();
            mmSendMailThread = null;
        }
    }
    
    /**
     * Returns null before the first onCreate and after that instance is destroyed.
     */
    public static ContactsInfoActivity getInstance() {
        return mContactInfo;
    }

    /**
     * Runs on a plain Thread started by MoveToDDN. It geocodes mAddressName to at most one match
     * and opens it through a "point:lat,lng" URI, so 35.0 and 139.0 give "point:35.0,139.0". No
     * match, or an IOException, shows an error through showErrorDialog, which moves to the UI
     * thread.
     */
    Runnable getAddressName = new Runnable() {
        public void run() {
            Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocationName(mAddressName, 1);
                if (addresses == null || addresses.size() == 0) {
                    showErrorDialog();
                } else {
                    Address address = addresses.get(0);
                    // These locals shadow the lat and lng fields, so the geocoded point does not
                    // touch the values used for the mail link.
                    double lat = address.getLatitude();
                    double lng = address.getLongitude();
                    
                    StringBuffer sLat = new StringBuffer().append(lat);
                    StringBuffer sLng = new StringBuffer().append(lng);
                    
                    Uri uri = Uri.parse("point:" + sLat.toString() + "," + sLng.toString());
                    Intent intent = new Intent("ddn.intent.action.showpoint", uri);
                    startActivity(intent);
                }
            } catch (IOException e) {
                showErrorDialog();
                e.printStackTrace();
            }
            
            // Clears the guard set by MoveToDDN so another address tap can start a new lookup.
            mIsGettingAddress = false;
        }
    };
    
    /**
     * Address handed from MoveToDDN to the geocoding thread, and the flag that stops a second
     * lookup from starting while one is running.
     */
    private String mAddressName = "";
    private boolean mIsGettingAddress = false;

    
    /**
     * Menu popup built by initPopWindow; popupFirst tracks the MENU-key toggle state and is reset
     * whenever the popup is dismissed.
     */
    PopupWindow window = null;
    private View popView;
    private boolean popupFirst = true;

    /**
     * Registers this screen with the application and both listener singletons, picks the layout
     * from ScreenInfo.SCREEN_RESOULUTION, loads the contact's details and wires up list clicks and
     * scrolling. getInfo runs before setAdapter so the list and counters are already filled when
     * the adapter first asks for rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppRadiaoLauncherApp) this.getApplicationContext();
        app.add(this);
        mContactInfo = this;
        setTitle(R.string.STR_01_06_03_ID_01);
        
        RequiredListener.Instance().regContactActivity(this);
        AAM2RequiredListener.Instance().regContactActivity(this);
        
        // Values 5 and 6 share contacts_info1920, and any value outside 0 to 6 falls through to
        // contacts_info2560.
        if(1 == ScreenInfo.SCREEN_RESOULUTION){
            setContentView(R.layout.contacts_info854);
        }else if(0 == ScreenInfo.SCREEN_RESOULUTION){
            setContentView(R.layout.contacts_info800);
        }else if(2 == ScreenInfo.SCREEN_RESOULUTION){
            setContentView(R.layout.contacts_info960);
        }else if(3 == ScreenInfo.SCREEN_RESOULUTION){
            setContentView(R.layout.contacts_info1280);
        }else if(4 == ScreenInfo.SCREEN_RESOULUTION){
            setContentView(R.layout.contacts_info1184);
        }else if(5 == ScreenInfo.SCREEN_RESOULUTION){
            setContentView(R.layout.contacts_info1920);
        }else if(6 == ScreenInfo.SCREEN_RESOULUTION){
            setContentView(R.layout.contacts_info1920);
        }else{
            setContentView(R.layout.contacts_info2560);
        }
        

        // MODE_PRIVATE keeps the preferences file readable only by this app.
        userInfo = getSharedPreferences(
                "email_sender_user_info", Context.MODE_PRIVATE);

        // Read the contact passed in by the caller
        Bundle bundle = getIntent().getExtras();
        // The caller must supply these extras; "ID" is required, because getInfo compares each
        // contact id against it.
        contactPhoto = (Bitmap)bundle.getParcelable("PHOTO");
        contactId = bundle.getString("ID");
        contactName = bundle.getString("NAME");
        contactCompany = bundle.getString("COMPANY");
        contactJob = bundle.getString("JOB");
        
        getInfo(contactId);

        // The divider is removed and its height set to 0, so rows sit directly against each other.
        mListView = (ListView) findViewById(R.id.contacts_info_ListView);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        myAdapter = new MyListAdapter(this);
        mListView.setAdapter(myAdapter);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the disabled header and only drops focus. Other positions map to
                // list entries by the running counts. With 2 phones, 1 email, 1 home page and 1
                // address, positions 1 to 2 call, 3 picks the email recipient, 4 does nothing and
                // 5 handles the address; the share row at 6 falls through every branch.
                if (position == 0) {
                    view.clearFocus();
                    return;
                }else if (position <= phoneCount ) {
                    // Call mobile number directly
                    String tel = list.get(position - 1).get("ELEMENT");
                    // ACTION_CALL dials straight away without showing the dialer, which requires
                    // the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + tel));
                    startActivity(intent);
                } else if (position <= phoneCount + emailCount) { // email
                    // This only records the recipient; the mail is sent later through the share
                    // row.
                    toMailAddress = list.get(position - 1).get("ELEMENT");
                } else if (position <= phoneCount + emailCount + homePageCount) {
                    // home page: no action
                } else if (position <= phoneCount + emailCount + homePageCount + addressCount) { // address
                    // The joined address text built by getAddress.
                    addressForMap = list.get(position - 1).get("ELEMENT");
                    // Asked for by the map: the address goes to its start/end field and the contacts screens close.
                    if (isFromMap()) {
                        // While the map screen exists, the address is passed as both arguments of
                        // setCurrentAddressForContacts, and result code 65535 is set before this
                        // screen finishes.
                        AndroidStyleMainMapActivity.getInstance().setCurrentAddressForContacts(addressForMap, addressForMap);
                        setResult(65535);
                        finish();
                        return;
                    }
                    // DensityUtil feature checks 3 and 4 decide whether this route is tried. The
                    // route then needs the navigation package looked up below to be installed, and
                    // a network, before geocoding starts.
                    if (!DensityUtil.isFunctionSuppurt(3)) {
                        if ( DensityUtil.isFunctionSuppurt(4) ) {
                            PackageInfo info = null;
                            try {
                                // NameNotFoundException only leaves info null, which is handled as
                                // the not-installed case.
                                info = getPackageManager().getPackageInfo("jp.docomoDriveNet.navi", 0);
                            } catch (PackageManager.NameNotFoundException e) {

                            }
                            if (info != null) {
                                if (!isNetworkAvailable(ContactsInfoActivity.this)) {
                                    if (!ContactsInfoActivity.this.isFinishing()) {
                                        showDialog(DIALOG_NETWORK_ERROR);
                                    }
                                    return;
                                } else {
                                    // MoveToDDN returns at once; the geocoding runs on another
                                    // thread.
                                    MoveToDDN(addressForMap);
                                }
                            } else {
                                showDDNNotInstalledErrorDialog();
                                return;
                            }
                        }
                    }
                }
            }
        });
        
        noStreetTextView = (TextView)findViewById(R.id.contacts_no_street);
        // The notice appears only in the map flow, where getInfo collected addresses alone and
        // found none.
        if ( isFromMap() && addressCount<=0 ) {
            noStreetTextView.setVisibility(View.VISIBLE);
        } else {
            noStreetTextView.setVisibility(View.GONE);
        }
        
        ImageView menubutton =(ImageView)findViewById(R.id.buttonMenu);
        menubutton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // The menu button opens the account popup only outside the map flow.
                if ( !isFromMap() ) {
                    initPopWindow();
                }
            }
           
        });
        // Starts hidden. The scroll listener shows it only while the last row is on screen and
        // mailList is not empty.
        menubutton.setVisibility(View.INVISIBLE);
        
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE: {
                        // When scrolling stops, the last visible position equals count - 1 only if
                        // the final row is on screen; with 7 rows, position 6 must be visible.
                        int lastItem = view.getLastVisiblePosition();
                        int count = view.getCount();
                        if ( lastItem == count - 1 ) {
                            if ( !mailList.isEmpty() ) {
                                menubutton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            menubutton.setVisibility(View.INVISIBLE);
                        }
                    } break;
                    case SCROLL_STATE_TOUCH_SCROLL: {
                    } break;
                    case SCROLL_STATE_FLING: {
                    } break;
                }
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The same test during scrolling: first plus visible equals total only when the
                // last row is shown, as in 3 + 4 == 7.
                if ( firstVisibleItem + visibleItemCount == totalItemCount ) {
                    if ( !mailList.isEmpty() ) {
                        menubutton.setVisibility(View.VISIBLE);
                    }
                } else {
                    menubutton.setVisibility(View.INVISIBLE);
                }
                
            }
        });
        
    }
    
    /**
     * Outside third-party builds and the debug home route, a connected mode of 0 without advanced
     * app mode sends the user to GateWayConnect and finishes this screen. CLEAR_TOP drops any
     * activities stacked above an existing GateWayConnect.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        if ( !getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)
             && !App_Debug_MainMenu.isToLauncherHome()) {
            if ( SDKStateManager.getConnectedMode() == 0 && !SDKStateManager.pIsAdvancedAppMode() ) {
                Intent intent = new Intent();   
                intent.setClass(this, GateWayConnect.class);    
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            }
        }
        
    }
    
    /**
     * Teardown order: the app registration, then the location and listener registrations, then the
     * mail thread, and last the static instance, which is cleared only if it still points here.
     */
    @Override
    public void onDestroy(){
        if (app != null) {
            app.remove(this);
        }
        unRequestLocationInfo();
        stopSendMailThread();
        if (mContactInfo == this) {
            mContactInfo = null;
        }
        super.onDestroy();
    }
    
    /**
     * True whenever the map activity's static instance exists, whoever started this screen.
     * getInfo, the click handlers, the popup and the share row all branch on it.
     */
    public boolean isFromMap() {
        
        if ( AndroidStyleMainMapActivity.getInstance() != null ) {
            return true;
        }
        return false;
        
    }
    
    /**
     * Entry point of the share button. Without stored account data it offers the account settings
     * screen. Otherwise getLocation runs at once, because runOnUiThread executes immediately when
     * called on the UI thread, where the click arrives, and hasGPSInfo is checked after it. With
     * several email rows the user picks one in MailAddressListActivity; with exactly one, that
     * address becomes the recipient and a confirm dialog follows.
     */
    private void checkMailBeforeSend() {
        if ( !userInfo.getBoolean("hasInputed", false) ) {
            showAccountNotSetCaution();
        } else {

            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    getLocation();
                }
            });
            
            if (!hasGPSInfo) {
                showGPSReceiveErrorDialog();
            } else if ( mailList.size() > 1 ) {
                Intent intent = new Intent(this, MailAddressListActivity.class);
                intent.putExtra("MAIL", mailList);
                intent.putExtra("body", bodyString);
                startActivityForResult(intent, MOVE_TO_MAILLIST_RESULT);
            } else if ( mailList.size() == 1 ) {
                toMailAddress = mailList.get(0).get("ELEMENT");
                showEmailSendCautionDialog();
            }
        }
    }

    /**
     * The positive button opens AccountSettingActivity and the negative one only closes the
     * dialog; from Android P on, the dialog uses R.style.AlertDialogTheme.
     */
    private void showAccountNotSetCaution() {
        AlertDialog.Builder builder;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P){
            builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        }
        else
        {
            builder = new AlertDialog.Builder(this);
        }
        
        builder.setTitle(R.string.STR_01_06_03_ID_03);
        builder.setIcon(R.drawable.message_icon_check);
        builder.setMessage(R.string.STR_01_06_03_ID_04);
        
        Resources r = this.getResources();
        builder.setNegativeButton(
                r.getString(R.string.STR_01_06_03_ID_05),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        
        builder.setPositiveButton(
                r.getString(R.string.STR_01_06_03_ID_06),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ContactsInfoActivity.this, AccountSettingActivity.class);
                        startActivity(intent);
                    }
                });
        
        builder.show();
        
    }
    
    /**
     * Appends one row to list; the caller raises the matching counter.
     */
    private void setList(String sKey, String sElement) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("KEY", sKey);
        map.put("ELEMENT", sElement);
        list.add(map);
    }
    
    /**
     * Works like setList, then also adds the same map to mailList when its label is one of four
     * type labels. getMail only passes those four labels, so every email row is also a mailList
     * entry.
     */
    private void setMailList(String sKey, String sElement) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("KEY", sKey);
        map.put("ELEMENT", sElement);
        list.add(map);
        
        if ( sKey.equals(getResources().getString(R.string.STR_01_06_03_ID_17))
          || sKey.equals(getResources().getString(R.string.STR_01_06_03_ID_20))
          || sKey.equals(getResources().getString(R.string.STR_01_06_03_ID_18))
          || sKey.equals(getResources().getString(R.string.STR_01_06_03_ID_16)) ) {
            mailList.add(map);
        }
    }
    
    /**
     * Runs only when HAS_PHONE_NUMBER is above 0. It adds one row for each HOME, MOBILE, OTHER or
     * WORK number of the contact under the cursor; CUSTOM, MAIN and other types, and null numbers,
     * add no row and are not counted.
     */
    private void getMobile(Cursor cursor) {
        if (cursor.getInt(cursor
                .getColumnIndex(Contacts.HAS_PHONE_NUMBER)) > 0) {
            String id = cursor.getString(cursor
                    .getColumnIndex(Contacts._ID));
            
            // Get phone numbers
            Cursor phoneCsr = getContentResolver().query(Phone.CONTENT_URI, null,
                    Phone.CONTACT_ID + " = " + id, null, null);
            
            // moveToFirst fails on an empty result, so the loop runs only when at least one row
            // exists; the cursor is closed on either path.
            if ( (phoneCsr != null) && phoneCsr.moveToFirst() ) {

                while (!phoneCsr.isAfterLast()) {

                    int contact_mobile_col = 
                        phoneCsr.getColumnIndex(Phone.NUMBER);
                    int type = phoneCsr.getInt(
                            phoneCsr.getColumnIndex(Phone.TYPE));
                    String result = phoneCsr.getString(contact_mobile_col);

                    if (result != null){

                        switch (type) {
                            case Phone.TYPE_CUSTOM:
                                // nothing
                                break;
                            case Phone.TYPE_HOME:
                                setList(
                                        getResources().getString(
                                                R.string.STR_01_06_03_ID_17), 
                                                result);
                                phoneCount++;
                                break;
                            case Phone.TYPE_MAIN:
                                // nothing
                                break;
                            case Phone.TYPE_MOBILE:
                                setList(
                                        getResources().getString(
                                                R.string.STR_01_06_03_ID_16), 
                                                result);
                                phoneCount++;
                                break;
                            case Phone.TYPE_OTHER:
                                setList(
                                        getResources().getString(
                                                R.string.STR_01_06_03_ID_18), 
                                                result);
                                phoneCount++;
                                break;
                            case Phone.TYPE_WORK:
                                setList(
                                        getResources().getString(
                                                R.string.STR_01_06_03_ID_20), 
                                                result);
                                phoneCount++;
                                break;

                            default:
                                break;
                        }
                    }

                    phoneCsr.moveToNext();
                }

            }
            if (phoneCsr != null) {
                if (!phoneCsr.isClosed()) {
                    phoneCsr.close();
                }
            }
        }
    }
    
    /**
     * Adds one row per email of the contact through setMailList, with CUSTOM and OTHER sharing the
     * ID_18 label. Other types and null addresses add no row and are not counted.
     */
    private void getMail(Cursor cursor) {
        String id = cursor.getString(cursor
                .getColumnIndex(Contacts._ID));
        
        // Get mail address
        Cursor emailCsr = getContentResolver().query(Email.CONTENT_URI, null,
            Email.CONTACT_ID + " = " + id, null, null);

        if( emailCsr != null && emailCsr.moveToFirst() ){

            // moveToFirst has already placed the cursor on a row, so the body runs once before the
            // first moveToNext.
            do {
                int contact_email_col = emailCsr.getColumnIndex(Email.DATA);
                int type = emailCsr.getInt(emailCsr.getColumnIndex(Email.TYPE));
                String result = emailCsr.getString(contact_email_col);

                if( result != null ){

                    switch (type) {
                    case Email.TYPE_CUSTOM:
                        setMailList( getResources().getString(R.string.STR_01_06_03_ID_18), result );
                        emailCount++;
                        break;
                    case Email.TYPE_HOME:
                        setMailList( getResources().getString(R.string.STR_01_06_03_ID_17), result );
                        emailCount++;
                        break;
                    case Email.TYPE_MOBILE:
                        setMailList( getResources().getString(R.string.STR_01_06_03_ID_16), result );
                        emailCount++;
                        break;
                    case Email.TYPE_OTHER:
                        setMailList( getResources().getString(R.string.STR_01_06_03_ID_18), result );
                        emailCount++;
                        break;
                    case Email.TYPE_WORK:
                        setMailList( getResources().getString(R.string.STR_01_06_03_ID_20), result );
                        emailCount++;
                        break;

                    default:
                        break;
                    }

                }

            }while (emailCsr.moveToNext());

        }
        if (emailCsr != null) {
            if (!emailCsr.isClosed()) {
                emailCsr.close();
            }
        }
    }
    
    /**
     * Reads only the URL column of this contact's website data rows, filtering Data.CONTENT_URI by
     * contact id and the website MIME type; each non-null URL becomes a row labelled ID_19.
     */
    private void getHomePage(Cursor cursor) {
        String id = cursor.getString(cursor
                .getColumnIndex(Contacts._ID));
        
        // Get home page
        Cursor websiteCsr = getContentResolver().query(
                Data.CONTENT_URI,
                new String[] { Website.URL },
                ContactsContract.Data.CONTACT_ID + " = " + id + " AND mimetype='"
                        + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'",
                null, null);

        if (websiteCsr.moveToFirst()) {
            do {
                String website = websiteCsr.getString(websiteCsr.getColumnIndex(Website.URL));
                if (website != null) {
                    setList(getResources().getString(R.string.STR_01_06_03_ID_19), website);
                    homePageCount++;
                }
            } while (websiteCsr.moveToNext());
        }
        websiteCsr.close();
    }
    
    /**
     * Reads the contact's structured postal rows, joins the parts that are present, and adds HOME,
     * OTHER and WORK addresses as rows. Other types, and rows where every part is null, add
     * nothing.
     */
    private void getAddress (Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
        
        // Get Address
        Cursor addressCsr = getContentResolver()
                .query(StructuredPostal.CONTENT_URI,
                        null, StructuredPostal.CONTACT_ID + " = "
                                + id, null, null);

        if( (addressCsr != null) && addressCsr.moveToFirst()){

            do {
                String sAddress = null;
                String sCountry = addressCsr.getString(addressCsr.getColumnIndex(StructuredPostal.COUNTRY));
                String sRegion = addressCsr.getString(addressCsr.getColumnIndex(StructuredPostal.REGION));
                String sCity = addressCsr.getString(addressCsr.getColumnIndex(StructuredPostal.CITY));
                String sStreet = addressCsr.getString(addressCsr.getColumnIndex(StructuredPostal.STREET));
                String sPostcode = addressCsr.getString(addressCsr.getColumnIndex(StructuredPostal.POSTCODE));
                
                // Join the available parts: country, region, city, street, postcode
                if (sCountry != null) sAddress = sCountry;
                
                // Each step appends the next part after a space, or starts the string with that
                // part when everything before it was null. A null country, region "R", city "C",
                // null street and postcode "P" give "R C P".
                if (sAddress != null) {
                    if (sRegion != null) sAddress = sAddress + " " + sRegion;
                } else sAddress = sRegion;
                
                if (sAddress != null) {
                    if (sCity != null) sAddress = sAddress + " " + sCity;
                } else sAddress = sCity;
                
                if (sAddress != null) {
                    if (sStreet != null) sAddress = sAddress + " " + sStreet;
                } else sAddress = sStreet;
                
                if (sAddress != null) {
                    if (sPostcode != null) sAddress = sAddress + " " + sPostcode;
                } else sAddress = sPostcode;
                
                int type = addressCsr.getInt(addressCsr.getColumnIndex(StructuredPostal.TYPE));
                
                if (sAddress != null) {

                    switch (type) {
                    case StructuredPostal.TYPE_HOME:
                        setList( getResources().getString(R.string.STR_01_06_03_ID_17), sAddress );
                        addressCount++;
                        break;
                    case StructuredPostal.TYPE_OTHER:
                        setList( getResources().getString(R.string.STR_01_06_03_ID_18), sAddress );
                        addressCount++;
                        break;
                    case StructuredPostal.TYPE_WORK:
                        setList( getResources().getString(R.string.STR_01_06_03_ID_20), sAddress );
                        addressCount++;
                        break;

                    default:
                        break;
                    }
                }

            }while (addressCsr.moveToNext());
            
        }
        if (addressCsr != null) {
            if (!addressCsr.isClosed()) {
                addressCsr.close();
            }
        }
    }
    
    /**
     * Queries every contact and walks the cursor until the _ID column equals id, then reads that
     * contact's details; id must not be null, since equals is called on it. In the map flow only
     * addresses are read, so phoneCount, emailCount and homePageCount stay 0 and addresses start
     * at position 1. The cursor is closed in finally even if a helper throws.
     */
    private void getInfo(String id) {
        
        ContentResolver cr = getContentResolver();
        Cursor cur = null;
        try {
            cur = cr.query(
                Contacts.CONTENT_URI,
                null,
                null,
                null,
                null);

            if (cur.moveToFirst()) {

                int id_col = cur
                        .getColumnIndex(Contacts._ID);

                do {
                    String idFromCSR = cur.getString(id_col);
                    if(id.equals(idFromCSR)){

                        if ( !isFromMap() ) {
                            // Get phone number
                            getMobile(cur);
                            // Get mail address
                            getMail(cur);
                            // Get home page
                            getHomePage(cur);
                        }
                        // Get address
                        getAddress(cur);
                    }

                }while (cur.moveToNext());
            }
        }finally {
            if (cur != null) {
                cur.close();
            }
        }
    }
    
    /**
     * MENU opens the popup only outside the map flow and while popupFirst is true; the key event
     * still goes on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if ( !isFromMap() && popupFirst ) {
                initPopWindow();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Maps positions onto list through the counters: 0 is the header, then phones, then emails and
     * home pages together, then addresses, and, when mailList is not empty, a final share row at
     * list.size() + 1.
     */
    class MyListAdapter extends BaseAdapter {

        /**
         * Stores the context in the activity's mContext field, which getView uses for inflation.
         */
        public MyListAdapter(Context context){
            mContext = context;
        }

        /**
         * Returning false tells the ListView that some rows are disabled; here that is only the
         * header.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if(position == 0){
                return false;
            }
            else{
                return true;
            }
        }

        /**
         * One extra row for the header, and a second for the share row when there is email. With 2
         * phones, 1 email and 1 address, list has 4 entries and the count is 6.
         */
        @Override
        public int getCount() {
            int count = list.size();
            if ( mailList.isEmpty() ) {
                ++count;
            } else {
                count += 2;
            }
            return count;
        }

        /**
         * Rows are identified by position only; getView reads the row data straight from list.
         */
        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Each row layout holds all five sub-layouts, and every branch hides four and shows one,
         * so a recycled convertView cannot keep a stale sub-layout on display. Values 5 and 6 get
         * different item layouts here, though onCreate gives them the same screen layout.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is; only when none is given is a layout inflated for
            // the current resolution value.
            if (convertView == null) {
                if(1 == ScreenInfo.SCREEN_RESOULUTION){
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_info_item854,null);
                }else if(0 == ScreenInfo.SCREEN_RESOULUTION){
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_info_item800,null);
                }else if(2 == ScreenInfo.SCREEN_RESOULUTION){
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_info_item960,null);
                }else if(3 == ScreenInfo.SCREEN_RESOULUTION){
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_info_item1280,null);
                }else if(4 == ScreenInfo.SCREEN_RESOULUTION){
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_info_item1184,null);
                }else if(5 == ScreenInfo.SCREEN_RESOULUTION){
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_info_item1920,null);
                }else if(6 == ScreenInfo.SCREEN_RESOULUTION){
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_info_item1794,null);
                }else{
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_info_item2560,null);
                }
            }
            

            RelativeLayout contactItem = (RelativeLayout) convertView.findViewById(R.id.contacts_info_item);
            RelativeLayout phoneItem = (RelativeLayout) convertView.findViewById(R.id.phone_item);
            RelativeLayout emailItem = (RelativeLayout) convertView.findViewById(R.id.email_item);
            RelativeLayout addressItem = (RelativeLayout) convertView.findViewById(R.id.address_item);
            RelativeLayout shareItem = (RelativeLayout) convertView.findViewById(R.id.share_item);
            
            // Header: the photo appears only when the bitmap exists and has not been recycled,
            // next to the name, company and job from the extras.
            if (position == 0) {
                
                phoneItem.setVisibility(View.GONE);
                emailItem.setVisibility(View.GONE);
                addressItem.setVisibility(View.GONE);
                shareItem.setVisibility(View.GONE);
                contactItem.setVisibility(View.VISIBLE);
                
                TextView name = (TextView) contactItem.findViewById(R.id.contacts_info_name);
                TextView comp = (TextView) contactItem.findViewById(R.id.contacts_info_comp);
                TextView job = (TextView) contactItem.findViewById(R.id.contacts_info_job);
                ImageView image = (ImageView) contactItem.findViewById(R.id.contacts_info_image);
                
                if ( (null != contactPhoto) && (!contactPhoto.isRecycled()) ){

                    image.setImageBitmap(contactPhoto);
                }
                
                name.setText(contactName);
                comp.setText(contactCompany);
                job.setText(contactJob);

            } else if (position <= phoneCount && position > 0) {
                
                // Phone rows, positions 1 to phoneCount; the call icon dials the same number as
                // tapping the row.
                emailItem.setVisibility(View.GONE);
                addressItem.setVisibility(View.GONE);
                shareItem.setVisibility(View.GONE);
                contactItem.setVisibility(View.GONE);
                phoneItem.setVisibility(View.VISIBLE);
                
                TextView phone_type = (TextView) phoneItem.findViewById(R.id.phone_item_type);
                TextView phone_text = (TextView) phoneItem.findViewById(R.id.phone_item_text);
                phone_type.setText(list.get(position-1).get("KEY"));
                final String tel = list.get(position-1).get("ELEMENT");
                phone_text.setText(tel);

                ImageView call_button = (ImageView) convertView.findViewById(R.id.make_call_button);
                call_button.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel://" + tel));
                        startActivity(intent); 
                    }
                });
                
            } else if (position <= phoneCount + emailCount + homePageCount) { // email, home page
                
                // Email and home-page rows share the email layout and differ only in the KEY
                // label.
                addressItem.setVisibility(View.GONE);
                shareItem.setVisibility(View.GONE);
                contactItem.setVisibility(View.GONE);
                phoneItem.setVisibility(View.GONE);
                emailItem.setVisibility(View.VISIBLE);
                
                TextView email_type = (TextView) emailItem.findViewById(R.id.email_item_type);
                TextView email_text = (TextView) emailItem.findViewById(R.id.email_item_text);
                email_type.setText(list.get(position-1).get("KEY"));
                email_text.setText(list.get(position-1).get("ELEMENT"));
                
            } else if (position > phoneCount + emailCount + homePageCount) {
                
                if (position <= phoneCount + emailCount + homePageCount + addressCount) { // address

                    // Address rows; EllipsizingTextView limits the text to two lines.
                    shareItem.setVisibility(View.GONE);
                    contactItem.setVisibility(View.GONE);
                    phoneItem.setVisibility(View.GONE);
                    emailItem.setVisibility(View.GONE);
                    addressItem.setVisibility(View.VISIBLE);
                    
                    TextView address_type = (TextView) addressItem.findViewById(R.id.address_item_type); 
                    EllipsizingTextView address_text = (EllipsizingTextView) addressItem.findViewById(R.id.address_item_text);
                    address_text.setMaxLines(2);
                    address_type.setText(list.get(position-1).get("KEY"));
                    address_text.setText(list.get(position-1).get("ELEMENT"));
                    
                } else if (position == list.size() + 1) { // share
                    
                    // Share row, which exists only when mailList is not empty, since getCount adds
                    // it only then. In the map flow the row is hidden, so no send can start from
                    // there.
                    contactItem.setVisibility(View.GONE);
                    phoneItem.setVisibility(View.GONE);
                    emailItem.setVisibility(View.GONE);
                    addressItem.setVisibility(View.GONE);
                    shareItem.setVisibility(View.VISIBLE);
                    
                    Button shareButton = (Button) shareItem.findViewById(R.id.info_share_button);
                    
                    if ( isFromMap() ) {
                        shareItem.setVisibility(View.GONE);
                        shareButton.setVisibility(View.GONE);
                    } else {
                        shareItem.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.VISIBLE);
                        // The click starts the send chain in checkMailBeforeSend.
                        shareButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkMailBeforeSend();
                            }
                        });
                    }
                }
            }
            
            return convertView;
        }
        
    }
    
    @Override
    public void onClick(View v) {
        
    }

    /**
     * Builds an HTML anchor to the Google Maps query for the point, so 35.0 and 139.0 give
     * q=35.0,139.0; the result goes into link, which callers copy into bodyString.
     */
    private void getLink( double lat,double lng)
    {
        String gmapurl="";
        gmapurl="http://maps.google.com/maps?q="+lat+","+lng;
        link = ("<a href='" + gmapurl + "' target='_blank'>" + "My Current Location Link" + "</a>");
        
    }
    /**
     * With a location it stores the coordinates, sets hasGPSInfo, builds the mail link and writes
     * the vCard file. With null it clears hasGPSInfo and puts the location-error text into the
     * body.
     */
    private void updateToNewLocation(Location location)
    {
        if (location != null) 
        {
            lat = location.getLatitude();
            lng = location.getLongitude();
            hasGPSInfo = true;
            getLink(lat,lng);
            bodyString = link;
            createVCFFile (lat,lng);
        }
        else
        {
            hasGPSInfo = false;
            bodyString = getResources().getString(R.string.STR_01_06_03_ID_08);
        }
    }
    
    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private boolean hasSDCard() 
    {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) 
            return true;
        else 
            return false; 
    }
    
    /**
     * Writes a one-entry vCard 3.0 whose URL is the same maps query as the mail link, to /sdcard
     * when external storage is mounted and otherwise to the app's data directory. The stream opens
     * with append false, so each call overwrites the file. I/O errors are only printed.
     */
    private void createVCFFile(Double lat,Double lng){
        String mPathName = null;
        if ( hasSDCard() ) {
            mPathName ="/sdcard/current_location.vcf";
        } else {
            // The fallback path is built from the package name under /data/data.
            mPathName = "/data/data/" + getPackageName() + "/current_location.vcf";
        }
        File file = new File(mPathName);
        if(!file.exists())
        {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream stream = null;
        try {
            stream=new FileOutputStream(file,false);
            StringBuffer sb=new StringBuffer();

            // Lines end with CRLF; the structured name is empty and the formatted name is fixed
            // text.
            sb.append("BEGIN:VCARD\r\n");
            sb.append("VERSION:3.0\r\n");
            sb.append("N:;;;;\r\n");
            sb.append("FN:Current Location\r\n");
            sb.append("item1.URL;type=pref:http://maps.google.com/maps?q=");
            sb.append(lat);
            sb.append(",");
            sb.append(lng);
            sb.append("\r\n");
            sb.append("END:VCARD");
            stream.write(sb.toString().getBytes("utf-8"));
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Removes the GPS status listener and location updates only when getLocation registered them,
     * then unregisters from both listener singletons in every case.
     */
    private void unRequestLocationInfo() {
        
        if ( mbUsedSystemGps && mLocationManager != null ) {
            mLocationManager.removeGpsStatusListener(this);
            mLocationManager.removeUpdates(this);
            mLocationManager = null;
            mbUsedSystemGps = false;
        }
        
        RequiredListener.Instance().unregContactActivity();
        AAM2RequiredListener.Instance().unregContactActivity();
    }
    
    /**
     * Uses SDKStateManager's location when its location device value is not 0 and a location
     * exists. Otherwise it asks the LocationManager for the best enabled provider with fine
     * accuracy and low power, registers for updates every 1000 ms with no minimum distance, and
     * takes that provider's last known fix. Without one, the GPS and then the network provider's
     * last known fix are tried. onLocationChanged is empty, so only these last-known values reach
     * hasGPSInfo and bodyString.
     */
    private void getLocation() {
        
        if( 0 != SDKStateManager.getLocationDevice() ){
            cmLocation cmLocation = SDKStateManager.getlocation();
            
            if (null != cmLocation) {
                lat = cmLocation.getLatitude();
                lng = cmLocation.getLongitude();
                hasGPSInfo = true;
                getLink(lat,lng);
                bodyString = link;
                createVCFFile (lat,lng);
                return;
            }
        }
        
        
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 

        // Pick the best enabled provider with fine accuracy and low power use
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Passing true restricts the choice to enabled providers; null means none qualifies, and
        // the method stops with hasGPSInfo false.
        String provider = mLocationManager.getBestProvider(criteria, true); 

        if (provider == null) {
            hasGPSInfo = false;
            return;
        }
        

        mLocationManager.requestLocationUpdates(provider, 1000, 0, this);
        mbUsedSystemGps = true;
        
        Location mLocation = mLocationManager.getLastKnownLocation(provider);
        if (mLocation != null) {
            updateToNewLocation(mLocation);
            mbUsedSystemGps = true;
        } else {
            // A null last-known fix from GPS or network still goes through updateToNewLocation,
            // which then clears hasGPSInfo and puts the error text into the body.
            if ( mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                updateToNewLocation(mLocation);
                mbUsedSystemGps = true;
            } else if ( mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                updateToNewLocation(mLocation);  
                mbUsedSystemGps = true;
            } else {
                hasGPSInfo = false;
            }
        }
    
    }
    
    /**
     * Shown by checkMailBeforeSend when no location was found; BACK closes it the same way as the
     * OK button.
     */
    private void showGPSReceiveErrorDialog() {
        AlertDialog.Builder builder;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P){
            builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        }
        else
        {
            builder = new AlertDialog.Builder(this);
        }
        
        builder.setTitle(R.string.STR_01_06_03_ID_07);
        builder.setIcon(R.drawable.message_icon_error);
        builder.setMessage(R.string.STR_01_06_03_ID_08);

        Resources r = this.getResources();
        builder.setPositiveButton(
                r.getString(R.string.STR_01_06_03_ID_06),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // show() returns the displayed dialog, so the key listener is attached to the dialog that
        // is on screen.
        builder.show().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    android.view.KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK)
                {
                     dialog.dismiss();
                     return true;    
                }
                return false;
            }
        });
    }
    
    /**
     * Last step before sending. OK shows a toast and queues one send on the mail thread, using the
     * recipient and body that are already set.
     */
    private void showEmailSendCautionDialog() {
        AlertDialog.Builder builder;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P){
            builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        }
        else
        {
            builder = new AlertDialog.Builder(this);
        }
        
        builder.setTitle(R.string.STR_01_06_03_ID_03);
        builder.setIcon(R.drawable.message_icon_check);
        builder.setMessage(R.string.STR_01_06_03_ID_09);
        
        Resources r = this.getResources();
        builder.setNegativeButton(
                r.getString(R.string.STR_01_06_03_ID_05),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setPositiveButton(
                r.getString(R.string.STR_01_06_03_ID_06),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String toast = getResources().getString(R.string.STR_01_06_04_ID_08);
                        Toast.makeText(ContactsInfoActivity.this.getBaseContext(), toast, Toast.LENGTH_SHORT).show();
                        // The dialog closes once the send is queued; the send itself runs later on
                        // the mail thread.
                        startSendMailThread();
                        dialog.dismiss();
                    }
                });
        
        builder.show();
        
    }
    
    /**
     * Required by LocationListener; incoming updates leave lat, lng and the mail body unchanged.
     */
    @Override
    public void onLocationChanged(Location location) {
        
    }

    @Override
    public void onProviderDisabled(String provider) {
        
    }

    @Override
    public void onProviderEnabled(String provider) {
        
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        
    }
    
    /**
     * When GPS starts, it fetches the LocationManager again and requests GPS updates every 1000
     * ms; when GPS stops, it removes all updates for this listener.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED : {
                mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 1000, 0, this);
            } break;
            case GpsStatus.GPS_EVENT_STOPPED : {
                mLocationManager.removeUpdates(this);
            } break;
        }
    }
    
    /**
     * Results from MailAddressListActivity and any other started screen are not handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    }
    
    /**
     * Starts one geocoding thread for the address unless a lookup is already running, in which
     * case the tap is ignored; getAddressName clears the flag at its end.
     */
    private void MoveToDDN(String addressForMap) {
        
        if ( mIsGettingAddress ) {
            return;
        }
        
        mIsGettingAddress = true;
        mAddressName = addressForMap;
        new Thread(getAddressName).start();
    }
    
    /**
     * Called from the geocoding thread, so it moves to the UI thread. It shows the network dialog
     * when no connection is found and the geocoding dialog otherwise, and shows neither if the
     * screen is finishing.
     */
    private void showErrorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isNetworkAvailable(ContactsInfoActivity.this)) {
                    if (!ContactsInfoActivity.this.isFinishing()) {
                        showDialog(DIALOG_NETWORK_ERROR);
                    }
                } else {
                    if (!ContactsInfoActivity.this.isFinishing()) {
                        showDialog(DIALOG_GEOCODING_ERROR);
                    }
                }
            }
        });
    }
    
    private void showDDNNotInstalledErrorDialog(){
        if (!ContactsInfoActivity.this.isFinishing()) {
            showDialog(DIALOG_DDN_UNINSTALL_ERROR);
        }
    }
    /**
     * Managed dialogs are built on the first showDialog call for each id and then reused by the
     * activity; any other id gets a bare dialog from createConfirmDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DDN_UNINSTALL_ERROR: {
                dialog = createConfirmDialog(DIALOG_DDN_UNINSTALL_ERROR);
            } break;
            case DIALOG_GEOCODING_ERROR : {
                dialog = createConfirmDialog(DIALOG_GEOCODING_ERROR);
            } break;
            case DIALOG_NETWORK_ERROR : {
                dialog = createConfirmDialog(DIALOG_NETWORK_ERROR);
            } break;
            default: {
                dialog = createConfirmDialog(id);
            } break;
        }
        return dialog;
    }
    /**
     * Each known id gets its own title, message and OK button, plus a BACK handler that dismisses
     * it; an unknown id yields a dialog with nothing set.
     */
    protected Dialog createConfirmDialog(int id) 
    {
        AlertDialog.Builder builder;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P){
            builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        }
        else
        {
            builder = new AlertDialog.Builder(this);
        }

        switch(id) {
            case DIALOG_DDN_UNINSTALL_ERROR: {
                builder.setTitle(R.string.STR_01_06_03_ID_22);
                builder.setIcon(R.drawable.message_icon_error);
                builder.setMessage(R.string.STR_01_06_03_ID_21);
                builder.setPositiveButton(getResources().getString(R.string.STR_01_06_03_ID_23), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if(keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
            } break;
            case DIALOG_GEOCODING_ERROR : {
                builder.setTitle(R.string.STR_01_06_03_ID_25);
                builder.setIcon(R.drawable.message_icon_error);
                builder.setMessage(R.string.STR_01_06_03_ID_24);
                builder.setPositiveButton(getResources().getString(R.string.STR_01_06_03_ID_26), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if(keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
            } break;
            case DIALOG_NETWORK_ERROR : {
                builder.setTitle(R.string.STR_01_06_03_ID_28);
                builder.setIcon(R.drawable.message_icon_error);
                builder.setMessage(R.string.STR_01_06_03_ID_27);
                builder.setPositiveButton(getResources().getString(R.string.STR_01_06_03_ID_29), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if(keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
            } break;
            default: break;
        }
        return builder.create();
    }
    
    /**
     * True if Wi-Fi counts as active or the active network is available. Wi-Fi that is enabled but
     * has IP 0 falls through to the connectivity check.
     */
    public static boolean isNetworkAvailable(Context context) {
        
        if ( isWiFiActive(context) ) {
            return true;
        }
    
        if ( is3GNetworkAvailable(context) ) {
            return true;
        }
    
        return false;
    }
    
    /**
     * Wi-Fi counts only when it is enabled and its connection has a non-zero IP address; missing
     * connection info is treated as address 0.
     */
    public static boolean isWiFiActive(Context context) {
        
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        
        WifiInfo info = wifiMgr.getConnectionInfo();    
        int ipAddress = (info == null) ? 0 : info.getIpAddress();
    
        if ( wifiMgr.isWifiEnabled() && ipAddress != 0) {
            return true;
        }
    
        return false;
    }
    
    /**
     * Checks whichever network is currently active, of any type. No ConnectivityManager or no
     * active network gives false.
     */
    public static boolean is3GNetworkAvailable(Context context) {
        
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if ( info == null ) {
            return false;
        }
    
        if (info.isAvailable()) {
            return true;
        }
    
        return false;
    }
    
    /**
     * Builds the menu popup and shows it at the bottom of the window holding the menu button. Its
     * one entry darkens to DKGRAY while pressed and opens AccountSettingActivity on release. The
     * popup view takes focus, so it receives MENU key events itself.
     */
    private void initPopWindow(){
        
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popView = mLayoutInflater.inflate(R.layout.menulayout, null);

        popView.setFocusable(true);
        popView.setFocusableInTouchMode(true);  

        popView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key listeners see both the down and the up event of one press. With the popup
                // showing, the first event clears popupFirst and the second dismisses the popup
                // and sets popupFirst back to true; with it hidden, MENU shows it again.
                if (keyCode == KeyEvent.KEYCODE_MENU 
                        && window.isShowing()) {
                    if ( !popupFirst ) {
                        window.dismiss();
                        popupFirst = true;
                    } else {
                        popupFirst = false;
                    }

                }else if(keyCode == KeyEvent.KEYCODE_MENU 
                        && !window.isShowing())
                {
                    window.setAnimationStyle(R.style.mypopwindow_anim_style);
                    window.showAtLocation((View) findViewById(R.id.buttonMenu),
                            Gravity.BOTTOM, 0, 0);
                }
                return false;
            }
           
        });
        TextView textview = (TextView)popView.findViewById(R.id.textview1);
        textview.setText(R.string.STR_01_06_03_ID_11);

        ImageView imageview = (ImageView)popView.findViewById(R.id.imageview1);
        imageview.setBackgroundResource(R.drawable.icon_mailicon);

        l1 = (LinearLayout) popView.findViewById(R.id.linerlayout1);
        // Alpha 200 of 255 keeps the black background partly see-through.
        l1.setBackground(new ColorDrawable(Color.BLACK));
        l1.getBackground().setAlpha(200);

        window = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        window.setFocusable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAnimationStyle(R.style.mypopwindow_anim_style);

        window.showAtLocation((View) findViewById(R.id.buttonMenu),
                Gravity.BOTTOM, 0, 0);

        window.setTouchable(true);
        window.setOutsideTouchable(true);

        // Any ACTION_UP the interceptor receives dismisses the popup and opens the account
        // settings. Returning false passes each touch on to normal handling after the background
        // changes.
        window.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    l1.setBackground(new ColorDrawable(Color.BLACK));
                    l1.getBackground().setAlpha(200);
                    window.dismiss();
                    
                    Intent intent = new Intent(ContactsInfoActivity.this, AccountSettingActivity.class);
                    ContactsInfoActivity.this.startActivity(intent);
                }
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    l1.setBackground(new ColorDrawable(Color.DKGRAY));
                    l1.getBackground().setAlpha(200);
                }                        

                return false;
            }
        });

        // Resets popupFirst however the popup closes, so the next MENU press in onKeyDown can open
        // it again.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupFirst = true;
            }
        });

    }
}
