package jp.selvedex.mbg.appradio.recommend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Icons of the compatible-apps list: from the local list folder or the assets, or downloaded off
 * the main thread. Bitmaps are kept by name until recycle(); each call gets its own Drawable.
 */
public class AsyncImageLoader {

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl, int position);
	}

	private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	private ExecutorService mExecutor;
	private Handler mHandler;

	/** The icon file from the local list folder, else from the assets; null if neither has it. */
	public Drawable getLocalOrAssetsFile(Context context, String fileName) {
		if (fileName == null) {
			return null;
		}
		Bitmap bitmap = cached(fileName);
		if (bitmap == null) {
			File file = new File(Recommend.getAppListPath(context), fileName);
			if (file.isFile()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			} else {
				try {
					InputStream in = context.getAssets().open(fileName);
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					return null;
				}
			}
			if (bitmap == null) {
				return null;
			}
			put(fileName, bitmap);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * The icon at imageUrl if already loaded; else null, and callback gets it (null on failure) on
	 * the main thread. With isSave the downloaded file is also kept in the local list folder.
	 */
	public synchronized Drawable loadDrawable(final boolean isSave, final int position, final Context context,
			final String imageUrl, final ImageCallback callback) {
		Bitmap bitmap = cached(imageUrl);
		if (bitmap != null) {
			return new BitmapDrawable(context.getResources(), bitmap);
		}
		if (mExecutor == null) {
			mExecutor = Executors.newFixedThreadPool(2);
			mHandler = new Handler(Looper.getMainLooper());
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap loaded = null;
				try {
					byte[] data = download(imageUrl);
					loaded = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (loaded != null) {
						put(imageUrl, loaded);
						if (isSave) {
							try {
								save(context, imageUrl, data);
							} catch (IOException e) {
								// the copy is not kept; the loaded icon is still shown
							}
						}
					}
				} catch (IOException e) {
					loaded = null;
				}
				final Drawable drawable = (loaded == null) ? null : new BitmapDrawable(context.getResources(), loaded);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(drawable, imageUrl, position);
					}
				});
			}
		});
		return null;
	}

	public void recycle() {
		synchronized (this) {
			if (mExecutor != null) {
				mExecutor.shutdown();
				mExecutor = null;
			}
		}
		synchronized (mCache) {
			for (Bitmap bitmap : mCache.values()) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			mCache.clear();
		}
	}

	private Bitmap cached(String key) {
		synchronized (mCache) {
			Bitmap bitmap = mCache.get(key);
			return (bitmap == null || bitmap.isRecycled()) ? null : bitmap;
		}
	}

	private void put(String key, Bitmap bitmap) {
		synchronized (mCache) {
			mCache.put(key, bitmap);
		}
	}

	private static void save(Context context, String imageUrl, byte[] data) throws IOException {
		String name = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
		FileOutputStream out = new FileOutputStream(new File(Recommend.getAppListPath(context), name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	static byte[] download(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
