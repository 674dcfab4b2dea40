/*
 * RelativeLayout that inflates the advertise layout into itself and shows an SDMAdvertise in its
 * ImageView. For view type 1, setAdvertise loads the image, wires the click listener and sets the
 * height to 42dp. For type 2 it hides the image and sets the height to 50dp, and a null advertise
 * only hides the image.
 */
package com.soldelin.sdm.advertise;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.soldelin.sdm.R;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.EntityImageLoader;

public class SDMAdvertiseWidget extends RelativeLayout {

    private ImageView imageView;
    private SDMAdvertise advertise;

    public SDMAdvertiseWidget(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.sdm_advertise, this);

        this.imageView = (ImageView) findViewById(R.id.soldelin_ad);
    }

    public ImageView getTarafariImageView() {
        return imageView;
    }

    public void setAdvertise(SDMAdvertise advertise) {
        this.advertise = advertise;
        if (advertise != null) {
            int viewType = advertise.getViewType();
            if (viewType == 2) {
                imageView.setVisibility(View.GONE);
                // This and the 42dp branch write into getLayoutParams(), so the widget must
                // already have layout params (for example from its parent layout) when
                // setAdvertise runs.
                getLayoutParams().height = HeaderLayoutHelper.dpToPx(50, getContext());

            } else if (viewType == 1) {
                imageView.setVisibility(View.VISIBLE);
                EntityImageLoader.loadImage(advertise, imageView, false);
                imageView.setOnClickListener(advertise.createClickListener(getContext()));
                getLayoutParams().height = HeaderLayoutHelper.dpToPx(42, getContext());
            }
        } else {
            // A null advertise leaves the height as it was; only the image disappears.
            imageView.setVisibility(View.GONE);
        }
    }

}
