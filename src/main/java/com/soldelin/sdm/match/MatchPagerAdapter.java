package com.soldelin.sdm.match;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.match.model.SDMMatchEventStats;
import com.soldelin.sdm.match.model.SDMMatchSquads;
import com.soldelin.sdm.match.model.SDMMatches;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.predict.SDMPredictMatchFragment;
import com.soldelin.sdm.predict.model.SDMPredictMatch;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Tabs of the match page. A tab number is the one of a notification key ("match#id#tab"): 0 the
 * prediction, 1 the info and head-to-head, 2 the events and stats, 3 the squads; -1 asks for the
 * default, the info. The prediction tab exists only with prediction info, the squads tab only
 * with squads.
 */
public class MatchPagerAdapter extends SDMEntityPagerAdapter implements Serializable {

    private static final int PREDICT_TAB = 0;
    private static final int INFO_TAB = 1;
    private static final int EVENTS_TAB = 2;
    private static final int SQUADS_TAB = 3;

    /**
     * How many earlier meetings of the two teams the info tab asks for.
     */
    private static final int HEAD_TO_HEAD_COUNT = 10;

    private final SDMMatch match;
    private final int desiredTab;
    /**
     * Tab numbers in page order.
     */
    private final List<Integer> tabs = new ArrayList<>();

    public MatchPagerAdapter(SDMMatchFragment fragment, int desiredTab) {
        super(fragment);
        this.match = (SDMMatch) fragment.getEntity();
        this.desiredTab = desiredTab;
        if (match.hasPredictionInfo())
            tabs.add(PREDICT_TAB);
        tabs.add(INFO_TAB);
        tabs.add(EVENTS_TAB);
        if (match.hasSquads())
            tabs.add(SQUADS_TAB);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        SDMEntityFragment tab;
        SDMEntity entity;
        switch (tabs.get(position)) {
        case PREDICT_TAB:
            tab = new SDMPredictMatchFragment();
            entity = new SDMPredictMatch(match.getId());
            break;
        case INFO_TAB:
            tab = new SDMMatchInfoFragment();
            entity = new SDMMatches(match, HEAD_TO_HEAD_COUNT).setFull(true);
            break;
        case EVENTS_TAB:
            tab = new SDMMatchEventStatsFragment();
            entity = new SDMMatchEventStats(match);
            break;
        default:
            tab = new SDMMatchSquadsFragment();
            entity = new SDMMatchSquads(match);
            break;
        }
        tab.setLoadAdvertise(SDMApp.isAdvertiseByDefault());
        // Not loaded on create: the pages with a loader are loaded once when shown (attach), and
        // the events and squads pages show the match as it is.
        tab.setEntity(entity, false, false);
        return tab;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Context context = getFragment().getActivity();
        int title;
        switch (tabs.get(position)) {
        case PREDICT_TAB:
            title = R.string.sdm_tab_prediction;
            break;
        case INFO_TAB:
            title = R.string.sdm_tab_info;
            break;
        case EVENTS_TAB:
            title = R.string.sdm_tab_events;
            break;
        default:
            title = R.string.sdm_tab_squads;
            break;
        }
        return HeaderLayoutHelper.buildTitle(context.getString(title), 2, context);
    }

    /**
     * The page of the desired tab when the match has it, else the info page.
     */
    @Override
    protected int getDefaultPage() {
        return tabs.contains(desiredTab) ? tabs.indexOf(desiredTab) : tabs.indexOf(INFO_TAB);
    }
}
