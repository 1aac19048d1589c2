package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

/**
 * Where the previewed image lies in its view (edges in view pixels) and its scale.
 */
public class ImageState {
	private float mLeft;
	private float mTop;
	private float mRight;
	private float mBottom;
	private float mScale;

	public float getLeft() {
		return mLeft;
	}

	public void setLeft(float left) {
		mLeft = left;
	}

	public float getTop() {
		return mTop;
	}

	public void setTop(float top) {
		mTop = top;
	}

	public float getRight() {
		return mRight;
	}

	public void setRight(float right) {
		mRight = right;
	}

	public float getBottom() {
		return mBottom;
	}

	public void setBottom(float bottom) {
		mBottom = bottom;
	}

	public float getScale() {
		return mScale;
	}

	public void setScale(float scale) {
		mScale = scale;
	}
}
