/*
 * Shows a Google map with the device position, place search results, a dropped pin and driving
 * routes, and lets the user step through the steps of a route. Map layers are kept in
 * mMapLayerItems under their MapOverlayLayer index. setLayerDrawFlag and deleteLayerDrawFlag
 * switch their bNeedDraw flags, and drawMapLayer rebuilds the MapView overlay list from those
 * flags. Search, routing and geocoding run through PlaceSearchProvider, MapRouteDirection and
 * worker threads, whose listeners post to mHandler so that views change on the main thread. The
 * position comes from either the system LocationManager or the external-device callbacks, as
 * chosen in requestLocationInfo. onCreate must run first, because it sets the views, the layers
 * and the static instance that getInstance returns.
 */
package jp.selvedex.mbg.appradio.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2LocationInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AAM2RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.FunctionSupport;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.common.VoiceRecognitionTools;
import jp.selvedex.mbg.appradio.contacts.ContactsListActivity;
import jp.selvedex.mbg.appradio.map.DB.DatabaseAPI;
import jp.selvedex.mbg.appradio.map.bookmark.BookmarkRecentsActivity;
import jp.selvedex.mbg.appradio.map.bookmark.Bookmarks;
import jp.selvedex.mbg.appradio.map.route.MapRouteDirection;
import jp.selvedex.mbg.appradio.map.route.RouteData;
import jp.selvedex.mbg.appradio.map.search.PlaceSearchProvider;
import jp.selvedex.mbg.appradio.map.search.ReverseGeoProvider;
import jp.selvedex.mbg.appradio.map.search.ReverseGeoRlt;
import jp.selvedex.mbg.appradio.map.search.SearchResultData;
import jp.selvedex.mbg.appradio.map.view.PinBubbleView;
import jp.selvedex.mbg.appradio.map.view.PopBaseView;
import jp.selvedex.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.selvedex.mbg.pioneerkit.ExtLocation;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * The type parameter Android appears only in the qualified names of the inner classes and carries
 * no value. The LocationListener and GpsStatus.Listener methods receive system updates when system
 * GPS is the position source.
 */
public class AndroidStyleMainMapActivity<Android> extends MapActivity implements LocationListener, GpsStatus.Listener {
    /**
     * Ids passed to showDialog. onCreateDialog builds the matching dialog through
     * createConfirmDialog, and the Activity keeps it for later showDialog calls with the same id.
     */
    public static final int DIALOG_GEOCODING_ERROR = 1;
    public static final int DIALOG_NETWORK_ERROR = 2;
    /**
     * Codes accepted by setMapViewMode. 1 turns satellite imagery on, while 2 and 3 both show the
     * plain map. mMapMode uses 1 and 3 in the same way.
     */
    public static final int MapViewMode_Normal = 3;
    public static final int MapViewMode_Hybird = 2;
    public static final int MapViewMode_Sattelite = 1;
    /**
     * Values for mapFunctionMode, spaced by 65536: Search is 1x, Direction 2x, Normal 3x, Overview
     * 4x and Info 5x. onKeyDown picks its Back behaviour from the current value, and the handler,
     * the menu and the search code move the mode between these values.
     */
    public static final int MapFunctionMode_Nomal = 196608;
    public static final int MapFunctionMode_Direction_Overview = 262144;
    public static final int MapFunctionMode_Direction = 131072;
    public static final int MapFunctionMode_Search = 65536;
    public static final int MapFunctionMode_Info = 327680;
    public static final int MapModeSearch_NO_VK = 2;
    public static final int MapModeSearch_VK = 1;
    /**
     * Item ids that onCreateOptionsMenu adds and onOptionsItemSelected switches on.
     */
    public static final int SEARCH_MENU = 1;
    public static final int DIRECTION_MENU = 2;
    public static final int CLEAR_MAP_MENU = 3;
    /**
     * Mode argument of zoomInBounds, which picks the point to centre on. The choices are the first
     * polyline point, the middle of the bounding box, or the projected midpoint of the first and
     * last points that the fitting branch computes.
     */
    public static final int firstNode_Center = 1;
    public static final int MiddleNode_Center = 2;
    public static final int StartEnd_Center = 3;
    /**
     * Preference file and key that record whether the map is in front. onResume writes true and
     * onPause writes false.
     */
    public static final String TopApp = "AndroidStyleMainMapActivity.TopIsMap";
    public static final String TopIsMap = "TopIsMap";
    /**
     * Values of mapGpsMode. In GpsFollowed mode, position callbacks recentre the map once fixLoc
     * is set. A drag on the map or a route overview switches to Moved, and the current-location
     * button switches back.
     */
    public static final int MapOperationMode_GpsFollowed = 1;
    public static final int MapOperationMode_Moved = 2;
    /**
     * Read timeout in milliseconds for getConnection.
     */
    private static final int NetTimeOut = 15000;
    /**
     * what codes for mHandler. Message_Updata_DropPinTip and Message_RenewMapRange are posted, but
     * the handler takes no action for them. MSG_VIEW_LONGPRESS and MSG_VIEW_ADDRESSNAME are
     * instance fields with the values 6 and 7, distinct from the other codes, so one if-chain in
     * the handler covers them all.
     */
    private static final int Message_Route = 1;
    private static final int Message_Search = 2;
    private static final int Message_DropPinInCenter = 3;
    private static final int Message_Updata_DropPinTip = 4;
    private static final int Message_RenewMapRange = 5;
    public final int MSG_VIEW_LONGPRESS = 6;
    public final int MSG_VIEW_ADDRESSNAME = 7;
    private static final int Message_Location = 8;
    /**
     * Which route field a chosen address fills: true for start, false for end. The start and end
     * buttons and the suggestion lists set it, and setCurrentAddress, setCurrentAddressForContacts
     * and showRouteChoiceDialog read it. Because it is static, every instance shares it.
     */
    private static boolean mIsStart = true;
    /**
     * The instance that getInstance returns. onCreate sets it, and onDestroy clears it only if it
     * still points at the activity being destroyed.
     */
    private static AndroidStyleMainMapActivity mMainMap = null;
    /**
     * Screen coordinates of the last touch-down. dispatchTouchEvent keeps them so that a later
     * move event can test whether the gesture began inside the map area.
     */
    static float lastx;
    static float lasty;
    /**
     * 1 while satellite imagery shows and 3 for the plain map. setMapMode() and setSatelliteMode()
     * test it before they switch.
     */
    private int mMapMode = 3;
    /**
     * Routes shown on the map. makeOverlayList gives this list to the RouteOverlay. showRoute
     * replaces the field with MapRouteDirection's list and passes the new list to the overlay
     * through setRouteData. mRouteIndex selects the route that the overview and guidance use.
     */
    private ArrayList<RouteData> mRoadList = new ArrayList();
    /**
     * Marker drawables loaded in onCreate before makeOverlayList, which builds the pin, guide,
     * start and end overlays from them.
     */
    private Drawable myPin = null;
    private Drawable myGuide = null;
    private Drawable myStart = null;
    private Drawable myEnd = null;
    /**
     * Current search results. PlaceSearchResultListener refills this same list object,
     * getSearchResult hands it out, and the Message_Search handler turns its entries into pins.
     */
    private ArrayList<SearchResultData> mresultList = new ArrayList();
    private PinBubbleView mPinBubbleView = null;
    /**
     * Tap listener shared by the pin overlays. onCreate creates it before makeOverlayList, which
     * attaches it; if it were created later, the overlays would receive null.
     */
    private AndroidStyleMainMapActivity<Android>.PinTapListener pinTapListener = null;
    MapView mapView = null;
    private Cursor mCur;
    public MapController mapControl;
    /**
     * Parsed result of the last startSearchReverseGeo request.
     */
    private ReverseGeoRlt mCurReverseGeoResult;
    /**
     * Latest position from the external-device callbacks or, outside isForCES builds, from system
     * updates in onLocationChanged. It stays null until the first update; changeMapOperationMode,
     * the current-location button and the route choice dialog check for that.
     */
    private Location extLocation;
    private LocationManager locationmanager;
    /**
     * Origin and destination handed from startRouteFromCurLocation to the startContactsRoute
     * thread.
     */
    private Location mContactsloc;
    private String mContactsDest;
    private Context mContext;
    /**
     * Set once a position with an accuracy under 50 m arrives, and not cleared afterwards. Until
     * it is set, position updates do not move the map.
     */
    private boolean fixLoc;
    /**
     * Fallback position for system GPS. It is created at 0,0 in onCreate and later overwritten
     * from saved preferences, the last known fix, or the first geocoded search hit.
     * requestLocationInfo writes into it, so it must exist before that call.
     */
    private Location defLoc;
    private Dialog mChangeDialog;
    private EditText mEditstart;
    private EditText mEditend;
    AppradioMyLocationOverlay mylocation;
    /**
     * Start state: the map follows the position and no function panel is active.
     */
    private int mapGpsMode = MapOperationMode_GpsFollowed;
    private int mapFunctionMode = MapFunctionMode_Nomal;
    /**
     * Guidance state. bGuidence is true while the user steps through the route, and mGuidenceIndex
     * is the current step, where -1 shows the route start and the step count shows its end.
     * mRouteIndex picks the route from mRoadList.
     */
    public boolean bGuidence = false;
    public int mGuidenceIndex = 0;
    public int mRouteIndex = 0;
    /**
     * True when requestLocationInfo found location device 0 and started system location updates.
     * It sends the current-location button and the route origin through locationmanager and
     * defLoc, and makes the external callbacks ignore their input.
     */
    private boolean bUsedSystemGps = false;
    /**
     * Inclusive pixel rectangle of the map area. dispatchTouchEvent uses it to tell map drags from
     * touches on the bars, and onCreate replaces these defaults for each resolution code.
     */
    private int mapview_xl = 0;
    private int mapview_xr = 854;
    private int mapview_yt = 0;
    private int mapview_yb = 480;
    /**
     * True from a pin drop until Clear. getDropPinLocation and hasDropPin report it.
     */
    private boolean isDropingPin = false;
    /**
     * Recent searches, recent route starts and recent route ends loaded from the database, with
     * the subsets that match the current text. The adapters show the filtered list while mIsInput,
     * mIsStartInput or mIsEndInput is true.
     */
    private ArrayList<AndroidStyleMainMapActivity<Android>.RecentsSearchInfo> mRecentsSearchInfoList = new ArrayList();
    private ArrayList<CharSequence> mRecentsStartList = new ArrayList();
    private ArrayList<CharSequence> mRecentsEndList = new ArrayList();
    private ArrayList<CharSequence> mFilterSearchInfoList = new ArrayList();
    private ArrayList<CharSequence> mFilterStartList = new ArrayList();
    private ArrayList<CharSequence> mFilterEndList = new ArrayList();
    boolean mIsInput = false;
    boolean mIsStartInput = false;
    boolean mIsEndInput = false;
    /**
     * Item that the pin bubble currently describes. It is replaced when a long-press bubble or
     * showPinView opens, and again when the address arrives.
     */
    private OverlayItem overlayitem = null;
    /**
     * Labels of the route choice dialog, in display order. Its click handler compares the chosen
     * label with the string resources, so the list must match the items shown.
     */
    private ArrayList<CharSequence> dialogList = new ArrayList();
    /**
     * How strStart and strEnd were set. With INFO_ADDRESS, the get-route button re-reads the field
     * text; with the other types, the string set alongside (coordinates or a contact address) is
     * sent instead. Once showRouteView has opened the panel, the field TextWatchers reset the type
     * to INFO_ADDRESS on edits.
     */
    private choiceType mStartType = choiceType.INFO_ADDRESS;
    private choiceType mEndType = choiceType.INFO_ADDRESS;
    /**
     * Panel that Clear returns to: 0 for search and 1 for directions. onPause saves it and
     * onCreate reads it back.
     */
    int mLastType = 0;
    public boolean mIsSearch = true;
    /**
     * Bottom padding of the pin bubble for search results and pin taps, 150 density units; for
     * example, 300 px at density 2.
     */
    private int padding = 0;
    private AlertDialog parkingDialog = null;
    /**
     * Zoom bounds as the code uses them: zooming out stops at iMaxZoomLevel (3) and zooming in
     * stops at iMinZoomLevel (21). setZoomControlEnabled and the zoom buttons disable the matching
     * button at those levels.
     */
    private int iMaxZoomLevel = 3;
    private int iMinZoomLevel = 21;
    /**
     * Overlay layers keyed by their MapOverlayLayer index written as a decimal string, for example
     * "0". getMapLayerItem first converts a layer type to that key.
     */
    private Map<String, AndroidStyleMainMapActivity<Android>.ItemControl> mMapLayerItems = new HashMap();
    /**
     * Preference names and keys. requestLocationInfo, getPhoneLocation, onCreate and onPause spell
     * the same names as literals.
     */
    private final String MAP_LONLAT = "MAP_LONLAT";
    private final String MAP_TYPE = "MAP_TYPE";
    private final String Map_Lon = "MAP_LON";
    private final String Map_Lat = "MAP_LAT";
    private final String Map_IsSaved = "Map_IsSaved";
    private final String Map_LastType = "Map_LastType";
    private final String MAP_Scale = "MAP_SCALE";
    /**
     * Connection of the last getConnection call, kept so that progressEventCallback can disconnect
     * it when Back cancels. After a failure, the response code read from it is stored here.
     */
    HttpURLConnection mConnection = null;
    int mhttpRespCode = -1;
    /**
     * Runs on its own thread after a long press and resolves locPoint through the blocking
     * getLocationAddress, which returns an empty string when the geocoder throws. On that empty
     * result it asks again; after twelve failed calls (count 0 to 11) it sends the fallback text
     * instead. In both cases one MSG_VIEW_ADDRESSNAME message carries the text to mHandler, which
     * updates the bubble on the main thread.
     */
    Runnable getAddressName = new Runnable() {
        public void run() {
            int count = 0;
            while (true) {
                String addressName = AndroidStyleMainMapActivity.this.getLocationAddress(AndroidStyleMainMapActivity.this.locPoint);
                if (!"".equals(addressName)) {
                    Message msg2 = new Message();
                    msg2.what = AndroidStyleMainMapActivity.this.MSG_VIEW_ADDRESSNAME;
                    msg2.obj = addressName;
                    AndroidStyleMainMapActivity.this.mHandler.sendMessage(msg2);
                    return;
                } else if (count > 10) {
                    String snippetTitle2 = AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_01_ID_99);
                    Message msg22 = new Message();
                    msg22.what = AndroidStyleMainMapActivity.this.MSG_VIEW_ADDRESSNAME;
                    msg22.obj = snippetTitle2;
                    AndroidStyleMainMapActivity.this.mHandler.sendMessage(msg22);
                    return;
                } else {
                    count++;
                }
            }
        }
    };
    /**
     * Runs on the main thread and applies the results that listeners and worker threads post,
     * chosen by msg.what.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Route ready: the handler enters overview mode, shows the overview panel and the
            // route list button, and closes any open list or pin-info screen so that none of them
            // shows old results.
            if (msg.what == AndroidStyleMainMapActivity.Message_Route) {
                AndroidStyleMainMapActivity.this.mapGpsMode = AndroidStyleMainMapActivity.MapOperationMode_Moved;
                AndroidStyleMainMapActivity.this.mapFunctionMode = AndroidStyleMainMapActivity.MapFunctionMode_Direction_Overview;
                AndroidStyleMainMapActivity.this.drawMapLayer();
                AndroidStyleMainMapActivity.this.showRouteOverview(true);
                AndroidStyleMainMapActivity.this.showSearchInfo(false);
                AndroidStyleMainMapActivity.this.showRouteView(false, false);
                AndroidStyleMainMapActivity.this.showGuideListButton(true);
                AndroidStyleMainMapActivity.this.showSearchListButton(false);
                CommonFunction.debugOutput("message route case!");
                if (MapRouteListActivity.getInstance() != null) {
                    MapRouteListActivity.getInstance().finish();
                }
                if (searchlistActivity.getInstance() != null) {
                    searchlistActivity.getInstance().finish();
                }
                if (MapPinInfoActivity.getInstance() != null) {
                    MapPinInfoActivity.getInstance().finish();
                }
            } else if (msg.what == AndroidStyleMainMapActivity.Message_Search) {
                // Search results ready. hideKeyboard also returns the bars to their normal state
                // and sets mapFunctionMode to Normal, and the query is copied back into both
                // search fields.
                AndroidStyleMainMapActivity.this.hideKeyboard();
                CommonFunction.closeProgress();
                AndroidStyleMainMapActivity.this.mTextBasicView.setText(AndroidStyleMainMapActivity.this.searchKey);
                ((EditText) AndroidStyleMainMapActivity.this.findViewById(R.id.EditTextSearch)).setText(AndroidStyleMainMapActivity.this.searchKey);
                AndroidStyleMainMapActivity.this.mapGpsMode = AndroidStyleMainMapActivity.MapOperationMode_Moved;
                AndroidStyleMainMapActivity.this.showGuideListButton(false);
                AndroidStyleMainMapActivity.this.showSearchListButton(true);
                if (MapRouteListActivity.getInstance() != null) {
                    MapRouteListActivity.getInstance().finish();
                }
                // When the search came from the list screen itself, that screen stays open and
                // reloads its rows instead of closing.
                if (searchlistActivity.getInstance() != null) {
                    if (!searchlistActivity.getInstance().getIsSearchInList()) {
                        searchlistActivity.getInstance().finish();
                    } else {
                        searchlistActivity.getInstance().updateList();
                        searchlistActivity.getInstance().setIsSearchInList(false);
                    }
                }
                if (MapPinInfoActivity.getInstance() != null) {
                    MapPinInfoActivity.getInstance().finish();
                }
                // Search pins are rebuilt from mresultList: the layer is emptied and taken off the
                // map, then one pin per result is added. Coordinates become microdegrees; for
                // example, 35.5f becomes 35500000.
                AndroidStyleMainMapActivity<Android>.ItemControl control = AndroidStyleMainMapActivity.this.getMapLayerItem(2);
                ((MapPinOverlay) control.overLay).clearOverlay();
                AndroidStyleMainMapActivity.this.deleteLayerDrawFlag(4);
                AndroidStyleMainMapActivity.this.drawMapLayer();
                OverlayItem overlayitem = null;
                for (int i = 0; i < AndroidStyleMainMapActivity.this.mresultList.size(); i++) {
                    String snippetTitle = ((SearchResultData) AndroidStyleMainMapActivity.this.mresultList.get(i)).getDisplayAddress();
                    OverlayItem item = new OverlayItem(new GeoPoint((int) (((SearchResultData) AndroidStyleMainMapActivity.this.mresultList.get(i)).getmLatitude() * 1000000.0f), (int) (((SearchResultData) AndroidStyleMainMapActivity.this.mresultList.get(i)).getmLongitude() * 1000000.0f)), ((SearchResultData) AndroidStyleMainMapActivity.this.mresultList.get(i)).getmName(), snippetTitle);
                    ((MapPinOverlay) control.overLay).addOverlay(item);
                    if (i == 0) {
                        overlayitem = item;
                    }
                }
                ((MapPinOverlay) control.overLay).setSearchType(1);
                ((MapPinOverlay) control.overLay).startPinAnimation();
                // The pin of the first result gets the bubble. With no results, no bubble opens.
                if (overlayitem != null) {
                    AndroidStyleMainMapActivity.this.mPinBubbleView.setImageVisibility(0);
                    AndroidStyleMainMapActivity.this.mPinBubbleView.setOverlayItem(overlayitem);
                    AndroidStyleMainMapActivity.this.mPinBubbleView.setPadding(0, 0, 5, AndroidStyleMainMapActivity.this.padding);
                    AndroidStyleMainMapActivity.this.mPinBubbleView.showMsg(overlayitem.getPoint(), overlayitem.getSnippet(), overlayitem.getTitle());
                }
                AndroidStyleMainMapActivity.this.showSearchInfo(true);
                CommonFunction.debugOutput("message search case!");
            } else if (msg.what == AndroidStyleMainMapActivity.Message_DropPinInCenter) {
                // Dropped pin: the old pin is removed and a new one is placed at the projected
                // centre of the screen.
                AndroidStyleMainMapActivity<Android>.ItemControl control2 = AndroidStyleMainMapActivity.this.getMapLayerItem(1);
                ((MapPinOverlay) control2.overLay).clearOverlay();
                AndroidStyleMainMapActivity.this.deleteLayerDrawFlag(2);
                AndroidStyleMainMapActivity.this.drawMapLayer();
                AndroidStyleMainMapActivity.this.isDropingPin = true;
                int x = 0;
                int y = 0;
                // Screen-centre pixel for each resolution code, e.g. code 2 gives (480, 270).
                // Other codes fall back to display metrics, with x taken from widthPixels and y
                // from heightPixels.
                switch (ScreenInfo.SCREEN_RESOULUTION) {
                    case 0:
                        x = 400;
                        y = 240;
                        break;
                    case 1:
                        x = 427;
                        y = 240;
                        break;
                    case 2:
                        x = 480;
                        y = 270;
                        break;
                    case 3:
                        x = 640;
                        y = 360;
                        break;
                    case 5:
                        x = 960;
                        y = 540;
                        break;
                    default:
                        DisplayMetrics dm0 = AndroidStyleMainMapActivity.this.getResources().getDisplayMetrics();
                        x = dm0.widthPixels / 2;
                        y = dm0.heightPixels / 2;
                        break;
                }
                GeoPoint locPoint = AndroidStyleMainMapActivity.this.mapView.getProjection().fromPixels(x, y);
                ((MapPinOverlay) control2.overLay).addOverlay(new OverlayItem(new GeoPoint(locPoint.getLatitudeE6(), locPoint.getLongitudeE6()), AndroidStyleMainMapActivity.this.getString(R.string.map_droppin_tip), ""));
                ((MapPinOverlay) control2.overLay).startPinAnimation();
                CommonFunction.debugOutput("message droppin case!");
            } else if (!(msg.what == AndroidStyleMainMapActivity.Message_Updata_DropPinTip || msg.what == AndroidStyleMainMapActivity.Message_RenewMapRange)) {
                if (msg.what == AndroidStyleMainMapActivity.Message_Location) {
                    // No position yet, so a short toast is shown.
                    Toast.makeText(AndroidStyleMainMapActivity.this.mContext, R.string.STR_01_03_01_ID_02, Toast.LENGTH_SHORT).show();
                } else if (msg.what == AndroidStyleMainMapActivity.this.MSG_VIEW_LONGPRESS) {
                    // Long press: the bubble opens at once with the same progress text that
                    // searches use, while getAddressName looks up the address on its own thread.
                    if (AndroidStyleMainMapActivity.this.locPoint != null) {
                        String snippet = AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_01_ID_99);
                        new Thread(AndroidStyleMainMapActivity.this.getAddressName).start();
                        AndroidStyleMainMapActivity.this.overlayitem = new OverlayItem(AndroidStyleMainMapActivity.this.locPoint, snippet, snippet);
                        AndroidStyleMainMapActivity.this.mPinBubbleView.setOverlayItem(AndroidStyleMainMapActivity.this.overlayitem);
                        AndroidStyleMainMapActivity.this.mPinBubbleView.setPadding(0, 0, 5, 100);
                        AndroidStyleMainMapActivity.this.mPinBubbleView.showMsg(AndroidStyleMainMapActivity.this.locPoint, AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_01_ID_08) + "...", AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_01_ID_08) + "...");
                        AndroidStyleMainMapActivity.this.mapView.invalidate();
                    }
                } else if (msg.what == AndroidStyleMainMapActivity.this.MSG_VIEW_ADDRESSNAME) {
                    TextView title2 = (TextView) AndroidStyleMainMapActivity.this.mPinBubbleView.findViewById(R.id.bubble_title);
                    title2.setText((String) msg.obj);
                    AndroidStyleMainMapActivity.this.overlayitem = new OverlayItem(AndroidStyleMainMapActivity.this.locPoint, (String) msg.obj, (String) msg.obj);
                    AndroidStyleMainMapActivity.this.mPinBubbleView.setPadding(0, 0, 5, 100);
                    AndroidStyleMainMapActivity.this.mPinBubbleView.setOverlayItem(AndroidStyleMainMapActivity.this.overlayitem);
                }
            }
        }
    };
    Button mCurLocation;
    ImageView mImageSearchList;
    ImageView mImageGuideList;
    private ImageView mPreIcon;
    private ImageView mNextIcon;
    RelativeLayout mRouteOverview;
    RelativeLayout mGuideLayout;
    Button mBtnStartGuide;
    Button mBtnGuideList;
    Button mBtnPre;
    Button mBtnNext;
    Button mBtnSearchList;
    TextView mTextOverview;
    TextView mTextGuide;
    TextView mTextBasicView;
    RelativeLayout directionLayout;
    RelativeLayout mrelativeLayout3;
    LinearLayout searchLayout;
    RelativeLayout nomalLayout;
    ArrayList<Bookmarks> bookmarklist;
    ListView recentsList;
    private AndroidStyleMainMapActivity<Android>.RecentsAdapter adapter;
    private AndroidStyleMainMapActivity<Android>.RecentStartAdapter startAdapter;
    private AndroidStyleMainMapActivity<Android>.RecentEndAdapter endAdapter;
    String searchKey;
    PlaceSearchProvider searchProvider;
    private AndroidStyleMainMapActivity<Android>.PlaceSearchResultListener searchListener;
    private AndroidStyleMainMapActivity<Android>.RouteListener routeListener;
    private String strStart;
    private String strEnd;
    private DatabaseAPI helper;
    public GeoPoint locPoint;

    /**
     * Builds one ItemControl per layer from MapOverlayLayer, choosing the overlay from the layer
     * type: 0 touch (given mHandler), 1 dropped pin with a drag image, 2 search pins, 4 start pin,
     * 5 end pin, 3 guide marker, 6 my-location and 7 route. Only the touch and my-location layers
     * start with bNeedDraw set. It needs mapView, the drawables, pinTapListener and mylocation, so
     * onCreate calls it after creating them.
     */
    private void makeOverlayList() {
        int i = 0;
        while (i < MapOverlayLayer.getLayerNum()) {
            if (MapOverlayLayer.getIndexType(i) == 0) {
                AndroidStyleMainMapActivity<Android>.ItemControl control = new ItemControl();
                control.overLay = new MapTouchOverlay(this, this.mapView, this.mHandler);
                control.bNeedDraw = true;
                this.mMapLayerItems.put(Integer.toString(i), control);
            } else if (MapOverlayLayer.getIndexType(i) == 1) {
                AndroidStyleMainMapActivity<Android>.ItemControl control2 = new ItemControl();
                MapPinOverlay pinOverlay = new MapPinOverlay(this.myPin, this.mapView, this.mContext);
                pinOverlay.addPinTapListener(this.pinTapListener);
                ImageView dragPin = new ImageView(this);
                dragPin.setBackgroundResource(R.drawable.search_pin);
                pinOverlay.setDragPinImage(dragPin);
                control2.overLay = pinOverlay;
                this.mMapLayerItems.put(Integer.toString(i), control2);
            } else if (MapOverlayLayer.getIndexType(i) == 2) {
                AndroidStyleMainMapActivity<Android>.ItemControl control3 = new ItemControl();
                MapPinOverlay pinOverlay2 = new MapPinOverlay(this.myPin, this.mapView, this.mContext);
                pinOverlay2.addPinTapListener(this.pinTapListener);
                control3.overLay = pinOverlay2;
                this.mMapLayerItems.put(Integer.toString(i), control3);
            } else if (MapOverlayLayer.getIndexType(i) == 4) {
                AndroidStyleMainMapActivity<Android>.ItemControl control6 = new ItemControl();
                MapPinOverlay overlay = new MapPinOverlay(this.myStart, this.mapView, this.mContext);
                overlay.addPinTapListener(this.pinTapListener);
                control6.overLay = overlay;
                this.mMapLayerItems.put(Integer.toString(i), control6);
            } else if (MapOverlayLayer.getIndexType(i) == 7) {
                AndroidStyleMainMapActivity<Android>.ItemControl control7 = new ItemControl();
                control7.overLay = new RouteOverlay(this.mRoadList, this.mapView);
                this.mMapLayerItems.put(Integer.toString(i), control7);
            } else if (MapOverlayLayer.getIndexType(i) == 3) {
                AndroidStyleMainMapActivity<Android>.ItemControl control8 = new ItemControl();
                control8.overLay = new MapGuideOverlay(this.myGuide, this.mapView, this.mContext);
                this.mMapLayerItems.put(Integer.toString(i), control8);
            } else if (MapOverlayLayer.getIndexType(i) == 5) {
                AndroidStyleMainMapActivity<Android>.ItemControl control9 = new ItemControl();
                MapPinOverlay overlay2 = new MapPinOverlay(this.myEnd, this.mapView, this.mContext);
                overlay2.addPinTapListener(this.pinTapListener);
                control9.overLay = overlay2;
                this.mMapLayerItems.put(Integer.toString(i), control9);
            } else if (MapOverlayLayer.getIndexType(i) == 6) {
                AndroidStyleMainMapActivity<Android>.ItemControl control10 = new ItemControl();
                // onCreate creates mylocation earlier, and it is reused here so that the positions
                // already sent to it stay.
                if (this.mylocation == null) {
                    this.mylocation = new AppradioMyLocationOverlay(getApplicationContext(), this.mapView);
                }
                control10.overLay = this.mylocation;
                control10.bNeedDraw = true;
                this.mMapLayerItems.put(Integer.toString(i), control10);
            }
            i++;
        }
    }

    /**
     * Rebuilds the MapView overlay list from scratch, walking from the highest layer index down,
     * so layer 0 is added last. Layers with bNeedDraw false or with no entry are left out.
     * Changing a flag has no visible effect until this method runs.
     */
    public void drawMapLayer() {
        this.mapView.getOverlays().clear();
        List<Overlay> OverlayList = this.mapView.getOverlays();
        for (int i = MapOverlayLayer.mlayerNum - 1; i >= 0; i--) {
            AndroidStyleMainMapActivity<Android>.ItemControl control = (ItemControl) this.mMapLayerItems.get(String.valueOf(i));
            if (control != null && control.bNeedDraw) {
                OverlayList.add((Overlay) control.overLay);
            }
        }
        this.mapView.invalidate();
    }

    // Flag bits: 0x2 drop pin, 0x4 search pins, 0x8/0x80 guide, 0x10 route, 0x20 start pin, 0x40 my location.
    // The touch layer is always drawn.
    public void setLayerDrawFlag(int Flag) {
        // The touch layer is turned on first, whatever Flag holds. Bits that are not set leave
        // their layer unchanged, and bit 0x1 is not tested, so setLayerDrawFlag(1) in onCreate
        // changes only the touch layer. For example, showRoute passes 176 = 0x80 + 0x20 + 0x10,
        // which turns on the guide, start pin and route layers.
        ItemControl control;
        control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(0)));
        control.bNeedDraw = true;
        if ((Flag & 2) != 0) {
            control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(1)));
            control.bNeedDraw = true;
        }
        if ((Flag & 4) != 0) {
            control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(2)));
            control.bNeedDraw = true;
        }
        if ((Flag & 32) != 0) {
            control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(4)));
            control.bNeedDraw = true;
        }
        if ((Flag & 16) != 0) {
            control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(7)));
            control.bNeedDraw = true;
        }
        if ((Flag & 8) != 0) {
            control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(3)));
            control.bNeedDraw = true;
        }
        if ((Flag & 64) != 0) {
            control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(6)));
            control.bNeedDraw = true;
        }
        if ((Flag & 128) != 0) {
            control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(3)));
            control.bNeedDraw = true;
        }
    }

    /**
     * Counterpart of setLayerDrawFlag: it clears bNeedDraw for the layers whose bits are set,
     * while still turning the touch layer on. It has no 0x80 test, so the guide layer is hidden
     * with 0x8; for example, deleteLayerDrawFlag(128) changes only the touch layer.
     */
    private void deleteLayerDrawFlag(int Flag) {
        ItemControl control;
        control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(0)));
        control.bNeedDraw = true;
        if ((Flag & 2) != 0) {
            control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(1)));
            control.bNeedDraw = false;
        }
        if ((Flag & 4) != 0) {
            control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(2)));
            control.bNeedDraw = false;
        }
        if ((Flag & 32) != 0) {
            control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(4)));
            control.bNeedDraw = false;
        }
        if ((Flag & 16) != 0) {
            control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(7)));
            control.bNeedDraw = false;
        }
        if ((Flag & 8) != 0) {
            control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(3)));
            control.bNeedDraw = false;
        }
        if ((Flag & 64) != 0) {
            control = (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(6)));
            control.bNeedDraw = false;
        }
    }

    /**
     * Looks up a layer by type, first translated to its index by MapOverlayLayer.getTypeIndex. The
     * result is null when no layer was built for that index.
     */
    private ItemControl getMapLayerItem(int type) {
        return (ItemControl) this.mMapLayerItems.get(String.valueOf(MapOverlayLayer.getTypeIndex(type)));
    }

    /**
     * Null before onCreate and after onDestroy. DropPin, setMapViewMode and the recents click rely
     * on it being set.
     */
    public static AndroidStyleMainMapActivity getInstance() {
        return mMainMap;
    }

    /**
     * Called from dispatchTouchEvent when a drag begins inside the map. It stops GPS following and
     * enables the current-location button so that the user can return to following.
     */
    public void setMapTouch() {
        this.mapGpsMode = MapOperationMode_Moved;
        ((Button) findViewById(R.id.buttonCurrentLoc)).setEnabled(true);
    }

    public int getMapFunctionMode() {
        return this.mapFunctionMode;
    }

    public ArrayList<SearchResultData> getSearchResult() {
        return this.mresultList;
    }

    /**
     * Returns the route that the map and guidance use: null when the list is empty, otherwise the
     * entry at mRouteIndex. When the index is past the end it falls back to the first route; for
     * example, index 2 with two routes returns route 0.
     */
    public RouteData getRouteResult() {
        if (this.mRoadList.size() <= 0) {
            return null;
        }
        if (this.mRouteIndex >= this.mRoadList.size()) {
            return (RouteData) this.mRoadList.get(0);
        }
        return (RouteData) this.mRoadList.get(this.mRouteIndex);
    }

    /**
     * Enters guidance at step 0 of the selected route, zooms to level 17 and updates the zoom
     * buttons for that level.
     */
    private void startGuidence() {
        this.bGuidence = true;
        this.mGuidenceIndex = 0;
        guideToNode(this.mGuidenceIndex);
        this.mapControl.setZoom(17);
        setZoomControlEnabled();
    }

    /**
     * Shows one guidance step. For an index inside the step list, it centres on the step's first
     * polyline point with the guide marker there and fills the instruction, distance and counter
     * texts. The button state and the start or end screen come from mGuidenceIndex: below 0 shows
     * the route start, and equal to the step count shows the end, so with 5 steps, index 5 shows
     * the end address and disables Next. Callers pass mGuidenceIndex, so both values agree.
     */
    public void guideToNode(int index) {
        ArrayList<RouteData.Step> StepsList = ((RouteData) this.mRoadList.get(this.mRouteIndex)).getStepsList();
        if (index >= 0 && index < StepsList.size()) {
            zoomInBounds(true, ((RouteData.Step) StepsList.get(index)).getPolyline(), firstNode_Center);
            ExtScreenHelper.ExtLog_Debug("guideToNode ZOOM:");
            this.mapView.invalidate();
            // The instruction HTML becomes plain text cut at the first newline; for example, "Turn
            // left\nToll road" shows "Turn left".
            String guideString = Html.fromHtml(((RouteData.Step) StepsList.get(this.mGuidenceIndex)).getHtml_instructions()).toString();
            int index2 = guideString.indexOf("\n");
            if (index2 != -1) {
                guideString = guideString.substring(0, index2);
            }
            setGuideRouteString(guideString, ((RouteData.Step) StepsList.get(this.mGuidenceIndex)).getDisText());
            // The counter is one-based; for example, the third of 12 steps shows 3, the resource
            // word, then 12.
            setGuideCount(this.mGuidenceIndex + 1, StepsList.size());
        }
        if (this.mGuidenceIndex < 0) {
            this.mBtnPre.setBackgroundResource(R.drawable.button_pre_bg);
            this.mBtnPre.setEnabled(false);
            this.mBtnNext.setBackgroundResource(R.drawable.button_next_bg);
            this.mBtnNext.setEnabled(true);
            // Start screen: the address and marker come from the first route in
            // MapRouteDirection's own list, and the map animates there.
            setGuideString(((RouteData) MapRouteDirection.mRoadList.get(0)).getStart_address());
            GeoPoint nodeGeoPoint = new GeoPoint((int) (((RouteData) MapRouteDirection.mRoadList.get(0)).getStart_locatin().getmLatitude() * 1000000.0f), (int) (((RouteData) MapRouteDirection.mRoadList.get(0)).getStart_locatin().getmLongitude() * 1000000.0f));
            drawGuideOverlay(nodeGeoPoint);
            this.mapControl.animateTo(nodeGeoPoint);
            return;
        } else if (this.mGuidenceIndex == StepsList.size()) {
            this.mBtnPre.setBackgroundResource(R.drawable.button_pre_bg);
            this.mBtnPre.setEnabled(true);
            this.mBtnNext.setBackgroundResource(R.drawable.button_next_bg);
            this.mBtnNext.setEnabled(false);
            setGuideString(((RouteData) MapRouteDirection.mRoadList.get(0)).getEnd_address());
            GeoPoint nodeGeoPoint2 = new GeoPoint((int) (((RouteData) MapRouteDirection.mRoadList.get(0)).getEnd_location().getmLatitude() * 1000000.0f), (int) (((RouteData) MapRouteDirection.mRoadList.get(0)).getEnd_location().getmLongitude() * 1000000.0f));
            drawGuideOverlay(nodeGeoPoint2);
            this.mapControl.animateTo(nodeGeoPoint2);
            return;
        } else {
            this.mBtnPre.setBackgroundResource(R.drawable.button_pre_bg);
            this.mBtnPre.setEnabled(true);
            this.mBtnNext.setBackgroundResource(R.drawable.button_next_bg);
            this.mBtnNext.setEnabled(true);
            return;
        }
    }

    /**
     * Next button: the first press starts guidance instead of moving. Later presses raise the
     * index by one and redraw; at the step count, guideToNode disables Next.
     */
    private void NextGuideNode() {
        if (!this.bGuidence) {
            startGuidence();
            return;
        }
        ArrayList<RouteData.Step> StepsList = ((RouteData) this.mRoadList.get(this.mRouteIndex)).getStepsList();
        if (this.mGuidenceIndex > StepsList.size()) {
            return;
        }
        this.mGuidenceIndex++;
        guideToNode(this.mGuidenceIndex);
    }

    /**
     * Previous button: the first press also starts guidance. From step 0 the index can reach -1,
     * where the start screen shows; a press below 0 leaves guidance mode without redrawing.
     */
    private void LastGuideNode() {
        if (!this.bGuidence) {
            startGuidence();
            return;
        } else if (this.mGuidenceIndex < 0) {
            this.bGuidence = false;
            return;
        } else {
            this.mGuidenceIndex--;
            guideToNode(this.mGuidenceIndex);
            return;
        }
    }

    /**
     * Fits or centres the map on a polyline in microdegrees, which needs at least one point. The
     * bounding box is gathered first. Without bMoveCenter, zoomToSpan fits the span. If the level
     * reached is above iMaxZoomLevel, it steps one level out (for example, 14 becomes 13);
     * otherwise it clamps to iMaxZoomLevel and centres on the projected midpoint of the first and
     * last points. With bMoveCenter, the guide marker is drawn at the chosen centre.
     */
    public void zoomInBounds(boolean bMoveCenter, ArrayList<GeoPoint> polyline, int Mode) {
        int iLatMin = Integer.MAX_VALUE;
        int iLonMin = Integer.MAX_VALUE;
        int iLatMax = Integer.MIN_VALUE;
        int iLonMax = Integer.MIN_VALUE;
        for (GeoPoint item : polyline) {
            iLatMin = Math.min(item.getLatitudeE6(), iLatMin);
            iLonMin = Math.min(item.getLongitudeE6(), iLonMin);
            iLatMax = Math.max(item.getLatitudeE6(), iLatMax);
            iLonMax = Math.max(item.getLongitudeE6(), iLonMax);
        }
        GeoPoint centerGeoPoint = null;
        if (!bMoveCenter) {
            this.mapControl.zoomToSpan(Math.abs(iLatMin - iLatMax), Math.abs(iLonMin - iLonMax));
            int iZoomLevel = this.mapView.getZoomLevel();
            GeoPoint nodeGeoPointStart = (GeoPoint) polyline.get(0);
            GeoPoint nodeGeoPointdst = (GeoPoint) polyline.get(polyline.size() - 1);
            Point point = this.mapView.getProjection().toPixels(nodeGeoPointStart, null);
            Point point2 = this.mapView.getProjection().toPixels(nodeGeoPointdst, null);
            Point middlePoint = new Point((point.x + point2.x) / 2, (point.y + point2.y) / 2);
            centerGeoPoint = this.mapView.getProjection().fromPixels(middlePoint.x, middlePoint.y);
            if (iZoomLevel > this.iMaxZoomLevel) {
                this.mapControl.setZoom(iZoomLevel - 1);
                centerGeoPoint = null;
            } else {
                this.mapControl.setZoom(this.iMaxZoomLevel);
                Mode = StartEnd_Center;
            }
            setZoomControlEnabled();
        }
        // Example for MiddleNode_Center: latitudes from 35000000 to 35200000 centre on 35100000.
        if (Mode == firstNode_Center) {
            centerGeoPoint = new GeoPoint(((GeoPoint) polyline.get(0)).getLatitudeE6(), ((GeoPoint) polyline.get(0)).getLongitudeE6());
        } else if (Mode == MiddleNode_Center) {
            centerGeoPoint = new GeoPoint((iLatMax + iLatMin) / 2, (iLonMax + iLonMin) / 2);
        }
        this.mapControl.animateTo(centerGeoPoint);
        if (bMoveCenter) {
            drawGuideOverlay(centerGeoPoint);
        }
    }

    /**
     * Moves the guide marker. The layer is emptied and taken off the map, one item is added at the
     * point, then the layer is flagged again and the overlays are rebuilt so that the marker
     * shows.
     */
    public void drawGuideOverlay(GeoPoint nodeGeoPoint) {
        ItemControl control = getMapLayerItem(3);
        ((MapGuideOverlay) control.overLay).clearOverlay();
        deleteLayerDrawFlag(8);
        drawMapLayer();
        ((MapGuideOverlay) control.overLay).addOverlay(new OverlayItem(nodeGeoPoint, "", ""));
        control.bNeedDraw = true;
        setLayerDrawFlag(8);
        drawMapLayer();
    }

    /**
     * Opens a blocking GET for url and returns its body stream, or null on a malformed URL or an
     * I/O failure. On failure it tries to read the HTTP status into mhttpRespCode for the log. The
     * connection stays in mConnection so that a Back press can disconnect it.
     */
    private InputStream getConnection(String url) {
        try {
            this.mConnection = (HttpURLConnection) new URL(url).openConnection();
            this.mConnection.setReadTimeout(NetTimeOut);
            this.mConnection.setRequestMethod("GET");
            return this.mConnection.getInputStream();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            return null;
        } catch (IOException e) {
            try {
                this.mhttpRespCode = this.mConnection.getResponseCode();
                ExtScreenHelper.ExtLog_Debug("getConnection respCode:" + this.mhttpRespCode);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows a message with an OK button from any thread by posting to the UI thread. The search
     * and route listeners use it to report errors.
     */
    private void showdialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog.Builder mdialog = new android.app.AlertDialog.Builder(AndroidStyleMainMapActivity.this);
                mdialog.setMessage(msg);
                mdialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                mdialog.show();
            }
        });
    }

    private String getLocationAddress(GeoPoint geoPoint) {
        Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
        String snippetTitle;
        try {
            List<Address> locs = geocoder.getFromLocation(((double) geoPoint.getLatitudeE6()) / 1000000.0d, ((double) geoPoint.getLongitudeE6()) / 1000000.0d, 1);
            if (locs != null && locs.size() != 0) {
                Address addr = (Address) locs.get(0);
                if (addr.getMaxAddressLineIndex() >= 2) {
                    snippetTitle = addr.getAddressLine(1) + addr.getAddressLine(2);
                } else {
                    snippetTitle = addr.getAddressLine(Math.max(addr.getMaxAddressLineIndex(), 0));
                }
            } else {
                snippetTitle = getString(R.string.STR_01_03_01_ID_99);
            }
        } catch (IOException e) {
            e.printStackTrace();
            snippetTitle = "";
        }
        return snippetTitle;
    }

    /**
     * Opens the bubble at a point supplied by another caller. showMsg takes the snippet before the
     * title, as in the other calls in this class.
     */
    public void showPinView(GeoPoint geoPoint, String title, String snippet) {
        this.overlayitem = new OverlayItem(geoPoint, title, snippet);
        this.mPinBubbleView.setOverlayItem(this.overlayitem);
        this.mPinBubbleView.showMsg(geoPoint, snippet, title);
    }

    /**
     * Geocodes a place name and, through GeoSearchResultListener, centres the map on the first
     * match, without pins or a result list. An empty key is skipped; unlike startSearchDealing,
     * the key is not trimmed first.
     */
    private void startGeoSearchDealing(String searchKey) {
        if (searchKey.equals("")) {
            return;
        }
        CommonFunction.showProgress(this, getString(R.string.STR_01_03_01_ID_08) + "...");
        this.searchProvider = new PlaceSearchProvider(this);
        this.searchProvider.startGeoSearch(searchKey, new GeoSearchResultListener());
    }

    /**
     * Keys that are empty after trimming trailing spaces are ignored. Otherwise the untrimmed key
     * is stored in searchKey, which the Message_Search handler copies into both search fields, and
     * the trimmed key is searched; PlaceSearchResultListener gets the outcome.
     */
    private void startSearchDealing(String searchKey) {
        String str = rightTrim(searchKey);
        if (str == null || str.equals("")) {
            return;
        }
        this.searchKey = searchKey;
        CommonFunction.showProgress(this, getString(R.string.STR_01_03_01_ID_08) + "...");
        this.searchProvider = new PlaceSearchProvider(this);
        this.searchProvider.startSearch(str, this.searchListener);
    }

    /**
     * Looks up the address of a point over HTTP, blocking the calling thread. It returns false
     * when the connection fails; otherwise it keeps the parsed result in mCurReverseGeoResult and
     * returns true when the result status is 0.
     */
    private boolean startSearchReverseGeo(GeoPoint mapPoint) {
        String url = ReverseGeoProvider.getUrl(((double) mapPoint.getLatitudeE6()) / 1000000.0d, ((double) mapPoint.getLongitudeE6()) / 1000000.0d);
        CommonFunction.debugOutput("startSearchReverseGeo url:" + url);
        InputStream mInputStream = getConnection(url);
        if (mInputStream == null) {
            return false;
        }
        this.mCurReverseGeoResult = ReverseGeoProvider.getReverseGeoResult(mInputStream);
        return this.mCurReverseGeoResult.getStatus() == 0;
    }

    public void setMapFunctionMode(int mode) {
        this.mapFunctionMode = mode;
    }

    /**
     * Shows or hides the step-by-step guidance controls. Hiding also empties the guide layer and
     * redraws, so no marker stays behind. Showing hides the normal bar and stops GPS following, so
     * the map stays on the step.
     */
    public void showRouteInfo(boolean bShow) {
        if (!bShow) {
            this.mBtnPre.setVisibility(View.GONE);
            this.mPreIcon.setVisibility(View.GONE);
            this.mNextIcon.setVisibility(View.GONE);
            this.mBtnNext.setVisibility(View.GONE);
            this.mTextGuide.setVisibility(View.GONE);
            this.mGuideLayout.setVisibility(View.GONE);
            ItemControl control3 = getMapLayerItem(3);
            ((MapGuideOverlay) control3.overLay).clearOverlay();
            control3.bNeedDraw = false;
            deleteLayerDrawFlag(8);
            drawMapLayer();
            ((TextView) findViewById(R.id.textViewRouteCount)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textViewDistance)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textViewRouteInfo)).setVisibility(View.GONE);
            return;
        }
        this.mBtnPre.setVisibility(View.VISIBLE);
        this.mPreIcon.setVisibility(View.VISIBLE);
        this.mNextIcon.setVisibility(View.VISIBLE);
        this.mBtnNext.setVisibility(View.VISIBLE);
        this.mGuideLayout.setVisibility(View.VISIBLE);
        this.nomalLayout.setVisibility(View.INVISIBLE);
        this.mapGpsMode = MapOperationMode_Moved;
        ((TextView) findViewById(R.id.textViewRouteCount)).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the route summary panel with the overview HTML from MapRouteDirection and fits the map
     * to the selected route's overview polyline, or hides the panel. mrelativeLayout3 and
     * mRouteOverview both come from routeOverview, so the same view is set twice. Showing needs an
     * entry at mRouteIndex in mRoadList.
     */
    public void showRouteOverview(boolean bShow) {
        if (bShow) {
            this.mRouteOverview.setVisibility(View.VISIBLE);
            this.mBtnStartGuide.setVisibility(View.VISIBLE);
            this.mrelativeLayout3.setVisibility(View.VISIBLE);
            this.nomalLayout.setVisibility(View.INVISIBLE);
            this.searchLayout.setVisibility(View.INVISIBLE);
            this.mTextOverview.setVisibility(View.VISIBLE);
            this.mTextOverview.setText(Html.fromHtml(MapRouteDirection.getOverview()));
            this.mapGpsMode = MapOperationMode_Moved;
            zoomInBounds(false, ((RouteData) this.mRoadList.get(this.mRouteIndex)).getOverview_polyline(), MiddleNode_Center);
            return;
        }
        this.mRouteOverview.setVisibility(View.GONE);
        this.mBtnStartGuide.setVisibility(View.GONE);
        this.mrelativeLayout3.setVisibility(View.GONE);
        this.mTextOverview.setVisibility(View.GONE);
    }

    /**
     * Controls the same panel as showRouteOverview, but showing leaves mapGpsMode unchanged. The
     * calls in this class pass false, which hides the panel.
     */
    public void showRouteGuide(boolean bShow) {
        if (bShow) {
            this.nomalLayout.setVisibility(View.INVISIBLE);
            this.searchLayout.setVisibility(View.INVISIBLE);
            this.mRouteOverview.setVisibility(View.VISIBLE);
            this.mBtnStartGuide.setVisibility(View.VISIBLE);
            this.mrelativeLayout3.setVisibility(View.VISIBLE);
            this.mTextOverview.setVisibility(View.VISIBLE);
            this.mTextOverview.setText(Html.fromHtml(MapRouteDirection.getOverview()));
            zoomInBounds(false, ((RouteData) this.mRoadList.get(this.mRouteIndex)).getOverview_polyline(), MiddleNode_Center);
            return;
        }
        this.mRouteOverview.setVisibility(View.GONE);
        this.mBtnStartGuide.setVisibility(View.GONE);
        this.mrelativeLayout3.setVisibility(View.GONE);
        this.mTextOverview.setVisibility(View.GONE);
    }

    /**
     * Draws a route that RouteListener reports as ready. The route layer gets MapRouteDirection's
     * list, the start and end pins come from the first route, and guidance resets. The panel
     * changes then run through Message_Route on the handler.
     */
    public void showRoute() {
        MapRouteDirection.instance();
        this.mRoadList = MapRouteDirection.getRouteList();
        if (this.mRoadList != null) {
            ItemControl control = getMapLayerItem(7);
            ((RouteOverlay) control.overLay).setRouteData(this.mRoadList);
            control.bNeedDraw = true;
            ItemControl control2 = getMapLayerItem(4);
            ((MapPinOverlay) control2.overLay).clearOverlay();
            // Degrees become microdegrees through a float; for example, 35.5f gives 35500000.
            GeoPoint nodeGeoPointStart = new GeoPoint((int) (this.mRoadList.get(0).getStart_locatin().getmLatitude() * 1000000.0f), ((int) (this.mRoadList.get(0).getStart_locatin().getmLongitude() * 1000000.0f)));
            ((MapPinOverlay) control2.overLay).addOverlay(new OverlayItem(nodeGeoPointStart, this.mRoadList.get(0).getStart_address(), this.mRoadList.get(0).getStart_address()));
            control2.bNeedDraw = true;
            ItemControl control3 = getMapLayerItem(5);
            ((MapPinOverlay) control3.overLay).clearOverlay();
            GeoPoint nodeGeoPointdst = new GeoPoint((int) (this.mRoadList.get(0).getEnd_location().getmLatitude() * 1000000.0f), ((int) (this.mRoadList.get(0).getEnd_location().getmLongitude() * 1000000.0f)));
            ((MapPinOverlay) control3.overLay).addOverlay(new OverlayItem(nodeGeoPointdst, this.mRoadList.get(0).getEnd_address(), this.mRoadList.get(0).getEnd_address()));
            // The end-pin layer has no flag bit, so its bNeedDraw is set directly. The value 176
            // turns on the guide, start pin and route layers.
            control3.bNeedDraw = true;
            setLayerDrawFlag(176);
        }
        this.mGuidenceIndex = 0;
        this.bGuidence = false;
        this.mHandler.sendEmptyMessage(Message_Route);
    }

    /**
     * Variant of getLocationAddress for a Location. It returns null both when nothing matches and
     * when the geocoder throws, and startContactsRoute retries on null.
     */
    private String getPositionName(Location loc) {
        Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
        String positionName = null;
        try {
            List<Address> locs = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            if (locs != null && locs.size() != 0) {
                Address addr = (Address) locs.get(0);
                if (addr.getMaxAddressLineIndex() >= 2) {
                    positionName = addr.getAddressLine(1) + addr.getAddressLine(2);
                } else {
                    positionName = addr.getAddressLine(Math.max(addr.getMaxAddressLineIndex(), 0));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return positionName;
    }

    /**
     * Plans a route from the current position to dest, as onCreate does for an addressForMap
     * extra. Without a network it shows the network error dialog, unless the activity is
     * finishing. The origin is defLoc with system GPS and extLocation otherwise. With no position
     * a toast shows; otherwise the origin is geocoded on the startContactsRoute thread.
     */
    private void startRouteFromCurLocation(String dest) {
        if (isNetworkAvailable(this)) {
            if (this.bUsedSystemGps) {
                this.mContactsloc = this.defLoc;
            } else {
                this.mContactsloc = this.extLocation;
            }
            if (mContactsloc == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Toast.makeText(mContext, R.string.STR_01_03_01_ID_02, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                this.mContactsDest = dest;
                new Thread(this.startContactsRoute).start();
            }
        } else if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    showDialog(DIALOG_NETWORK_ERROR);
                }
            });
        }
    }

    /**
     * Turns the origin into an address and starts routing to mContactsDest. getPositionName
     * blocks, so this runs on its own thread and posts its UI work. It makes up to five attempts
     * (count 0 to 4). On success, MapRouteDirection starts with both ends right-trimmed and
     * RouteListener later closes the progress; on failure, the progress closes and the error
     * dialog shows.
     */
    Runnable startContactsRoute = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    CommonFunction.showProgress(AndroidStyleMainMapActivity.this, getString(R.string.STR_01_03_03_ID_08));
                }
            });
            String mLoc = null;
            int count = 0;
            while (true) {
                mLoc = getPositionName(AndroidStyleMainMapActivity.this.mContactsloc);
                if (mLoc != null || count > 3) {
                    if (mLoc != null) {
                        MapRouteDirection.instance().setContext(AndroidStyleMainMapActivity.this);
                        MapRouteDirection.instance().startRoute(rightTrim(mLoc), rightTrim(mContactsDest), routeListener);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                CommonFunction.closeProgress();
                            }
                        });
                        showGeoCoderErrorDialog();
                    }
                    return;
                } else {
                    count++;
                }
            }
        }
    };

    /**
     * Picks the dialog when it is shown: the network error when there is no network, the geocoding
     * error otherwise. Nothing is shown while the activity is finishing, so no dialog attaches to
     * a closing window.
     */
    private void showGeoCoderErrorDialog() {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    if(!isNetworkAvailable(AndroidStyleMainMapActivity.this)) {
                        AndroidStyleMainMapActivity.this.showDialog(DIALOG_NETWORK_ERROR);
                    } else {
                        AndroidStyleMainMapActivity.this.showDialog(DIALOG_GEOCODING_ERROR);
                    }
                }
            });
        }
    }

    /**
     * Both known ids and any other id go to createConfirmDialog. An unknown id gives a dialog with
     * nothing set.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GEOCODING_ERROR:
                return createConfirmDialog(DIALOG_GEOCODING_ERROR);
            case DIALOG_NETWORK_ERROR:
                return createConfirmDialog(DIALOG_NETWORK_ERROR);
            default:
                return createConfirmDialog(id);
        }
    }

    /**
     * Builds the error dialog for an id: title, icon, message and one button that dismisses it.
     * The key listener dismisses the dialog on Back and consumes the key.
     */
    protected Dialog createConfirmDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id)
        {
            case DIALOG_GEOCODING_ERROR:
                builder.setTitle(R.string.STR_01_06_03_ID_25);
                builder.setIcon(R.drawable.message_icon_error);
                builder.setMessage(R.string.STR_01_06_03_ID_24);
                builder.setPositiveButton(getResources().getString(R.string.STR_01_06_03_ID_26),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlog, int which) {
                                dlog.dismiss();
                            }
                        });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                break;
            case DIALOG_NETWORK_ERROR:
                builder.setTitle(R.string.STR_01_06_03_ID_28);
                builder.setIcon(R.drawable.message_icon_error);
                builder.setMessage(R.string.STR_01_06_03_ID_27);
                builder.setPositiveButton(getResources().getString(R.string.STR_01_06_03_ID_29),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlog, int which) {
                                dlog.dismiss();
                            }
                        });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                break;
        }
        return builder.create();
    }

    /**
     * True when Wi-Fi has an address or, failing that, when the active network is available. For
     * example, Wi-Fi that is switched on but not associated (address 0) falls through to the
     * second check.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (isWiFiActive(context)) {
            return true;
        }
        if (!is3GNetworkAvailable(context)) {
            return false;
        }
        return true;
    }

    /**
     * Wi-Fi counts as active only when it is enabled and the connection reports a non-zero IPv4
     * address. A null connection info counts as address 0.
     */
    public static boolean isWiFiActive(Context inContext) {
        WifiManager wifi = (WifiManager) inContext.getSystemService("wifi");
        WifiInfo info = wifi.getConnectionInfo();
        return wifi.isWifiEnabled() && (info == null ? 0 : info.getIpAddress()) != 0;
    }

    /**
     * Checks the active network of any type. It returns false when the service or the active
     * network is missing.
     */
    public static boolean is3GNetworkAvailable(Context context) {
        ConnectivityManager mCM = (ConnectivityManager) context.getSystemService("connectivity");
        if (mCM == null) {
            return false;
        }
        NetworkInfo mNetWorkInfo = mCM.getActiveNetworkInfo();
        if (mNetWorkInfo == null) {
            return false;
        }
        if (mNetWorkInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the position source. A map centre saved by onPause is restored into defLoc; for
     * example, a stored 35500000 becomes 35.5. The activity registers with both listener hubs for
     * external-device positions, and when SDKStateManager reports location device 0 it starts
     * system updates and sets bUsedSystemGps. It needs defLoc, mylocation and mapControl, which
     * onCreate sets before calling it.
     */
    private void requestLocationInfo() {
        SharedPreferences preferences = getSharedPreferences("MAP_LONLAT", MODE_PRIVATE);
        if (preferences.getBoolean("Map_IsSaved", false)) {
            this.defLoc.setLongitude(((double) preferences.getLong("MAP_LON", 0)) / 1000000.0d);
            this.defLoc.setLatitude(((double) preferences.getLong("MAP_LAT", 0)) / 1000000.0d);
        }
        RequiredListener.Instance().regMapActivity(this);
        AAM2RequiredListener.Instance().regMapActivity(this);
        if (SDKStateManager.getLocationDevice() == 0) {
            getPhoneLocation();
            this.bUsedSystemGps = true;
        }
    }

    /**
     * Undoes requestLocationInfo; onDestroy and onStopAdvancedAppMode call it.
     */
    private void unRequestLocationInfo() {
        if (this.bUsedSystemGps) {
            // No GpsStatus listener is ever added, and GpsStatus calls throw on newer Android.
            this.locationmanager.removeUpdates(this);
        }
        RequiredListener.Instance().unregMapActivity();
        AAM2RequiredListener.Instance().unregMapActivity();
    }

    /**
     * Starts system location. The Criteria value 1 means ACCURACY_FINE and POWER_LOW, and
     * getBestProvider with false may return a disabled provider. The first position found wins:
     * the best provider's last fix, then gps, then network, then the saved map centre; otherwise
     * defLoc keeps its earlier value. The map centres on it, and updates then arrive in
     * onLocationChanged with a 100000 ms and 10 m minimum.
     */
    private void getPhoneLocation() {
        SharedPreferences preferences = getSharedPreferences("MAP_LONLAT", MODE_PRIVATE);
        boolean isSaved = preferences.getBoolean("Map_IsSaved", false);
        this.locationmanager = (LocationManager) getSystemService("location");
        Criteria criteria = new Criteria();
        criteria.setAccuracy(1);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(true);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(1);
        String provider = this.locationmanager.getBestProvider(criteria, false);
        Location bestlocation = this.locationmanager.getLastKnownLocation(provider);
        if (bestlocation != null) {
            this.defLoc = bestlocation;
            this.mylocation.onLocationChanged(this.defLoc);
        } else {
            Location gpslocation = this.locationmanager.getLastKnownLocation("gps");
            if (gpslocation != null) {
                this.defLoc = gpslocation;
                this.mylocation.onLocationChanged(this.defLoc);
            } else {
                Location networklocation = this.locationmanager.getLastKnownLocation("network");
                if (networklocation != null) {
                    this.defLoc = networklocation;
                    this.mylocation.onLocationChanged(this.defLoc);
                } else if (isSaved) {
                    this.defLoc.setLongitude(((double) preferences.getLong("MAP_LON", 0)) / 1000000.0d);
                    this.defLoc.setLatitude(((double) preferences.getLong("MAP_LAT", 0)) / 1000000.0d);
                }
            }
        }
        updateToNewLocation(this.defLoc);
        this.locationmanager.requestLocationUpdates(provider, 100000, 10.0f, this);
    }

    /**
     * Jumps to the position without animation; location must be non-null.
     */
    private void updateToNewLocation(Location location) {
        this.mapControl.setCenter(new GeoPoint((int) (location.getLatitude() * 1000000.0d), (int) (location.getLongitude() * 1000000.0d)));
    }

    /**
     * Switching to GpsFollowed animates to extLocation, or posts the no-position toast when there
     * is none. The mode is stored in both cases.
     */
    public void changeMapOperationMode(int mode) {
        if (mode == MapOperationMode_GpsFollowed) {
            if (this.extLocation != null) {
                GeoPoint mapPoint = new GeoPoint((int) (this.extLocation.getLatitude() * 1000000.0d), (int) (this.extLocation.getLongitude() * 1000000.0d));
                this.mapControl.animateTo(mapPoint);
            } else {
                this.mHandler.sendEmptyMessage(Message_Location);
            }
        }
        this.mapGpsMode = mode;
    }

    /**
     * Sets up the screen in a fixed order: layout and map rectangle for the resolution, bars and
     * direction panel, MapView with its controller and my-location overlay, position source,
     * dialogs, zoom, listeners, pin bubble, layers, database, then the route and search buttons.
     * Later steps use fields that earlier steps set; for example, requestLocationInfo needs
     * mylocation and mapControl, and makeOverlayList needs pinTapListener.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppRadiaoLauncherApp)getApplicationContext()).add(this);

        this.padding = (int) (((float) DensityUtil.getDefaultDensity(this)) * 150.0f);
        // defLoc starts at 0,0 so that requestLocationInfo and getPhoneLocation can write into it.
        this.defLoc = new Location("gps");
        this.defLoc.setLatitude(0.0d);
        this.defLoc.setLongitude(0.0d);
        // Each resolution code picks a layout and the map rectangle. For example, code 0 uses a
        // width of 800 and y from 77 to 413, so a touch-down with y below 77 does not count as a
        // map drag.
        if (ScreenInfo.SCREEN_RESOULUTION == 0) {
            setContentView((int) R.layout.map_main_480_800);
            this.mapview_xl = 0;
            this.mapview_xr = 800;
            this.mapview_yt = 77;
            this.mapview_yb = 413;
        } else if (2 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView((int) R.layout.map_main_540_960);
            this.mapview_xl = 0;
            this.mapview_xr = 960;
            this.mapview_yt = 87;
            this.mapview_yb = 885;
        } else if (3 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView((int) R.layout.map_main_720_1280);
            this.mapview_xl = 0;
            this.mapview_xr = 1280;
            this.mapview_yt = 115;
            this.mapview_yb = 1180;
        } else if (4 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView((int) R.layout.map_main_720_1184);
            this.mapview_xl = 0;
            this.mapview_xr = 1280;
            this.mapview_yt = 115;
            this.mapview_yb = 1180;
        } else if (5 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView((int) R.layout.map_main_1080_1920);
            this.mapview_xl = 0;
            this.mapview_xr = 1920;
            this.mapview_yt = 174;
            this.mapview_yb = 1746;
        } else if (6 == ScreenInfo.SCREEN_RESOULUTION) {
            setContentView((int) R.layout.map_main_1794);
            this.mapview_xl = 0;
            this.mapview_xr = 1794;
            this.mapview_yt = 174;
            this.mapview_yb = 1620;
        } else {
            setContentView((int) R.layout.map_main_1440_2560);
            DisplayMetrics dm0 = getResources().getDisplayMetrics();
            int mWidth = dm0.heightPixels;
            this.mapview_xl = 0;
            this.mapview_xr = mWidth;
            this.mapview_yt = DensityUtil.dip2px(this, 57.5f);
            this.mapview_yb = mWidth - DensityUtil.dip2px(this, 57.5f);
        }
        this.searchListener = new PlaceSearchResultListener();
        this.nomalLayout = (RelativeLayout) findViewById(R.id.relativeLayoutNomal);
        // Returning true consumes touches on the bar, so they do not fall through to the views
        // behind it.
        this.nomalLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        this.searchLayout = (LinearLayout) findViewById(R.id.relativeLayoutSrch);
        this.searchLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Sets up the direction panel and assigns mEditstart and mEditend, which the voice buttons
        // and showRouteView use later.
        initDirectionView();
        ((RelativeLayout) findViewById(R.id.RelativeLayoutGuideInfo)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The normal bar (textView1, which opens the search) is the map's start state.
        this.nomalLayout.setVisibility(View.VISIBLE);
        this.searchLayout.setVisibility(View.INVISIBLE);
        showZoomControl(true);
        this.mapView = (MapView) findViewById(R.id.mapview);
        // Created before requestLocationInfo, which may pass it the last known position.
        this.mylocation = new AppradioMyLocationOverlay(this, this.mapView);
        this.mapControl = this.mapView.getController();
        // 0 is SCREEN_ORIENTATION_LANDSCAPE.
        setRequestedOrientation(0);
        requestLocationInfo();
        this.myPin = getResources().getDrawable(R.drawable.search_pin);
        this.myGuide = getResources().getDrawable(R.drawable.place_mark);
        this.myStart = getResources().getDrawable(R.drawable.place_mark_start);
        this.myEnd = getResources().getDrawable(R.drawable.place_mark_goal);
        // Map-type chooser: row 0 is the plain map and row 1 is satellite. The checked row is
        // fixed from mMapMode when the dialog is built. A row switches the map only if it is in
        // the other mode, and the dialog closes after every choice.
        this.mChangeDialog = new android.app.AlertDialog.Builder(this).setTitle((int) R.string.STR_01_03_09_ID_01).setSingleChoiceItems((int) R.array.select_dialog_items2, this.mMapMode == 1 ? 1 : 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == 0) {
                    if (AndroidStyleMainMapActivity.this.mMapMode == 1) {
                        AndroidStyleMainMapActivity.this.setMapMode();
                        AndroidStyleMainMapActivity.this.mMapMode = 3;
                    }
                } else if (whichButton == 1 && AndroidStyleMainMapActivity.this.mMapMode == 3) {
                    AndroidStyleMainMapActivity.this.setSatelliteMode();
                    AndroidStyleMainMapActivity.this.mMapMode = 1;
                }
                AndroidStyleMainMapActivity.this.mChangeDialog.dismiss();
            }
        }).setNegativeButton((int) R.string.STR_01_03_09_ID_04, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AndroidStyleMainMapActivity.this.mChangeDialog.dismiss();
            }
        }).create();
        this.mapView.setBuiltInZoomControls(false);
        this.mapView.setEnabled(true);
        this.mapView.setClickable(true);
        this.mapView.setSatellite(false);
        // Zoom saved by onPause; 0 means nothing was saved, and then level 17 is used.
        int defaultZoom = getSharedPreferences("MAP_SCALE", MODE_PRIVATE).getInt("MAP_SCALE", 0);
        if (defaultZoom == 0) {
            defaultZoom = 17;
        }
        this.mapControl.setZoom(defaultZoom);
        setZoomControlEnabled();
        // The panel Clear returns to (0 search, 1 directions), as onPause saved it.
        this.mLastType = getSharedPreferences("MAP_TYPE", MODE_PRIVATE).getInt("Map_LastType", 0);
        EditText androidEdit = (EditText) findViewById(R.id.androidEdit);
        this.mTextBasicView = (TextView) findViewById(R.id.textView1);
        // isForCES builds show the androidEdit field in place of the textView1 bar.
        if (getResources().getBoolean(R.bool.isForCES)) {
            this.mTextBasicView.setVisibility(View.INVISIBLE);
            androidEdit.setVisibility(View.VISIBLE);
        } else {
            this.mTextBasicView.setVisibility(View.VISIBLE);
            androidEdit.setVisibility(View.INVISIBLE);
        }
        // Swaps the voice and clear buttons of both search bars: the voice button while the text
        // is empty, the clear button once it has text. The flag stops the swap from repeating on
        // every keystroke.
        this.mTextBasicView.addTextChangedListener(new TextWatcher() {
            private boolean VoiceIconAndroidEditButtonFlag = true;
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals("")) {
                    if (!this.VoiceIconAndroidEditButtonFlag) {
                        findViewById(R.id.voice_main_map_androidedit_image_button_show).setVisibility(View.VISIBLE);
                        findViewById(R.id.voice_main_map_edittextsearch_image_button_show).setVisibility(View.VISIBLE);
                        findViewById(R.id.voice_main_map_androidedit_image_button_error).setVisibility(View.GONE);
                        findViewById(R.id.voice_main_map_edittextsearch_image_button_error).setVisibility(View.GONE);
                        this.VoiceIconAndroidEditButtonFlag = true;
                    }
                } else if (this.VoiceIconAndroidEditButtonFlag) {
                    findViewById(R.id.voice_main_map_androidedit_image_button_show).setVisibility(View.GONE);
                    findViewById(R.id.voice_main_map_edittextsearch_image_button_show).setVisibility(View.GONE);
                    findViewById(R.id.voice_main_map_androidedit_image_button_error).setVisibility(View.VISIBLE);
                    findViewById(R.id.voice_main_map_edittextsearch_image_button_error).setVisibility(View.VISIBLE);
                    this.VoiceIconAndroidEditButtonFlag = false;
                }
            }
        });
        this.mCurLocation = (Button) findViewById(R.id.buttonCurrentLoc);
        // Current-location button. With external positioning, location device 0 or a missing
        // position gives the toast; otherwise the map follows the position and the button stays
        // disabled until setMapTouch enables it again. With system GPS the same applies, but the
        // toast also shows when no provider is enabled.
        this.mCurLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!AndroidStyleMainMapActivity.this.bUsedSystemGps) {
                    if (SDKStateManager.getLocationDevice() == 0) {
                        AndroidStyleMainMapActivity.this.mHandler.sendEmptyMessage(AndroidStyleMainMapActivity.Message_Location);
                    } else if (AndroidStyleMainMapActivity.this.extLocation != null) {
                        AndroidStyleMainMapActivity.this.changeMapOperationMode(AndroidStyleMainMapActivity.MapOperationMode_GpsFollowed);
                        v.setEnabled(false);
                    } else {
                        AndroidStyleMainMapActivity.this.mHandler.sendEmptyMessage(AndroidStyleMainMapActivity.Message_Location);
                    }
                    return;
                }
                List<String> providers = AndroidStyleMainMapActivity.this.locationmanager.getProviders(true);
                if (providers == null || providers.size() <= 0) {
                    AndroidStyleMainMapActivity.this.mHandler.sendEmptyMessage(AndroidStyleMainMapActivity.Message_Location);
                } else if (AndroidStyleMainMapActivity.this.extLocation != null) {
                    AndroidStyleMainMapActivity.this.changeMapOperationMode(AndroidStyleMainMapActivity.MapOperationMode_GpsFollowed);
                    v.setEnabled(false);
                } else {
                    AndroidStyleMainMapActivity.this.mHandler.sendEmptyMessage(AndroidStyleMainMapActivity.Message_Location);
                }
            }
        });
        ((Button) findViewById(R.id.buttonMapMode)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AndroidStyleMainMapActivity.this.mChangeDialog.show();
            }
        });
        ((ImageButton) findViewById(R.id.drop_pin_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AndroidStyleMainMapActivity.this.showChoiceDialog();
            }
        });
        final EditText editSearch = (EditText) findViewById(R.id.EditTextSearch);
        editSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // IME search action. startSearchDealing applies its own right-trim and empty check, and
        // returning false lets the IME finish its default handling.
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int action, KeyEvent arg2) {
                CommonFunction.debugOutput("SearchMap action:" + action + ",arg2" + arg2);
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    CommonFunction.debugOutput("onEditorAction action search!!!");
                    if (editSearch.getText().toString().trim() != "") {
                        AndroidStyleMainMapActivity.this.startSearchDealing(editSearch.getText().toString());
                    }
                }
                return false;
            }
        });
        // Filters recent searches as the user types: each entry whose first address contains the
        // text, case-sensitively, goes to mFilterSearchInfoList. For example, with "Main Street"
        // and "Mill Road", typing "Mi" leaves only "Mill Road". Empty text returns the adapter to
        // the full list, and the text is mirrored into the textView1 bar. Before showSearchView
        // creates the adapter, only the filter list is cleared.
        editSearch.addTextChangedListener(new TextWatcher() {
            private boolean VoiceIconEditTextSearchFlag = true;
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AndroidStyleMainMapActivity.this.mFilterSearchInfoList.clear();
                if (AndroidStyleMainMapActivity.this.adapter == null) {
                    return;
                }
                if (s.toString().equals("")) {
                    if (!this.VoiceIconEditTextSearchFlag) {
                        findViewById(R.id.voice_main_map_androidedit_image_button_show).setVisibility(View.VISIBLE);
                        findViewById(R.id.voice_main_map_edittextsearch_image_button_show).setVisibility(View.VISIBLE);
                        findViewById(R.id.voice_main_map_androidedit_image_button_error).setVisibility(View.GONE);
                        findViewById(R.id.voice_main_map_edittextsearch_image_button_error).setVisibility(View.GONE);
                        this.VoiceIconEditTextSearchFlag = true;
                    }
                    AndroidStyleMainMapActivity.this.mIsInput = false;
                    AndroidStyleMainMapActivity.this.adapter.notifyDataSetChanged();
                    return;
                }
                if (this.VoiceIconEditTextSearchFlag) {
                    findViewById(R.id.voice_main_map_androidedit_image_button_show).setVisibility(View.GONE);
                    findViewById(R.id.voice_main_map_edittextsearch_image_button_show).setVisibility(View.GONE);
                    findViewById(R.id.voice_main_map_androidedit_image_button_error).setVisibility(View.VISIBLE);
                    findViewById(R.id.voice_main_map_edittextsearch_image_button_error).setVisibility(View.VISIBLE);
                    this.VoiceIconEditTextSearchFlag = false;
                }
                AndroidStyleMainMapActivity.this.mTextBasicView.setText(s);
                AndroidStyleMainMapActivity.this.mIsInput = true;
                int lenght = AndroidStyleMainMapActivity.this.mRecentsSearchInfoList.size();
                for (int i = 0; i < lenght; i++) {
                    if (((RecentsSearchInfo) AndroidStyleMainMapActivity.this.mRecentsSearchInfoList.get(i)).mAddress1.contains(s)) {
                        AndroidStyleMainMapActivity.this.mFilterSearchInfoList.add(((RecentsSearchInfo) AndroidStyleMainMapActivity.this.mRecentsSearchInfoList.get(i)).mAddress1);
                    }
                }
                AndroidStyleMainMapActivity.this.adapter.notifyDataSetChanged();
            }
        });
        // A tap opens the search bar but, unlike showSearchView, leaves mapFunctionMode and the
        // recents list unchanged.
        editSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nomalLayout.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.VISIBLE);
            }
        });
        this.mTextBasicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchView(true);
            }
        });
        // Set before the listeners and layers below, which may call getInstance.
        mMainMap = this;
        this.pinTapListener = new PinTapListener();
        // The bubble is a child view of the map. A tap on it, or on its image, closes an open
        // pin-info screen and starts a new one with the bubble item's point, title and snippet,
        // with the key_PinInfo_show_remBtn extra set to false.
        this.mPinBubbleView = new PinBubbleView(this);
        this.mPinBubbleView.setImageVisibility(8);
        this.mPinBubbleView.setPadding(0, 0, 5, 100);
        this.mPinBubbleView.setGestureLisenter(new PopBaseView.GestureLisenter() {
            @Override
            public void onTap() {
                onTapOnImage();
            }

            @Override
            public void onTapOnImage() {
                if(null != MapPinInfoActivity.getInstance()) {
                    MapPinInfoActivity.getInstance().finish();
                }
                Intent intent = new Intent();
                intent.setClass(AndroidStyleMainMapActivity.this, MapPinInfoActivity.class);
                intent.putExtra("key_PinInfo_show_remBtn", false);
                OverlayItem overlayitem = mPinBubbleView.getOverlayItem();
                SearchResultData itemData = new SearchResultData();
                GeoPoint pointData = overlayitem.getPoint();
                // Microdegrees back to degrees; for example, 35500000 gives 35.5f.
                float lat = (float) (pointData.getLatitudeE6() / 1E6);
                float lon = (float) (pointData.getLongitudeE6() / 1E6);
                itemData.setmLatitude(lat);
                itemData.setmLongitude(lon);
                itemData.setmName(overlayitem.getTitle());
                itemData.setmAddress(overlayitem.getSnippet());
                Bundle bundle = new Bundle();
                bundle.putSerializable("key_PinInfo_ItemData", itemData);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        this.mPinBubbleView.setVisibilityListener(new PopBaseView.VisibilityChangeListener() {
            @Override
            public void onShow() {
            }

            @Override
            public void onHide() {
            }
        });
        this.mapView.addView(this.mPinBubbleView);

        // Application context, used by the adapters for inflation and by the database helper. The
        // adapter constructors also assign this field.
        mContext = getApplicationContext();
        // The layers are built after pinTapListener, mylocation and the drawables exist.
        // setLayerDrawFlag(1) tests no bit beyond the touch layer, so at first only the touch and
        // my-location layers are drawn.
        makeOverlayList();
        setLayerDrawFlag(1);
        drawMapLayer();
        // If the external device already has a position, it becomes extLocation and the map starts
        // centred on it.
        ExtLocation loc = RequiredListener.getlocation();
        if (loc != null) {
            this.extLocation = new Location("gps");
            changeExtLoctoLocation(this.extLocation, loc);
            GeoPoint mapPoint = new GeoPoint((int) (loc.getLatitude() * 1000000.0d), (int) (loc.getLongitude() * 1000000.0d));
            this.mapControl.setCenter(mapPoint);
        }
        // The handler takes no action for this code.
        this.mHandler.sendEmptyMessage(Message_RenewMapRange);
        this.helper = new DatabaseAPI(this.mContext);
        this.helper.openDefultDatabase();
        this.mBtnGuideList = (Button) findViewById(R.id.buttonList);
        this.mBtnGuideList.setVisibility(View.GONE);
        // Opens the route list screen, bringing an existing one to the front instead of stacking a
        // new copy.
        this.mBtnGuideList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(AndroidStyleMainMapActivity.this, MapRouteListActivity.class);
                if (MapRouteListActivity.getInstance() != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                AndroidStyleMainMapActivity.this.startActivity(intent);
            }
        });
        this.mImageSearchList = (ImageView) findViewById(R.id.imageViewSearchList);
        this.mImageSearchList.setVisibility(View.GONE);
        this.mImageGuideList = (ImageView) findViewById(R.id.imageViewRouteList);
        this.mImageGuideList.setVisibility(View.GONE);
        // The previous and next step buttons stay hidden until showRouteInfo(true).
        this.mBtnPre = (Button) findViewById(R.id.preGp);
        this.mBtnPre.setVisibility(View.GONE);
        this.mBtnPre.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                AndroidStyleMainMapActivity.this.LastGuideNode();
            }
        });
        this.mPreIcon = (ImageView) findViewById(R.id.imageViewPre);
        this.mNextIcon = (ImageView) findViewById(R.id.imageViewNext);
        this.mPreIcon.setVisibility(View.GONE);
        this.mNextIcon.setVisibility(View.GONE);
        this.mBtnNext = (Button) findViewById(R.id.nextGp);
        this.mBtnNext.setVisibility(View.GONE);
        this.mBtnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                AndroidStyleMainMapActivity.this.NextGuideNode();
            }
        });
        this.mBtnSearchList = (Button) findViewById(R.id.buttonSearchList);
        this.mBtnSearchList.setVisibility(View.GONE);
        // Opens the search result list without a transition, reusing an open one.
        this.mBtnSearchList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(AndroidStyleMainMapActivity.this, searchlistActivity.class);
                if (searchlistActivity.getInstance() != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                AndroidStyleMainMapActivity.this.startActivity(intent);
            }
        });
        this.mGuideLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutGuideInfo);
        this.mGuideLayout.setVisibility(View.GONE);
        this.mGuideLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        this.mRouteOverview = (RelativeLayout) findViewById(R.id.routeOverview);
        // Consumes touches so that they do not reach the views behind the overview panel.
        this.mRouteOverview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        this.mBtnStartGuide = (Button) findViewById(R.id.startGuide);
        // Starts guidance from the overview: step 0 is shown, then the guidance controls replace
        // the overview panel.
        this.mBtnStartGuide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                AndroidStyleMainMapActivity.this.startGuidence();
                AndroidStyleMainMapActivity.this.showRouteInfo(true);
                AndroidStyleMainMapActivity.this.showRouteOverview(false);
            }
        });
        this.mBtnStartGuide.setVisibility(View.GONE);
        this.mrelativeLayout3 = (RelativeLayout) findViewById(R.id.routeOverview);
        this.mTextOverview = (TextView) findViewById(R.id.direction_overview);
        this.mTextGuide = (TextView) findViewById(R.id.direction_Guide);
        this.mrelativeLayout3.setVisibility(View.GONE);
        this.mTextGuide.setVisibility(View.GONE);
        final Button zoomOut = (Button) findViewById(R.id.buttonZoomOut);
        final Button zoomIn = (Button) findViewById(R.id.buttonZoomIn);
        // Zooms out one level. At iMaxZoomLevel (3) the button disables itself; for example, one
        // press from level 4 reaches 3. Zoom in is enabled again after every step out.
        zoomOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AndroidStyleMainMapActivity.this.mapControl.zoomOut();
                int iZoomLevel = AndroidStyleMainMapActivity.this.mapView.getZoomLevel();
                Button zoomOut = (Button) AndroidStyleMainMapActivity.this.findViewById(R.id.buttonZoomOut);
                Button zoomIn = (Button) AndroidStyleMainMapActivity.this.findViewById(R.id.buttonZoomIn);
                if (iZoomLevel == AndroidStyleMainMapActivity.this.iMaxZoomLevel) {
                    zoomOut.setEnabled(false);
                } else {
                    zoomOut.setEnabled(true);
                }
                zoomIn.setEnabled(true);
            }
        });
        // Zooms in one level. At iMinZoomLevel (21) the button disables itself, and zoom out is
        // enabled once the level is above 3.
        zoomIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AndroidStyleMainMapActivity.this.mapControl.zoomIn();
                int iZoomLevel = AndroidStyleMainMapActivity.this.mapView.getZoomLevel();
                Button zoomIn = (Button) AndroidStyleMainMapActivity.this.findViewById(R.id.buttonZoomIn);
                Button zoomOut = (Button) AndroidStyleMainMapActivity.this.findViewById(R.id.buttonZoomOut);
                if (iZoomLevel == AndroidStyleMainMapActivity.this.iMinZoomLevel) {
                    zoomIn.setEnabled(false);
                } else {
                    zoomIn.setEnabled(true);
                }
                if (iZoomLevel > AndroidStyleMainMapActivity.this.iMaxZoomLevel) {
                    zoomOut.setEnabled(true);
                }
            }
        });
        final EditText editTextSearch = (EditText) findViewById(R.id.EditTextSearch);
        findViewById(R.id.voice_main_map_edittextsearch_image_button_show).setVisibility(View.VISIBLE);
        // Voice search: the recognised text fills both search fields and starts a search.
        findViewById(R.id.voice_main_map_edittextsearch_image_button_show).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Editable oldStart = mEditstart.getText();
                Selection.setSelection(oldStart, oldStart.length());
                VoiceRecognitionTools.getInstance().RegisterTextListener(new VoiceRecognitionTools.TextListener() {
                    @Override
                    public void onTextChange(String text) {
                        editTextSearch.setText(text);
                        mTextBasicView.setText(text);
                        if (text.trim() != "") {
                            startSearchDealing(editSearch.getText().toString());
                        }
                    }
                });
                VoiceRecognitionTools.getInstance().StartVoiceRecognition();
            }
        });
        findViewById(R.id.voice_main_map_edittextsearch_image_button_error).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editTextSearch.setText("");
                AndroidStyleMainMapActivity.this.mTextBasicView.setText("");
            }
        });
        findViewById(R.id.voice_main_map_androidedit_image_button_show).setVisibility(View.VISIBLE);
        // Same as the search field's voice button, but the query is read back from the textView1
        // bar.
        findViewById(R.id.voice_main_map_androidedit_image_button_show).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Editable oldEnd = mEditend.getText();
                Selection.setSelection(oldEnd, oldEnd.length());
                VoiceRecognitionTools.getInstance().RegisterTextListener(new VoiceRecognitionTools.TextListener() {
                    @Override
                    public void onTextChange(String for_searchTiltle) {
                        editTextSearch.setText(for_searchTiltle);
                        AndroidStyleMainMapActivity.this.mTextBasicView.setText(for_searchTiltle);
                        if (for_searchTiltle.trim() != "") {
                            AndroidStyleMainMapActivity.this.startSearchDealing(AndroidStyleMainMapActivity.this.mTextBasicView.getText().toString());
                        }
                    }
                });
                VoiceRecognitionTools.getInstance().StartVoiceRecognition();
            }
        });
        findViewById(R.id.voice_main_map_androidedit_image_button_error).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTextBasicView.setText("");
                editTextSearch.setText("");
            }
        });
        final EditText editTextStart = (EditText) findViewById(R.id.editTextStart);
        // 8 is View.GONE: the voice button shows while the clear button is hidden.
        if (8 == findViewById(R.id.voice_main_map_edittextstart_image_button_error).getVisibility()) {
            findViewById(R.id.voice_main_map_edittextstart_image_button_show).setVisibility(View.VISIBLE);
        }
        // Voice input for the route start. The field gets focus first, and the recognised text
        // replaces its content, which also resets mStartType through the field's TextWatcher.
        findViewById(R.id.voice_main_map_edittextstart_image_button_show).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editTextStart.setFocusable(true);
                editTextStart.requestFocus();
                VoiceRecognitionTools.getInstance().RegisterTextListener(new VoiceRecognitionTools.TextListener() {
                    @Override
                    public void onTextChange(String text) {
                        editTextStart.setText(text);
                    }
                });
                VoiceRecognitionTools.getInstance().StartVoiceRecognition();
            }
        });
        findViewById(R.id.voice_main_map_edittextstart_image_button_error).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editTextStart.setText("");
            }
        });
        final EditText editTextEnd = (EditText) findViewById(R.id.editTextEnd);
        if (8 == findViewById(R.id.voice_main_map_edittextend_image_button_error).getVisibility()) {
            findViewById(R.id.voice_main_map_edittextend_image_button_show).setVisibility(View.VISIBLE);
        }
        // Same for the route end field.
        findViewById(R.id.voice_main_map_edittextend_image_button_show).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editTextEnd.setFocusable(true);
                editTextEnd.requestFocus();
                VoiceRecognitionTools.getInstance().RegisterTextListener(new VoiceRecognitionTools.TextListener() {
                    @Override
                    public void onTextChange(String text) {
                        editTextEnd.setText(text);
                    }
                });
                VoiceRecognitionTools.getInstance().StartVoiceRecognition();
            }
        });
        findViewById(R.id.voice_main_map_edittextend_image_button_error).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editTextEnd.setText("");
            }
        });
        // Another screen can open the map with an address in addressForMap; a route from the
        // current position to that address then starts at once.
        String to_searchTitle = getIntent().getStringExtra("addressForMap");
        if (to_searchTitle != null) {
            startRouteFromCurLocation(to_searchTitle);
        }
    }

    private void renewMapViewRange() {
    }

    private void showSearchInfo(boolean bShow) {
    }

    private void showZoomControl(boolean bShow) {
        Button zoomIn = (Button) findViewById(R.id.buttonZoomIn);
        Button zoomOut = (Button) findViewById(R.id.buttonZoomOut);
        if (bShow) {
            zoomIn.setVisibility(View.VISIBLE);
            zoomOut.setVisibility(View.VISIBLE);
            return;
        }
        zoomIn.setVisibility(View.GONE);
        zoomOut.setVisibility(View.GONE);
    }

    /**
     * Gives other classes the listener that delivers results into mresultList.
     */
    public AndroidStyleMainMapActivity<Android>.PlaceSearchResultListener getRearchListener() {
        return this.searchListener;
    }

    /**
     * Flag 1024 is FLAG_FULLSCREEN: it is set in advanced app mode and cleared otherwise. Outside
     * third-party builds and the debug launcher-home setting, connected mode 0 without advanced
     * mode sends the user to the gateway connect screen and finishes this activity. Otherwise the
     * map marks itself as the front screen and registers for device callbacks and voice
     * recognition.
     */
    protected void onResume() {
        super.onResume();

        if (SDKStateManager.pIsAdvancedAppMode()) {
            getWindow().addFlags(1024);
        } else {
            getWindow().clearFlags(1024);
        }

        if(!getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty)
                && !App_Debug_MainMenu.isToLauncherHome()
                && SDKStateManager.getConnectedMode() == 0
                && !SDKStateManager.pIsAdvancedAppMode()){
            Intent intent = new Intent();
            intent.setClass(this,GateWayConnect.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }else {
            SharedPreferences.Editor editor = getSharedPreferences(TopApp, Context.MODE_PRIVATE).edit();
            editor.putBoolean(TopIsMap, true);
            editor.apply();

            RequiredListener.Instance().regAndroidStyleMainMapActivity(this);
            AAM2RequiredListener.Instance().regAndroidStyleMainMapActivity(this);
            VoiceRecognitionTools.getInstance().InitResource(this);
        }
    }

    private void showSearchListButton(boolean flag) {
        if (flag) {
            this.mImageSearchList.setVisibility(View.VISIBLE);
            this.mBtnSearchList.setVisibility(View.VISIBLE);
            return;
        }
        this.mImageSearchList.setVisibility(View.GONE);
        this.mBtnSearchList.setVisibility(View.GONE);
    }

    private void showGuideListButton(boolean flag) {
        if (flag) {
            this.mBtnGuideList.setVisibility(View.VISIBLE);
            this.mImageGuideList.setVisibility(View.VISIBLE);
            return;
        }
        this.mBtnGuideList.setVisibility(View.GONE);
        this.mImageGuideList.setVisibility(View.GONE);
    }

    /**
     * Clears the static instance, cursor, database, position source, application registration and
     * voice recognizer. The parking dialog is dismissed so that it does not outlive the activity.
     */
    protected void onDestroy() {
        if (mMainMap == this) {
            mMainMap = null;
        }
        if (this.mCur != null) {
            this.mCur.close();
        }
        if (this.helper != null) {
            this.helper.closeCursor();
            this.helper.close();
        }
        unRequestLocationInfo();

        ((AppRadiaoLauncherApp)getApplicationContext()).remove(this);
        VoiceRecognitionTools.getInstance().StopVoiceRcognizer(this);
        if (this.parkingDialog != null) {
            this.parkingDialog.dismiss();
            this.parkingDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Sees each touch before the views. Action 0 (ACTION_DOWN) records the point, and action 2
     * (ACTION_MOVE) switches to Moved mode when that point lies inside the map rectangle. For
     * example, with code 0, a drag that began at (400, 200) ends GPS following and one that began
     * at (400, 40) does not. The event then goes on to the views.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case 0:
                renewMapViewRange();
                lastx = event.getX();
                lasty = event.getY();
                ExtScreenHelper.ExtLog_Debug("dispatchTouchEvent mapview touch down!" + event);
                break;
            case 2:
                if (((float) this.mapview_xl) <= lastx && lastx <= ((float) this.mapview_xr) && ((float) this.mapview_yt) <= lasty && lasty <= ((float) this.mapview_yb)) {
                    setMapTouch();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * System location update. In isForCES builds, only the bearing is copied into defLoc, whose
     * position stays as before, and the marker redraws. Otherwise the fix becomes extLocation.
     * Once one fix had an accuracy under 50 m (for example, 30 m), later fixes animate the map,
     * move the marker and disable the current-location button while the map is following. A first
     * fix of 80 m leaves the map where it is.
     */
    public void onLocationChanged(Location location) {
        if (getApplicationContext().getResources().getBoolean(R.bool.isForCES)) {
            this.defLoc.setBearing(location.getBearing());
            this.mylocation.onLocationChanged(this.defLoc);
            return;
        }
        this.extLocation = location;
        if (!this.fixLoc && this.extLocation.getAccuracy() < 50.0f) {
            this.fixLoc = true;
        }
        if (this.fixLoc && this.mapGpsMode == MapOperationMode_GpsFollowed) {
            this.mapControl.animateTo(new GeoPoint((int) (location.getLatitude() * 1000000.0d), (int) (location.getLongitude() * 1000000.0d)));
            this.mylocation.onLocationChanged(location);
            this.mCurLocation.setEnabled(false);
        }
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Event 1 is GPS_EVENT_STARTED, which requests gps updates every 1000 ms with no distance
     * filter. Event 2 is GPS_EVENT_STOPPED, which removes all updates to this listener.
     */
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case 1:
                this.locationmanager = (LocationManager) getSystemService("location");
                this.locationmanager.requestLocationUpdates("gps", 1000, 0.0f, this);
                return;
            case 2:
                this.locationmanager.removeUpdates(this);
                return;
            default:
                return;
        }
    }

    /**
     * Drops a pin at the screen centre and looks up its address. The pin is placed here and placed
     * again by the Message_DropPinInCenter handler. The reverse geocode blocks the calling thread,
     * and on success Message_Updata_DropPinTip is posted.
     */
    public void DropOnePin() {
        this.isDropingPin = true;
        ItemControl control = getMapLayerItem(1);
        ((MapPinOverlay) control.overLay).clearOverlay();
        deleteLayerDrawFlag(2);
        drawMapLayer();
        int x = 0;
        int y = 0;
        switch (ScreenInfo.SCREEN_RESOULUTION) {
            case 0:
                x = 400;
                y = 240;
                break;
            case 1:
                x = 427;
                y = 240;
                break;
            case 2:
                x = 480;
                y = 270;
                break;
            case 3:
                x = 640;
                y = 360;
                break;
            case 5:
                x = 960;
                y = 540;
                break;
            // Code 6 centres on (897, 540), half of 1794 by 1080.
            case 6:
                x = 897;
                y = 540;
                break;
            default:
                DisplayMetrics dm0 = getResources().getDisplayMetrics();
                x = dm0.widthPixels / 2;
                y = dm0.heightPixels / 2;
                break;
        }
        GeoPoint locPoint = this.mapView.getProjection().fromPixels(x, y);
        ((MapPinOverlay) control.overLay).addOverlay(new OverlayItem(new GeoPoint(locPoint.getLatitudeE6(), locPoint.getLongitudeE6()), getString(R.string.map_droppin_tip), ""));
        ((MapPinOverlay) control.overLay).startPinAnimation();
        CommonFunction.debugOutput("message droppin case!");
        this.mHandler.sendEmptyMessage(Message_DropPinInCenter);
        if (getInstance().startSearchReverseGeo(locPoint)) {
            this.mHandler.sendEmptyMessage(Message_Updata_DropPinTip);
        }
    }

    /**
     * Static form of DropOnePin for callers without the instance. On a new thread it posts
     * Message_DropPinInCenter, which places the pin on the main thread, then computes the same
     * centre and runs the blocking reverse geocode. getInstance must be non-null.
     */
    public static void DropPin() {

        new Thread() {
            public void run() {
                AndroidStyleMainMapActivity.getInstance().mHandler.sendEmptyMessage(Message_DropPinInCenter);
                int x = 0;
                int y = 0;
                switch (ScreenInfo.SCREEN_RESOULUTION) {
                    case 0:
                        x = 400;
                        y = 240;
                        break;
                    case 1:
                        x = 427;
                        y = 240;
                        break;
                    case 2:
                        x = 480;
                        y = 270;
                        break;
                    case 3:
                        x = 640;
                        y = 360;
                        break;
                    case 5:
                        x = 960;
                        y = 540;
                        break;
                    case 6:
                        x = 897;
                        y = 540;
                        break;
                    default:
                        DisplayMetrics dm0 = AndroidStyleMainMapActivity.getInstance().getResources().getDisplayMetrics();
                        x = dm0.widthPixels / 2;
                        y = dm0.heightPixels / 2;
                        break;
                }
                GeoPoint locPoint = AndroidStyleMainMapActivity.getInstance().mapView.getProjection().fromPixels(x, y);
                if (AndroidStyleMainMapActivity.getInstance().startSearchReverseGeo(locPoint)) {
                    AndroidStyleMainMapActivity.getInstance().mHandler.sendEmptyMessage(Message_Updata_DropPinTip);
                }
            }
        }.start();
    }

    /**
     * Switches to satellite for 1 or to the plain map for 3 and records the choice; other values
     * change nothing.
     */
    public void setMapMode(int MapMode) {
        if (MapMode == 1) {
            this.mapView.setSatellite(true);
            this.mMapMode = 1;
        } else if (MapMode == 3) {
            this.mapView.setSatellite(false);
            this.mapView.invalidate();
            this.mMapMode = 3;
        }
    }

    /**
     * Static switch for callers outside the instance, posted to the UI thread. 1 shows satellite,
     * 2 and 3 the plain map, and other values change nothing. mMapMode is not updated here.
     */
    public static void setMapViewMode(int MapMode) {
        if (MapMode == 1) {
            getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    AndroidStyleMainMapActivity.getInstance().mapView.setSatellite(true);
                    AndroidStyleMainMapActivity.getInstance().mapView.invalidate();
                }
            });
        } else if (MapMode == 2) {
            getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    AndroidStyleMainMapActivity.getInstance().mapView.setSatellite(false);
                    AndroidStyleMainMapActivity.getInstance().mapView.invalidate();
                }
            });
        } else if (MapMode == 3) {
            getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    AndroidStyleMainMapActivity.getInstance().mapView.setSatellite(false);
                    AndroidStyleMainMapActivity.getInstance().mapView.invalidate();
                }
            });
        }
    }

    /**
     * The arguments are View visibility values: 4 is INVISIBLE here, while 0 (VISIBLE) and 8
     * (GONE) are used elsewhere in this class.
     */
    public void hideBubbleView() {
        this.mPinBubbleView.setImageVisibility(4);
        this.mPinBubbleView.hideMsg();
    }

    /**
     * Copies accuracy, position, altitude, bearing and speed from the device position; the time
     * and provider of location keep their values.
     */
    private void changeExtLoctoLocation(Location location , ExtLocation extLoc){
        location.setAccuracy(extLoc.getAccuracy());
        location.setLatitude(extLoc.getLatitude());
        location.setLongitude(extLoc.getLongitude());
        location.setAltitude(extLoc.getAltitude());
        location.setBearing(extLoc.getBearing());
        location.setSpeed(extLoc.getSpeed());
    }

    private void changeAAM2LoctoLocation(Location location , AAM2LocationInfo loc){
        location.setAccuracy(loc.getAccuracy());
        location.setLatitude(loc.getLatitude());
        location.setLongitude(loc.getLongitude());
        location.setAltitude(loc.getAltitude());
        location.setBearing(loc.getBearing());
        location.setSpeed(loc.getSpeed());
    }

    /**
     * Position from the external device, ignored while system GPS is in use. The marker updates
     * for every non-null fix, and while following, the map jumps to the fix once fixLoc is set. A
     * null loc still creates extLocation at 0,0 on the first call, and getCurrentLocation then
     * returns that.
     */
    public void onReceiveLocationInfo(ExtLocation loc) {
        if (!this.bUsedSystemGps) {
            if (this.extLocation == null) {
                this.extLocation = new Location("gps");
            }
            if (loc != null) {
                changeExtLoctoLocation(this.extLocation,loc);
                this.mylocation.onLocationChanged(this.extLocation);
                if (!this.fixLoc && this.extLocation.getAccuracy() < 50.0f) {
                    this.fixLoc = true;
                }
                if (this.fixLoc && this.mapGpsMode == MapOperationMode_GpsFollowed) {
                    GeoPoint mapPoint = new GeoPoint((int) (loc.getLatitude() * 1000000.0d), (int) (loc.getLongitude() * 1000000.0d));
                    this.mapControl.setCenter(mapPoint);
                }
            }
        }
    }

    /**
     * Same handling for positions from the AAM2 interface.
     */
    public void onAAM2ReceiveLocationInfo(AAM2LocationInfo loc) {
        if (!this.bUsedSystemGps) {
            if (this.extLocation == null) {
                this.extLocation = new Location("gps");
            }
            if (loc != null) {
                changeAAM2LoctoLocation(this.extLocation,loc);
                this.mylocation.onLocationChanged(this.extLocation);
                if (!this.fixLoc && this.extLocation.getAccuracy() < 50.0f) {
                    this.fixLoc = true;
                }
                if (this.fixLoc && this.mapGpsMode == MapOperationMode_GpsFollowed) {
                    GeoPoint mapPoint = new GeoPoint((int) (loc.getLatitude() * 1000000.0d), (int) (loc.getLongitude() * 1000000.0d));
                    this.mapControl.setCenter(mapPoint);
                }
            }
        }
    }

    /**
     * Back pressed during a progress display: the pending HTTP connection is closed and any route
     * request is cancelled.
     */
    public void progressEventCallback(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.mConnection != null) {
                this.mConnection.disconnect();
            }
            MapRouteDirection.instance().cancelRoute();
        }
    }

    /**
     * A latitude or longitude of exactly 0 counts as no position; for example, (0, 139.7) is
     * ignored.
     */
    public void gotoMapPosition(double lat, double lng) {
        if (lat != 0.0d && lng != 0.0d) {
            this.mapControl.animateTo(new GeoPoint((int) (1000000.0d * lat), (int) (1000000.0d * lng)));
        }
    }

    /**
     * 5 = 0x4 + 0x1, and bit 0x1 is not tested, so this turns on the search pin layer and redraws.
     */
    public void showBookmarkOverlay() {
        setLayerDrawFlag(5);
        drawMapLayer();
    }

    /**
     * Entry point for other screens, with the same trimming and empty check as the search field.
     */
    public void startSearch(String txt) {
        startSearchDealing(txt);
    }

    /**
     * Route between two texts supplied by another screen. Both are right-trimmed, and
     * RouteListener closes the progress.
     */
    public void startRoute(String strStart, String strEnd) {
        MapRouteDirection.instance().setContext(this);
        CommonFunction.showProgress(this, getString(R.string.STR_01_03_03_ID_08));
        MapRouteDirection.instance().startRoute(rightTrim(strStart), rightTrim(strEnd), this.routeListener);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The items onOptionsItemSelected handles: search, directions and clearing the map.
        menu.add(0, SEARCH_MENU, 0, R.string.STR_01_03_07_ID_01);
        menu.add(0, DIRECTION_MENU, 0, R.string.STR_01_03_03_ID_03);
        menu.add(0, CLEAR_MAP_MENU, 0, R.string.STR_01_03_13_ID_04);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Search menu: opens the search bar, hides the route panel and closes the list and
            // pin-info screens.
            case SEARCH_MENU:
                this.mIsSearch = true;
                this.mLastType = 0;
                showSearchView(true);
                showRouteView(false, false);
                if (MapRouteListActivity.getInstance() != null) {
                    MapRouteListActivity.getInstance().finish();
                }
                if (searchlistActivity.getInstance() != null) {
                    searchlistActivity.getInstance().finish();
                }
                if (MapPinInfoActivity.getInstance() != null) {
                    MapPinInfoActivity.getInstance().finish();
                }
                this.mapFunctionMode = MapFunctionMode_Search;
                return true;
            // Directions menu: opens the route input with focus, hides search and the route
            // panels, and closes the list and pin-info screens.
            case DIRECTION_MENU:
                this.mLastType = 1;
                this.mIsSearch = false;
                showRouteView(true, true);
                showSearchView(false);
                showRouteOverview(false);
                showRouteGuide(false);
                showRouteInfo(false);
                if (MapRouteListActivity.getInstance() != null) {
                    MapRouteListActivity.getInstance().finish();
                }
                if (searchlistActivity.getInstance() != null) {
                    searchlistActivity.getInstance().finish();
                }
                if (MapPinInfoActivity.getInstance() != null) {
                    MapPinInfoActivity.getInstance().finish();
                }
                this.mapFunctionMode = MapFunctionMode_Nomal;
                return true;
            // Clear empties the search, dropped, start, end, route and guide layers. Afterwards
            // only the touch and my-location layers stay flagged. The direct bNeedDraw writes
            // cover the layers that the flag bits passed here do not reach.
            case CLEAR_MAP_MENU:
                ItemControl control = getMapLayerItem(2);
                ((MapPinOverlay) control.overLay).clearOverlay();
                deleteLayerDrawFlag(2);
                control = getMapLayerItem(1);
                ((MapPinOverlay) control.overLay).clearOverlay();
                deleteLayerDrawFlag(2);
                this.mPinBubbleView.setImageVisibility(4);
                this.mPinBubbleView.hideMsg();
                control = getMapLayerItem(4);
                ((MapPinOverlay) control.overLay).clearOverlay();
                control.bNeedDraw = false;
                deleteLayerDrawFlag(4);
                control = getMapLayerItem(5);
                ((MapPinOverlay) control.overLay).clearOverlay();
                control.bNeedDraw = false;
                deleteLayerDrawFlag(128);
                control = getMapLayerItem(7);
                this.mRoadList.clear();
                ((RouteOverlay) control.overLay).setRouteData(this.mRoadList);
                control.bNeedDraw = false;
                drawMapLayer();
                this.isDropingPin = false;
                showRouteInfo(false);
                showRouteOverview(false);
                showSearchInfo(false);
                control = getMapLayerItem(3);
                ((MapGuideOverlay) control.overLay).clearOverlay();
                control.bNeedDraw = false;
                deleteLayerDrawFlag(8);
                drawMapLayer();
                showSearchListButton(false);
                showGuideListButton(false);
                if (MapRouteListActivity.getInstance() != null) {
                    MapRouteListActivity.getInstance().finish();
                }
                if (searchlistActivity.getInstance() != null) {
                    searchlistActivity.getInstance().finish();
                }
                if (MapPinInfoActivity.getInstance() != null) {
                    MapPinInfoActivity.getInstance().finish();
                }
                // Then the panel last opened from the menu returns: the normal bar after search,
                // or the route input after directions.
                if (this.mLastType == 0) {
                    this.searchLayout.setVisibility(View.INVISIBLE);
                    this.nomalLayout.setVisibility(View.VISIBLE);
                    showRouteView(false, false);
                    return true;
                }
                showSearchView(false);
                showRouteView(true, false);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Returns to the plain map when satellite shows; the map-type dialog uses it.
     */
    public void setMapMode() {
        if (this.mMapMode == 1) {
            this.mapView.setSatellite(false);
            this.mapView.invalidate();
            this.mMapMode = 3;
        }
    }

    /**
     * Switches to satellite when the plain map shows.
     */
    public void setSatelliteMode() {
        if (this.mMapMode == 3) {
            this.mapView.setSatellite(true);
            this.mapView.invalidate();
            this.mMapMode = 1;
        }
    }

    /**
     * Stops the device, voice and routing callbacks and closes any progress display, so no spinner
     * outlives the screen. It then records that the map left the front and saves the zoom, the
     * last panel and the map centre, which onCreate and requestLocationInfo restore.
     */
    protected void onPause() {
        super.onPause();
        RequiredListener.Instance().unregAndroidStyleMainMapActivity();
        AAM2RequiredListener.Instance().unregAndroidStyleMainMapActivity();
        VoiceRecognitionTools.getInstance().StopVoiceRcognizer(this);
        MapRouteDirection.instance().cancelRoute();
        MapRouteDirection.instance().cleanInstance();
        CommonFunction.closeProgress();
        SharedPreferences.Editor editor = getSharedPreferences(TopApp, Context.MODE_PRIVATE).edit();
        editor.putBoolean(TopIsMap, false);
        editor.apply();
        getSharedPreferences("MAP_SCALE", MODE_PRIVATE).edit().putInt("MAP_SCALE", this.mapView.getZoomLevel()).apply();
        getSharedPreferences("MAP_TYPE", MODE_PRIVATE).edit().putInt("Map_LastType", this.mLastType).apply();
        // The centre of the map view is saved, whatever the screen size.
        GeoPoint nodeP = this.mapView.getProjection().fromPixels(this.mapView.getWidth() / 2, this.mapView.getHeight() / 2);
        SharedPreferences mSharedPreferences = getSharedPreferences("MAP_LONLAT", MODE_PRIVATE);
        mSharedPreferences.edit().putBoolean("Map_IsSaved", true).apply();
        // Coordinates are stored as microdegree longs; for example, 35.5 becomes 35500000.
        mSharedPreferences.edit().putLong("MAP_LON", (long) nodeP.getLongitudeE6()).apply();
        mSharedPreferences.edit().putLong("MAP_LAT", (long) nodeP.getLatitudeE6()).apply();
    }

    /**
     * Advanced mode started: system updates to this listener stop, then requestLocationInfo picks
     * the source again. The manager is fetched here because getPhoneLocation may not have run.
     */
    public void onStartAdvancedAppMode(ExtDeviceSpecInfo deviceSpec) {
        this.locationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        this.locationmanager.removeUpdates(this);
        requestLocationInfo();
    }

    /**
     * Advanced mode stopped: the position callbacks are released.
     */
    public void onStopAdvancedAppMode() {
        unRequestLocationInfo();
    }

    /**
     * MapActivity requires this override; it reports that no route is displayed.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Back is handled in order: suggestion lists first, then mapFunctionMode. Info mode without a
     * pin-info screen falls through to the default handling. Search mode returns to the normal
     * bar. Normal and Direction modes finish the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open suggestion list, even an empty one, as for the end list.
            if (this.directionLayout.getVisibility() == View.VISIBLE) {
                ListView start = (ListView) findViewById(R.id.listViewStartSuggestion);
                ListView end = (ListView) findViewById(R.id.listViewEndSuggestion);
                if (start.getVisibility() == View.VISIBLE) {
                    start.setVisibility(View.GONE);
                    return true;
                } else if (end.getVisibility() == View.VISIBLE) {
                    end.setVisibility(View.GONE);
                    if (this.endAdapter.getCount() != 0) {
                        return true;
                    }
                    return true;
                }
            }
            // From the route overview, Back returns to the route input when no route list screen
            // exists. Otherwise it brings that screen forward and the map stays.
            if (this.mapFunctionMode == MapFunctionMode_Direction_Overview) {
                if (MapRouteListActivity.getInstance() == null) {
                    this.mapFunctionMode = MapFunctionMode_Nomal;
                    showRouteView(true, false);
                    showRouteOverview(false);
                    showRouteInfo(false);
                    return true;
                }
                Intent intent = new Intent();
                intent.setClass(this, MapRouteListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return true;
            } else if (this.mapFunctionMode == MapFunctionMode_Info) {
                if (MapPinInfoActivity.getInstance() != null) {
                    Intent intent2 = new Intent();
                    intent2.setClass(this, MapPinInfoActivity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent2);
                    return true;
                }
            } else if (this.mapFunctionMode == MapFunctionMode_Search) {
                // Back from the search bar sets Info when a pin-info screen is still open, and
                // Normal otherwise.
                if (MapPinInfoActivity.getInstance() != null) {
                    this.mapFunctionMode = MapFunctionMode_Info;
                } else {
                    this.mapFunctionMode = MapFunctionMode_Nomal;
                }
                this.searchLayout.setVisibility(View.INVISIBLE);
                this.nomalLayout.setVisibility(View.VISIBLE);
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Null until the first position arrives.
     */
    public Location getCurrentLocation() {
        return this.extLocation;
    }

    /**
     * Null unless a pin has been dropped; otherwise the drop layer's getCenter converted to
     * degrees.
     */
    public Location getDropPinLocation() {
        if (!this.isDropingPin) {
            return null;
        }
        Location loc = new Location("gps");
        ItemControl control = getMapLayerItem(1);
        loc.setLatitude(((double) ((MapPinOverlay) control.overLay).getCenter().getLatitudeE6()) / 1000000.0d);
        loc.setLongitude(((double) ((MapPinOverlay) control.overLay).getCenter().getLongitudeE6()) / 1000000.0d);
        return loc;
    }

    public boolean hasDropPin() {
        return this.isDropingPin;
    }

    /**
     * Hides the soft keyboard, copies the query to the textView1 bar and returns to the normal bar
     * in Normal mode.
     */
    private void hideKeyboard() {
        EditText text = (EditText) findViewById(R.id.EditTextSearch);
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(text.getWindowToken(), 0);
        text.clearFocus();
        ((TextView) findViewById(R.id.textView1)).setText(text.getText());
        this.mapFunctionMode = MapFunctionMode_Nomal;
        this.searchLayout.setVisibility(View.INVISIBLE);
        this.nomalLayout.setVisibility(View.VISIBLE);
    }

    public void changeMapMode(int mapMode) {
        this.mapFunctionMode = mapMode;
    }

    /**
     * Shows a single line, used for the route start and end screens, in place of a step's distance
     * and instruction.
     */
    public void setGuideString(String street) {
        if (this.mTextGuide != null) {
            this.mTextGuide.setText(street);
        }
        ((TextView) findViewById(R.id.textViewDistance)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textViewRouteInfo)).setVisibility(View.GONE);
        this.mTextGuide.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a step's distance and instruction and hides the single line of setGuideString.
     */
    public void setGuideRouteString(String guide, String distance) {
        TextView distancetext = (TextView) findViewById(R.id.textViewDistance);
        distancetext.setVisibility(View.VISIBLE);
        distancetext.setText(distance);
        TextView guidetext = (TextView) findViewById(R.id.textViewRouteInfo);
        guidetext.setVisibility(View.VISIBLE);
        guidetext.setText(guide);
        this.mTextGuide.setVisibility(View.GONE);
    }

    /**
     * Builds "begin word end"; for example, 3 and 12 give 3, the resource word and 12, joined by
     * spaces.
     */
    public void setGuideCount(int begin, int end) {
        StringBuffer strTitle = new StringBuffer();
        strTitle.append(begin);
        strTitle.append(" ");
        strTitle.append(getString(R.string.STR_01_03_05_ID_01));
        strTitle.append(" ");
        strTitle.append(end);
        ((TextView) findViewById(R.id.textViewRouteCount)).setText(strTitle.toString());
    }

    public void setGuideString(Spanned guide) {
        if (this.mTextGuide != null) {
            this.mTextGuide.setText(Html.fromHtml("abc") + "<br>test");
        }
    }

    public void finish() {
        super.finish();
    }

    /**
     * Showing swaps to the search bar, toggles the soft keyboard, enters Search mode and reloads
     * recent searches from a new database helper. Cursor columns 1, 2 and 3 hold the type, first
     * address and second address; on an empty cursor, isAfterLast is true at once and the list
     * stays empty. The route panels close. Hiding only swaps the bars back.
     */
    public void showSearchView(boolean bShow) {
        if (bShow) {
            this.nomalLayout.setVisibility(View.INVISIBLE);
            this.searchLayout.setVisibility(View.VISIBLE);
            ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            this.mapFunctionMode = MapFunctionMode_Search;
            ListView list = (ListView) findViewById(R.id.Suggestions_List);
            if (this.helper != null) {
                this.helper.close();
            }
            if (this.mCur != null) {
                this.mCur.close();
            }
            this.helper = new DatabaseAPI(this.mContext);
            this.helper.openDefultDatabase();
            this.mCur = this.helper.getRecentsSearch(0);
            this.mCur.moveToFirst();
            this.mRecentsSearchInfoList.clear();
            while (!this.mCur.isAfterLast()) {
                int type = this.mCur.getInt(1);
                String address = this.mCur.getString(2);
                this.mRecentsSearchInfoList.add(new RecentsSearchInfo(type, address, this.mCur.getString(3)));
                this.mCur.moveToNext();
            }
            this.adapter = new RecentsAdapter(this.mContext);
            list.setAdapter(this.adapter);
            // A tap searches the row's text, taken from the filtered list while mIsInput is set
            // and from the full list otherwise.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                    String value;
                    if (!AndroidStyleMainMapActivity.this.mIsInput) {
                        value = ((RecentsSearchInfo) AndroidStyleMainMapActivity.this.mRecentsSearchInfoList.get(index)).mAddress1;
                    } else {
                        value = (String) AndroidStyleMainMapActivity.this.mFilterSearchInfoList.get(index);
                    }
                    AndroidStyleMainMapActivity.getInstance().startSearch(value);
                }
            });
            showRouteOverview(false);
            showRouteGuide(false);
            showRouteInfo(false);
            return;
        }
        this.nomalLayout.setVisibility(View.VISIBLE);
        this.searchLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens or closes the route input panel. Opening hides both suggestion lists, makes new
     * adapters and prefills the start: with an external location device and a known position, the
     * start shows the current location, strStart holds "lat,lng" and the end field gets focus.
     * With device 0, the start field gets focus and its list shows. Recent routes load from cursor
     * columns 2 and 3 without duplicates; for example, rows (A,B) and (A,C) give the starts [A]
     * and the ends [B,C].
     */
    public void showRouteView(boolean bShow, boolean bRequestFocus) {
        if (bShow) {
            ListView startList = (ListView) findViewById(R.id.listViewStartSuggestion);
            startList.setVisibility(View.GONE);
            ListView endList = (ListView) findViewById(R.id.listViewEndSuggestion);
            endList.setVisibility(View.GONE);
            this.startAdapter = new RecentStartAdapter(this.mContext);
            this.endAdapter = new RecentEndAdapter(this.mContext);
            if (SDKStateManager.getLocationDevice() != 0) {
                if (this.extLocation != null) {
                    this.mEditend.setFocusableInTouchMode(true);
                    this.mEditend.setFocusable(true);
                    if (bRequestFocus) {
                        this.mEditend.requestFocus();
                    }
                    StringBuffer locationTxt = new StringBuffer();
                    locationTxt.append(this.extLocation.getLatitude());
                    locationTxt.append(",");
                    locationTxt.append(this.extLocation.getLongitude());
                    this.mEditstart.setText(R.string.STR_01_03_03_ID_02);
                    this.mStartType = choiceType.CURRENT_LOCATION;
                    this.strStart = locationTxt.toString();
                }
            } else {
                this.mEditstart.setFocusableInTouchMode(true);
                this.mEditstart.setFocusable(true);
                if (bRequestFocus) {
                    this.mEditstart.requestFocus();
                }
                startList.setVisibility(View.VISIBLE);
            }
            // A tap in a field hides its list, and focus changes show or hide it.
            this.mEditstart.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((ListView) AndroidStyleMainMapActivity.this.findViewById(R.id.listViewStartSuggestion)).setVisibility(View.INVISIBLE);
                }
            });
            this.mEditstart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    ListView list = (ListView) AndroidStyleMainMapActivity.this.findViewById(R.id.listViewStartSuggestion);
                    if (hasFocus) {
                        list.setVisibility(View.VISIBLE);
                    } else {
                        list.setVisibility(View.INVISIBLE);
                    }
                }
            });
            this.mEditend.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((ListView) AndroidStyleMainMapActivity.this.findViewById(R.id.listViewEndSuggestion)).setVisibility(View.INVISIBLE);
                }
            });
            this.mEditend.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    ListView list = (ListView) AndroidStyleMainMapActivity.this.findViewById(R.id.listViewEndSuggestion);
                    if (hasFocus) {
                        list.setVisibility(View.VISIBLE);
                    } else {
                        list.setVisibility(View.INVISIBLE);
                    }
                }
            });
            if (bRequestFocus) {
                ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
            this.directionLayout.setVisibility(View.VISIBLE);
            if (this.helper != null) {
                this.helper.close();
            }
            if (this.mCur != null) {
                this.mCur.close();
            }
            this.helper = new DatabaseAPI(this.mContext);
            this.helper.openDefultDatabase();
            this.mCur = this.helper.getRecentsRoute(0);
            this.mCur.moveToFirst();
            this.mRecentsStartList.clear();
            this.mRecentsEndList.clear();
            while (!this.mCur.isAfterLast()) {
                String start = this.mCur.getString(2);
                String end = this.mCur.getString(3);
                if (!this.mRecentsStartList.contains(start)) {
                    this.mRecentsStartList.add(start);
                }
                if (!this.mRecentsEndList.contains(end)) {
                    this.mRecentsEndList.add(end);
                }
                this.mCur.moveToNext();
            }
            startList.setAdapter(this.startAdapter);
            // A suggestion fills the field that has focus: start when the start field has focus,
            // end otherwise.
            startList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                    if (AndroidStyleMainMapActivity.this.mEditstart.isFocused()) {
                        AndroidStyleMainMapActivity.mIsStart = true;
                    } else {
                        AndroidStyleMainMapActivity.mIsStart = false;
                    }
                    AndroidStyleMainMapActivity.this.setCurrentAddress((String) AndroidStyleMainMapActivity.this.mRecentsStartList.get(index), choiceType.INFO_ADDRESS, null);
                }
            });
            endList.setAdapter(this.endAdapter);
            endList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                    if (AndroidStyleMainMapActivity.this.mEditstart.isFocused()) {
                        AndroidStyleMainMapActivity.mIsStart = true;
                    } else {
                        AndroidStyleMainMapActivity.mIsStart = false;
                    }
                    AndroidStyleMainMapActivity.this.setCurrentAddress((String) AndroidStyleMainMapActivity.this.mRecentsEndList.get(index), choiceType.INFO_ADDRESS, null);
                }
            });
            this.nomalLayout.setVisibility(View.INVISIBLE);
        } else {
            this.directionLayout.setVisibility(View.INVISIBLE);
        }
        // These TextWatchers are attached on every call, whether the panel opens or closes. After
        // the adapters exist, an edit sets the field's type back to INFO_ADDRESS, so typed text
        // replaces a chosen location, and it filters the field's recents as the search watcher
        // does.
        this.mEditstart.addTextChangedListener(new TextWatcher() {
            private boolean VoiceIconEditTextStartFlag = true;
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AndroidStyleMainMapActivity.this.startAdapter == null) {
                    return;
                }
                AndroidStyleMainMapActivity.this.mStartType = choiceType.INFO_ADDRESS;
                AndroidStyleMainMapActivity.this.mFilterStartList.clear();
                if (s.toString().equals("")) {
                    if (!this.VoiceIconEditTextStartFlag) {
                        findViewById(R.id.voice_main_map_edittextstart_image_button_show).setVisibility(View.VISIBLE);
                        findViewById(R.id.voice_main_map_edittextstart_image_button_error).setVisibility(View.GONE);
                        this.VoiceIconEditTextStartFlag = true;
                    }
                    AndroidStyleMainMapActivity.this.mIsStartInput = false;
                    AndroidStyleMainMapActivity.this.startAdapter.notifyDataSetChanged();
                    return;
                }
                if (this.VoiceIconEditTextStartFlag) {
                    findViewById(R.id.voice_main_map_edittextstart_image_button_error).setVisibility(View.VISIBLE);
                    findViewById(R.id.voice_main_map_edittextstart_image_button_show).setVisibility(View.GONE);
                    this.VoiceIconEditTextStartFlag = false;
                }
                AndroidStyleMainMapActivity.this.mIsStartInput = true;
                int lenght = AndroidStyleMainMapActivity.this.mRecentsStartList.size();
                for (int i = 0; i < lenght; i++) {
                    if (((String) AndroidStyleMainMapActivity.this.mRecentsStartList.get(i)).contains(s)) {
                        AndroidStyleMainMapActivity.this.mFilterStartList.add(AndroidStyleMainMapActivity.this.mRecentsStartList.get(i));
                    }
                }
                AndroidStyleMainMapActivity.this.startAdapter.notifyDataSetChanged();
            }
        });
        this.mEditend.addTextChangedListener(new TextWatcher() {
            private boolean VoiceIconEditTextEndButtonFlag = true;
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AndroidStyleMainMapActivity.this.endAdapter == null) {
                    return;
                }
                AndroidStyleMainMapActivity.this.mFilterEndList.clear();
                AndroidStyleMainMapActivity.this.mEndType = choiceType.INFO_ADDRESS;
                if (s.toString().equals("")) {
                    if (!this.VoiceIconEditTextEndButtonFlag) {
                        findViewById(R.id.voice_main_map_edittextend_image_button_show).setVisibility(View.VISIBLE);
                        findViewById(R.id.voice_main_map_edittextend_image_button_error).setVisibility(View.GONE);
                        this.VoiceIconEditTextEndButtonFlag = true;
                    }
                    AndroidStyleMainMapActivity.this.mIsEndInput = false;
                    AndroidStyleMainMapActivity.this.endAdapter.notifyDataSetChanged();
                    return;
                }
                if (this.VoiceIconEditTextEndButtonFlag) {
                    findViewById(R.id.voice_main_map_edittextend_image_button_error).setVisibility(View.VISIBLE);
                    findViewById(R.id.voice_main_map_edittextend_image_button_show).setVisibility(View.GONE);
                    this.VoiceIconEditTextEndButtonFlag = false;
                }
                AndroidStyleMainMapActivity.this.mIsEndInput = true;
                int lenght = AndroidStyleMainMapActivity.this.mRecentsEndList.size();
                for (int i = 0; i < lenght; i++) {
                    if (((String) AndroidStyleMainMapActivity.this.mRecentsEndList.get(i)).contains(s)) {
                        AndroidStyleMainMapActivity.this.mFilterEndList.add(AndroidStyleMainMapActivity.this.mRecentsEndList.get(i));
                    }
                }
                AndroidStyleMainMapActivity.this.endAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Opens the search bar with the text filled in, which the search field's watcher then filters
     * against recents.
     */
    public void setCurrentAddress(String text) {
        showSearchView(true);
        ((EditText) findViewById(R.id.EditTextSearch)).setText(text);
    }

    /**
     * Picker for the drop-pin button: contacts or bookmarks. The chosen label is matched against
     * the string resources to pick the screen.
     */
    private void showChoiceDialog() {
        runOnUiThread(new Runnable() {
            ArrayList<CharSequence> dialogList = new ArrayList();

            public void run() {
                this.dialogList.clear();
                this.dialogList.add(AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_10_ID_05));
                this.dialogList.add(AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_10_ID_06));
                String[] items = new String[this.dialogList.size()];
                for (int i = 0; i < this.dialogList.size(); i++) {
                    items[i] = (String) this.dialogList.get(i);
                }
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(AndroidStyleMainMapActivity.this).setTitle((int) R.string.STR_01_03_10_ID_01).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (((String) dialogList.get(arg1)).equals(AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_10_ID_05))) {
                            Intent contactIntent = new Intent();
                            contactIntent.setClass(AndroidStyleMainMapActivity.this.getApplicationContext(), ContactsListActivity.class);
                            AndroidStyleMainMapActivity.this.startActivity(contactIntent);
                        } else if (((String) dialogList.get(arg1)).equals(AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_10_ID_06))) {
                            Intent bookmarkIntent = new Intent();
                            bookmarkIntent.setClass(AndroidStyleMainMapActivity.this.getApplicationContext(), BookmarkRecentsActivity.class);
                            AndroidStyleMainMapActivity.this.startActivity(bookmarkIntent);
                        }
                    }
                }).create();
                alertDialog.show();
            }
        });
    }

    /**
     * Wires the direction panel. The start and end buttons set mIsStart and open the choice
     * dialog, the swap button exchanges the ends, and the route button validates and starts
     * routing. showRouteView(false, false) runs after the fields are assigned and attaches their
     * TextWatchers.
     */
    private void initDirectionView() {
        this.directionLayout = (RelativeLayout) findViewById(R.id.relativeLayoutDirection);
        this.directionLayout.setVisibility(View.VISIBLE);
        this.directionLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ((Button) findViewById(R.id.ButtonStart)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AndroidStyleMainMapActivity.mIsStart = true;
                AndroidStyleMainMapActivity.this.showRouteChoiceDialog();
            }
        });
        ((Button) findViewById(R.id.ButtonEnd)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                AndroidStyleMainMapActivity.mIsStart = false;
                AndroidStyleMainMapActivity.this.showRouteChoiceDialog();
            }
        });
        ((Button) findViewById(R.id.exchangeInput)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                AndroidStyleMainMapActivity.this.exchangeStartEnd();
            }
        });
        this.routeListener = new RouteListener();
        this.mEditstart = (EditText) findViewById(R.id.editTextStart);
        this.mEditend = (EditText) findViewById(R.id.editTextEnd);
        showRouteView(false, false);
        ((Button) findViewById(R.id.buttonGetRoute)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MapRouteDirection.instance().setContext(AndroidStyleMainMapActivity.this);
                // With INFO_ADDRESS the typed text is used; other types keep the coordinates or
                // contact address set earlier. rightTrim turns null into "", so the empty checks
                // also cover unset values; for example, start "" and end "Mill Road" give the
                // missing-start toast.
                if (AndroidStyleMainMapActivity.this.mStartType == choiceType.INFO_ADDRESS) {
                    AndroidStyleMainMapActivity.this.strStart = AndroidStyleMainMapActivity.this.mEditstart.getText().toString();
                }
                if (AndroidStyleMainMapActivity.this.mEndType == choiceType.INFO_ADDRESS) {
                    AndroidStyleMainMapActivity.this.strEnd = AndroidStyleMainMapActivity.this.mEditend.getText().toString();
                }
                AndroidStyleMainMapActivity.this.strStart = AndroidStyleMainMapActivity.this.rightTrim(AndroidStyleMainMapActivity.this.strStart);
                AndroidStyleMainMapActivity.this.strEnd = AndroidStyleMainMapActivity.this.rightTrim(AndroidStyleMainMapActivity.this.strEnd);
                if ((AndroidStyleMainMapActivity.this.strStart == null && AndroidStyleMainMapActivity.this.strEnd == null) || (AndroidStyleMainMapActivity.this.strStart.equals("") && AndroidStyleMainMapActivity.this.strEnd.equals(""))) {
                    Toast.makeText(AndroidStyleMainMapActivity.this, (int) R.string.STR_01_03_03_ID_07, Toast.LENGTH_SHORT).show();
                } else if (AndroidStyleMainMapActivity.this.strStart.equals("")) {
                    Toast.makeText(AndroidStyleMainMapActivity.this, (int) R.string.STR_01_03_03_ID_05, Toast.LENGTH_SHORT).show();
                } else if (AndroidStyleMainMapActivity.this.strEnd.equals("")) {
                    Toast.makeText(AndroidStyleMainMapActivity.this, (int) R.string.STR_01_03_03_ID_06, Toast.LENGTH_SHORT).show();
                } else {
                    CommonFunction.showProgress(AndroidStyleMainMapActivity.this, AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_03_ID_08));
                    // Route history is saved only when neither end is the current location.
                    if (!(AndroidStyleMainMapActivity.this.mStartType == choiceType.CURRENT_LOCATION || AndroidStyleMainMapActivity.this.mEndType == choiceType.CURRENT_LOCATION)) {
                        MapRouteDirection.instance().setSaveHistory(true);
                    }
                    MapRouteDirection.instance().startRoute(AndroidStyleMainMapActivity.this.strStart, AndroidStyleMainMapActivity.this.strEnd, AndroidStyleMainMapActivity.this.routeListener);
                }
            }
        });
    }

    /**
     * Offers the current location, contacts and bookmarks for the field that mIsStart names, with
     * that field's title and icon. The current-location item is left out when either end already
     * uses it.
     */
    private void showRouteChoiceDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                int title_id;
                int icon_id;
                if (AndroidStyleMainMapActivity.mIsStart) {
                    title_id = R.string.STR_01_03_10_ID_02;
                    icon_id = R.drawable.place_mark_start;
                } else {
                    title_id = R.string.STR_01_03_10_ID_03;
                    icon_id = R.drawable.place_mark_goal;
                }
                AndroidStyleMainMapActivity.this.dialogList.clear();
                if (!(AndroidStyleMainMapActivity.this.mStartType == choiceType.CURRENT_LOCATION || AndroidStyleMainMapActivity.this.mEndType == choiceType.CURRENT_LOCATION)) {
                    AndroidStyleMainMapActivity.this.dialogList.add(AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_10_ID_04));
                }
                AndroidStyleMainMapActivity.this.dialogList.add(AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_10_ID_05));
                AndroidStyleMainMapActivity.this.dialogList.add(AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_10_ID_06));
                String[] items = new String[AndroidStyleMainMapActivity.this.dialogList.size()];
                for (int i = 0; i < AndroidStyleMainMapActivity.this.dialogList.size(); i++) {
                    items[i] = (String) AndroidStyleMainMapActivity.this.dialogList.get(i);
                }
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(AndroidStyleMainMapActivity.this).setTitle(title_id).setIcon(icon_id).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The current location needs an enabled provider with system GPS, or an
                        // external location device, and then a known position. That position is
                        // written as "lat,lng" (for example, "35.5,139.7") into strStart or
                        // strEnd, while the field shows the current-location text.
                        if (((String) AndroidStyleMainMapActivity.this.dialogList.get(arg1)).equals(AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_10_ID_04))) {
                            if (AndroidStyleMainMapActivity.this.bUsedSystemGps) {
                                List<String> mProviders = AndroidStyleMainMapActivity.this.locationmanager.getProviders(true);
                                if (mProviders == null || mProviders.size() <= 0) {
                                    Toast.makeText(AndroidStyleMainMapActivity.this.getApplicationContext(), R.string.STR_01_03_01_ID_02, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } else if (SDKStateManager.getLocationDevice() != 0) {
                                AndroidStyleMainMapActivity androidStyleMainMapActivity = AndroidStyleMainMapActivity.this;
                                int i = androidStyleMainMapActivity.mapGpsMode;
                            } else {
                                Toast.makeText(AndroidStyleMainMapActivity.this.getApplicationContext(), R.string.STR_01_03_01_ID_02, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Location location = AndroidStyleMainMapActivity.this.getCurrentLocation();
                            if (location == null) {
                                Toast.makeText(AndroidStyleMainMapActivity.this.getApplicationContext(), R.string.STR_01_03_01_ID_02, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            StringBuffer locationTxt = new StringBuffer();
                            locationTxt.append(location.getLatitude());
                            locationTxt.append(",");
                            locationTxt.append(location.getLongitude());
                            if (AndroidStyleMainMapActivity.mIsStart) {
                                AndroidStyleMainMapActivity.this.mEditstart.setText(R.string.STR_01_03_03_ID_02);
                                AndroidStyleMainMapActivity.this.mStartType = choiceType.CURRENT_LOCATION;
                                AndroidStyleMainMapActivity.this.strStart = locationTxt.toString();
                            } else {
                                AndroidStyleMainMapActivity.this.mEditend.setText(R.string.STR_01_03_03_ID_02);
                                AndroidStyleMainMapActivity.this.mEndType = choiceType.CURRENT_LOCATION;
                                AndroidStyleMainMapActivity.this.strEnd = locationTxt.toString();
                            }
                        } else if (((String) AndroidStyleMainMapActivity.this.dialogList.get(arg1)).equals(AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_10_ID_05))) {
                            Intent contactIntent = new Intent();
                            contactIntent.setClass(AndroidStyleMainMapActivity.this.getApplicationContext(), ContactsListActivity.class);
                            AndroidStyleMainMapActivity.this.startActivity(contactIntent);
                        } else if (((String) AndroidStyleMainMapActivity.this.dialogList.get(arg1)).equals(AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_10_ID_06))) {
                            Intent bookmarkIntent = new Intent();
                            bookmarkIntent.setClass(AndroidStyleMainMapActivity.this.getApplicationContext(), BookmarkRecentsActivity.class);
                            AndroidStyleMainMapActivity.this.startActivity(bookmarkIntent);
                        }
                    }
                }).create();
                alertDialog.show();
            }
        });
    }

    /**
     * Swaps the route strings and the field texts of start and end; a null string moves across as
     * null.
     */
    private void exchangeStartEnd() {
        String oldStart = null;
        String oldEnd = null;
        if (this.strStart != null) {
            oldStart = new String(this.strStart);
        }
        if (this.strEnd != null) {
            oldEnd = new String(this.strEnd);
        } else {
            this.strStart = null;
        }
        this.strStart = oldEnd;
        this.strEnd = oldStart;
        // Both types are read before the setText calls, whose TextWatchers reset them to
        // INFO_ADDRESS, and written back swapped after them.
        choiceType typeStart = this.mStartType;
        choiceType typeEnd = this.mEndType;
        String txtStart = new String(this.mEditstart.getText().toString());
        this.mEditstart.setText(this.mEditend.getText().toString());
        this.mEditend.setText(txtStart);
        this.mStartType = typeEnd;
        this.mEndType = typeStart;
    }

    /**
     * Opens the route input with a map point as the destination. The end field shows title, while
     * strEnd holds the coordinates; for example, 35500000 and 139700000 give "35.5,139.7". The
     * type is set after setText because the end field's TextWatcher resets it to INFO_ADDRESS.
     */
    public void directionToHere(String title, GeoPoint nodeGeo) {
        this.mIsSearch = false;
        showRouteView(true, true);
        showSearchView(false);
        showRouteOverview(false);
        showRouteGuide(false);
        showRouteInfo(false);
        StringBuffer locationTxt = new StringBuffer();
        locationTxt.append(((double) nodeGeo.getLatitudeE6()) / 1000000.0d);
        locationTxt.append(",");
        locationTxt.append(((double) nodeGeo.getLongitudeE6()) / 1000000.0d);
        this.mEditend.setText(title);
        this.mEndType = choiceType.INFO_LOCATION;
        this.strEnd = locationTxt.toString();
    }

    /**
     * Fills the field that mIsStart names with a contact. The field shows addressTxt, while
     * address is what gets routed, kept there by the INFO_CONTACT type. The type is written after
     * setText, which resets it, and the cursor moves to the end of the text.
     */
    public void setCurrentAddressForContacts(String address, String addressTxt) {
        if (mIsStart) {
            this.mEditstart.setText(addressTxt);
            this.mStartType = choiceType.INFO_CONTACT;
            this.strStart = address;
            Editable edit = this.mEditstart.getText();
            Selection.setSelection(edit, edit.length());
            return;
        }
        this.mEditend.setText(addressTxt);
        this.mEndType = choiceType.INFO_CONTACT;
        this.strEnd = address.toString();
        Editable edit2 = this.mEditend.getText();
        Selection.setSelection(edit2, edit2.length());
    }

    /**
     * Fills the field that mIsStart names. Without mapPoint, only the text and the type change, so
     * with INFO_ADDRESS the route button reads the text. With mapPoint, the coordinates go to
     * strStart or strEnd as "lat,lng". The types are written after setText so that the
     * TextWatcher's reset does not stick.
     */
    public void setCurrentAddress(String address, choiceType type, GeoPoint mapPoint) {
        if (mapPoint == null) {
            if (mIsStart) {
                this.mEditstart.setText(address);
                this.mStartType = type;
                Editable edit = this.mEditstart.getText();
                Selection.setSelection(edit, edit.length());
                return;
            }
            this.mEditend.setText(address);
            this.mEndType = type;
            Editable edit2 = this.mEditend.getText();
            Selection.setSelection(edit2, edit2.length());
            return;
        }
        StringBuffer locationTxt = new StringBuffer();
        locationTxt.append(((double) mapPoint.getLatitudeE6()) / 1000000.0d);
        locationTxt.append(",");
        locationTxt.append(((double) mapPoint.getLongitudeE6()) / 1000000.0d);
        if (mIsStart) {
            this.mEditstart.setText(address);
            this.mStartType = type;
            this.strStart = locationTxt.toString();
            Editable edit3 = this.mEditstart.getText();
            Selection.setSelection(edit3, edit3.length());
            return;
        }
        this.mEditend.setText(address);
        this.mEndType = type;
        this.strEnd = locationTxt.toString();
        Editable edit4 = this.mEditend.getText();
        Selection.setSelection(edit4, edit4.length());
    }

    /**
     * While driving with restrictions on, shows a modal warning whose button goes to the main
     * screen, replacing an earlier dialog. Parking dismisses and drops the dialog. Driving without
     * restrictions changes nothing.
     */
    public void onReceiveParkingInfo(boolean bParking) {
        boolean bUnrestricted = !FunctionSupport.pIsDriverDistraction();
        if (!bParking) {
            if (!bUnrestricted) {
                if (this.parkingDialog != null) {
                    this.parkingDialog.dismiss();
                }
                this.parkingDialog = new AlertDialog.Builder(this).setIcon(R.drawable.message_icon_caution)
                        .setTitle(R.string.STR_01_03_01_ID_05).setMessage(R.string.STR_01_03_01_ID_06)
                        .setPositiveButton(R.string.STR_01_03_01_ID_07, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(AndroidStyleMainMapActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                AndroidStyleMainMapActivity.this.startActivity(intent);
                            }
                        }).create();
                // Swallow the back key so the dialog cannot be dismissed while driving.
                this.parkingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                });
                this.parkingDialog.show();
            }
        } else if (this.parkingDialog != null) {
            this.parkingDialog.dismiss();
            this.parkingDialog = null;
        }
    }

    /**
     * Enables the zoom buttons for the current level: zoom out is disabled at or below 3, zoom in
     * at or above 21, and both are enabled in between.
     */
    public void setZoomControlEnabled() {
        Button zoomIn = (Button) findViewById(R.id.buttonZoomIn);
        Button zoomOut = (Button) findViewById(R.id.buttonZoomOut);
        if (this.mapView.getZoomLevel() <= this.iMaxZoomLevel) {
            zoomOut.setEnabled(false);
            zoomIn.setEnabled(true);
        } else if (this.mapView.getZoomLevel() >= this.iMinZoomLevel) {
            zoomIn.setEnabled(false);
            zoomOut.setEnabled(true);
        } else {
            zoomOut.setEnabled(true);
            zoomIn.setEnabled(true);
        }
    }

    /**
     * Zoom in reports the button's state, while zoom out is derived from the level and is true
     * above 3.
     */
    public boolean getZoomInControlEnabled() {
        return ((Button) findViewById(R.id.buttonZoomIn)).isEnabled();
    }

    public boolean getZoomOutControlEnabled() {
        return this.mapView.getZoomLevel() > this.iMaxZoomLevel;
    }

    /**
     * One recent search row. mAddress1 is shown, filtered and searched; mAddress2 and mType are
     * only stored.
     */
    class RecentsSearchInfo {
        public String mAddress1 = "";
        public String mAddress2 = "";
        public int mType = 1;

        public RecentsSearchInfo(int type, String value1, String value2) {
            this.mType = type;
            this.mAddress1 = value1;
            this.mAddress2 = value2;
        }
    }

    /**
     * List adapter for recent searches; the list shown depends on mIsInput. getItem returns null,
     * so the click handler reads the lists directly. The constructor writes the shared mContext
     * field.
     */
    class RecentsAdapter extends BaseAdapter {
        public RecentsAdapter(Context context) {
            AndroidStyleMainMapActivity.this.mContext = context;
        }

        public int getCount() {
            if (!AndroidStyleMainMapActivity.this.mIsInput) {
                return AndroidStyleMainMapActivity.this.mRecentsSearchInfoList.size();
            }
            return AndroidStyleMainMapActivity.this.mFilterSearchInfoList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AndroidStyleMainMapActivity.this.mContext).inflate(R.layout.map_search_suggestions_list, null);
            }
            TextView value = (TextView) convertView.findViewById(R.id.value);
            if (!AndroidStyleMainMapActivity.this.mIsInput) {
                value.setText(((RecentsSearchInfo) AndroidStyleMainMapActivity.this.mRecentsSearchInfoList.get(position)).mAddress1);
            } else {
                value.setText((CharSequence) AndroidStyleMainMapActivity.this.mFilterSearchInfoList.get(position));
            }
            return convertView;
        }
    }

    /**
     * Same pattern for recent route starts, switched by mIsStartInput.
     */
    class RecentStartAdapter extends BaseAdapter {
        public RecentStartAdapter(Context context) {
            AndroidStyleMainMapActivity.this.mContext = context;
        }

        public int getCount() {
            if (!AndroidStyleMainMapActivity.this.mIsStartInput) {
                return AndroidStyleMainMapActivity.this.mRecentsStartList.size();
            }
            return AndroidStyleMainMapActivity.this.mFilterStartList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AndroidStyleMainMapActivity.this.mContext).inflate(R.layout.map_search_suggestions_list, null);
            }
            TextView value = (TextView) convertView.findViewById(R.id.value);
            if (!AndroidStyleMainMapActivity.this.mIsStartInput) {
                value.setText((CharSequence) AndroidStyleMainMapActivity.this.mRecentsStartList.get(position));
            } else {
                value.setText((CharSequence) AndroidStyleMainMapActivity.this.mFilterStartList.get(position));
            }
            return convertView;
        }
    }

    /**
     * Same pattern for recent route ends, switched by mIsEndInput.
     */
    class RecentEndAdapter extends BaseAdapter {
        public RecentEndAdapter(Context context) {
            AndroidStyleMainMapActivity.this.mContext = context;
        }

        public int getCount() {
            if (!AndroidStyleMainMapActivity.this.mIsEndInput) {
                return AndroidStyleMainMapActivity.this.mRecentsEndList.size();
            }
            return AndroidStyleMainMapActivity.this.mFilterEndList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AndroidStyleMainMapActivity.this.mContext).inflate(R.layout.map_search_suggestions_list, null);
            }
            TextView value = (TextView) convertView.findViewById(R.id.value);
            if (!AndroidStyleMainMapActivity.this.mIsEndInput) {
                value.setText((CharSequence) AndroidStyleMainMapActivity.this.mRecentsEndList.get(position));
            } else {
                value.setText((CharSequence) AndroidStyleMainMapActivity.this.mFilterEndList.get(position));
            }
            return convertView;
        }
    }

    /**
     * Receives text search results. Code 0 replaces mresultList in place, so holders of
     * getSearchResult see the new entries, and posts Message_Search. Codes 1, 2 and 4 show the
     * error dialog; other codes only close the progress.
     */
    class PlaceSearchResultListener implements PlaceSearchProvider.PlaceSearchResultListener {
        PlaceSearchResultListener() {
        }

        @Override
        public void onSearchResult(int iResult) {
            CommonFunction.closeProgress();
            String title = AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_01_ID_04);
            if (iResult == 0) {
                ArrayList<SearchResultData> tempResult = AndroidStyleMainMapActivity.this.searchProvider.getGeoResultList();
                AndroidStyleMainMapActivity.this.mresultList.removeAll(AndroidStyleMainMapActivity.this.mresultList);
                AndroidStyleMainMapActivity.this.mresultList.addAll(tempResult);
                AndroidStyleMainMapActivity.this.mHandler.sendEmptyMessage(Message_Search);
            } else if (iResult == 1) {
                AndroidStyleMainMapActivity.this.showdialog(title);
            } else if (iResult == 2) {
                AndroidStyleMainMapActivity.this.showdialog(title);
            } else if (iResult == 4) {
                AndroidStyleMainMapActivity.this.showdialog(title);
            }
        }
    }

    /**
     * Receives place-name geocoding results. Code 0 with a match centres the map on the first hit
     * and stores it in defLoc; an empty list leaves the map as it is. Error codes are handled as
     * in PlaceSearchResultListener.
     */
    class GeoSearchResultListener implements PlaceSearchProvider.PlaceSearchResultListener {
        GeoSearchResultListener() {
        }

        @Override
        public void onSearchResult(int iResult) {
            CommonFunction.closeProgress();
            String title = AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_01_ID_04);
            if (iResult == 0) {
                ArrayList<SearchResultData> tempResult = AndroidStyleMainMapActivity.this.searchProvider.getGeoResultList();
                if (tempResult.size() > 0) {
                    SearchResultData data0 = tempResult.get(0);
                    GeoPoint locPoint = new GeoPoint((int) (data0.getmLatitude() * 1000000.0f), (int) (data0.getmLongitude() * 1000000.0f));
                    AndroidStyleMainMapActivity.this.mapView.getController().animateTo(locPoint);
                    AndroidStyleMainMapActivity.this.defLoc.setLatitude((double) data0.getmLatitude());
                    AndroidStyleMainMapActivity.this.defLoc.setLongitude((double) data0.getmLongitude());
                }
            } else if (iResult == 1) {
                AndroidStyleMainMapActivity.this.showdialog(title);
            } else if (iResult == 2) {
                AndroidStyleMainMapActivity.this.showdialog(title);
            } else if (iResult == 4) {
                AndroidStyleMainMapActivity.this.showdialog(title);
            }
        }
    }

    /**
     * A tapped pin opens the bubble with its image, the larger padding and the tapped item.
     */
    class PinTapListener implements PinBubbleView.PinTapListener {
        PinTapListener() {
        }

        @Override
        public void onTap(OverlayItem item) {
            AndroidStyleMainMapActivity.this.mPinBubbleView.setImageVisibility(0);
            AndroidStyleMainMapActivity.this.mPinBubbleView.showMsg(item.getPoint(), item.getSnippet(), item.getTitle());
            AndroidStyleMainMapActivity.this.mPinBubbleView.setPadding(0, 0, 5, AndroidStyleMainMapActivity.this.padding);
            AndroidStyleMainMapActivity.this.mPinBubbleView.setOverlayItem(item);
        }
    }

    /**
     * Routing finished: code 0 draws the route. Code 3 shows the failure dialog only while
     * getInstance is non-null; other codes show it directly.
     */
    class RouteListener implements MapRouteDirection.RouteResultListener {
        RouteListener() {
        }

        public void onRouteResult(int resultType) {
            CommonFunction.closeProgress();
            if (resultType == 0) {
                AndroidStyleMainMapActivity.this.showRoute();
            } else if(resultType ==3){
                if(AndroidStyleMainMapActivity.getInstance() != null) {
                    AndroidStyleMainMapActivity.this.showdialog(AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_03_ID_09));
                }
            }else {
                AndroidStyleMainMapActivity.this.showdialog(AndroidStyleMainMapActivity.this.getString(R.string.STR_01_03_03_ID_09));
            }
        }
    }

    /**
     * Voice recognition events from the device, forwarded to VoiceRecognitionTools.
     */
    public void onReceiveVRStateInfo(boolean radioControl){
        VoiceRecognitionTools.getInstance().onReceiveVRStateInfo(radioControl);
    }

    public void onReceiveVRReply(int specId, int buttonId){
        VoiceRecognitionTools.getInstance().onReceiveVRReply(specId, buttonId);
    }

    public void onReceiveVRTerminate(){
        VoiceRecognitionTools.getInstance().onReceiveVRTerminate();
    }

    /**
     * Removes trailing spaces but not tabs or other whitespace. null and "" give "", so callers
     * never receive null. For example, "Mill Road  " gives "Mill Road", and "   " shrinks to " "
     * and then to "".
     */
    public String rightTrim(String str) {
        if(str == null || str.equals("")){
            return "";
        }
        while(str.lastIndexOf(" ") == str.length() -1){
            if(str.equals(" ")){
                return "";
            }
            str = str.substring(0, str.length()-1);
        }
        return str;
    }

    /**
     * How a route end was given: CURRENT_LOCATION and INFO_LOCATION carry coordinates in strStart
     * or strEnd, INFO_CONTACT carries a contact address, and INFO_ADDRESS means the field text is
     * read when the route starts.
     */
    public enum choiceType {
        CURRENT_LOCATION,
        INFO_LOCATION,
        INFO_ADDRESS,
        INFO_CONTACT
    }

    /**
     * One map layer. overLay holds the overlay, which callers cast to its known class, and
     * bNeedDraw, which starts false, decides whether drawMapLayer adds it.
     */
    private class ItemControl {
        public boolean bNeedDraw;
        public Object overLay;

        private ItemControl() {
            this.bNeedDraw = false;
        }
    }
}
