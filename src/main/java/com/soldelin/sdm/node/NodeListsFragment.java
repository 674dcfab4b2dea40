/*
 * Hosts a ViewPager of node lists for one node type, with a page indicator bar. The entity check
 * always passes, so updateView binds a NodeListsPagerAdapter once per bound view and clears the
 * loading state. onViewBound drops the adapter so the next view gets a new one. The node type
 * comes from setNodeType and is kept in the saved instance state.
 */
package com.soldelin.sdm.node;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelin.sdm.R;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.view.SDMEntityFragment;

public class NodeListsFragment extends SDMEntityFragment {

    private static final long serialVersionUID = 2944988443362745436L;

    private String nodeType;
    private NodeListsPagerAdapter pagerAdapter = null;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        return createView(layoutInflater, container, R.layout.node_lists, new SDMEntityCheck() {
            @Override
            public Boolean compute(SDMEntity entity) {
                // Accepts any entity, including null, so the pager is built without waiting for
                // entity data.
                return true;
            }
        });
    }

    @Override
    public boolean updateView(View view, SDMEntity entity) {
        if (view == null) return false;

        // Create the pager adapter and bind it to the views
        if (pagerAdapter == null) {
            pagerAdapter = new NodeListsPagerAdapter(this, getNodeType());
            ViewPager pager = (ViewPager) view.findViewById(R.id.node_lists_pager);
            View bar = view.findViewById(R.id.page_indicator);
            bar.setVisibility(View.VISIBLE);
            pagerAdapter.bindPager(pager, bar);
            clearLoadingStatus();
        }

        return true;
    }

    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        pagerAdapter = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the saved type, falling back to "news" if the key is absent; with no saved
        // state the type stays as set through setNodeType.
        if (savedInstanceState != null)
            nodeType = savedInstanceState.getString("nodeType", "news");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("nodeType", nodeType);
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }
}
