/*
 * Draws a TextView with an optional underline and a filled circle to its left, and shortens text
 * that is too wide by ending it with "...". onDraw first calls Textclipping, which on the first
 * draw only truncates the text and sets gravity and padding; later draws reuse that result. Both
 * methods take the line offset, circle radius and gap from ScreenInfo.SCREEN_RESOULUTION. Text is
 * measured against the view width with a margin of twice the circle diameter plus the gap.
 */
package jp.selvedex.mbg.appradio.recommend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;

/**
 * @details 点播条目自定义TextView
 */
public class UnderLineTextView extends TextView{
	private static final String m_EllipString = "...";
	private boolean  mIsUnderLine  = false;
	/**
	 * Set once truncation has run and never cleared here, so text set later is not clipped again.
	 */
	private boolean mIsTextclipping = false;
	private Context mContext;
	/**
	 * Replaced by the TextView's own paint in onDraw and Textclipping, so settings made through it
	 * also affect the text itself.
	 */
	private Paint mPaint;
	
	public UnderLineTextView(Context context) {
		super(context);
		mContext = context;
	}
	public UnderLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	public UnderLineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint = new Paint();														
		mPaint.setColor(Color.GREEN);												//设置颜色
		mPaint.setStrokeWidth(2);													//设置线宽
		mContext = context;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		Textclipping();
        if(mIsUnderLine == true){

			//TextView重绘内容
			mPaint = getPaint();
			mPaint.setColor(Color.rgb(0, 214, 0));
			mPaint.setFakeBoldText(true);
			int strokewidth = 7;                                                //线宽
			float lineterminationwidth = 3; 	                                        //线段距离文字底部的偏移
			float lineterminationradis = 8.5f;                                  	 	//线段圆头半径
			float deviationwidth = 4; 		                                        //线段距离文字间距
			int resolution =  ScreenInfo.SCREEN_RESOULUTION;

			// Cases 5 and 6 keep the default stroke width of 7, and cases 3 and 4 keep the default
			// line offset of 3. The default case converts dp values with DensityUtil.dip2px.
			switch (resolution) {
				case 0:
				case 1: {
					strokewidth = 3;
					lineterminationwidth = 3;
					lineterminationradis = 8.5f;
					break;
				}
				case 2:
					strokewidth = 3;
					lineterminationwidth = 3;
					lineterminationradis = 8.5f;
					break;
				case 3:
				case 4:
					strokewidth = 4;
					lineterminationradis = 12.5f;
					break;
				case 5:
					if(SDKStateManager.pIsAdvancedAppMode()){
						lineterminationwidth = 12;
						lineterminationradis = 19;}else {
						lineterminationwidth = 12;
						lineterminationradis = 19;
						deviationwidth = 9;
					}
					break;
				case 6:
					if(SDKStateManager.pIsAdvancedAppMode())
					{
						lineterminationwidth = 11;
						lineterminationradis = 18;
					}else {
						lineterminationwidth = 12;
						lineterminationradis = 19;
						deviationwidth = 9;
					}
					break;
				default:
					strokewidth = DensityUtil.dip2px(mContext, 2);
					lineterminationradis = DensityUtil.dip2px(mContext, 12.5f) / 2.0f;
					break;
			}

			mPaint.setStrokeWidth(strokewidth);
			float textLen = mPaint.measureText(getText().toString());

			// The layout is centred when the text plus a circle and gap on each side fits. At
			// resolution 0, radius 8.5 and gap 4 give a margin of (17+4)*2 = 42, so 200px of text
			// in a 300px view is centred: the line runs from x=50 to x=250 and the circle's centre
			// sits at 50-4-8.5 = 37.5.
			if (textLen+(lineterminationradis*2+deviationwidth)*2 < getWidth()) {
                                                                                //居中绘图
				canvas.drawLine((getWidth() - textLen) / 2,
						getHeight()-(getHeight()-mPaint.getTextSize())/2
								+lineterminationwidth,                                    //X:居中线段起始X坐标，Y:线段起始Y坐标
						(getWidth() - textLen)/2 + textLen,
						getHeight() - (getHeight() - mPaint.getTextSize()) / 2
								+ lineterminationwidth,            				//X:居中线段末尾X坐标，Y:线段末尾Y坐标
						mPaint);
				// The circle's centre is one radius below (height - textSize)/2, so its top edge
				// lines up with the top of the text box.
				canvas.drawCircle((getWidth() - textLen) / 2 - deviationwidth- lineterminationradis ,
						(getHeight() - mPaint.getTextSize() ) / 2
								+ lineterminationradis,
						lineterminationradis,
						mPaint);
			} else {												 //文字超过最大宽度后处理处理显示

				// Otherwise the line starts just past the circle and gap (2r+d, which is 21 at
				// resolution 0) and stops half a text size short of the right edge, matching the
				// padding and limit that Textclipping uses.
				canvas.drawLine(lineterminationradis*2 + deviationwidth,
						getHeight() - (getHeight() - mPaint.getTextSize()) / 2
								+ lineterminationwidth,							 //X:左对齐线段起始X坐标，Y:线段起始Y坐标
						getWidth()-(mPaint.getTextSize()/2),
						getHeight() - (getHeight() - mPaint.getTextSize()) / 2
								+ lineterminationwidth,            			//X:左对齐线段末尾X坐标，Y:线段末尾Y坐标
                  			mPaint);

				// The circle sits flush with the left edge, its centre one radius in.
				canvas.drawCircle(lineterminationradis,
						(getHeight() - mPaint.getTextSize()) / 2
								+ lineterminationradis,
						lineterminationradis,
						mPaint);

			}
        }
		// Drawn last so the text paints over the underline and circle.
		super.onDraw(canvas);
	}
	
	public boolean ismIsUnderLine() {
		return mIsUnderLine;
	}

	public void setmIsUnderLine(boolean mIsUnderLine) {
		this.mIsUnderLine = mIsUnderLine;
	}
	
	/**
	 * The body runs once; that first call fixes the text, gravity and left padding for the view
	 * width at first draw.
	 */
	public void Textclipping() {

		if(mIsTextclipping == false) {
			mPaint = getPaint();
			if(mIsUnderLine == true) {
				int resolution =  ScreenInfo.SCREEN_RESOULUTION;
				float deviationwidth = 4; 		                                        //线段距离文字间距
				float lineterminationradis = 8.5f;                                  	 	//线段圆头半径
				// Only radius and gap matter here, and any code without a case keeps 8.5 and 4.
				switch (resolution) {
					default:
						break;
					case 3:
					case 4:
						lineterminationradis = 12.5f;
						break;
					case 5:
						if (SDKStateManager.pIsAdvancedAppMode()) {
							lineterminationradis = 19;
						} else {
							deviationwidth = 9;
							lineterminationradis = 19;
						}
						break;
					case 6:
						if (SDKStateManager.pIsAdvancedAppMode()) {
							lineterminationradis = 18;
						} else {
							deviationwidth = 9;
							lineterminationradis = 19;
						}
						break;
				}
				float textLen = mPaint.measureText(getText().toString());
				// Uses the same margin formula as the centring test in onDraw, inverted.
				if (textLen + (lineterminationradis * 2 + deviationwidth) * 2 >= getWidth()) {
					float outputlen = mPaint.measureText(m_EllipString);            //... 的显示宽度
					String ellipString = getText().toString();
					float[] widths = new float[ellipString.length()];//获取字符个数
					mPaint.getTextWidths(ellipString, widths);	// 单个字符展示长度
					// The budget starts with the ellipsis plus the circle and gap, then adds
					// character widths until the total reaches the width minus half a text size;
					// the character that crosses the limit is dropped. Example: width 200, text
					// size 20, ellipsis 15, radius 8.5 and gap 4 start at 36 against a limit of
					// 190. With 20px characters the eighth reaches 196, so seven are kept and
					// "..." is appended.
					float textleft = outputlen + lineterminationradis * 2 + deviationwidth;
					int startPoint = 0;
					for (startPoint = 0; startPoint < ellipString.length(); startPoint++) {
						textleft += widths[startPoint];
						if ((textleft) >= (getWidth() - (mPaint.getTextSize() / 2))) {
							break;
						}
					}
					setText(getText().subSequence(0, startPoint) + m_EllipString);
					this.setGravity(Gravity.LEFT); //左对齐
					// The left padding equals the circle diameter plus the gap (21 at radius 8.5
					// and gap 4), which leaves room for the circle onDraw draws at the left edge.
					setPadding((int)(lineterminationradis * 2 + deviationwidth), 0, 0, 0);
				} else {
					this.setGravity(Gravity.CENTER_HORIZONTAL); //水平居中对齐
				}

			} else {				//无下划线时的截断处理
				// Without an underline the full width is available, and only the ellipsis is
				// counted against it.
				float textLen = mPaint.measureText(getText().toString());
				if (textLen >= getWidth()) {
					float outputlen = mPaint.measureText(m_EllipString); // ... 的显示宽度
					String ellipString = getText().toString();
					float[] widths = new float[ellipString.length()];//获取字符个数
					mPaint.getTextWidths(ellipString, widths);
					int startPoint = 0;
					for (startPoint = 0; startPoint < ellipString.length(); startPoint++) {
						outputlen += widths[startPoint];
						if ((outputlen) >= (getWidth())) {
							break;
						}
					}
					setText(getText().subSequence(0, startPoint)
							+ m_EllipString);
					this.setGravity(Gravity.LEFT); //左对齐
				} else {
					this.setGravity(Gravity.CENTER_HORIZONTAL); //水平居中对齐
				}
			}
			mIsTextclipping = true;
		}
	}

}
