package jp.selvedex.mbg.appradio.Photo;

import android.graphics.Bitmap;

/**
 * One MediaStore image: its id, file path, type ("photo") and the thumbnail a screen made for it.
 */
public class Photos {
	private String mId;
	private String mPath;
	private String mType;
	private Bitmap mBitmap;

	public Photos(String id, String path, String type) {
		mId = id;
		mPath = path;
		mType = type;
	}

	public String getId() {
		return mId;
	}

	public String getPath() {
		return mPath;
	}

	public String getType() {
		return mType;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void releaseBitmap() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = null;
	}
}
