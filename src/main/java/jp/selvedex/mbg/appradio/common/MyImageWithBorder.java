package jp.selvedex.mbg.appradio.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws a border of the given colour and width around its edge, over its content.
 */
public class MyImageWithBorder extends ImageView {
	private Paint mPaint = new Paint();
	private int mBorderWidth = 0;

	public MyImageWithBorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setColour(int colour) {
		mPaint.setColor(colour);
		invalidate();
	}

	public void setBorderWidth(int width) {
		mBorderWidth = width;
		mPaint.setStrokeWidth(width);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBorderWidth > 0) {
			// The stroke is centred on the rectangle, so it is inset by half its width.
			float half = mBorderWidth / 2.0f;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mPaint);
		}
	}
}
