/*
 * Binds each node of a NodeList to a RecyclerView row, using the large or the normal layout for
 * the whole adapter according to largePreview. Positions index straight into nodeList.getNodes(),
 * and getItemCount reads that same list's size, so both stay in step once notifyDataSetChanged
 * follows a change. Each bind sets the title, the age text, the video and premium markers and the
 * image, and replaces the click listener with one that opens that node.
 */
package com.soldelin.sdm.node;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.view.EntityImageLoader;

/**
 * Rows of a node list: picture, title and how long ago it was created. A row opens its node.
 * It reads the list's own nodes, so nodes appended to the list show after notifyDataSetChanged.
 */
public class NodeListAdapter extends RecyclerView.Adapter<NodeListAdapter.NodeHolder> {

    private final NodeList nodeList;
    private final boolean largePreview;
    private final Context context;

    public NodeListAdapter(NodeList nodeList, boolean largePreview, Context context) {
        this.nodeList = nodeList;
        this.largePreview = largePreview;
        this.context = context;
    }

    @Override
    public NodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One flag chooses the layout for every row, so viewType plays no part.
        int layout = largePreview ? R.layout.node_row_large : R.layout.node_row;
        return new NodeHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(NodeHolder holder, int position) {
        // Each element of getNodes() is cast to Node, and an element of another type throws
        // ClassCastException here.
        final Node node = (Node) nodeList.getNodes().get(position);
        holder.title.setText(node.getTitle());
        holder.createdAgo.setText(node.getCreatedAgo(true, context));
        // Only the exact type string "video" shows the indicator. A null type hides it, because
        // equals is called on the literal.
        holder.videoIndicator.setVisibility("video".equals(node.getType()) ? View.VISIBLE : View.GONE);
        holder.premium.setVisibility(node.isPremium() ? View.VISIBLE : View.GONE);
        EntityImageLoader.loadImage(node, holder.image, true);
        // A recycled holder gets a new listener on every bind, so a tap opens the node it shows
        // now, not one bound earlier.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new NodeFragment is created for each tap.
                new NodeFragment().openEntity(node);
            }
        });
    }

    @Override
    public int getItemCount() {
        return nodeList.getNodes().size();
    }

    /**
     * Looks up the row's views once per holder, so binding does not search the view tree again.
     */
    static class NodeHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView videoIndicator;
        final TextView title;
        final TextView createdAgo;
        final View premium;

        NodeHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.node_image);
            videoIndicator = (ImageView) view.findViewById(R.id.node_video_indicator);
            title = (TextView) view.findViewById(R.id.node_title);
            createdAgo = (TextView) view.findViewById(R.id.node_created_ago);
            premium = view.findViewById(R.id.node_premium);
        }
    }
}
