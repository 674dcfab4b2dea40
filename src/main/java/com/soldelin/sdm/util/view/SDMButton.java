/*
 * Button whose font comes from the CustomFont styleable's sdmFontType attribute, read once at
 * construction; both constructors route through applyCustomFont, and font type 2 is used when the
 * attribute is absent.
 */
package com.soldelin.sdm.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.soldelin.sdm.R;

/**
 * Button with a custom font
 */
public class SDMButton extends AppCompatButton{

    public SDMButton(Context context, AttributeSet attrs){
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public SDMButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs){
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        HeaderLayoutHelper.applyFont(this, array.getInteger(R.styleable.CustomFont_sdmFontType, 2), context);
        // Recycled only after applyFont returns, since the integer is read from the array inside
        // that call.
        array.recycle();
    }
}
