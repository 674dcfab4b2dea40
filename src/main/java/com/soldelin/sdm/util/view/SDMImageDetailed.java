/*
 * Compound view that inflates a layout with an upper text line and a row holding a plain image, a
 * rounded image and body text. Styled attributes set both text sizes, an optional right margin for
 * the body text, the image size and a flag choosing the rounded image. Only the chosen image view
 * is made visible, and getImageView hands that same view to callers so images are loaded into the
 * one shown.
 */
package com.soldelin.sdm.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.soldelin.sdm.R;

public class SDMImageDetailed extends RelativeLayout {

    // if circular image view needs to be used
    private boolean useCircular;
    private LinearLayout imageLayout;
    private ImageView simpleImage;
    private RoundedImageView circularImage;
    private SDMTextView textUp;
    private SDMTextView bodyText;

    public SDMImageDetailed(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.sdm_image_detailed, this);

        textUp = (SDMTextView) findViewById(R.id.text_up);
        imageLayout = (LinearLayout) findViewById(R.id.layout_image_text);
        simpleImage = (ImageView) imageLayout.findViewById(R.id.image_simple);
        circularImage = (RoundedImageView) imageLayout.findViewById(R.id.image_circular);
        bodyText = (SDMTextView) imageLayout.findViewById(R.id.text);

        applyAttributes(context, attributeSet);
    }

    /**
     * @return image view that is used
     */
    public ImageView getImageView(){
        // Follows useCircular, which is fixed once while the constructor applies attributes.
        return useCircular? circularImage: simpleImage;
    }

    public void setText(String text){
        bodyText.setText(text);
    }
    public void setTextUp(String text){
        textUp.setText(text);
    }

    private void applyAttributes(Context context, AttributeSet attributeSet){
        TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.SDMImageDetailed);

        float size = getResources().getDimension(R.dimen.small);
        // Attributes are read by position in the SDMImageDetailed styleable (1 body size, 6 upper
        // size, 7 image size, 5 margin, 3 circular flag), so reordering that styleable changes
        // what each read returns.
        float bodyTextSize = array.getDimension(1, size);
        float textUpSize = array.getDimension(6, size);
        // A missing size yields -1, which as a layout dimension equals MATCH_PARENT.
        int imageSize = (int) array.getDimension(7, -1);

        // margin for body text
        int margin = (int) array.getDimension(5, -1);

        // apply body text size and margin
        bodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
        // A margin of 0 or the -1 default leaves the body text's params unchanged; a positive
        // value becomes a right margin only.
        if(margin > 0){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bodyText.getLayoutParams();
            params.setMargins(0, 0, margin, 0);
        }

        // apply text up size
        textUp.setTextSize(TypedValue.COMPLEX_UNIT_PX, textUpSize);

        // apply image size
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
        // Both image views receive the same params object, so they get identical sizes.
        simpleImage.setLayoutParams(params);
        circularImage.setLayoutParams(params);

        // find which image view needs to be used
        useCircular = array.getBoolean(3, false);
        simpleImage.setVisibility(useCircular? GONE: VISIBLE);
        circularImage.setVisibility(useCircular? VISIBLE: GONE);

        array.recycle();
    }
}
