/*
 * Text view that applies a font chosen by a layout attribute, using type 2 when the attribute is
 * unset, and drops the font's extra top and bottom padding.
 */
package com.soldelin.sdm.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.soldelin.sdm.R;

public class SDMTextView extends TextView {
	public SDMTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
		HeaderLayoutHelper.applyFont(this, array.getInteger(R.styleable.CustomFont_sdmFontType, 2), context);
		setIncludeFontPadding(false);
		array.recycle();
	}
}
