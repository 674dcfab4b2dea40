/*
 * Linear layout that lets a WaveHelper draw over it and receive its click and long-click
 * listeners. No helper is created in the layout editor's preview, so every use of it checks for
 * null.
 */
package com.soldelin.sdm.util.view.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class WaveLinearLayout extends LinearLayout {

	private WaveHelper	waveHelper;

	public WaveLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode())
			waveHelper = new WaveHelper(context,this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (waveHelper != null)
			waveHelper.draw(canvas);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// Each listener goes to both the view and the helper.
		super.setOnClickListener(l);
		if (waveHelper != null)
			waveHelper.setClickListener(l);
	}

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        super.setOnLongClickListener(l);
        if (waveHelper != null)
            waveHelper.setLongClickListener(l);
    }
}
