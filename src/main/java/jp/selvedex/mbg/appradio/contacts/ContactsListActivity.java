/*
 * Shows the device's contacts, sorted by primary sort key, as a list with letter headings, a text
 * and voice search box, and an optional filter down to one group's raw contacts. onCreate picks a
 * layout for the screen resolution, starts an asynchronous query of name rows and wires the search
 * watcher and voice buttons. MyAsyncQueryHandler then fills mContacts and hands it to setAdapter,
 * which narrows it to the RAWID extra when one was given. Every text change rebuilds
 * mSearchContacts from mContacts, and an item click reads the row from whichever list backs the
 * screen and opens ContactsInfoActivity. ContactsListAdapter loads company, job and photo while
 * binding rows, and onResume/onPause register and unregister the screen with the listener
 * singletons.
 */
package jp.selvedex.mbg.appradio.contacts;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AAM2RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.common.VoiceRecognitionTools;
import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * Lint's default-locale warning is silenced for the toLowerCase and toUpperCase calls in the
 * search filter and getAlpha, which use the device locale.
 */
@SuppressLint("DefaultLocale")
public class ContactsListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code 0 is used for the group chooser and 1 for the contact page; the other constants
     * reuse 0 and 1, so they cannot be told apart from these by value.
     */
    public static final int GROUP_CHOOSE_RESULT = 0;
    public static final int GROUP_BACK_RESULT = 1;
    public static final int MOVE_TO_GROUP_RESULT = 0;
    public static final int INFO_BACK_RESULT = 1;
    public static final int MOVE_TO_INFO_RESULT = 1;

    /**
     * Item id shared by onCreateOptionsMenu, which adds the mail account entry, and
     * onOptionsItemSelected, which reacts to it.
     */
    public static final int MENU_MAIL_ACCOUNT = Menu.FIRST;

    /**
     * Created in onCreate before onQueryList runs, because onQueryList starts its query through
     * it.
     */
    private AsyncQueryHandler asyncQuery;

    private AppRadiaoLauncherApp app;

    private ListView contactsList;
    private RelativeLayout noResult;
    private RelativeLayout searchLayout;
    private EditText searchText;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the screen
     * exists and after it is destroyed.
     */
    private static ContactsListActivity mContactList;
    /**
     * Every contact with a non-empty name, in sort key order; filled by onQueryComplete and used
     * as the source for both the search and the group filter.
     */
    private ArrayList<ContactsNameAndId> mContacts = new ArrayList<ContactsNameAndId>();
    /**
     * Rows matching the current search text; cleared and rebuilt on every text change.
     */
    private ArrayList<ContactsNameAndId> mSearchContacts = new ArrayList<ContactsNameAndId>();
    /**
     * Subset shown when a group filter is active; setAdapter and updateList only append to it.
     */
    private ArrayList<ContactsNameAndId> groupContacts = new ArrayList<ContactsNameAndId>();
    private ContactsListAdapter adapter;
    /**
     * Tells the item click to index mSearchContacts; set to false for empty text, and set true
     * whenever a filter pass yields at least one row.
     */
    private boolean searchComplete = false;
    private Bitmap defaultPhoto = null;
    private RelativeLayout mSoundRecogArea = null;
    private RelativeLayout mSoundRecogErrorArea = null;
    private ImageButton mVoiceButtonShow = null;
    private ImageButton mVoiceButtonError = null;

    @Override
    protected void onPause() {
        // Undoes the registrations made in onResume, so the singletons and the recognizer stop
        // reaching this screen while it is paused.
        RequiredListener.Instance().unregContactsListActivity();
        AAM2RequiredListener.Instance().unregContactsListActivity();
        VoiceRecognitionTools.getInstance().StopVoiceRcognizer(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
    }

    /********************************************************************************
     * method : get instance of ContactsListActivity.
     * argument : nothing.
     * return : ContactsListActivity
     *******************************************************************************/
    public static ContactsListActivity getInstance() {
        return mContactList;
    }

    /********************************************************************************
     * method : created method.
     * argument : bundle data.
     * return : nothing.
     *******************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppRadiaoLauncherApp) getApplicationContext();
        app.add(this);
        mContactList = this;

        setTitle(R.string.STR_01_06_01_ID_01);

        // Values 5 and 6 share the 1920 layout, and any value outside 0 to 6 falls through to the
        // 2560 layout.
        if (1 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.contacts_list854);
        } else if (ScreenInfo.SCREEN_RESOULUTION == 0) {
            setContentView(R.layout.contacts_list800);
        } else if (2 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.contacts_list960);
        } else if (3 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.contacts_list1280);
        } else if (4 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.contacts_list1184);
        } else if (5 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.contacts_list1920);
        } else if (6 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView(R.layout.contacts_list1920);
        } else {
            setContentView(R.layout.contacts_list2560);
        }

        defaultPhoto = BitmapFactory
                .decodeResource(getResources(), R.drawable.contacts_photo_default);

        mSoundRecogArea = (RelativeLayout) findViewById(R.id.sound_recognition_button_area);
        // The voice area starts visible, which matches the search watcher's flag starting as true.
        mSoundRecogArea.setVisibility(View.VISIBLE);

        mSoundRecogErrorArea = (RelativeLayout) findViewById(R.id.sound_recognition_error_button_area);

        mVoiceButtonShow = (ImageButton) findViewById(R.id.voice_button_show);
        mVoiceButtonError = (ImageButton) findViewById(R.id.voice_button_error);

        // Mirrors the touch onto the voice button's pressed look; returning false leaves the event
        // unconsumed so the area's normal touch handling still runs.
        mSoundRecogArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Rect rect = new Rect();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mVoiceButtonShow.setPressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The visible rectangle is in global coordinates, so it is compared with
                        // the raw event position; once the finger slides outside, the pressed look
                        // is dropped.
                        v.getGlobalVisibleRect(rect, new Point());
                        if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                            mVoiceButtonShow.setPressed(false);
                        }
                        break;
                    default:
                        // Up, cancel and every other action release the pressed look.
                        mVoiceButtonShow.setPressed(false);
                        break;
                }
                return false;
            }
        });

        // Same pressed-state mirroring for the clear button in the error area.
        mSoundRecogErrorArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Rect rect = new Rect();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mVoiceButtonError.setPressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        v.getGlobalVisibleRect(rect, new Point());
                        if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                            mVoiceButtonError.setPressed(false);
                        }
                        break;
                    default:
                        mVoiceButtonError.setPressed(false);
                        break;
                }
                return false;
            }
        });

        contactsList = (ListView) findViewById(R.id.listView);
        // Rows draw their own divider image, so the list's built-in divider is removed.
        contactsList.setDivider(null);
        contactsList.setDividerHeight(0);

        noResult = (RelativeLayout) findViewById(R.id.no_result_layout);
        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        noResult.setVisibility(View.GONE);
        // The query runs asynchronously, and its completion is delivered on this thread only after
        // onCreate returns.
        asyncQuery = new MyAsyncQueryHandler(getContentResolver());
        onQueryList();

        // Because of that ordering, the RAWID list read here is already in place when
        // onQueryComplete calls setAdapter.
        if (getIntent() != null) {
            setIntentData(getIntent());
        }

        searchText = (EditText) findViewById(R.id.edit_search_center);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setHint(getResources().getString(R.string.STR_01_06_01_ID_02));
        // In this build the search box is disabled, and the item click below does nothing.
        if (getResources().getBoolean(R.bool.isForCES)) {
            searchText.setEnabled(false);
        }

        // Hidden until the query finishes; onQueryComplete makes it visible whatever the outcome.
        searchLayout.setVisibility(View.INVISIBLE);

        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            ContactsNameAndId curContact;

            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (!getResources().getBoolean(R.bool.isForCES)) {
                    // Position indexes the list that currently backs the adapter: search results
                    // after a search, otherwise the group subset when it has rows, otherwise all
                    // contacts.
                    if (!searchComplete) {
                        if (groupContacts == null || groupContacts.size() <= 0)
                            curContact = mContacts.get(position);
                        else
                            curContact = groupContacts.get(position);
                    } else {
                        curContact = mSearchContacts.get(position);
                    }

                    // Company, job and photo are filled in by getView, so a visible row carries
                    // them; ContactsInfoActivity reads these keys.
                    Bundle data = new Bundle();
                    data.putParcelable("PHOTO", curContact.photo);
                    data.putString("NAME", curContact.name);
                    data.putString("ID", curContact.id);
                    data.putString("COMPANY", curContact.company);
                    data.putString("JOB", curContact.job);
                    Intent intent = new Intent(ContactsListActivity.this, ContactsInfoActivity.class);
                    intent.putExtras(data);
                    // Uses request code INFO_BACK_RESULT, which onActivityResult checks for the
                    // 65535 close-down result.
                    startActivityForResult(intent, INFO_BACK_RESULT);
                }
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            // Tracks which of the voice area and the clear area is shown, so the visibility is
            // switched only when the text moves between empty and non-empty.
            private boolean VoiceIconimageButtonFlag = true;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSearchContacts.clear();

                String str = "";
                str = searchText.getText().toString();
                // Empty text resets searchComplete and brings the voice button back; the loop
                // below then matches every contact.
                if ((str != null) && (str.equals(""))) {
                    mSearchContacts.clear();
                    searchComplete = false;
                    if (!VoiceIconimageButtonFlag) {
                        mSoundRecogArea.setVisibility(View.VISIBLE);
                        mSoundRecogErrorArea.setVisibility(View.GONE);
                        VoiceIconimageButtonFlag = true;
                    }
                } else {
                    if (VoiceIconimageButtonFlag) {
                        mSoundRecogArea.setVisibility(View.GONE);
                        mSoundRecogErrorArea.setVisibility(View.VISIBLE);
                        VoiceIconimageButtonFlag = false;
                    }
                }

                // The filter always runs over the full mContacts list, not the group subset; names
                // are never null because onQueryComplete drops unnamed rows.
                for (ContactsNameAndId contact : mContacts) {
                    String name = contact.name;
                    boolean b1 = name.startsWith(str);

                    String lowerCaseName = name.toLowerCase();

                    String lowerCaseStr = str.toLowerCase();

                    // For "Ann " the lower text is "ann " and the trimmed text "ann", so "Joanna"
                    // matches through the contains test on the trimmed text.
                    String righttrimcaseStr = rightTrim(lowerCaseStr);
                    // evaluated lazily: righttrimcaseStr is null for an empty search text
                    if (b1 || lowerCaseName.startsWith(lowerCaseStr)
                            || lowerCaseName.startsWith(righttrimcaseStr)
                            || lowerCaseName.contains(lowerCaseStr)
                            || lowerCaseName.contains(righttrimcaseStr)) {
                        mSearchContacts.add(contact);
                    }
                }
                // A fresh adapter is built for every change, which also rebuilds its section
                // letters from the matched rows.
                adapter = new ContactsListAdapter(ContactsListActivity.this,mSearchContacts);
                contactsList.setAdapter(adapter);

                // With no match the list is empty and the no-result panel shows, while
                // searchComplete keeps its previous value.
                if (mSearchContacts.size() > 0) {
                    searchComplete = true;
                    noResult.setVisibility(View.GONE);
                } else {
                    noResult.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mVoiceButtonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recognized text is written into the search box, which fires the text watcher and
                // filters the list exactly like typed input.
                VoiceRecognitionTools.getInstance().RegisterTextListener(
                                new VoiceRecognitionTools.TextListener() {

                                    @Override
                                    public void onTextChange(String textStr) {
                                        searchText.setText(textStr);
                                    }
                                });
                VoiceRecognitionTools.getInstance().StartVoiceRecognition();
            }
        });

        mVoiceButtonError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text makes the watcher list every contact again and swaps the voice
                // button back in.
                searchText.setText("");
            }
        });
    }

    /**
     * Returns null for null or empty input, strips trailing spaces only (not tabs), and returns an
     * empty string when the text is all spaces; "ab  " becomes "ab".
     */
    public String rightTrim(String s) {
        if (null == s || s.equals("")) {
            return null;
        }
        int i = s.lastIndexOf(" ");
        int len = s.length();
        // Loops while the last space is the last character: "  " shortens to " ", which then hits
        // the all-spaces return.
        while (i == len - 1) {
            if (s.equals(" ")) {
                return "";
            }
            s = s.substring(0, len - 1);
            i = s.lastIndexOf(" ");
            len = s.length();
        }
        return s;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen leaves for GateWayConnect and finishes unless this is a third-party build,
        // the debug launcher flag is set, the connected mode is non-zero, or advanced app mode is
        // on.
        if (!getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) &&
            !App_Debug_MainMenu.isToLauncherHome() &&
            (SDKStateManager.getConnectedMode() == 0) &&
            !SDKStateManager.pIsAdvancedAppMode()) {
            Intent intent = new Intent();
            intent.setClass(this, GateWayConnect.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // Registration happens only when the screen stays, since the redirect branch returns
        // first.
        RequiredListener.Instance().regContactsListActivity(this);
        AAM2RequiredListener.Instance().regContactsListActivity(this);
        VoiceRecognitionTools.getInstance().InitResource(this);
    }

    public void onDestroy() {
        if (null != app) {
            app.remove(this);
        }
        // Any contact whose photo points at defaultPhoto now holds a recycled bitmap; getView
        // checks isRecycled before drawing.
        if (null != defaultPhoto) {
            if (!defaultPhoto.isRecycled()) {
                defaultPhoto.recycle();
            }
        }
        VoiceRecognitionTools.getInstance().StopVoiceRcognizer(ContactsListActivity.this);
        // Cleared only when it still points at this instance, so a newer instance is not wiped
        // when an older one is destroyed later.
        if (mContactList == this) mContactList = null;
        super.onDestroy();
    }

    /********************************************************************************
     * method : passing keyboard event.
     * argument : key press code and keyboard event.
     * return : boolean.
     *******************************************************************************/

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with search text clears the search and consumes the key; otherwise the screen
        // closes, first opening the group chooser when groups exist and the only-all-contacts flag
        // is off.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // setText("") fires the text watcher, which replaces this adapter with mSearchContacts
            // holding every contact.
            if (searchText.getText().toString().length() > 0) {
                adapter = new ContactsListAdapter(ContactsListActivity.this,mContacts);
                contactsList.setAdapter(adapter);
                searchText.setText("");
                return true;
            }

            // Runs a synchronous provider query for groups on each back press.
            if (haveGroup()) {
                if (Definition.bIsOnlyAllContactsGroup) {
                    this.finish();
                } else {
                    Intent intent = new Intent(ContactsListActivity.this, GroupListActivity.class);
                    startActivityForResult(intent, GROUP_CHOOSE_RESULT);
                    this.finish();
                }

            } else {
                this.finish();
            }

        }

        // Keys other than back, and back once the screen is finishing, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static and based on the application context, so it works without an instance; it is true
     * when the groups table has at least one row and false on an empty or null cursor.
     */
    public static boolean haveGroup() {
        final String[] PROJECTION_GROUP = {
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE
        };
        ContentResolver resolver = AppRadiaoLauncherApp.getAppContext().getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI, PROJECTION_GROUP,
                null, null, null);

        // The cursor is closed on both the true and the false path.
        if ((null != cursor) && (0 < cursor.getCount())) {
            cursor.close();
            return true;
        }
        if (null != cursor) {
            cursor.close();
        }
        return false;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other request code or result value is ignored.
        switch (requestCode) {
            case GROUP_CHOOSE_RESULT:
            case INFO_BACK_RESULT:
                // A 65535 result from the group chooser or the contact page is passed on to this
                // screen's caller and closes this screen as well.
                if (65535 == resultCode) {
                    setResult(65535);
                    finish();
                }
                break;
        }
    }

    /**
     * groupContacts is still empty here because the query has not completed; setAdapter fills it
     * later from the RAWID list.
     */
    private void setIntentData(Intent intent) {
        String groupTitel = intent.getStringExtra("GROUP");
        // Null when the extra is absent, which setAdapter treats the same as an empty list and
        // shows all contacts.
        contactsRawId = intent.getStringArrayListExtra("RAWID");
        setTitle(groupTitel);

        adapter = new ContactsListAdapter(this, groupContacts);
        contactsList.setAdapter(adapter);

    }

    /**
     * Shows the group whose contact ids come in the ID extra, or every contact when that list is
     * empty.
     */
    private void updateList(Intent intent) {
        String groupTitel = intent.getStringExtra("GROUP");
        ArrayList<String> contactIdList = new ArrayList<String>();
        contactIdList = intent.getStringArrayListExtra("ID");
        setTitle(groupTitel);
        if (contactIdList.size() == 0) {
            adapter = new ContactsListAdapter(this, mContacts);
            contactsList.setAdapter(adapter);
        } else {

            // Rows follow the order of the id list, and every mContacts entry with a matching id
            // is added, so a contact with several name rows appears more than once.
            for (String id : contactIdList) {
                for (ContactsNameAndId contact : mContacts) {
                    if (contact.id.equals(id)) {
                        groupContacts.add(contact);
                    }
                }
            }
            adapter = new ContactsListAdapter(this, groupContacts);
            contactsList.setAdapter(adapter);
        }

    }

    /********************************************************************************
     * method : create option menu.
     * argument : Menu.
     * return : boolean.
     *******************************************************************************/
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns false, so no menu is shown, while the map screen's instance exists; otherwise
        // the single mail account entry is added.
        if (!isFromMap()) {
            menu.add(Menu.NONE, MENU_MAIL_ACCOUNT, 1, R.string.STR_01_06_01_ID_04);

            // Index 0 is the item just added when the menu starts empty.
            MenuItem mailIcon = menu.getItem(0);
            mailIcon.setIcon(R.drawable.icon_mailicon);

            return super.onCreateOptionsMenu(menu);
        } else {
            return false;
        }
    }

    /**
     * Checks only whether the map screen's static instance is non-null.
     */
    public boolean isFromMap() {
        if (AndroidStyleMainMapActivity.getInstance() != null) {
            return true;
        } else

            return false;
    }


    /**
     * Every item is reported as handled, including unknown ones.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_MAIL_ACCOUNT:
                startActivity(new Intent(ContactsListActivity.this, AccountSettingActivity.class));

                return true;

        }
        return true;
    }

    /**
     * Selects one structured-name data row per raw contact, sorted by the primary sort key that
     * drives the letter headings; a null projection returns all columns, which onQueryComplete
     * needs.
     */
    private void onQueryList() {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String selection = ContactsContract.CommonDataKinds.StructuredName.MIMETYPE
                + "='vnd.android.cursor.item/name'";
        // Token 0x05 and the null cookie are not checked in onQueryComplete.
        asyncQuery.startQuery(0x05, null, uri, null, selection, null,
                ContactsContract.Data.SORT_KEY_PRIMARY);
    }

    /**
     * Returns {company, job title} from the contact's first organization row, or {null, null} when
     * there is none or the cursor is null.
     */
    private String[] GetContactCompany(String contactId) {
        String companyStr = null;
        String jobStr = null;
        Cursor comCursor = getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI,
                        new String[] {
                                ContactsContract.CommonDataKinds.Organization.COMPANY,
                                ContactsContract.CommonDataKinds.Organization.TITLE
                        },
                        ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND "
                                + ContactsContract.Data.MIMETYPE + "='"
                                + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'",
                        null, null);

        if (comCursor != null && comCursor.moveToFirst()) {
            companyStr = comCursor.getString(comCursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
            jobStr = comCursor.getString(comCursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
        }
        if (comCursor != null && !comCursor.isClosed()) {
            comCursor.close();
        }

        return new String[] {
                companyStr, jobStr
        };
    }

    /**
     * Loads the contact's photo through the contacts provider and scales it to 60 by 60 pixels;
     * returns null when there is no photo or it cannot be decoded.
     */
    private Bitmap getContactBitmap(String contactId) {
        Bitmap avatar;
        Bitmap avatarBitmap;
        // Long.parseLong throws for a null or non-numeric id.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                Long.parseLong(contactId));
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                getContentResolver(), contactUri);
        // A null stream, returned when the contact has no photo, decodes to null.
        avatar = BitmapFactory.decodeStream(input);
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        if (avatar == null) {
            return null;
        }
        // The fixed 60 by 60 size ignores the photo's aspect ratio.
        int width = 60;
        int height = 60;
        avatarBitmap = Bitmap.createScaledBitmap(avatar, width, height, true);

        return avatarBitmap;
    }

    private class ContactsListAdapter extends BaseAdapter implements SectionIndexer {
        private LayoutInflater inflater;

        private ArrayList<ContactsNameAndId> list;
        private String[] sections;

        public ContactsListAdapter(Context context, ArrayList<ContactsNameAndId> list) {
            this.inflater = LayoutInflater.from(context);
            this.list = list;

            // One letter per row rather than per distinct letter; for sort keys "adam", "amy",
            // "bob" the sections are A, A, B.
            sections = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                String alpha = getAlpha(list.get(i).sortKey);
                sections[i] = alpha;
            }
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView alpha;
            TextView name;
            ImageView image;
            TextView company;
            ImageView divider;
        }

        /**
         * Reuses rows through ViewHolder and fills the contact's company, job and photo on each
         * bind, caching the photo on the contact.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ContactsNameAndId mContact = null;

            // The same resolution-to-layout mapping as onCreate, applied to list rows.
            if (null == convertView) {

                if (1 == ScreenInfo.SCREEN_RESOULUTION) {
                    convertView = inflater.inflate(R.layout.contacts_list_item854, null);
                } else if (ScreenInfo.SCREEN_RESOULUTION == 0) {
                    convertView = inflater.inflate(R.layout.contacts_list_item800, null);
                } else if (2 == ScreenInfo.SCREEN_RESOULUTION) {
                    convertView = inflater.inflate(R.layout.contacts_list_item960, null);
                } else if (3 == ScreenInfo.SCREEN_RESOULUTION) {
                    convertView = inflater.inflate(R.layout.contacts_list_item1280, null);
                } else if (4 == ScreenInfo.SCREEN_RESOULUTION) {
                    convertView = inflater.inflate(R.layout.contacts_list_item1184, null);
                } else if (5 == ScreenInfo.SCREEN_RESOULUTION) {
                    convertView = inflater.inflate(R.layout.contacts_list_item1920, null);

                } else if (6 == ScreenInfo.SCREEN_RESOULUTION) {
                    convertView = inflater.inflate(R.layout.contacts_list_item1920, null);

                } else {
                    convertView = inflater.inflate(R.layout.contacts_list_item2560, null);

                }

                holder = new ViewHolder();
                holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
                holder.name = (TextView) convertView.findViewById(R.id.contact_name);
                holder.company = (TextView) convertView.findViewById(R.id.contact_company);
                holder.image = (ImageView) convertView.findViewById(R.id.contact_imageview);
                holder.divider = (ImageView) convertView.findViewById(R.id.contact_divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            mContact = list.get(position);
            String name = mContact.name;

            // Queries the provider on every bind and overwrites the empty strings set at load
            // time, possibly with null when no organization row exists.
            String[] inStr = GetContactCompany(mContact.id);
            mContact.company = inStr[0];
            mContact.job = inStr[1];
            String company = mContact.company;

            Bitmap image = null;
            // The photo is loaded only once per contact: after this, the stored bitmap or
            // defaultPhoto is reused on later binds.
            if (null == list.get(position).photo) {
                if (mContact.photoIndex != null) {
                    image = getContactBitmap(mContact.id);
                    if (image == null || image.isRecycled()) {
                        mContact.photo = defaultPhoto;
                        image = defaultPhoto;
                    }
                } else {
                    mContact.photo = defaultPhoto;
                    image = defaultPhoto;
                }
                list.get(position).photo = image;

            } else {
                image = mContact.photo;
            }

            holder.name.setText(name);

            holder.company.setText(company);
            // A recycled bitmap must not be drawn, so the image view is left unchanged in that
            // case.
            if (image == null || image.isRecycled()) {
            } else {
                holder.image.setImageBitmap(image);
            }
            String alpha = getAlpha(list.get(position).sortKey);
            // The first row compares its letter against a single space, so it gets a heading
            // unless its own letter is also a space.
            String preAlpha = " ";
            if (position - 1 >= 0)
                preAlpha = getAlpha(list.get(position - 1).sortKey);

            // Lists of fewer than five rows show no letter headings at all.
            if (getCount() < 5) {
                holder.alpha.setVisibility(View.GONE);
            } else {
                if (!preAlpha.equals(alpha)) {
                    holder.alpha.setVisibility(View.VISIBLE);
                    holder.divider.setVisibility(View.GONE);
                    holder.alpha.setText(alpha);
                } else {
                    holder.alpha.setVisibility(View.GONE);
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        /**
         * The loop returns on its first pass: section 5 gives position 3, while sections 0 and 1
         * return themselves.
         */
        public int getPositionForSection(int section) {
            for (int i = section - 2; i >= 0; i--) {
                return i;
            }
            return section;
        }

        public int getSectionForPosition(int position) {
            // Every position reports section 0.
            return 0;
        }

        public Object[] getSections() {
            return sections;
        }
    }

    private class MyAsyncQueryHandler extends AsyncQueryHandler {
        public MyAsyncQueryHandler(ContentResolver resolver) {
            super(resolver);
        }

        /**
         * Builds one contact per name row, keeps only rows with a non-empty display name, and then
         * shows the list or the no-result panel.
         */
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            ContactsNameAndId contacts = null;
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        String contactId = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        String name = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                        String phonetic_name = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Data.PHONETIC_NAME));
                        String sortKey = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Data.SORT_KEY_PRIMARY));
                        String rawid = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts.Data.RAW_CONTACT_ID));
                        String photoId = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                        contacts = new ContactsNameAndId();
                        contacts.id = contactId;
                        contacts.name = name;
                        contacts.sortKey = sortKey;
                        contacts.company = "";
                        contacts.job = "";
                        contacts.phonetic_name = phonetic_name;
                        contacts.photoIndex = photoId;
                        contacts.rawid = rawid;

                        if( (contacts.name != null) && (!contacts.name.equals("")) ) {
                            mContacts.add(contacts);
                        }
                    } while (cursor.moveToNext());
                }

                // setAdapter decides between the full list and the RAWID subset.
                if (mContacts.size() > 0) {
                    setAdapter(mContacts);
                    // The search bar becomes visible in every outcome, undoing the hiding done in
                    // onCreate.
                    searchLayout.setVisibility(View.VISIBLE);
                    noResult.setVisibility(View.GONE);
                } else {
                    searchLayout.setVisibility(View.VISIBLE);
                    noResult.setVisibility(View.VISIBLE);
                }

            } else {
                searchLayout.setVisibility(View.VISIBLE);
                noResult.setVisibility(View.VISIBLE);
            }
            // The cursor is closed here whether or not it held rows.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Raw contact ids from the RAWID extra; replaced in setIntentData, possibly with null.
     */
    ArrayList<String> contactsRawId = new ArrayList<String>();

    /**
     * With no RAWID list, all contacts are shown; otherwise only contacts whose raw id is in the
     * list, gathered into groupContacts.
     */
    private void setAdapter(ArrayList<ContactsNameAndId> mContactsadp) {
        if (contactsRawId == null || contactsRawId.size() == 0) {
            adapter = new ContactsListAdapter(this, mContactsadp);
            contactsList.setAdapter(adapter);
        } else {
            // Rows follow the RAWID order, not sort order: ["12","7"] lists raw contact 12 before
            // 7, and the section letters follow that order.
            for (String id : contactsRawId) {
                for (ContactsNameAndId contact : mContacts) {
                    if (contact.rawid.equals(id)) {
                        groupContacts.add(contact);
                    }
                }
            }
            adapter = new ContactsListAdapter(this, groupContacts);
            contactsList.setAdapter(adapter);
        }
    }


    /**
     * Heading letter for a sort key: "#" for null, blank, digit or listed punctuation; the
     * uppercase letter for ASCII letters; otherwise the key's first character.
     */
    private String getAlpha(String val) {
        Pattern pattern;
        Matcher matcher1;
        String str;

        if (null == val) {
            return "#";
        }

        if (0 == val.trim().length()) {
            return "#";
        }

        // Leading whitespace is skipped for the tests; "  smith" gives "S" and "9lives" gives "#".
        char c = val.trim().substring(0, 1).charAt(0);
        if (Character.isDigit(c)) {
            return "#";
        }

        pattern = Pattern.compile("^[A-Za-z]");

        matcher1 = pattern.matcher("" + c);

        if (matcher1.matches()) {
            return ("" + c).toUpperCase();
        }

        // Single-character class of ASCII and full-width punctuation that is grouped under "#".
        str = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";

        pattern = Pattern.compile(str);

        matcher1 = pattern.matcher("" + c);
        if (matcher1.matches()) {
            return "#";
        }

        // Taken from the untrimmed key, so a key that starts with a space returns a space here.
        return val.substring(0, 1);
    }

    /**
     * Row data: id, name, sort key, phonetic name, photo id and raw id come from the name query;
     * company, job and photo are filled while rows are bound; and the item click passes them on.
     */
    public class ContactsNameAndId {
        public String id;
        public String name;
        public String company;
        public Bitmap photo;
        public String sortKey;
        public String phonetic_name;
        public String job;
        public String photoIndex;
        public String rawid;
    }

    /**
     * These three callbacks forward voice recognition events to the shared recognizer helper.
     */
    public void onReceiveVRStateInfo(boolean vrState) {
        VoiceRecognitionTools.getInstance().onReceiveVRStateInfo(vrState);
    }

    public void onReceiveVRReply(int replyId, int replyStatus) {
        VoiceRecognitionTools.getInstance().onReceiveVRReply(replyId, replyStatus);
    }

    public void onReceiveVRTerminate() {
        VoiceRecognitionTools.getInstance().onReceiveVRTerminate();
    }

}
