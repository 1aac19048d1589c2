package jp.selvedex.mbg.appradio.AppRadioLauncher.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for long texts such as addresses: text cut off by setMaxLines ends with "..." on its
 * last shown line.
 */
public class EllipsizingTextView extends TextView {

	public EllipsizingTextView(Context context) {
		this(context, null);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
