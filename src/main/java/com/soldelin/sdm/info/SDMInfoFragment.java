/*
 * Shows the infos of an SDMInfoSource entity in a LinearLayout, building its InfoAdapter once per
 * bound view. The wrapper layout chosen by setCardBased is saved and restored with the instance
 * state. A dispatched entity is rewrapped, applied and shown once it is full and matches the
 * wrapped source's class and id.
 */
package com.soldelin.sdm.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.soldelin.sdm.R;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.SDMSubscribe;
import com.soldelin.sdm.util.view.FadeAnimator;
import com.soldelin.sdm.view.SDMEntityFragment;

/**
 * SDMInfoFragment displays a list of infos.
 */
public class SDMInfoFragment extends SDMEntityFragment
{
    private InfoAdapter infoAdapter = null;
    private int layoutId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        SDMEntityCheck viewUpdateCheck = new SDMEntityCheck()
        {
            @Override
            public Boolean compute(SDMEntity entity)
            {
                // Requires the checked entity to be ready and the fragment's current entity to be
                // full.
                return entity.isReady() && getEntity().isFull();
            }
        };
        return createView(inflater, container, layoutId, viewUpdateCheck);
    }

    @Override
    public boolean updateView(View view, SDMEntity entity)
    {
        // False means the view was left unchanged, for example while the entity is still loading.
        if (view == null || !entity.isReady() || !entity.isFull())
            return false;
        LinearLayout infoLayout = (LinearLayout) view.findViewById(R.id.info_layout);
        // The adapter is built only while none exists; onViewBound clears it so a newly bound view
        // gets its own, and later calls return true without rebuilding.
        if (infoAdapter == null)
        {
            infoAdapter = InfoAdapter.createOrUpdate((SDMInfoSource) entity, infoAdapter, infoLayout, getHostActivity());
            if (infoLayout.getVisibility() != View.VISIBLE)
            {
                infoLayout.setVisibility(View.VISIBLE);
                FadeAnimator animator = new FadeAnimator();
                animator.fade(infoLayout, true, 200);
            }
            clearLoadingStatus();
        }
        return true;
    }

    @Override
    @SDMSubscribe(type = SDMEntity.class)
    public void onEntityDispatched(SDMEntity entity)
    {
        SDMEntity source = ((SDMInfoSource) getEntity()).getInfoSource();
        // Ignores null and unfinished entities, and any entity of another class even if it shares
        // the source's id.
        if (entity == null || entity.getId() != source.getId()
                || !entity.isFull() || !source.getClass().equals(entity.getClass()))
            return;
        // The new wrapper marks itself ready and copies the entity's fullness, so updateView can
        // draw it.
        applyEntity(new SDMInfoSource(entity));
        updateUI();
    }

    /**
     * Selects the scrollable wrapper layout when requested, the plain one otherwise.
     */
    public void setCardBased(boolean cardBased)
    {
        if (cardBased)
            layoutId = R.layout.sdm_info_layout_wrapper_scrollable;
        else
            layoutId = R.layout.sdm_info_layout_wrapper;
    }

    @Override
    public void onViewBound(View view)
    {
        super.onViewBound(view);
        infoAdapter = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This restores the layout chosen by setCardBased, falling back to the plain
        // wrapper. Until setCardBased is called, layoutId is -1.
        if (savedInstanceState != null)
            layoutId = savedInstanceState.getInt("layoutId", R.layout.sdm_info_layout_wrapper);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // layoutId is always written, so the default in onCreate applies only when the key is
        // absent; an unset -1 is saved and restored as -1.
        outState.putInt("layoutId", layoutId);
    }
}
