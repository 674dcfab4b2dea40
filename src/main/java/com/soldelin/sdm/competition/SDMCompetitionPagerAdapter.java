/*
 * The constructor works out from the competition's flags which page kinds exist and records them
 * in order in the pages array. getItem and getPageTitle then translate a pager position through
 * that array into a page kind. Each getItem call builds a new fragment around a new model for the
 * competition, with ads set from the app default.
 */
package com.soldelin.sdm.competition;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.competition.model.SDMCompetitionTops;
import com.soldelin.sdm.competition.model.SDMStanding;
import com.soldelin.sdm.match.SDMTimeMatchesFragment;
import com.soldelin.sdm.match.model.SDMMatches;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import java.io.Serializable;

/**
 * The pages of a full competition: its matches (grouped by round), its standing when it has one,
 * and its top players when it has any stats.
 */
public class SDMCompetitionPagerAdapter extends SDMEntityPagerAdapter
        implements Serializable {

    private static final int MATCHES = 0;
    private static final int STANDING = 1;
    private static final int TOPS = 2;
    /**
     * How many of the competition's matches the matches page asks for.
     */
    private static final int MATCH_COUNT = 30;

    private final SDMCompetition competition;
    /**
     * Maps each pager position to one of MATCHES, STANDING or TOPS, and the matches page is always
     * at position 0.
     */
    private final int[] pages;

    public SDMCompetitionPagerAdapter(SDMCompetitionFragment fragment) {
        super(fragment);
        competition = (SDMCompetition) fragment.getEntity();
        // For example, a competition with standings but no stats gives count 2 and pages [MATCHES,
        // STANDING]. One with stats only gives [MATCHES, TOPS].
        int count = 1 + (competition.hasStandings() ? 1 : 0) + (competition.hasAnyStats() ? 1 : 0);
        pages = new int[count];
        int i = 0;
        pages[i++] = MATCHES;
        if (competition.hasStandings()) pages[i++] = STANDING;
        // TOPS can only fill the last slot, so the index does not need to move on.
        if (competition.hasAnyStats()) pages[i] = TOPS;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Fragment getItem(int position) {
        SDMEntityFragment fragment;
        switch (pages[position]) {
            case MATCHES:
                fragment = new SDMTimeMatchesFragment();
                // The matches page is given a new SDMMatches model for this competition, limited
                // to MATCH_COUNT matches and marked full.
                fragment.setEntity(new SDMMatches(competition, MATCH_COUNT).setFull(true), false, false);
                break;
            case STANDING:
                fragment = new SDMStandingFragment();
                fragment.setEntity(new SDMStanding(true, competition.getSid()), false, false);
                break;
            // Only TOPS reaches this branch, because pages holds nothing but the three constants.
            default:
                SDMCompetitionTopsFragment topsFragment = new SDMCompetitionTopsFragment();
                // The tops fragment also needs the competition's category in addition to the
                // model, so the setter is called on the concrete type before it is widened to
                // SDMEntityFragment.
                topsFragment.setCompetitionCategory(competition.getCategory());
                topsFragment.setEntity(new SDMCompetitionTops(competition.getSid()), false, false);
                fragment = topsFragment;
                break;
        }
        fragment.setLoadAdvertise(SDMApp.isAdvertiseByDefault());
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Context context = getFragment().getActivity();
        // Uses the same page-kind mapping as getItem, so a tab's title always matches its
        // fragment.
        int title = pages[position] == MATCHES ? R.string.sdm_tab_matches
                : pages[position] == STANDING ? R.string.sdm_tab_standing : R.string.sdm_tab_tops;
        return HeaderLayoutHelper.buildTitle(context.getResources().getString(title), 2, context);
    }
}
