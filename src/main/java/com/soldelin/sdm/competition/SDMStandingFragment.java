/*
 * Fragment that shows a standing table in a RecyclerView and marks a set of team ids as selected.
 * Teams are added with selectTeam, and the set is saved and restored as a serializable HashSet.
 * The set is handed to the adapter when the adapter is built. updateView needs a view and an
 * entity that is both ready and full. The first call builds the adapter, and later calls pass it
 * the new standing with animation turned off.
 */
package com.soldelin.sdm.competition;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelin.sdm.R;
import com.soldelin.sdm.competition.model.SDMStanding;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.view.SDMEntityFragment;

import java.util.HashSet;

public class SDMStandingFragment extends SDMEntityFragment {

    private SDMStandingAdapter standingAdapter;
    /**
     * Team ids to mark; adding an id that is already present changes nothing.
     */
    private HashSet<Integer> selectedTeams = new HashSet<Integer>();
    private FragmentActivity activity = null;

    public void selectTeam(int teamId) {
        selectedTeams.add(teamId);
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring replaces the whole set, so teams added through selectTeam before onCreate
            // are discarded when saved state exists.
            selectedTeams = (HashSet<Integer>) savedInstanceState.getSerializable("SelectedTeams");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return createView(inflater, container, R.layout.sdm_competition_standing, new SDMEntityCheck() {
            @Override
            public Boolean compute(SDMEntity entity) {
                return (entity.isReady()) && (entity.isFull());
            }
        });
    }

    @Override
    public boolean updateView(View view, SDMEntity entity) {
        if ((view == null) || (!entity.isReady()) || (!entity.isFull()))
            return false;

        SDMStanding standing = (SDMStanding) entity;
        if (standingAdapter == null) {
            // Built with getHostActivity(), so an activity supplied through setActivity is used
            // when one was set.
            standingAdapter = new SDMStandingAdapter(getHostActivity(), standing, selectedTeams);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.standing_list);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(standingAdapter);
            recyclerView.setVisibility(View.VISIBLE);
            clearLoadingStatus();
        }else{
            // Animation is turned off before the new standing is applied on each update after the
            // first.
            standingAdapter.setAnimated(false);
            standingAdapter.setStanding(standing);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("SelectedTeams", selectedTeams);
    }

    @Override
    public FragmentActivity getHostActivity() {
        // Falls back to the default host activity only when setActivity was never called or was
        // given null.
        return activity != null ? activity : super.getHostActivity();
    }

    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        // The adapter belonged to the previous view's RecyclerView, so the next ready and full
        // update builds a new one.
        standingAdapter = null;
    }

}
