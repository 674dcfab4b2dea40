package com.soldelin.sdm.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.soldelin.sdm.R;
import com.soldelin.sdm.util.view.SDMImageDetailed;
import com.soldelin.sdm.view.EntityImageLoader;

/**
 * Fills a layout with one row per SDMInfo of an entity: its label above an image and its value.
 */
public class InfoAdapter {

    /**
     * Reuses existing (or makes an adapter) for src and rebuilds layout from src's infos.
     */
    public static InfoAdapter createOrUpdate(SDMInfoSource src, InfoAdapter existing,
                                             LinearLayout layout, Context context) {
        InfoAdapter adapter = existing != null ? existing : new InfoAdapter();
        layout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (SDMInfo info : src.getInfoSource().getInfos(context)) {
            SDMImageDetailed row = (SDMImageDetailed) inflater.inflate(R.layout.sdm_info_row, layout, false);
            row.setTextUp(info.category);
            // The "nothing to show" row has no label.
            row.findViewById(R.id.text_up).setVisibility(info.category.length() > 0 ? View.VISIBLE : View.GONE);
            row.setText(info.description);
            ImageView image = row.getImageView();
            if (info.imageId != 0) {
                image.setImageResource(info.imageId);
            } else if (info.hasImageAddress()) {
                EntityImageLoader.loadImage(info, image, true);
            } else {
                image.setVisibility(View.GONE);
            }
            if (info.onClickListener != null) {
                row.setOnClickListener(info.onClickListener);
            }
            layout.addView(row);
        }
        return adapter;
    }
}
