package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An ImageView that shows its bitmap at its own size, centred (the base), and zooms and pans it on
 * top of that (the zoom). Its image matrix is base then zoom; getScale is the zoom alone. The image
 * is kept centred when smaller than the view and kept over the view's edges when larger.
 */
public class ImageViewTouch2 extends ImageView {
	private Matrix mBaseMatrix = new Matrix();
	private Matrix mSuppMatrix = new Matrix();
	private Matrix mDisplayMatrix = new Matrix();
	private float[] mValues = new float[9];
	private Bitmap mBitmap;
	private boolean mImageTouchable = true;

	public ImageViewTouch2(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		mBitmap = bitmap;
		setBase();
		center();
	}

	/** Shows the bitmap and centres it again; the zoom is kept. */
	public void setImageBitmapResetBase(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	public void setImageTouchable(boolean touchable) {
		mImageTouchable = touchable;
	}

	public boolean isImageTouchable() {
		return mImageTouchable;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mBitmap != null) {
			setBase();
			center();
		}
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	/** Zooms to the given scale about the view's centre. */
	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2.0f, getHeight() / 2.0f);
	}

	/** Brings the point (x, y) of the view to its centre and zooms to the given scale there. */
	public void zoomToPoint(float scale, float x, float y) {
		float cx = getWidth() / 2.0f;
		float cy = getHeight() / 2.0f;
		mSuppMatrix.postTranslate(cx - x, cy - y);
		zoomTo(scale, cx, cy);
	}

	/** Moves the image by (dx, dy), then keeps it over the view as described above. */
	public void postTranslateCenter(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		center();
	}

	private void zoomTo(float scale, float cx, float cy) {
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, cx, cy);
		center();
	}

	private void setBase() {
		mBaseMatrix.reset();
		if (mBitmap != null) {
			mBaseMatrix.postTranslate((getWidth() - mBitmap.getWidth()) / 2.0f, (getHeight() - mBitmap.getHeight()) / 2.0f);
		}
	}

	private void center() {
		if (mBitmap == null) {
			return;
		}
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mDisplayMatrix.mapRect(rect);
		mSuppMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDisplayMatrix);
	}

	/** The move along one axis that centres a short image or closes a gap at an edge of a long one. */
	private static float shift(float start, float end, int viewSize) {
		if (end - start < viewSize) {
			return (viewSize - (end - start)) / 2.0f - start;
		} else if (start > 0) {
			return -start;
		} else if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}
}
