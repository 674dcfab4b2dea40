/*
 * Shows one node. The entity check accepts any ready node. Each updateView fills the title, age,
 * teaser, thumbnail and download links, and adds the WebView body and the image tap action only
 * once the full record is loaded. View lookups are cached in a ViewHolder, which onViewBound
 * discards so that a newly bound layout gets fresh findViewById calls.
 */
package com.soldelin.sdm.node;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.Tracker;
import com.soldelin.sdm.view.EntityImageLoader;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.ViewHolder;

public class NodeFragment extends SDMEntityFragment {

    /**
     * Cached child views; null until the first updateView after a view is bound.
     */
    ViewHolder viewHolder;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        return createView(layoutInflater, container, R.layout.node, new SDMEntityCheck() {
            @Override
            public Boolean compute(SDMEntity entity) {
                return entity != null && entity.isReady();
            }
        });
    }

    @Override
    public boolean updateView(final View view, final SDMEntity entity) {
        // Status check
        if (!entity.isReady()) return false;
        final Node node = (Node) entity;

        // Getting views
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.views.put("nodeImage", view.findViewById(R.id.node_image));
            viewHolder.views.put("nodeVideoIndicator", view.findViewById(R.id.node_video_indicator));
            viewHolder.views.put("actionHelper", view.findViewById(R.id.action_helper));
            viewHolder.views.put("nodeCreatedAgo", view.findViewById(R.id.node_created_ago));
            viewHolder.views.put("nodeTitle", view.findViewById(R.id.node_title));
            viewHolder.views.put("nodeTeaser", view.findViewById(R.id.node_teaser));
            viewHolder.views.put("nodeTeaserDivider", view.findViewById(R.id.node_teaser_divider));
            viewHolder.views.put("downloadLinkList", view.findViewById(R.id.download_link_list));
            viewHolder.views.put("nodeContent", view.findViewById(R.id.node_content));
        }
        final ImageView image = (ImageView) viewHolder.views.get("nodeImage");
        final ImageView videoIndicator = (ImageView) viewHolder.views.get("nodeVideoIndicator");
        final TextView actionHelper = (TextView) viewHolder.views.get("actionHelper");
        final TextView createdAgo = (TextView) viewHolder.views.get("nodeCreatedAgo");
        final TextView title = (TextView) viewHolder.views.get("nodeTitle");
        final TextView teaser = (TextView) viewHolder.views.get("nodeTeaser");
        final ImageView teaserDivider = (ImageView) viewHolder.views.get("nodeTeaserDivider");
        final LinearLayout downloadLinkList = (LinearLayout) viewHolder.views.get("downloadLinkList");
        final WebView content = (WebView) viewHolder.views.get("nodeContent");

        // Set up media elements
        boolean isVideo = "video".equals(node.getType());
        // The indicator and the age are set on every pass, including the basic one, while the
        // action hint stays hidden until the full record arrives.
        videoIndicator.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        createdAgo.setText(node.getCreatedAgo(true, getContext()));
        actionHelper.setVisibility(View.GONE);

        // Only a full node has body HTML and a media link, so the WebView, the hint and the tap
        // action wait for that state. clearLoadingStatus runs only here, so a basic node keeps the
        // loading status.
        if (node.isFull()) {

            // Set html content
            content.loadDataWithBaseURL(JsonHelper.getBaseUrl(),
                    node.buildHtml(getContext()), "text/html", "UTF-8", null);
            content.setVisibility(View.VISIBLE);

            // Set image/video indicator
            actionHelper.setVisibility(View.VISIBLE);
            if (isVideo) {
                actionHelper.setText(getContext().getString(R.string.sdm_desc_click_to_play));
                image.setOnClickListener(v -> {
                    JsonHelper.openMedia(node.getMediaLink(), getContext());
                    Tracker.trackEvent("Media", "unSubscribed");
                });
            } else {
                videoIndicator.setVisibility(View.GONE);
                actionHelper.setText(getContext().getString(R.string.sdm_desc_click_to_enlarge));
                // For pictures, the first tap reloads the image with the flag false, unlike the
                // call below that passes true. It then hides the hint and removes its own
                // listener, so later taps do nothing.
                image.setOnClickListener(v -> {
                    EntityImageLoader.loadImage(node, image, false);
                    actionHelper.setVisibility(View.GONE);
                    image.setOnClickListener(null);
                    Tracker.trackEvent("Media", "pictureEnlarge");
                });
            }
            clearLoadingStatus();
        }

        // Set the thumbnail
        EntityImageLoader.loadImage(node, image, true);

        // Set title
        title.setText(node.getTitle());

        // Set teaser
        if (node.getTeaser().length() > 0) {
            teaser.setText(node.getTeaser());
            teaser.setVisibility(View.VISIBLE);
            teaserDivider.setVisibility(View.VISIBLE);
        } else {
            teaser.setVisibility(View.GONE);
            teaserDivider.setVisibility(View.GONE);
        }

        // Show download links
        downloadLinkList.setVisibility(View.VISIBLE);
        // Rows are added only while the container has no children, so repeated updates on the same
        // view do not duplicate them. A node with no links hides the container.
        if (node.getDownloadLinks().size() == 0) {
            downloadLinkList.setVisibility(View.GONE);
        } else if (downloadLinkList.getChildCount() == 0) {
            DownloadLinkAdapter adapter = new DownloadLinkAdapter(downloadLinkList, getContext());
            for (Link link : node.getDownloadLinks()) {
                downloadLinkList.addView(adapter.createLinkView(link));
            }
        }

        return true;
    }

    @Override
    public String getFragmentName() {
        Node node = (Node) getEntity();
        // Prefixes the base name with Video or News by node type; any other type, or a null
        // entity, adds nothing.
        return (node != null && "video".equals(node.getType()) ? "Video" :
                node != null && "news".equals(node.getType()) ? "News" : "")
                + super.getFragmentName();
    }

    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        // Clears the cached views so the next updateView looks them up in the newly bound layout.
        this.viewHolder = null;
    }
}
