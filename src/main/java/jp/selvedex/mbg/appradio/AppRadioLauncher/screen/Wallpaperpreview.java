/*
 * Previews a candidate wallpaper in a one-item gallery, lets the user zoom, pan and switch fill
 * mode, and saves the visible crop as the launcher background. onCreate picks either a built-in
 * background (when no photo ID arrives) or a decoded photo, scales it into mBgPreviewBitmap, and
 * the adapter, gesture callbacks and fill toggle all read that one shared bitmap. Gestures keep
 * the zoom in mImageScaleRate, clamped to 1..3. The setting button turns the view's image matrix
 * into an x, y, width and height in original-bitmap pixels and writes them to the "setting_infos"
 * preferences under the key set for the current app list mode. checkPreviewHeightAndWidth must run
 * before any scaling, since scaleImg and bitmapUtil depend on the preview size it sets.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class Wallpaperpreview extends BaseActivity implements AdapterView.OnItemSelectedListener ,GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	public final String BcakGround = "BACKGROUND";	
	public final String BcakGround_AAM2 = "BACKGROUND_AAM2";
	public static final String PHOTO_PATH_KEY = "IMAGE_PATH";
	public static final String PHOTO_PATH_KEY_AAM2 = "IMAGE_PATH_AAM2";
	public static final String BACKGROUND_TYPE = "BACKGROUND_TYPE";
	public static final String BACKGROUND_TYPE_AAM2 = "BACKGROUND_TYPE_AAM2";
	/**
	 * Values stored under BACKGROUND_TYPE or BACKGROUND_TYPE_AAM2: 0 means a built-in image chosen
	 * by number, 1 means a photo given by path.
	 */
	public static final int BACKGROUND_TYPE_DEFAULT = 0;
	public static final int BACKGROUND_TYPE_PHOTO = 1;
	public static final String FILL_TYPE_KEY = "FILL_TYPE";
	public static final String FILL_TYPE_KEY_AAM2 = "FILL_TYPE_AAM2";
	public static final String SETTING_INFO = "setting_infos";
	/**
	 * Fill modes stored under FILL_TYPE_KEY or FILL_TYPE_KEY_AAM2 and toggled by changeFillType.
	 */
	public static final int FILL_TYPE_HEIGHT = 0;
	public static final int FILL_TYPE_WIDTH = 1;
	private static final String PHOTO_ID_KEY = "IMAGE_ID";
	/**
	 * Cases of wallpaper.getSelectedImageNum() in previewWallpaper, each mapped to one built-in
	 * drawable.
	 */
	private final int background1 = 0;
	private final int background2 = 1;
	private final int background3 = 2;
	private final int background4 = 3;
	private final int background5 = 4;
	private final int background6 = 5;	
	
	/**
	 * Upper bounds in scaleEdges for the edge and glow widths, in layout pixels.
	 */
	private static final float MAX_EDGE_SIZE = 11;
	private static final float MAX_GLOW_SIZE = 93;

	/**
	 * Every bitmap made by scaleImg is added here, and onDestroy recycles and empties the list.
	 */
	public static List<Bitmap>mBitmapList = new ArrayList<Bitmap>();

	private Bitmap mBgPreviewBitmap;
	private ImageAdapter adapter;
	private PhotoShowGallery mGallery;

	private String mPhotoId = null;
	private String mPhotoPath = null;

	private ImageButton mMatchButton = null;
	private ImageView mImageView_fill_type = null;

	/**
	 * Size the preview bitmap is scaled to; -1 until checkPreviewHeightAndWidth reads the gallery
	 * layout.
	 */
	private int mPreviewWidth = -1;
	private int mPreviewHeight =-1;

	private int mFillType = FILL_TYPE_HEIGHT;

	private GestureDetector mGestureDetector;
	private WallPaperUtil bitmapUtil = new WallPaperUtil();

	/**
	 * Size of the bitmap before scaling to the preview, used on save to map preview pixels back to
	 * source pixels.
	 */
	private int mBitmapWidth = 0;
	private int mBitmapHeight = 0;

	/**
	 * startPosition stays -1 until the first onScroll copies mPosition into it.
	 */
	private int mPosition;
	private int startPosition = -1;

	/**
	 * Zoom the gestures last applied to the view, kept between 1.0 and 3.0 by onScroll.
	 */
	private float mImageScaleRate = 1.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wallpaper
		super.onCreate(savedInstanceState);
		ExtScreenHelper.ExtLog_Debug("onCreate INT");
		// Asks for a 32-bit window surface so the previewed image is not drawn at reduced colour
		// depth.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// Bitmap path & ID
		Intent intent = getIntent();
        // Intent extras take priority, so the saved bundle is read only when there is no intent.
        if (intent != null) {
            mPhotoId = intent.getStringExtra(PHOTO_ID_KEY);
            mPhotoPath = intent.getStringExtra(PHOTO_PATH_KEY);
        } else if (savedInstanceState != null) {
            mPhotoId = savedInstanceState.getString(PHOTO_ID_KEY);
            mPhotoPath = savedInstanceState.getString(PHOTO_PATH_KEY);
        }
        // Chooses the layout by resolution code; codes 5 and 6 share one layout, and any code
        // outside 0..6 gets the 2560x1440 layout.
        switch (ScreenInfo.SCREEN_RESOULUTION) {
		case 0:
			setContentView(R.layout.wallpaperpreview_800x480);
			break;
		case 1:
			setContentView(R.layout.wallpaperpreview);
			break;
		case 2:
			setContentView(R.layout.wallpaperpreview_960x540);
			break;
		case 3:
			setContentView(R.layout.wallpaperpreview_1280x720);
			break;
		case 4:
			setContentView(R.layout.wallpaperpreview_1184x720);
			break;
		case 5:
		case 6:
			setContentView(R.layout.wallpaperpreview_1920x1180);
			break;
		default:
			setContentView(R.layout.wallpaperpreview_2560x1440);
			break;
		}
        setTitle(R.string.STR_01_01_07_ID_01);

		AppRadiaoLauncherApp curApp= (AppRadiaoLauncherApp) getApplicationContext();

		// Registers the activity with the application; onDestroy removes it again.
		curApp.add(this);
		
		// Get Widget
		mImageView_fill_type = (ImageView) findViewById(R.id.imageView_fill_type);
		mMatchButton = (ImageButton) findViewById(R.id.match_button);
		mMatchButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeFillType();
			}
		});

		final TextView guidemessage =(TextView) findViewById(R.id.guidemessage);

		// Gallery
		ExtScreenHelper.ExtLog_Debug("mGallerySetting INT");
		mGallery = (PhotoShowGallery)findViewById(R.id.Gallerypreview01);
		if( mGallery == null ){
			previewWallpaper();
		}
		// The adapter reads mBgPreviewBitmap only when getView runs, so the bitmap loaded further
		// down is what the gallery shows.
		adapter = new ImageAdapter(this);
		mGallery.setAdapter(adapter);
		mGallery.setSelection(0);
		mGestureDetector = new GestureDetector(this);
		// Returning false passes every touch on to the gallery after the detector has seen it, so
		// the gallery still handles the touch itself.
		mGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		mGallery.setOnItemSelectedListener(this);

		mGallery.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		ExtScreenHelper.ExtLog_Debug("mGallerySetting OUT");
		// Check screen size
		ExtScreenHelper.ExtLog_Debug("mBgPreviewBitmap set INT");
		// Must come before either bitmap path below, because scaleImg and bitmapUtil use the
		// preview size set here.
		checkPreviewHeightAndWidth();

		// A null photo ID means a built-in background; the fill controls and guide text apply only
		// to photos, so they are hidden.
		if (mPhotoId == null ) { // default background image
			mMatchButton.setVisibility(View.GONE);
			mImageView_fill_type.setVisibility(View.GONE);
			guidemessage.setVisibility(View.GONE);
			previewWallpaper();
			ExtScreenHelper.ExtLog_Debug("mBgPreviewBitmap set mPhotoId == null OUT");
		} else {
			mMatchButton.setVisibility(View.VISIBLE);
			mImageView_fill_type.setVisibility(View.VISIBLE);
			// Clears bitmaps bitmapUtil still holds before decoding a new photo.
			bitmapUtil.recycleAllBitmap();
			Bitmap raw_bitmap = bitmapUtil.getRawBitmap(mPhotoPath, mFillType);
			if (raw_bitmap == null || raw_bitmap.isRecycled()) {
				finish();
				return;
			}
			// Save original bitmap size
			mBitmapWidth = raw_bitmap.getWidth();
			mBitmapHeight = raw_bitmap.getHeight();

			mBgPreviewBitmap = bitmapUtil.scaleAsFillType(raw_bitmap, mFillType);
			// scaleAsFillType may hand back the same object; recycling it then would destroy the
			// preview bitmap.
			if ( mBgPreviewBitmap != raw_bitmap) {
				raw_bitmap.recycle();
			}

			if(mBgPreviewBitmap == null ){
				Toast.makeText(getApplicationContext(),
						"Can not decode bitmap file", Toast.LENGTH_SHORT)
						.show();
				ExtScreenHelper.ExtLog_Debug("mBgPreviewBitmap is null");
				finish();
			}

			ExtScreenHelper.ExtLog_Debug("mBgPreviewBitmap set  OUT");
		}

		// Set listeners
		findViewById(R.id.Button_WP_Setting).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						ExtScreenHelper.ExtLog_Debug("onClick IN");
						// These defaults, an origin of 0,0 and a 280 by 280 size, are what gets
						// saved when the gallery has no selected view.
						float x = 0;
						float y = 0;
						float w = 280;
						float h = 280;

						ImageView tmpimageView = (ImageView) mGallery.getSelectedView();
						if ( tmpimageView != null ) {
							if (mBgPreviewBitmap == null) {
								ExtScreenHelper.ExtLog_Debug("Error:mBgPreviewBitmap is null");
								mBgPreviewBitmap = bitmapUtil.getBitmap(mPhotoPath,mFillType);
							}

							ExtScreenHelper.ExtLog_Debug("null!=tmpimageView IN");
							// In the image matrix, values[0] is the x scale, values[2] the x
							// translation and values[5] the y translation; the bottom edge is also
							// scaled by values[0].
							final Matrix matrix = tmpimageView.getImageMatrix();
							Drawable drawable = tmpimageView.getDrawable();
							Rect rect = drawable.getBounds();
							float[] values = new float[9];
							matrix.getValues(values);
							ImageState currectImageState = new ImageState();
							currectImageState.setLeft(values[2]);
							currectImageState.setTop(values[5]);
							currectImageState.setRight((currectImageState.getLeft() + (rect.width() * values[0])));
							currectImageState.setBottom((currectImageState.getTop() + (rect.height() * values[0])));
							currectImageState.setScale(values[0]);

							ExtScreenHelper.ExtLog_Debug("left,top,right,bottom");
							ExtScreenHelper.ExtLog_Debug(currectImageState.getLeft()+","+currectImageState.getTop()+","+currectImageState.getRight()+","+currectImageState.getBottom()+".");

							ExtScreenHelper.ExtLog_Debug("Scale");
							ExtScreenHelper.ExtLog_Debug(currectImageState.getScale()+"");



							float left = currectImageState.getLeft();
							float top  = currectImageState.getTop();
							float scale = currectImageState.getScale();

							// A positive or zero left edge means the image starts inside the view,
							// so the crop starts at source x 0; a negative edge is divided by
							// scale to get preview-bitmap pixels. Example: left -300 at scale 2
							// gives x = 150.
							if ( left > 0 ) {
								x = 0;
							} else if ( left < 0 ) {
								left = left / scale;
								x = -left;
							} else {
								x = left;
							}

							// The top offset is turned into preview-bitmap pixels the same way.
							// Example: top -100 at scale 2 gives y = 50.
							top = top / scale;
							y = -top;

							ExtScreenHelper.ExtLog_Debug("mPreviewWidth:"+mPreviewWidth);
							ExtScreenHelper.ExtLog_Debug("mBgPreviewBitmap.getWidth():"+mBgPreviewBitmap.getWidth());
							ExtScreenHelper.ExtLog_Debug("mBitmapWidth:"+mBitmapWidth+",mBitmapHeight:"+mBitmapHeight);
							if (mBgPreviewBitmap == null) {
								ExtScreenHelper.ExtLog_Debug("Error:mBgPreviewBitmap is null");
							}
							// Ratios from preview-bitmap pixels back to original pixels. Example:
							// an original 1600 wide shown at 800 gives 2, so x 150 becomes 300.
							float scale_factorX = (float)mBitmapWidth/mBgPreviewBitmap.getWidth();
							float scale_factorY = (float)mBitmapHeight/mBgPreviewBitmap.getHeight();
							ExtScreenHelper.ExtLog_Debug("scale_factorX,scale_factorY");
							ExtScreenHelper.ExtLog_Debug(scale_factorX+","+scale_factorY);
							x = x * scale_factorX;
							y = y * scale_factorY;


							/**
							 * 拡大倍率を計算する
							 */


							ViewGroup.LayoutParams params = mGallery.getLayoutParams();

							float width =  params.width;
							float height =  params.height;

							// When cropped horizontally, the visible width is the view width
							// divided by the zoom, then mapped to the source. Example: view 800,
							// scale 2, factor 2 gives 800.
							if( (int)x != 0 ){
								width = ( width / scale );
								width = ( width * scale_factorX );
								height = ( height / scale );
								height = ( height * scale_factorY );

							}else{

								// When x is 0, the image may sit inside the view with a margin of
								// left on each side, so both margins are removed first. Example:
								// view 800, left 100, scale 1, factor 2 gives (800 - 200) * 2 =
								// 1200.
								width = ( params.width - ( 2.0f * currectImageState.getLeft() ) );
								width = ( width / scale );
								height = ( height / scale );
								width = ( width * scale_factorX );
								height = ( height * scale_factorY );
							}

							ExtScreenHelper.ExtLog_Debug("null!=tmpimageView OUT");
							w= width;
							h= height;
						}

						SharedPreferences revertWallpaper = getSharedPreferences(SETTING_INFO,
								Context.MODE_PRIVATE);
						// App list mode 1 writes the plain keys; any other mode writes the _AAM2
						// keys. Each value goes through its own editor and apply call.
						if(ApplicationInfomation.access().getmAppListMode()!=1){//AAM2
							// For a built-in image only its number and type are stored; for a
							// photo the path and fill type are stored instead.
							if (mPhotoId == null) {
								revertWallpaper.edit().putInt(BcakGround_AAM2, wallpaper.getSelectedImageNum()).apply();
								revertWallpaper.edit().putInt(BACKGROUND_TYPE_AAM2, BACKGROUND_TYPE_DEFAULT).apply();
							}else{
								revertWallpaper.edit().putInt(BACKGROUND_TYPE_AAM2, BACKGROUND_TYPE_PHOTO).apply();
								revertWallpaper.edit().putString(PHOTO_PATH_KEY_AAM2, mPhotoPath).apply();
								revertWallpaper.edit().putInt(FILL_TYPE_KEY_AAM2, mFillType).apply();
							}
							// The crop rectangle is written in both cases, in original-bitmap
							// pixels.
							revertWallpaper.edit().putFloat("bitmapX_AAM2", x).apply();
							revertWallpaper.edit().putFloat("bitmapY_AAM2", y).apply();
							revertWallpaper.edit().putFloat("bitmapWidth_AAM2", w).apply();
							revertWallpaper.edit().putFloat("bitmapHeight_AAM2", h).apply();
						}else{//AHA
							if (mPhotoId == null) {
								revertWallpaper.edit().putInt(BcakGround, wallpaper.getSelectedImageNum()).apply();
								revertWallpaper.edit().putInt(BACKGROUND_TYPE, BACKGROUND_TYPE_DEFAULT).apply();
							}else{
								revertWallpaper.edit().putInt(BACKGROUND_TYPE, BACKGROUND_TYPE_PHOTO).apply();
								revertWallpaper.edit().putString(PHOTO_PATH_KEY, mPhotoPath).apply();
								revertWallpaper.edit().putInt(FILL_TYPE_KEY, mFillType).apply();
							}
							revertWallpaper.edit().putFloat("bitmapX", x).apply();
							revertWallpaper.edit().putFloat("bitmapY", y).apply();
							revertWallpaper.edit().putFloat("bitmapWidth", w).apply();
							revertWallpaper.edit().putFloat("bitmapHeight", h).apply();
						}
						ExtScreenHelper.ExtLog_Debug("onClick OUT");
						finish();
					}
				});

		findViewById(R.id.Button_WP_Cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		ExtScreenHelper.ExtLog_Debug("onCreate OUT");
	}
	@Override
	protected void onResume() {

		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_onResume_in ");
		super.onResume();
		// In advanced app mode this screen starts OpeningActivity each time it resumes.
		if(SDKStateManager.pIsAdvancedAppMode()){
			Intent intent = new Intent();
			intent.setClass(Wallpaperpreview.this, OpeningActivity.class);
			startActivity(intent);
		}

		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_onResume_out ");
	}
	@Override
	protected void onPause(){
		super.onPause();
	}

	private void previewWallpaper() {
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_previewWallpaper_in ");
		// Unknown image numbers fall back to background_a; slots 3 and 4 use their _dop drawables
		// when AppRadiaoLauncherApp.isDOP() is true.
		switch (wallpaper.getSelectedImageNum()) {
		case background1:
			mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_a);
			break;
		case background2:
			mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_b);
			break;
		case background3:
			if( AppRadiaoLauncherApp.isDOP() ) {
				mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_c_dop);
			} else {
				mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_c);
			}
			break;
		case background4:
			if( AppRadiaoLauncherApp.isDOP() ) {
				mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_d_dop);
			} else {
				mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_d);
			}
			break;
		case background5:
			mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_e);
			break;
		case background6:
			mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_f);
			break;
		default:
			mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_a);
			break;
		}
		// The size is taken before scaleImg, which recycles the decoded bitmap once it has made a
		// scaled copy.
		mBitmapWidth = mBgPreviewBitmap.getWidth();
		mBitmapHeight = mBgPreviewBitmap.getHeight();

		mBgPreviewBitmap = scaleImg(mBgPreviewBitmap);
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_previewWallpaper_out ");
	}

	protected void onDestroy() {
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_onDestroy_in ");
		AppRadiaoLauncherApp curApp = (AppRadiaoLauncherApp) getApplicationContext();
		curApp.remove(this);

		// Walking from the end lets each remove(i) drop the last item without shifting the indices
		// still to be visited.
		for(int i=mBitmapList.size()-1;i>=0;i--){
			mBitmapList.get(i).recycle();
			mBitmapList.remove(i);
		}
		// mBgPreviewBitmap may already be in mBitmapList and recycled by the loop above, hence the
		// isRecycled check.
		if(mBgPreviewBitmap !=null && mBgPreviewBitmap.isRecycled() == false) {
			mBgPreviewBitmap.recycle();
			mBgPreviewBitmap = null;

		}
		bitmapUtil.recycleAllBitmap();
		System.gc();
		super.onDestroy();
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_onDestroy_out ");
	}

	/**
	 * Returns null for a null or recycled source; otherwise it stretches the source to exactly
	 * mPreviewWidth by mPreviewHeight, with each axis scaled on its own.
	 */
	protected Bitmap scaleImg(Bitmap src) {
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_scaleImg_in ");
		if( src ==null ){ return null;}
		if( src.isRecycled()) {return null;}
		Bitmap dest;
		int sw = src.getWidth();
		int sh = src.getHeight();

		// The aspect ratio is not kept. Example: a 1920x1080 source into an 800x480 preview gives
		// scales of about 0.417 and 0.444.
		float scaleW = (float) mPreviewWidth / sw;
		float scaleH = (float) mPreviewHeight / sh;

		Matrix m = new Matrix();
		m.postScale(scaleW, scaleH);
		dest = Bitmap.createBitmap(src, 0, 0, sw, sh, m, true);

		// createBitmap can return the source itself when the matrix changes nothing, so the source
		// is recycled only when it is a separate object.
		if(src !=dest ){
			src.recycle();
		}

		mBitmapList.add(dest);

		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_scaleImg_out ");
		return dest;
	}

	/**
	 * Feeds the gallery exactly one item, which is always mBgPreviewBitmap shown in a zoomable
	 * ImageViewTouch2.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context context) {
			mContext = context;
		}


		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ExtScreenHelper.ExtLog_Debug("getView IN");
			// Builds a new view on each call, ignoring convertView, since the list has only one
			// item.
			ImageViewTouch2 i = new ImageViewTouch2(mContext);
			Bitmap itembitmap = getBitmap(position);
			// A missing or recycled bitmap is replaced by a placeholder image, and touch is turned
			// off so the gestures leave it alone.
			if(itembitmap ==null || itembitmap.isRecycled() == true) {
				itembitmap =BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_gallery_empty2);
				i.setImageBitmap(itembitmap);
				i.setImageTouchable(false);
				ExtScreenHelper.ExtLog_Debug("Error:getView is null");
				ExtScreenHelper.ExtLog_Debug("Error:getView is null");
				}
			i.setImageBitmap(itembitmap);
			i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			ExtScreenHelper.ExtLog_Debug("getView OUT");
			return i;
		}
	}

	/**
	 * Takes the preview size from the gallery's layout params and passes it to bitmapUtil.
	 */
	private void checkPreviewHeightAndWidth() {

		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_checkPreviewHeightAndWidth_in ");
		//check preview width 
		ViewGroup.LayoutParams params = mGallery.getLayoutParams();
		mPreviewWidth = params.width;
		mPreviewHeight = params.height;

		//when layout setting -1
		if (mPreviewWidth == -1) {
			switch (ScreenInfo.SCREEN_RESOULUTION) {
			case 0:
			case 1:
				mPreviewWidth = 480;
				break;
			case 2:
				mPreviewWidth = 540;
				break;
			case 3:
			case 4:
				mPreviewWidth = 720;
				break;
			case 5:
				mPreviewWidth = 1080;
				break;
			case 6:
				mPreviewWidth = 1080;
				break;
			default:
				{
					DisplayMetrics metrics = new DisplayMetrics();
					mPreviewWidth = getResources().getDisplayMetrics().widthPixels;

					break;
				}
			}

		} 

		bitmapUtil.setDisplayWidthAndHeight(mPreviewWidth, mPreviewHeight);
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_checkPreviewHeightAndWidth_out ");
	}


	/**
	 * Switches between fill modes; the icon set each time belongs to the mode the next tap would
	 * switch to.
	 */
	private void changeFillType() {
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_changeFillType_in ");
		ImageViewTouch2 currentImageView = (ImageViewTouch2) mGallery.getSelectedView();
		// Resets the view to the preview bitmap and undoes any zoom above 1 before the new fill
		// zoom is applied.
		currentImageView.setImageBitmapResetBase(mBgPreviewBitmap);
		if(currentImageView.getScale() > 1.0f){

			currentImageView.zoomTo(1.0f);
			mImageScaleRate = 1.0f;

		}

		int sw = mBgPreviewBitmap.getWidth();
		if (mFillType == FILL_TYPE_HEIGHT) { // change fill width
			mFillType = FILL_TYPE_WIDTH;
			mImageView_fill_type.setImageResource(R.drawable.fill_height);

			// Fill width zooms until the bitmap width matches the preview width. Example: preview
			// 800, bitmap 600 gives about 1.333.
			float scaleW = (float) mPreviewWidth / sw;
			ExtScreenHelper.ExtLog_Debug("FILL_TYPE_WIDTH");

			currentImageView.zoomTo(scaleW);
			mImageScaleRate = scaleW;

		} else { // change fill height
			mImageView_fill_type.setImageResource(R.drawable.fill_width);
			mFillType = FILL_TYPE_HEIGHT;

			currentImageView.zoomTo(1.0f);
			mImageScaleRate = 1.0f;

		}
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_changeFillType_out ");
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_onDoubleTap_in ");
		ImageViewTouch2 currentImageView = (ImageViewTouch2) mGallery.getSelectedView();
		// 2本指入力の場合無視
		if(e.getPointerCount() != 1){
			return false;
		}
		if(mBgPreviewBitmap == null){
			ExtScreenHelper.ExtLog_Debug("onDoubleTap mBgPreviewBitmap is null");
			return false;
		}
		// Toggles between unzoomed and a 3x zoom centred on the tap point, and keeps
		// mImageScaleRate in step with the view.
		if(currentImageView.getScale() > 1.0f){
			currentImageView.zoomTo(1.0f);
			mImageScaleRate = 1.0f;
		}else{
			currentImageView.setImageBitmapResetBase(mBgPreviewBitmap);
			currentImageView.zoomToPoint(3.0f,e.getX(), e.getY());
			mImageScaleRate = 3.0f;
		}
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_onDoubleTap_out ");
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_onDown_in ");
		// Restarts the pinch ratio tracker at the start of each gesture, so a new pinch does not
		// build on the last one.
		mScaleRate.init();
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_onDown_out ");
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		return false;
	}


	@Override
	public void onShowPress(MotionEvent e) {

	}


	/**
	 * The position is ignored because the gallery has just one item.
	 */
	private Bitmap getBitmap(final int position){
		return mBgPreviewBitmap;
	}

	/**
	 * Called from onScroll when a one-finger drag happens on an unzoomed image; the body does
	 * nothing.
	 */
	public void onOverScroll(boolean isFirstImageView, float scrollamount){
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_onScroll_in ");
		// Keeps the position where the first scroll began; the overscroll branches below act only
		// while mPosition still equals it.
		if(startPosition == -1){
			startPosition = mPosition;
		}
		ImageViewTouch2 currentImageView = (ImageViewTouch2) mGallery.getSelectedView();

		int pointer = e2.getPointerCount();
		//二本指の等倍率を処理
		if(2 == pointer){
			//ImageViewが操作を許可しない場合はfalseを返す
			if(currentImageView.isImageTouchable() == false){
				ExtScreenHelper.ExtLog_Debug("isImageTouchable false");
				return false;
			}

			//MOVEだけ処理をする
			if(MotionEvent.ACTION_MOVE == e2.getAction()){

				//mPositionを配置する
				mPosition = mGallery.getFirstVisiblePosition();
				//位置は常に0とする
				mPosition = 0;
				mGallery.setSelection(mPosition);
				if( !( currentImageView instanceof ImageViewTouch2 ) )
				{
					ExtScreenHelper.ExtLog_Debug("instanceof false");
					return false;
				}

				float temp = mScaleRate.getScaleRate(e2);

				// The pinch ratio is multiplied into the running zoom and then clamped. Example:
				// 2.5 times 1.5 gives 3.75, which is held at 3.0.
				mImageScaleRate = mImageScaleRate * temp;

				if(mImageScaleRate < 1.0f){
					mImageScaleRate = 1.0f;
				}else if(mImageScaleRate > 3.0f){
					mImageScaleRate = 3.0f;
				}

				currentImageView.setImageBitmapResetBase(getBitmap(mGallery.getFirstVisiblePosition()));
				currentImageView.zoomTo(mImageScaleRate);
			}else{

				mScaleRate.init();
			}
		}
		//一本指拡大率が1.0以上の場合に移動を行う
		else if(1 == pointer && currentImageView.getScale() > 1.0f){
			currentImageView.postTranslateCenter(- distanceX, - distanceY);
		
		}else if(1 == pointer){

			//左右の移動距離を算出
			float moveX = 0.0f;
			
			// Horizontal drag since the gesture began; positive means rightward.
			moveX	= e2.getX() - e1.getX();


			// A rightward drag at position 0, or any leftward drag, counts as overscroll; no
			// movement reports false with 0.
			if( (0 == mPosition &&  moveX > 0.0f )){
				
					//現在のpositionの位置から左右に移動された場合のみ
				if(startPosition == mPosition){

					onOverScroll(true, moveX);
				}
			}else if(moveX < 0.0f){

				//現在のpositionの位置から左右に移動された場合のみ
				if(startPosition == mPosition)
					onOverScroll(true, moveX);

			}else{

				onOverScroll(false, 0.0f);
		}

			}
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_onScroll_out ");
		return true;
		
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returning false keeps the options menu from being shown.
		return false;
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save ID and path of the selected photo
		
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_onSaveInstanceState_in ");
		// Stores the same photo keys onCreate reads back when it gets no intent.
		outState.putString(PHOTO_ID_KEY, mPhotoId);
		outState.putString(PHOTO_PATH_KEY, mPhotoPath);
		super.onSaveInstanceState(outState);
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_onSaveInstanceState_out ");
	}

	/**
	 * Tracks the finger spread during a pinch; onDown and non-move two-finger events reset it.
	 */
	private ScaleChangeRate mScaleRate = new ScaleChangeRate();
	
	private static void setwidth(ImageView icon, float width){
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_setwidth_in ");
		ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
		// The float width is cut to a whole number of pixels.
		layoutParams.width = (int) width;
		icon.setLayoutParams(layoutParams);
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_setwidth_out ");
	}
	
	private static void scaleEdges(ImageView icon, ImageView glow, float edgesize) {
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_scaleEdges_in ");
		// Edge width is a twentieth of edgesize, up to 11, and glow width is half, up to 93.
		// Example: 100 gives 5 and 50; 400 gives 11 and 93.
		float edgeshift = edgesize / 20.0f;
		float glowshift = edgesize / 2.0f;
		if (glowshift > MAX_GLOW_SIZE) {
			glowshift = MAX_GLOW_SIZE;
		}
		if (edgeshift > MAX_EDGE_SIZE) {
			edgeshift = MAX_EDGE_SIZE;
		}
		setwidth(icon, edgeshift);
		setwidth(glow, glowshift);
		ExtScreenHelper.ExtLog_Debug("Wallpaperpreview_scaleEdges_out ");
	}

}
