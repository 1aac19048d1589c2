package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads photo thumbnails (the media store's, else the file's, subsampled) off the main thread
 * and keeps them by content id.
 */
public class AsyncImageLoader {

	private static final int THUMB_SIDE = 256;

	public interface ImageCallback {
		void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * The cached thumbnail, or null while it loads; callback gets it on the main thread with
	 * contentId as imageUrl (it is not called when nothing could be decoded).
	 */
	public Bitmap loadBitmap(final String contentId, final String path, final ImageCallback callback) {
		synchronized (mCache) {
			Bitmap cached = mCache.get(contentId);
			if (cached != null && !cached.isRecycled()) {
				return cached;
			}
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(contentId, path);
				if (bitmap == null) {
					return;
				}
				synchronized (mCache) {
					mCache.put(contentId, bitmap);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(bitmap, contentId);
					}
				});
			}
		});
		return null;
	}

	/** Ends the loading thread when the screen is gone; loads already queued still finish. */
	public void shutdown() {
		mExecutor.shutdown();
	}

	private Bitmap decode(String contentId, String path) {
		if (mContext != null) {
			Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
					Long.parseLong(contentId), MediaStore.Images.Thumbnails.MINI_KIND, null);
			if (thumb != null) {
				return thumb;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= THUMB_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
