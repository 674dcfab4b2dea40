/*
 * Shows a NodeList in a RecyclerView and loads older pages as the user scrolls near the end. The
 * first updateView builds the adapter over the fragment's own NodeList. Each later page is loaded
 * as a copy whose createdUntil is the oldest loaded time. applyEntity merges that page's nodes
 * into the shown list before handing it to the base class, and the next updateView then calls
 * notifyDataSetChanged. An error with the end-of-list code marks the list full, which stops
 * further paging.
 */
package com.soldelin.sdm.node;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.Tracker;
import com.soldelin.sdm.util.view.FadeAnimator;
import com.soldelin.sdm.view.SDMEntityFragment;

public class NodeListFragment extends SDMEntityFragment {

    /**
     * Bundle key under which largePreview is saved and restored across recreation.
     */
    public static String largePreviewKey = "largePreview";

    private boolean largePreview = true;
    private NodeListAdapter nodeListAdapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Restored only when saved state exists; otherwise the field keeps true or the value given
        // to setLargePreview.
        if (bundle != null) largePreview = bundle.getBoolean(largePreviewKey);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        return createView(layoutInflater, container, R.layout.node_list, new SDMEntityCheck() {
            @Override
            public Boolean compute(SDMEntity entity) {
                return entity != null && entity.isReady();
            }
        });
    }

    @Override
    public boolean updateView(final View view, final SDMEntity entity) {
        if (view == null || !entity.isReady()) return false;

        // Later calls only refresh the rows, because the adapter holds the same NodeList instance
        // that applyEntity grows.
        if (nodeListAdapter != null) {
            nodeListAdapter.notifyDataSetChanged();
        } else {
            // Bind the data with view and finish loading
            final NodeList nodeList = (NodeList) entity;
            nodeListAdapter = new NodeListAdapter(nodeList, largePreview, getContext());
            final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.node_list);
            recyclerView.setAdapter(nodeListAdapter);
            recyclerView.setHasFixedSize(true);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            clearLoadingStatus();
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Upward scrolls, with a negative dy, never trigger a load.
                    if (dy >= 0) {
                        int totalItems = layoutManager.getItemCount();
                        int visibleItems = layoutManager.getChildCount();
                        int pastItems = layoutManager.findFirstVisibleItemPosition();
                        // Counts the rows below the visible ones; for example, 20 items with 5
                        // visible and the first visible at 14 leave 1, which is not above 2, so a
                        // load starts.
                        int remainingItems = totalItems - visibleItems - pastItems;
                        // True once the oldest loaded time has reached lowerBound, which ends
                        // paging.
                        boolean bottom = nodeList.getCreatedFrom() <= nodeList.getLowerBound();
                        // end of data or loading?
                        if (remainingItems > 2 || isMiddleOfLoading() || nodeList.isFull() || bottom)
                            return;

                        // Start loading more items
                        FadeAnimator.show(getView(), R.id.loading_bar);
                        // The copy has the same filters but no nodes, and its upper limit becomes
                        // the oldest loaded time, so the request covers items up to that point.
                        NodeList newRequest = (NodeList) nodeList.copy();
                        newRequest.setCreatedUntil(nodeList.getCreatedFrom());
                        loadEntity(newRequest);
                        Tracker.trackEvent("NodeList", "scroll");
                    }
                }
            });
        }

        return true;
    }

    public void setLargePreview(boolean largePreview) {
        this.largePreview = largePreview;
    }

    @Override
    synchronized public void applyEntity(SDMEntity entity) {
        NodeList nodeList = (NodeList) entity;
        NodeList thisList = (NodeList) getEntity();
        // Merges a loaded page into the fragment's existing list instead of replacing it, then
        // passes that list on; a null entity just re-applies the current list.
        if (nodeList != null) thisList.addNodes(nodeList.getNodes());
        super.applyEntity(thisList);
        FadeAnimator.hide(getView(), R.id.loading_bar);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(largePreviewKey, largePreview);
    }

    @Override
    public void onErrorShown(int code, TextView message) {
        FadeAnimator.hide(getView(), R.id.loading_bar);
        // Sets ready again after a failed load. The end code also sets full, which the scroll
        // listener checks before it loads more.
        getEntity().setReady(true);
        if (code == 123455) {
            Log.d(getClass().getSimpleName(), "End of NodeList");
            getEntity().setFull(true);
            JsonHelper.showToast(R.string.sdm_list_ended, getContext());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any load in progress when the fragment stops.
        cancelLoading(false);
    }

    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        // Dropping the adapter makes the next updateView redo the RecyclerView setup on the new
        // view.
        nodeListAdapter = null;
    }


}
