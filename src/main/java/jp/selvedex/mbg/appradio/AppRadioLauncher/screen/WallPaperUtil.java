package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Wallpaper bitmaps: decodes a picture (halved until no side exceeds 2048 pixels, so the same file
 * always gives the same size) and scales it to the display height (fill type 0) or width (1).
 * Every bitmap made here is freed by recycleAllBitmap.
 */
public class WallPaperUtil {

	private static final int MAX_SIDE = 2048;

	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;
	private final ArrayList<Bitmap> mBitmapList = new ArrayList<Bitmap>();

	public void setDisplayWidthAndHeight(int width, int height) {
		mDisplayWidth = width;
		mDisplayHeight = height;
	}

	/** null when the file cannot be decoded. */
	public Bitmap getRawBitmap(String path, int fillType) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = decode(path, options);
		if (bitmap != null) {
			mBitmapList.add(bitmap);
		}
		return bitmap;
	}

	/** From a buffered stream rather than decodeFile: no file descriptor is handed to the decoder. */
	private static Bitmap decode(String path, BitmapFactory.Options options) {
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(path));
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** The bitmap itself when no display size is set or it already fits. */
	public Bitmap scaleAsFillType(Bitmap bitmap, int fillType) {
		if (bitmap == null || mDisplayWidth <= 0 || mDisplayHeight <= 0) {
			return bitmap;
		}
		float scale = (fillType == 1) ? (float) mDisplayWidth / bitmap.getWidth()
				: (float) mDisplayHeight / bitmap.getHeight();
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		mBitmapList.add(scaled);
		return scaled;
	}

	public Bitmap getBitmap(String path, int fillType) {
		Bitmap raw = getRawBitmap(path, fillType);
		Bitmap scaled = scaleAsFillType(raw, fillType);
		if (raw != null && scaled != raw) {
			raw.recycle();
		}
		return scaled;
	}

	public void recycleAllBitmap() {
		for (Bitmap bitmap : mBitmapList) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mBitmapList.clear();
	}
}
