/*
 * Shows the photos of one folder group. onCreate loads every MediaStore photo through PhotoManager
 * and keeps the group's own photos in mPhotos. Both adapters index that one list, so a grid
 * position is also a gallery position. The slide show is a Handler runnable that posts itself
 * again; stopSlideShow runs on pause, on the settings button and on leaving the full view.
 * onDestroy drops any pending step and recycles the thumbnails that PhotoManager's photos hold.
 * onResume may send the user to GateWayConnect and finish.
 */
package jp.selvedex.mbg.appradio.Photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * The photos of one group (extra "GROUP") as a grid of thumbnails; a tap shows the photo full size
 * in a one-step gallery, with a slide show at the interval of the slide-show setting.
 */
public class PhotoGridViewActivity extends BaseActivity {
	/**
	 * The preference file and key that getInterval reads; the stored value is a string of whole
	 * seconds.
	 */
	private static final String PHOTO_SETTING = "jp.appradio.extdevice.service.photosetting";
	private static final String PHOTO_SETTING_TIME = "PhotoSetting_Time";

	private AppRadiaoLauncherApp app;
	private PhotoManager photoManager;
	/**
	 * These are the same Photos objects as in photoManager's list, so photoManager.releaseBitmap
	 * also recycles the thumbnails cached on them here.
	 */
	private ArrayList<Photos> mPhotos = new ArrayList<Photos>();
	private GridView mGridView;
	private View mShowArea;
	private PhotoShowGallery mGallery;
	private ImageButton mSlideShowButton;
	/**
	 * Chooses what the slide-show button does next: false starts the show, true stops it.
	 */
	private boolean mIsSlideShow = false;
	/**
	 * This Handler is made during construction on the UI thread, so mSlideShowRunnable runs there
	 * and may touch views.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppRadiaoLauncherApp) getApplicationContext();
		app.add(this);
		setContentView(R.layout.photo_grid);

		String group = getIntent().getStringExtra("GROUP");
		// The title is the last path segment, so a group "/sdcard/DCIM/Camera" is titled "Camera".
		setTitle(group.substring(group.lastIndexOf("/") + 1));

		// Same membership rule as the group list: the photo's folder ends with the group.
		photoManager = new PhotoManager();
		photoManager.setContext(this);
		photoManager.getPhoto();
		for (Photos p : photoManager.getPhotosList()) {
			String path = p.getPath();
			int index = path.lastIndexOf("/");
			// For example, with group "/sdcard/DCIM", "/sdcard/DCIM/a.jpg" has folder
			// "/sdcard/DCIM" and is kept, while "/sdcard/DCIM/Camera/b.jpg" has folder
			// "/sdcard/DCIM/Camera" and is left out, so subfolders are not part of the group.
			if (index > 0 && path.substring(0, index).endsWith(group) && p.getType().equals(PhotoManager.TYPE_PHOTO)) {
				mPhotos.add(p);
			}
		}

		mGridView = (GridView) findViewById(R.id.photoGridView);
		mGridView.setAdapter(new ThumbnailAdapter());
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPhoto(position);
			}
		});

		mShowArea = findViewById(R.id.photoShowArea);
		mGallery = (PhotoShowGallery) findViewById(R.id.photoShowGallery);
		mGallery.setAdapter(new PhotoAdapter());
		// Dragging lays out the next photo, so a fling can step to it.
		mGallery.setScrollable(true);
		mSlideShowButton = (ImageButton) findViewById(R.id.photoSlideShowButton);
		mSlideShowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsSlideShow) {
					stopSlideShow();
				} else {
					startSlideShow();
				}
			}
		});
		findViewById(R.id.photoSettingButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The show stops before the settings screen opens, and the interval is read again
				// at the next start, so a changed setting applies then.
				stopSlideShow();
				startActivity(new Intent(PhotoGridViewActivity.this, SettingPreference.class));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Same gateway check as the group list.
		if (!getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) &&
				!App_Debug_MainMenu.isToLauncherHome() &&
				SDKStateManager.getConnectedMode() == 0 && !SDKStateManager.pIsAdvancedAppMode()) {
			Intent intent = new Intent();
			intent.setClass(this, GateWayConnect.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onPause() {
		stopSlideShow();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back leaves the full view first, then the screen.
		if (mShowArea.getVisibility() == View.VISIBLE) {
			stopSlideShow();
			mShowArea.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Because both adapters index mPhotos, the tapped grid position selects the same photo in the
	 * gallery.
	 */
	private void showPhoto(int position) {
		mGridView.setVisibility(View.GONE);
		mShowArea.setVisibility(View.VISIBLE);
		mGallery.setSelection(position);
	}

	private void startSlideShow() {
		mIsSlideShow = true;
		mSlideShowButton.setImageResource(android.R.drawable.ic_media_pause);
		// The first step comes one interval after the tap, not at once.
		mHandler.postDelayed(mSlideShowRunnable, getInterval());
	}

	private void stopSlideShow() {
		mIsSlideShow = false;
		mSlideShowButton.setImageResource(android.R.drawable.ic_media_play);
		// The runnable reposts itself only from run, so once removeCallbacks drops the pending
		// post, no further step happens.
		mHandler.removeCallbacks(mSlideShowRunnable);
	}

	/** Interval in ms from the slide-show setting, "3" seconds when never set. */
	private long getInterval() {
		// For example, "5" gives 5 * 1000L = 5000 ms; the long literal makes the multiplication
		// happen in long.
		return Integer.parseInt(getSharedPreferences(PHOTO_SETTING, MODE_PRIVATE).getString(PHOTO_SETTING_TIME, "3")) * 1000L;
	}

	// The next photo per interval; after the last one it starts again at the first.
	private Runnable mSlideShowRunnable = new Runnable() {
		@Override
		public void run() {
			// For example, with 10 photos and position 9 selected, (9 + 1) % 10 = 0 goes back to
			// the first photo.
			mGallery.setSelection((mGallery.getSelectedItemPosition() + 1) % mPhotos.size());
			mHandler.postDelayed(this, getInterval());
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onDestroy() {
		// A pending step is removed here as well as in onPause, so nothing runs after the views
		// are gone.
		mHandler.removeCallbacks(mSlideShowRunnable);
		if (photoManager != null) {
			photoManager.releaseBitmap();
		}
		app.remove(this);
		super.onDestroy();
	}

	class ThumbnailAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				// 112 dp in pixels; at density 1.5 this gives 168 px squares, and CENTER_CROP
				// fills each square.
				int size = (int) (112 * getResources().getDisplayMetrics().density);
				imageView = new ImageView(PhotoGridViewActivity.this);
				imageView.setLayoutParams(new GridView.LayoutParams(size, size));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// The thumbnail is made once and kept in the photo until onDestroy.
			Photos p = mPhotos.get(position);
			if (p.getBitmap() == null) {
				// The id is the MediaStore _ID that PhotoManager stored as a string, parsed back
				// to long for the thumbnail query.
				p.setBitmap(MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
						Long.parseLong(p.getId()), MediaStore.Images.Thumbnails.MICRO_KIND, null));
			}
			if (p.getBitmap() != null) {
				imageView.setImageBitmap(p.getBitmap());
			} else {
				imageView.setImageResource(R.drawable.photo_default_image);
			}
			return imageView;
		}
	}

	class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(PhotoGridViewActivity.this);
				imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			// Unlike the thumbnail, the full-size bitmap is decoded anew on every call and stored
			// in no Photos object, so releaseBitmap does not reach it.
			Bitmap bitmap = decodeForScreen(mPhotos.get(position).getPath());
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(R.drawable.photo_default_image);
			}
			return imageView;
		}
	}

	/** Decodes the file subsampled by powers of two until it is no larger than the screen. */
	private Bitmap decodeForScreen(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixels are
		// allocated.
		BitmapFactory.decodeFile(path, options);
		int maxWidth = getResources().getDisplayMetrics().widthPixels;
		int maxHeight = getResources().getDisplayMetrics().heightPixels;
		int sample = 1;
		// For example, a 4000x3000 photo on a 1280x800 screen gives sample 1 (4000 > 1280), then 2
		// (2000 > 1280), then 4 (1000 and 750 fit), so the loop stops at 4.
		while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		// A sample of 4 decodes a quarter of the width and of the height, one sixteenth of the
		// pixels.
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
