/*
 * Compound view that inflates a title and subtitle pair and sizes their text from layout
 * attributes.
 */
package com.soldelin.sdm.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.soldelin.sdm.R;

public class SDMTextSubtitle extends LinearLayout {
	private SDMTextView	titleView, subtitleView;

	public SDMTextSubtitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(
				R.layout.sdm_text_subtitle, this);
		titleView = (SDMTextView) findViewById(R.id.text);
		subtitleView = (SDMTextView) findViewById(R.id.subtitle);
		applyStyle(context, attrs);
	}

	public void setText(String text) {
		titleView.setText(text);
	}

	public void setSubtitle(String text) {
		subtitleView.setText(text);
	}

	/**
	 * getDimension returns pixels, so both sizes are applied with COMPLEX_UNIT_PX; without that
	 * unit, setTextSize would treat the numbers as sp and scale them again. Missing attributes
	 * fall back to the medium and small dimensions. The TypedArray is recycled only after both
	 * values are read.
	 */
	private void applyStyle(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.SDMTextSubtitle);
		float mediumTextSize = getResources().getDimension(R.dimen.medium);
		float smallTextSize = getResources().getDimension(R.dimen.small);
		float titleSize = array.getDimension(R.styleable.SDMTextSubtitle_sdmSubtitleTitleSize, mediumTextSize);
		float subtitleSize = array.getDimension(R.styleable.SDMTextSubtitle_sdmSubtitleTextSize, smallTextSize);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize);
		array.recycle();
	}
}
