/*
 * Supplies the three fixed pages of the rankings pager. Position 0 is the half-year ranking and
 * position 1 the year ranking, each an SDMPredictPointsFragment given a new SDMPredictPoints with
 * -1 and asked to load. Position 2 is the rules page, built on an empty SDMEntity that does not
 * load. getPageTitle maps positions 0 and 1 the same way and gives the rules title to any other
 * position.
 */
package com.soldelin.sdm.predict;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.predict.model.SDMPredictPoints;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import java.io.Serializable;

/**
 * The pages of the rankings screen: the ranking of this half year, that of this year, and the
 * rules. Each ranking loads when its page is created.
 */
public class PointsPagerAdapter extends SDMEntityPagerAdapter implements Serializable {

    public PointsPagerAdapter(SDMPredictPointsAllFragment fragment) {
        super(fragment);
    }

    @Override
    public int getCount() {
        // Must match getItem, which builds the rules page only at position 2 and a year ranking at
        // any other position besides 0.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        // The context is read on each call from the owning fragment's current activity.
        Context context = getFragment().getActivity();
        if (position == 2) {
            SDMPredictDescribe describe = new SDMPredictDescribe();
            // The rules page is built on an empty SDMEntity with both flags false, so unlike the
            // rankings it does not load.
            describe.setEntity(new SDMEntity(), false, false);
            return describe;
        }
        SDMPredictPointsFragment fragment = new SDMPredictPointsFragment();
        // Advertising follows the app-wide default, not a choice made per page.
        fragment.setLoadAdvertise(SDMApp.isAdvertiseByDefault());
        if (position == 0) {
            fragment.setEntity(new SDMPredictPoints(SDMPredictPoints.HALF_YEAR_TYPE, -1), true, false);
            fragment.setFragmentTitle(context.getString(R.string.sdm_prediction_ranking_half_year));
        } else {
            fragment.setEntity(new SDMPredictPoints(SDMPredictPoints.YEAR_TYPE, -1), true, false);
            fragment.setFragmentTitle(context.getString(R.string.sdm_prediction_ranking_year));
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Context context = getFragment().getActivity();
        int title = position == 0 ? R.string.sdm_prediction_tab_half_year
                : position == 1 ? R.string.sdm_prediction_tab_year : R.string.sdm_prediction_tab_rules;
        return HeaderLayoutHelper.buildTitle(context.getString(title), 2, context);
    }
}
