/*
 * Fragment that shows competitions grouped in an ExpandableListView. The view is created with a
 * check that the entity is non-null and full. updateView builds the adapter once from the
 * fragment's SDMCompetitions, routes group clicks to it, clears the loading status and fades the
 * list card in. Later updates while an adapter exists change nothing. The adapter is refreshed
 * each time the fragment becomes visible to the user and is dropped when a new view is bound.
 */
package com.soldelin.sdm.competition;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.competition.model.SDMCompetitions;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.SerializableSparseArray;
import com.soldelin.sdm.util.view.FadeAnimator;
import com.soldelin.sdm.view.SDMEntityFragment;

public class SDMCompetitionsFragment extends SDMEntityFragment {

    private static final long serialVersionUID = 1044988441162835436L;
    private SDMCompetitionsAdapter standingsAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return createView(inflater, container, R.layout.sdm_competitions,
                new SDMEntityCheck() {
                    @Override
                    public Boolean compute(SDMEntity entity) {
                        return (entity != null) && (entity.isFull());
                    }
                });
    }

    @Override
    public boolean updateView(View view, SDMEntity entity) {
        if ((view == null) || (!entity.isFull()))
            return false;

        if (standingsAdapter == null) {
            // Reads getEntity() rather than the entity argument, so the list is built from the
            // fragment's own entity.
            SDMCompetitions competitions = (SDMCompetitions) getEntity();
            SerializableSparseArray<SDMEntity> comps = competitions
                    .getCompetitions();

            Log.d(getClass().getSimpleName(), "Competitions: " + comps.size());
            ExpandableListView expandableListView = (ExpandableListView) view
                    .findViewById(R.id.comp_list);
            standingsAdapter = new SDMCompetitionsAdapter(getActivity(), comps,
                    expandableListView);
            // Groups start collapsed.
            standingsAdapter.setAutoExpand(false);
            // A null divider removes the lines between rows.
            expandableListView.setDivider(null);
            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                    // The adapter's return value decides whether the list's default handling still
                    // runs: true consumes the click and skips the built-in expand or collapse.
                    return standingsAdapter.onGroupClick(expandableListView, view, groupPosition, id);
                }
            });

            clearLoadingStatus();
            View listView = view.findViewById(R.id.comp_list_card);
            listView.setVisibility(View.VISIBLE);
            new FadeAnimator().fade(listView, true, 200);
        }
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the first successful updateView the adapter is null, so becoming visible does
        // nothing.
        if (isVisibleToUser && (standingsAdapter != null)) {
            standingsAdapter.refresh();
        }
    }

    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        // The old adapter was tied to the previous view's list, so the next full update rebuilds
        // it.
        standingsAdapter = null;
    }
}
