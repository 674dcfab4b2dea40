/*
 * Turns one Link into a row that shows its title, or its URL when it has none, and a short file
 * size when one is known. A tap hands the URL to JsonHelper.openMedia. createLinkView returns the
 * row without adding it to the parent.
 */
package com.soldelin.sdm.node;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.util.JsonHelper;

/**
 * Builds the rows of a node's download links; a row opens its link.
 */
public class DownloadLinkAdapter {

    private final LinearLayout parent;
    private final Context context;

    public DownloadLinkAdapter(LinearLayout parent, Context context) {
        this.parent = parent;
        this.context = context;
    }

    public View createLinkView(final Link link) {
        // Passing parent with attachToRoot false gives the row the parent's layout params without
        // attaching it, so the caller must add the returned view itself.
        View row = LayoutInflater.from(context).inflate(R.layout.node_download_link, parent, false);
        TextView title = (TextView) row.findViewById(R.id.link_title);
        TextView size = (TextView) row.findViewById(R.id.link_size);
        title.setText(link.hasTitle() ? link.getTitle() : link.getUrl());
        // A size of 0 or less counts as unknown, and the size view is removed from the layout
        // (GONE) instead of showing an empty value.
        if (link.getFileSize() > 0) {
            size.setText(Formatter.formatShortFileSize(context, link.getFileSize()));
            size.setVisibility(View.VISIBLE);
        } else {
            size.setVisibility(View.GONE);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures the final link, so a tap opens the URL even when the row
                // shows the title.
                JsonHelper.openMedia(link.getUrl(), context);
            }
        });
        return row;
    }
}
