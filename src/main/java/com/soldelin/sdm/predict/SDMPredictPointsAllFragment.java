/*
 * Hosts a ViewPager of points pages with a page indicator, driven by a PointsPagerAdapter built
 * from this fragment. The readiness check accepts any entity. updateView creates and attaches the
 * adapter once per bound view, since onViewBound resets it to null. On detach the app's image
 * loader is configured again from the context.
 */
package com.soldelin.sdm.predict;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.view.SDMEntityFragment;

public class SDMPredictPointsAllFragment extends SDMEntityFragment {
    private PointsPagerAdapter pagerAdapter = null;
    private SDMCompetition competition = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.sdm_prediction_points_all, new SDMEntityCheck() {
            @Override
            public Boolean compute(SDMEntity entity) {
                return true;
            }
        });
    }

    @Override
    public boolean updateView(View v, SDMEntity entity) {
        // Runs once per bound view; the indicator is made visible before the pager and indicator
        // are attached together.
        if (v != null && pagerAdapter == null) {
            pagerAdapter = new PointsPagerAdapter(this);
            View indicator = v.findViewById(R.id.page_indicator);
            indicator.setVisibility(View.VISIBLE);
            pagerAdapter.attach((ViewPager) v.findViewById(R.id.points_pager), indicator);
        }

        return true;
    }

    public SDMCompetition getCompetition() {
        return competition;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        SDMApp.configImageLoader(getContext());
        Log.d(getClass().getSimpleName(), "ImageLoader reconfigured");
    }

    @Override
    public void onViewBound(View v) {
        super.onViewBound(v);
        pagerAdapter = null;
    }
}
