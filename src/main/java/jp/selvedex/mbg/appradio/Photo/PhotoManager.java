package jp.selvedex.mbg.appradio.Photo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;

import java.util.ArrayList;

import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * Reads the images of MediaStore: every photo, and its folders (groups) with one cover each.
 * A group is the full path of a folder; getGroupBitmap holds one cover per group, in the same order.
 */
public class PhotoManager {
	public static final String TYPE_PHOTO = "photo";
	private static final int COVER_SIZE = 96;

	private Context mContext;
	private ArrayList<String> mGroupList = new ArrayList<String>();
	private ArrayList<Bitmap> mGroupBitmap = new ArrayList<Bitmap>();
	private ArrayList<Photos> mPhotosList = new ArrayList<Photos>();

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Loads the photos sorted by path; a folder becomes a group at its first photo, whose
	 * thumbnail is the cover. Rows without a folder path are skipped.
	 */
	public void getPhoto() {
		mGroupList.clear();
		mGroupBitmap.clear();
		mPhotosList.clear();
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATA);
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String path = cursor.getString(1);
				if (path == null || path.lastIndexOf("/") <= 0) {
					continue;
				}
				mPhotosList.add(new Photos(String.valueOf(id), path, TYPE_PHOTO));
				String folder = path.substring(0, path.lastIndexOf("/"));
				if (!mGroupList.contains(folder)) {
					mGroupList.add(folder);
					mGroupBitmap.add(getCover(id));
				}
			}
		} finally {
			cursor.close();
		}
	}

	private Bitmap getCover(long id) {
		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), id,
				MediaStore.Images.Thumbnails.MICRO_KIND, null);
		if (bitmap != null) {
			return bitmap;
		}
		// No thumbnail: the default photo image stands in, so the list holds no null.
		bitmap = Bitmap.createBitmap(COVER_SIZE, COVER_SIZE, Bitmap.Config.ARGB_8888);
		Drawable d = mContext.getResources().getDrawable(R.drawable.photo_default_image);
		d.setBounds(0, 0, COVER_SIZE, COVER_SIZE);
		d.draw(new Canvas(bitmap));
		return bitmap;
	}

	public ArrayList<String> getGroupList() {
		return mGroupList;
	}

	public ArrayList<Bitmap> getGroupBitmap() {
		return mGroupBitmap;
	}

	public ArrayList<Photos> getPhotosList() {
		return mPhotosList;
	}

	public void releaseBitmap() {
		for (Bitmap b : mGroupBitmap) {
			if (!b.isRecycled()) {
				b.recycle();
			}
		}
		for (Photos p : mPhotosList) {
			p.releaseBitmap();
		}
	}
}
