/*
 * Fragment that lists a competition's top scorers, assists or disciplinary records, chosen by
 * selectedTops. Three buttons set selectedTops and call updateUI. updateView shows the column
 * headers for the chosen list only when that list has entries. It then either builds the
 * RecyclerView adapter or hands the existing one the new data and selection. selectedTops and the
 * category survive recreation through the saved-state bundle, and onViewBound drops the adapter.
 */
package com.soldelin.sdm.competition;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.competition.model.SDMCompetitionTops;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.view.FadeAnimator;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.SDMEntityFragment;

public class SDMCompetitionTopsFragment extends SDMEntityFragment {

    /**
     * 0 means top scorers, 1 assists and 2 disciplinary. The tops buttons set it, and it is saved
     * and restored under SelectedTops.
     */
    private int selectedTops = 0;
    private SDMCompetitionTopsAdapter competitionTopsAdapter;
    /**
     * Reaches the adapter only when the adapter is created; the update path does not pass it.
     */
    private int competitionCategory;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without saved state, selectedTops stays 0 and the category keeps whatever
        // setCompetitionCategory stored. With saved state, both are overwritten.
        if (savedInstanceState != null) {
            selectedTops = savedInstanceState.getInt("SelectedTops");
            competitionCategory = savedInstanceState.getInt("CompetitionCategory");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SDMEntityCheck check = new SDMEntityCheck() {
            @Override
            public Boolean compute(SDMEntity entity) {
                return entity.isReady();
            }
        };

        // Computed before createView, so it reflects whether a view existed beforehand. Only in
        // that case are the headers hidden and the buttons wired here.
        boolean firstView = (getView() == null);
        View view = createView(inflater, container, R.layout.sdm_competition_tops, check);
        if (firstView) {
            hideHeaders(view);
        }
        return view;
    }

    @Override
    public boolean updateView(View view, SDMEntity entity) {
        // Drawing needs a full entity, which is stricter than the ready check given to createView.
        if ((view == null) || (!entity.isFull()))
            return false;

        SDMCompetitionTops competitionTops = (SDMCompetitionTops) entity;
        // Headers appear only when the chosen list is non-empty. For example, selectedTops 1 with
        // no assists falls through to hideHeaders.
        if ((selectedTops == 0) && (competitionTops.getTopScorers().size() > 0)) {
            showGoalHeaders(getView());
        } else if ((selectedTops == 1) && (competitionTops.getTopAssists().size() > 0)) {
            showAssistHeaders(getView());
        } else if ((selectedTops == 2) && (competitionTops.getTopDisciplinaries().size() > 0)) {
            showDisciplineHeaders(getView());
        } else {
            hideHeaders(view);
        }

        // The first full update builds the list, fades it in over 200 ms and clears the loading
        // status.
        if (competitionTopsAdapter == null) {
            competitionTopsAdapter = new SDMCompetitionTopsAdapter(selectedTops, competitionTops, competitionCategory);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.tops_list);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(competitionTopsAdapter);
            recyclerView.setVisibility(View.VISIBLE);
            new FadeAnimator().fade(recyclerView, true, 200);
            clearLoadingStatus();
        } else {
            // Later updates pass both the data and the current selection, which is how a button
            // tap changes what the list shows.
            competitionTopsAdapter.update(competitionTops, selectedTops);
        }

        return true;
    }

    public void setCompetitionCategory(int competitionCategory) {
        this.competitionCategory = competitionCategory;
    }

    @Override
    public void onErrorShown(int errorCode, TextView errorView) {
        // After an error is shown, the current entity is marked ready.
        getEntity().setReady(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SelectedTops", selectedTops);
        outState.putInt("CompetitionCategory", competitionCategory);
    }

    /**
     * Each show helper first hides every header, which also makes all three buttons clickable
     * again, and then reveals its own columns.
     */
    private void showGoalHeaders(View view) {
        hideHeaders(view);
        if (view != null) {
            view.findViewById(R.id.first_goal_h).setVisibility(View.VISIBLE);
            view.findViewById(R.id.penalty_h).setVisibility(View.VISIBLE);
            view.findViewById(R.id.goal_h).setVisibility(View.VISIBLE);
        }
    }

    private void showAssistHeaders(View view) {
        hideHeaders(view);
        if (view != null) {
            view.findViewById(R.id.assist_h).setVisibility(View.VISIBLE);
        }
    }

    private void showDisciplineHeaders(View view) {
        hideHeaders(view);
        if (view != null) {
            view.findViewById(R.id.yellow_h).setVisibility(View.VISIBLE);
            view.findViewById(R.id.red_h).setVisibility(View.VISIBLE);
        }
    }

    private void hideHeaders(View view) {
        if (view != null) {
            view.findViewById(R.id.yellow_h).setVisibility(View.GONE);
            view.findViewById(R.id.red_h).setVisibility(View.GONE);
            view.findViewById(R.id.first_goal_h).setVisibility(View.GONE);
            view.findViewById(R.id.penalty_h).setVisibility(View.GONE);
            view.findViewById(R.id.assist_h).setVisibility(View.GONE);
            view.findViewById(R.id.goal_h).setVisibility(View.GONE);

            // The indices 0 to 2 here must match the selectedTops branches in updateView.
            setupTopsButton((Button) view.findViewById(R.id.topscorer_btn), 0);
            setupTopsButton((Button) view.findViewById(R.id.assist_btn), 1);
            setupTopsButton((Button) view.findViewById(R.id.disciplinary_btn), 2);
        }
    }

    /**
     * A tap disables the tapped button, stores its index and redraws. The next hideHeaders call
     * makes all three buttons clickable again.
     */
    private void setupTopsButton(final Button button, final int index) {
        button.setClickable(true);
        HeaderLayoutHelper.applyFont(button, 2, getActivity());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                button.setClickable(false);
                selectedTops = index;
                updateUI();
            }
        });
    }

    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        // The adapter was bound to the old view's RecyclerView, so the next full update builds a
        // new one.
        competitionTopsAdapter = null;
    }
}
