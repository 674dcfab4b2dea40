/*
 * Supplies sixteen node-list tabs for a ViewPager, and every tab filters on the single node type
 * given at construction. Both getItem and getPageTitle reverse the pager position (reversed = 15 -
 * position), so pager position 15 is the latest list, 14 is the hot list, and lower positions
 * carry league tags from getLeagueId. Three mappings are keyed on the same reversed index and must
 * stay aligned: the tag in getLeagueId, the title in getPageTitle and the range set by getCount.
 * bindPager hands the superclass a callback that makes fragments which have not loaded yet load
 * their entity, passing the last pager index getCount() - 1.
 */
package com.soldelin.sdm.node;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.View;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.util.SDMFunction;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Extends SDMEntityPagerAdapter, whose host fragment supplies the context for page titles.
 */
public class NodeListsPagerAdapter extends SDMEntityPagerAdapter implements Serializable {
    /**
     * Node type copied into every tab's type filter; it is set only in the constructor.
     */
    private String nodeType;
    public NodeListsPagerAdapter(Fragment fragment, String type) {
        super(fragment);
        nodeType=type;
    }

    /**
     * The reversal in getItem and getPageTitle and the switches keyed on the reversed index all
     * assume exactly 16 tabs, indices 0 to 15.
     */
    @Override public int getCount() {
        return 16;
    }

    @Override public Fragment getItem(int position) {
        // Reverse the index: pager position 15 becomes 0 (latest), 14 becomes 1 (hot), and 0
        // becomes 15.
        position=getCount() - position - 1;
        NodeListFragment tab = new NodeListFragment();
        tab.setLoadAdvertise(SDMApp.isAdvertiseByDefault());
        NodeList nodeList = new NodeList();
        // A single-element type list holding only this adapter's node type.
        ArrayList<String> types = new ArrayList<>(1);
        types.add(nodeType);
        nodeList.setTypes(types);
        // Reversed index 0 leaves the list untagged and not hot, and 1 only marks it hot; neither
        // gets a league tag.
        if (position == 0 || position == 1) {
            if (position == 1)
                nodeList.setHot(true);
        }
        else {
            // Indices 2 to 15 filter by one tag; for example, pager position 11 reverses to 4,
            // which getLeagueId maps to 1310.
            ArrayList<Integer> tags=new ArrayList<>(1);
            tags.add(getLeagueId(position));
            nodeList.setTags(tags);
        }
        nodeList.setImageStyle("thumbnail");
        tab.setLargePreview(false);
        // the last pager position (reversed index 0) is the one shown first
        tab.setEntity(nodeList, position == 0, false);
        return tab;
    }

    @Override public CharSequence getPageTitle(int position) {
        // Same reversal as getItem, so a tab's title and its contents come from the same index;
        // for example, pager position 15 gets the latest title.
        position = getCount() - position - 1;

        // The host fragment must be attached: otherwise getActivity() returns null and the
        // resource lookup below throws.
        Context context = getFragment().getActivity();
        SpannableString title;
        switch (position) {
            case 0:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_latest), 2, context);
                break;
            case 1:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_hotest), 2, context);
                break;
            case 2:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_gishe), 2, context);
                break;
            case 3:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_world_cup), 2, context);
                break;
            case 4:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_transfers), 2, context);
                break;
            case 5:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_iran), 2, context);
                break;
            case 6:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_foreign), 2, context);
                break;
            case 7:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_persian_gulf), 2, context);
                break;
            case 8:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_laliga), 2, context);
                break;
            case 9:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_premier_leage), 2, context);

                break;
            case 10:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_serie_a), 2, context);
                break;
            case 11:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_bondesliga), 2, context);
                break;
            case 12:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_loshampione), 2, context);
                break;
            case 13:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_europe_championship), 2, context);
                break;
            case 14:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_asia_championship), 2, context);
                break;
            case 15:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.node_tab_europe_league), 2, context);
                break;
            // Not reached while getCount() is 16 and positions stay within 0 to 15; any reversed
            // index outside that range gets the next-week title.
            default:
                title = HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.sdm_next_week), 2, context);
                break;
        }
        return title;
    }

    /**
     * Maps a reversed index from 2 to 15 to the tag id used as the list filter. The cases are not
     * in numeric order, so check each one when changing a tab. Any other index yields -1, which
     * getItem never asks for, because indices 0 and 1 take the untagged branch.
     */
    private int getLeagueId(int position) {
        int i;
        switch (position) {
            case 4:
                i = 1310;
                break;
            case 5:
                i = 996;
                break;
            case 6:
                i = 995;
                break;
            case 7:
                i = 1028;
                break;
            case 8: // spain
                i = 1003;
                break;
            case 9:
                i = 1007;
                break;
            case 10:
                i = 1005;
                break;
            case 11:
                i = 1009;
                break;
            case 12:
                i = 1011;
                break;
            case 3:
                i = 1151;
                break;
            case 2:
                i = 11642;
                break;
            case 13:
                i = 1038;
                break;
            case 14:
                i = 1037;
                break;
            case 15:
                i = 1039;
                break;
            default:
                i = -1;
        }
        return i;
    }

    /**
     * Runs the callback over the pager's tab fragments through the superclass and passes the last
     * pager index, which after reversal is the latest tab.
     */
    public void bindPager(final ViewPager pager, final View parent) {
        super.applyToFragments(new SDMFunction<SDMEntityFragment, Void>() {
            @Override public Void compute(SDMEntityFragment tabFragment) {
                // Skips null fragments and fragments that have already loaded, so rebinding does
                // not fetch again; each remaining fragment loads the entity set in getItem.
                if (tabFragment != null && !tabFragment.isLoadingExperienced())
                    tabFragment.loadEntity(tabFragment.getEntity());

                // The Void result is not used, so null is returned.
                return null;
            }
        }, pager, parent, getCount() - 1);
    }
}
