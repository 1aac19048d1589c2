/*
 * A wallpaper picker that shows a four-column grid in one of two modes, chosen by the
 * application's wallpaper type flag: built-in background previews, or the photos of one album
 * group named in the launching intent. Tapping a cell opens Wallpaperpreview, passing the choice
 * either through the static mImageNum or as the photo's id and path extras. In photo mode, getView
 * loads cells up to position COUNT_FIRST_GET through AsyncImageLoader. Later cells use bitmaps
 * built on the main thread: when scrolling stops, onScrollStateChanged stores the visible range in
 * start and end and posts message 100 to myHandler. myHandler builds missing thumbnails with
 * getBitmap, recycles those far outside the range and asks handlerForUpdateGridView to redraw the
 * grid. onDestroy recycles the scaled default previews, shuts the loader down and empties
 * mBitmapList.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.Photo.PhotoManager;
import jp.selvedex.mbg.appradio.Photo.Photos;
import jp.selvedex.mbg.appradio.common.MyImageWithBorder;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class wallpaper extends BaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Static, so it is shared by every instance of the activity; getBitmap appends each thumbnail
	 * it builds, and onDestroy empties the list.
	 */
	public static List<Bitmap> mBitmapList = new ArrayList<Bitmap>();

	private GridViewAdpaterDefault adapter_default;

	private GridViewAdpaterPhoto adapter_photo;

	/**
	 * Reassigned on every getView call by either adapter, so showImageByAsync and
	 * showImageByScroll work on the cell that the current getView call just looked up and must
	 * only run inside that call.
	 */
	private MyImageWithBorder imageView;

	/**
	 * Holds the resource decoded for the current default cell until scaleImg, which recycles it
	 * whenever the scaled copy is a different object.
	 */
	private Bitmap mBgPreviewBitmap;

	/**
	 * Static, so the value outlives this instance; the default adapter's click listener writes the
	 * tapped position here before starting the preview, and getSelectedImageNum exposes it.
	 */
	private static int mImageNum;

	private GridView gridView = null;

	/**
	 * Every branch of the layout switch in onCreate sets this to 1, and both adapters pass it to
	 * each cell's border.
	 */
	private int mBorderWidth = 0;
	/**
	 * Set to the activity by both adapter constructors and used to inflate the cell layouts.
	 */
	private Context mContext;

	/**
	 * Grows together with curPhotoList in getPhoto, so it equals curPhotoList.size(); the photo
	 * adapter reports it as its count.
	 */
	private int photoCount = 0;//写真の个数

	private ArrayList<Photos> thumbnailsList = new ArrayList<Photos>(); //総合写真リスト
	private ArrayList<Photos> curPhotoList = new ArrayList<Photos>(); //グループ内の写真リスト

	private ArrayList<String> fileList = new ArrayList<String>(); //file path 
	private boolean mIsBtnClicked = false;

	/**
	 * First visible position and last visible position (inclusive) at the last idle scroll; for
	 * example, first visible 8 with 12 children gives start 8 and end 19.
	 */
	private int start;
	private int end;
	private String group;
	private String albums_TitleName; // group title
	/**
	 * Used as a threshold and as a margin: getView loads positions 0 to 60 inclusive (61 cells)
	 * asynchronously, and myHandler releases bitmaps more than this many positions beyond the
	 * visible range.
	 */
	private static final int COUNT_FIRST_GET = 60;
	private PhotoManager photoManager;

	//タイトルテキスト
	private TextView mTitleText = null;

	/**
	 * Only created in photo mode; myHandler posts to it, and message 100 only comes from
	 * onScrollStateChanged, which is registered in photo mode alone.
	 */
	private Handler handlerForUpdateGridView = null;

	/**
	 * Bound to this activity in onCreate and shut down in onDestroy.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	@Override
	protected void onResume() {
		ExtScreenHelper.ExtLog_Debug("wallpaper_onResume_in ");
		super.onResume();

		// While the SDK reports advanced app mode, each resume starts OpeningActivity; this
		// activity is not finished here.
		if (SDKStateManager.pIsAdvancedAppMode()) {
			// return to the opening screen
			Intent activityIntent = new Intent();
			activityIntent.setClass(this, OpeningActivity.class);
			startActivity(activityIntent);
		}	
		
		ExtScreenHelper.ExtLog_Debug("wallpaper_onResume_out ");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		asyncImageLoader.setContext(this);

		// Each screen-resolution code picks its own layout; codes 5 and 6 share the 1920x1080
		// layout, and any other code falls to the 2560x1440 layout.
		switch (ScreenInfo.SCREEN_RESOULUTION) {
		case 0: // 800x480
			mBorderWidth = 1;
			setContentView(R.layout.wallpaper_800x480);
			break;
		case 1: // 854x480
			mBorderWidth = 1;
			setContentView(R.layout.wallpaper);
			break;
		case 2: // 960x540
			mBorderWidth = 1;
			setContentView(R.layout.wallpaper_960x540);
			break;
		case 3: // 1280x720
			mBorderWidth = 1;
			setContentView(R.layout.wallpaper_1280x720);
			break;
		case 4: // 1184x720
			mBorderWidth = 1;
			setContentView(R.layout.wallpaper_1184x720);
			break;
		case 5: // 1920x1080
		case 6:
			mBorderWidth = 1;
			setContentView(R.layout.wallpaper_1920x1080);
			break;
		default:
			mBorderWidth = 1;
			setContentView(R.layout.wallpaper_2560x1440);
			break;
		}

		// Read once here; both adapters apply it to each cell in getView.
		mBorderColor = getResources().getColor(R.color.wallpaper_thumbnail_border);
		setTitle(R.string.STR_01_01_06_ID_01);

		mTitleText = (TextView) findViewById(R.id.title_text);

		// Registers the activity with the application; onDestroy removes it again.
		final AppRadiaoLauncherApp app = (AppRadiaoLauncherApp) getApplicationContext();
		app.add(this);

		gridView = (GridView) findViewById(R.id.gridView_wallpaper);
		gridView.setNumColumns(4);

		// True selects the built-in backgrounds; false selects album photo mode, which needs the
		// "GROUP" extra read in showThumbnails.
		boolean wallpaperType = app.getWallpaperType();
		if (wallpaperType) {
			adapter_default = new GridViewAdpaterDefault(this);
			gridView.setAdapter(adapter_default);

			mTitleText.setText(R.string.STR_01_01_06_ID_01);
		} else {
			// Runs before the photo adapter is set so that photoCount is already final when the
			// grid first asks for its count.
			showThumbnails();
			adapter_photo = new GridViewAdpaterPhoto(this);
			gridView.setAdapter(adapter_photo);
			gridView.setOnScrollListener(this);

			// Created on the main thread; it only invalidates the grid, so getView runs again and
			// picks up the bitmaps that myHandler has attached to the Photos entries.
			handlerForUpdateGridView = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					gridView.invalidateViews();
				}
			};
		}
	}

	/**
	 * Requires the launching intent to carry a "GROUP" string. The title is its last path segment,
	 * so "/sdcard/DCIM/Camera" gives "Camera", and a value without "/" gives lastIndexOf -1 and
	 * keeps the whole string. It then loads every photo through PhotoManager and filters them with
	 * getPhoto.
	 */
	private void showThumbnails() {
		ExtScreenHelper.ExtLog_Debug("wallpaper_showThumbnails_in ");

		new Bundle();
		Intent intent = getIntent();

		// 受け取ったBundleを取り出す
		Bundle extras = intent.getExtras();
		group = extras.getString("GROUP");//albums title
		int index = group.lastIndexOf("/");//find "/" position label

		/** group title */
		albums_TitleName = group.substring(index + 1, group.length());
		setTitle(albums_TitleName);
		mTitleText.setText(albums_TitleName);

		/** albums image list */
		photoManager = new PhotoManager();
		photoManager.setContext(this);
		photoManager.getPhoto();
		thumbnailsList = photoManager.getPhotosList();

		/** albums sub image list  */
		getPhoto();
		ExtScreenHelper.ExtLog_Debug("wallpaper_showThumbnails_out ");
	}

	/**
	 * Keeps entries whose directory (the path before the last "/") ends with group and whose type
	 * is "photo". For example, "/sdcard/DCIM/Camera/a.jpg" gives the directory
	 * "/sdcard/DCIM/Camera", which is kept for group "Camera". Paths whose last "/" sits at index
	 * 0, or that have none, are skipped. Results are appended, not replaced.
	 */
	private void getPhoto() {
		ExtScreenHelper.ExtLog_Debug("wallpaper_getPhoto_in ");
		for (Photos photos : thumbnailsList) {
			String path = photos.getPath();

			int index = path.lastIndexOf("/");//find "/" position label

			if (index > 0) {
				String filter = path.substring(0, index);
				if (filter.endsWith(group) && photos.getType().equals("photo")) {
					curPhotoList.add(photos);
					photoCount++;

					fileList.add(photos.getPath()); // images file path 
				}
			}
		}
		ExtScreenHelper.ExtLog_Debug("wallpaper_getPhoto_out ");
	}

	private List<Bitmap> mDefaultBitmapList = new ArrayList<Bitmap>();
	private int mBorderColor = 0;

	/**
	 * Adapter for the built-in background previews; the cell position selects the drawable.
	 */
	class GridViewAdpaterDefault extends BaseAdapter {
		public GridViewAdpaterDefault(Context context) {
			super();
			mContext = context;
		}

		@Override
		public int getCount() {
			// List mode 1 shows 4 cells on DOP builds and 6 otherwise; any other mode shows 2, so
			// only background_a and background_b appear.
			if (ApplicationInfomation.access().getmAppListMode() == 1)
			{
				if(AppRadiaoLauncherApp.isDOP())
					return 4;
				else 
					return 6;
			}
			else
				return 2;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new cell is inflated only when the grid offers no recycled view; resolution codes
			// 5 and 6 both use the 1920 item layout.
			if (convertView == null) {
				if (1 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item854, null);
				}
				else if (0 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item800, null);
				}
				else if (2 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item960, null);
				}
				else if (3 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item1280, null);
				}
				else if (4 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item1184, null);
				}
				else if (5 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item1920, null);
				}
				else if (6 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item1920, null);
				}
				else { 
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item2560, null);
				}
			}
			if (convertView != null) {
				imageView = (MyImageWithBorder) convertView.findViewById(R.id.imageview);
				if (imageView != null) {
					imageView.setColour(mBorderColor);
					imageView.setBorderWidth(mBorderWidth);
				}
			}

			if (imageView != null) {

				// Decodes a full resource on every getView call; positions 2 and 3 pick a
				// different drawable on DOP builds.
				switch (position) {
				case 0:
					mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_a);
					break;
				case 1:
					mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_b);
					break;
				case 2:
					if(AppRadiaoLauncherApp.isDOP())
						mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_c_dop);
					else
						mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_c);
					break;
				case 3:
					if(AppRadiaoLauncherApp.isDOP())
						mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_d_dop);
					else
						mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_d);
					break;
				case 4:
					mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_e);
					break;
				case 5:
					mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_f);
					break;
				default:
					mBgPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_a);
					break;
				}

				// Stores the position as the view id so the click listener can read it back with
				// v.getId().
				imageView.setId(position);

				// scaleImg resizes the preview to the cell size for this resolution, recycles the
				// decoded source and records the result in mDefaultBitmapList, so each call adds
				// one more bitmap for onDestroy to free.
				Drawable drawable = bitmapToDrawable(scaleImg(mBgPreviewBitmap));

				imageView.setBackgroundDrawable(drawable);

				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mImageNum = v.getId();

						Intent i = new Intent(wallpaper.this, Wallpaperpreview.class);
						startActivity(i);
					}
				});

				// Dims the background to alpha 100 while pressed and restores 255 on release or
				// any other action; returning false lets the click listener still fire.
				imageView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event)
					{
						switch (event.getAction())
						{
							case MotionEvent.ACTION_DOWN:
								view.getBackground().setAlpha(100);
								view.invalidate();
								break;
							case MotionEvent.ACTION_UP:
								view.getBackground().setAlpha(255);
								view.invalidate();
								break;
							default:
								view.getBackground().setAlpha(255);
								view.invalidate();
								break;
						}
						return false;
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * Adapter for the album photos in curPhotoList, one cell per entry up to photoCount.
	 */
	class GridViewAdpaterPhoto extends BaseAdapter {
		public GridViewAdpaterPhoto(Context context) {
			super();
			mContext = context;
		}

		@Override
		public int getCount() {
			return photoCount;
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
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {

				if (1 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item854, null);
				}
				else if (0 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item800, null);
				}
				else if (2 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item960, null);
				}
				else if (3 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item1280, null);
				}
				else if (4 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item1184, null);
				}
				else if (5 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item1920, null);
				}
				else if (6 == ScreenInfo.SCREEN_RESOULUTION) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item1920, null);
				}
				else { 
					convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_thumbnail_item2560, null);
				}

			}
			// convertView is non-null here because every branch above inflates a layout when none
			// was recycled.
			imageView = (MyImageWithBorder) convertView.findViewById(R.id.imageview);
			if (imageView != null) {
				imageView.setColour(mBorderColor);
				imageView.setBorderWidth(mBorderWidth);
			}

			// Picks the loading path by position: position 60 goes through the async loader, and
			// position 61 uses the bitmap that myHandler cached on its Photos entry.
			if (position < photoCount) {
				if (position <= COUNT_FIRST_GET) {
					showImageByAsync(position);
				} else {
					showImageByScroll(position);
				}
			}

			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(wallpaper.this, Wallpaperpreview.class);
					// The preview receives the photo's content id and file path instead of an
					// index.
					i.putExtra("IMAGE_ID", curPhotoList.get(position).getId());
					i.putExtra("IMAGE_PATH", curPhotoList.get(position).getPath());
					startActivity(i);
				}
			});

			imageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							view.getBackground().setAlpha(100);
							view.invalidate();
							break;
						case MotionEvent.ACTION_UP:
							view.getBackground().setAlpha(255);
							view.invalidate();
							break;
						default:
							view.getBackground().setAlpha(255);
							view.invalidate();
							break;
					}
					return false;
				}
			});
			return convertView;
		}

		/**
		 * The view is tagged with the content id so that the callback can find it again with
		 * findViewWithTag, using the key the loader passes back. If the loader returns null, the
		 * placeholder is drawn at alpha 100 until the callback replaces it at full opacity.
		 */
		private void showImageByAsync(int position) {
			final String contentId = curPhotoList.get(position).getId();

			// the tag lets the callback find the view once the image is loaded
			imageView.setTag(contentId);

			Bitmap bitmap = asyncImageLoader.loadBitmap(contentId, curPhotoList.get(position).getPath(),
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							ImageView view = (ImageView) gridView.findViewWithTag(imageUrl);
							if (view != null) {
								view.setBackgroundDrawable(new BitmapDrawable(bitmap));
								view.getBackground().setAlpha(255);
							}
						}
					});
			if (bitmap == null) {
				imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.photo_default_image));
				imageView.getBackground().setAlpha(100);
			}
			else
			{
				BitmapDrawable bd = new BitmapDrawable(bitmap);
				imageView.setBackgroundDrawable(bd);
				imageView.getBackground().setAlpha(255);
			}
		}

		/**
		 * Uses only the thumbnail that getBitmap stored on the Photos entry; until myHandler
		 * builds it and the grid is redrawn, the cell shows the dimmed placeholder.
		 */
		private void showImageByScroll(int position) {
			Bitmap bitmap;
			BitmapDrawable bd;

			if (curPhotoList.get(position).getBitmap() != null && !curPhotoList.get(position).getBitmap().isRecycled()) {

				bitmap = curPhotoList.get(position).getBitmap();
				bd = new BitmapDrawable(bitmap);
				imageView.setBackgroundDrawable(bd);
				imageView.getBackground().setAlpha(255);
			} else {
				imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.photo_default_image));
				imageView.getBackground().setAlpha(100);
			}
		}
	}

	/**
	 * Loads the system thumbnail of the photo at the given position, rotates it
	 * by its EXIF orientation, crops it to a square and scales it to 112x112.
	 */
	private void getBitmap(int position) {
		ExtScreenHelper.ExtLog_Debug("wallpaper_getBitmap_in ");
		BitmapFactory.Options options;
		Bitmap bitmap;
		Bitmap normalBitmap = null;
		Bitmap subBitmap = null;
		Bitmap dstBitmap = null;
		int orientation = 0; // orientation variables
		options = new BitmapFactory.Options();
		options.inDither = false;
		// Bitmap format is ARGB_8888
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// way to get the orientation property
		try {
			ExifInterface exif = new ExifInterface(curPhotoList.get(position).getPath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Maps the EXIF orientation to degrees; flips, transposes and any read failure leave
			// 0, meaning no rotation.
			switch (orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				orientation = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = 270;
				break;
			default:
				orientation = 0;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// to acquire thumbnail
		bitmap = MediaStore.Images.Thumbnails.getThumbnail(
				getContentResolver(),
				Long.parseLong(curPhotoList.get(position).getId()),
				MediaStore.Images.Thumbnails.MINI_KIND,
				options);
		// Fetches the MediaStore mini thumbnail by parsing the photo id as a long; if no usable
		// bitmap comes back, nothing is stored and the entry keeps a null bitmap.
		if (bitmap != null && !bitmap.isRecycled()) {
			// processing width and height
			int width;
			int height;
			Matrix matrix = new Matrix();
			// rotated copy of the original thumbnail
			if (0 != orientation) {
				matrix.postRotate(orientation);
				normalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			// the crop size is taken from the unrotated thumbnail
			width = bitmap.getWidth();
			height = bitmap.getHeight();

			// cut if width > height
			if (width > height) {
				int marginLeft = (width - height) / 2;
				if (normalBitmap != null) {
					int right = marginLeft + height;
					if (right >= normalBitmap.getWidth()) {
						subBitmap = Bitmap.createBitmap(normalBitmap, 0, 0, height, height);
					} else {
						subBitmap = Bitmap.createBitmap(normalBitmap, marginLeft, 0, height, height);
					}
				} else {
					subBitmap = Bitmap.createBitmap(bitmap, marginLeft, 0, height, height);
				}
				// cut if width < height
			} else if (height > width) {
				// Mirror of the landscape case: for 384x512 rotated by 90 the copy is 512x384, so
				// marginTop + width = 448 does not fit its height and the crop starts at 0,0.
				int marginTop = (height - width) / 2;
				if (normalBitmap != null) {
					int bottom = marginTop + width;
					if (bottom >= normalBitmap.getHeight()) {
						subBitmap = Bitmap.createBitmap(normalBitmap, 0, 0, width, width);
					} else {
						subBitmap = Bitmap.createBitmap(normalBitmap, 0, marginTop, width, width);
					}
				} else {
					subBitmap = Bitmap.createBitmap(bitmap, 0, marginTop, width, width);
				}
				// do not cut if width = height
			} else {
				subBitmap = Bitmap.createBitmap(normalBitmap != null ? normalBitmap : bitmap, 0, 0, width, height);
			}
			// scale to the grid thumbnail size
			if (subBitmap != null) {
				// Every cell thumbnail ends up 112x112 whatever the crop size.
				dstBitmap = Bitmap.createScaledBitmap(subBitmap, 112, 112, true);
			} else {
				dstBitmap = Bitmap.createScaledBitmap(normalBitmap, 112, 112, true);
			}
			// The isRecycled checks let an intermediate be skipped when a createBitmap call
			// returned its source and that object was already recycled.
			if (subBitmap != null && !subBitmap.isRecycled()) {
				subBitmap.recycle();
			}
			if (normalBitmap != null && !normalBitmap.isRecycled()) {
				normalBitmap.recycle();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}

			// The Photos entry keeps the result so showImageByScroll can draw it. myHandler may
			// recycle it later and reset it to null; it then leaves mBitmapList too.
			mBitmapList.add(dstBitmap);
			curPhotoList.get(position).setBitmap(dstBitmap);

			ExtScreenHelper.ExtLog_Debug("wallpaper_getBitmap_out ");
		}
	}

	/**
	 * Scales to a per-resolution cell size without keeping the aspect ratio. For example, a
	 * 400x300 source on code 2 is scaled by 0.32 and 0.4267 to 128x128, and code 0 gives a
	 * non-square 114x107. Null or recycled input returns null and records nothing.
	 */
	protected Bitmap scaleImg(Bitmap bitmap) {
		ExtScreenHelper.ExtLog_Debug("wallpaper_scaleImg_in ");

		Bitmap dstBitmap;

		if (bitmap != null && !bitmap.isRecycled()) {

			int DstWidth;
			int DstHeight;
			switch (ScreenInfo.SCREEN_RESOULUTION) {
			case 0: // 800x480
				DstWidth = 114;
				DstHeight = 107;
				break;
			case 1: // 854x480
				DstWidth = 114;
				DstHeight = 114;
				break;
			case 2: // 960x540
				DstWidth = 128;
				DstHeight = 128;
				break;
			case 3: // 1280x720
			case 4: // 1184x720
				DstWidth = 168;
				DstHeight = 168;
				break;
			case 5: // 1920x1080
			case 6:
				DstWidth = 257;
				DstHeight = 257;
				break;
			default:
				// Resolutions beyond the listed codes take 84 dp converted to pixels for the
				// current density.
				DstWidth = DensityUtil.dip2px(this, 84);
				DstHeight = DensityUtil.dip2px(this, 84);
				break;
			}
			
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale((float) DstWidth / width, (float) DstHeight / height);
			dstBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

			// createBitmap may return the source itself; only recycle a distinct source
			if (bitmap != dstBitmap) {
				bitmap.recycle();			
			}
			mDefaultBitmapList.add(dstBitmap);
			ExtScreenHelper.ExtLog_Debug("wallpaper_scaleImg_out ");
		} else {
			dstBitmap = null;
		}
		return dstBitmap;
	}

	/**
	 * Wraps a bitmap in a BitmapDrawable; the default adapter uses it for each scaled preview.
	 */
	public static Drawable bitmapToDrawable(Bitmap map) {
		ExtScreenHelper.ExtLog_Debug("wallpaper_bitmapToDrawable_in ");
		BitmapDrawable bitmapDrawable = new BitmapDrawable(map);
		ExtScreenHelper.ExtLog_Debug("wallpaper_bitmapToDrawable_out ");
		return bitmapDrawable;
	}

	/**
	 * Returns the position of the default background that was tapped last; before any tap it is 0.
	 */
	static int getSelectedImageNum() {
		return mImageNum;
	}

	/**
	 * Unregisters from the application before freeing resources.
	 */
	@Override
	protected void onDestroy() {
		ExtScreenHelper.ExtLog_Debug("wallpaper_onDestroy_in ");
		AppRadiaoLauncherApp app = (AppRadiaoLauncherApp) getApplicationContext();
		app.remove(this);

		// 壁紙のサムネイル画像をすべて解放
		if (mDefaultBitmapList != null) {
			// Recycles each scaled default preview that scaleImg recorded, skipping any already
			// recycled, then empties the list.
			for (int nCnt = 0; nCnt < mDefaultBitmapList.size(); nCnt++) {
				if (mDefaultBitmapList.get(nCnt) != null && !mDefaultBitmapList.get(nCnt).isRecycled()) {
					mDefaultBitmapList.get(nCnt).recycle();
				}
			}
			mDefaultBitmapList.clear();
		}
		asyncImageLoader.shutdown();
		// Empties the static list so the next instance starts without these entries.
		mBitmapList.clear();

		super.onDestroy();
		ExtScreenHelper.ExtLog_Debug("wallpaper_onDestroy_out ");
	}

	/**
	 * Handles message 100 in three passes. For start 100, end 119 and 300 photos, it builds any
	 * missing thumbnails for 100 to 119, releases 0 to 39 and releases 179 to 299. Every index of
	 * every pass posts one redraw message to handlerForUpdateGridView.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100 && !curPhotoList.isEmpty()) {

				// load bitmaps of the visible items
				for (int i = start; i <= end; i++) {
					if (curPhotoList.get(i).getBitmap() == null) {
						getBitmap(i);
					}

					Message m = new Message();
					handlerForUpdateGridView.sendMessage(m);
				}
				// start - COUNT_FIRST_GET is zero or negative for start at or below 60, so this
				// pass then releases nothing.
				for (int i = 0; i < start - COUNT_FIRST_GET; i++) {
					// release bitmaps far above the visible range
					if (curPhotoList.get(i).getBitmap() != null && !curPhotoList.get(i).getBitmap().isRecycled()) {
						mBitmapList.remove(curPhotoList.get(i).getBitmap());
						curPhotoList.get(i).getBitmap().recycle();
						curPhotoList.get(i).setBitmap(null);
					}
					Message m = new Message();
					handlerForUpdateGridView.sendMessage(m);
				}
				for (int i = end + COUNT_FIRST_GET; i < curPhotoList.size(); i++) {
					// release bitmaps far below the visible range
					if (curPhotoList.get(i).getBitmap() != null && !curPhotoList.get(i).getBitmap().isRecycled()) {
						mBitmapList.remove(curPhotoList.get(i).getBitmap());
						curPhotoList.get(i).getBitmap().recycle();
						curPhotoList.get(i).setBitmap(null);
					}
					Message m = new Message();
					handlerForUpdateGridView.sendMessage(m);
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// no options menu
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * The visible range is taken only when scrolling comes to rest, so thumbnails past position 60
	 * are built only after the first idle state.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		ExtScreenHelper.ExtLog_Debug("wallpaper_onScrollStateChanged_in ");
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { // scrolling has stopped

			start = view.getFirstVisiblePosition();
			// getChildCount counts the cells currently laid out, so end is the last visible
			// position, inclusive.
			end = start + view.getChildCount() - 1;
			Message m = new Message();
			m.what = 100;
			myHandler.sendMessage(m);
		}
		ExtScreenHelper.ExtLog_Debug("wallpaper_onScrollStateChanged_out ");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
