/*
 * Shows one of three lists from an SDMCompetitionTops model, chosen by the selectedTops index.
 * update replaces both the model and the index and redraws everything. Each bind finds the row's
 * player, first in the model's own player map, then in the app's shared players, and if neither
 * has it, as a bare SDMPlayer built from the id. Each bind also fills every stat cell and shows
 * only the cells that belong to the selected table.
 */
package com.soldelin.sdm.competition;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.competition.model.SDMCompetitionTop;
import com.soldelin.sdm.competition.model.SDMCompetitionTops;
import com.soldelin.sdm.player.SDMPlayer;
import com.soldelin.sdm.player.SDMPlayerFragment;
import com.soldelin.sdm.view.EntityImageLoader;
import com.soldelin.sdm.view.SDMEntityFragment;

import java.util.List;

/**
 * One row per player of the selected table: 0 top scorers (goals, penalties, first goals),
 * 1 assists, 2 disciplinaries (yellow and red cards), the columns of the fragment's headers. A row
 * opens its player.
 */
public class SDMCompetitionTopsAdapter extends RecyclerView.Adapter<SDMCompetitionTopsAdapter.TopHolder> {

    private SDMCompetitionTops tops;
    /**
     * Any value other than 1 or 2, including negative ones, falls back to the scorers table.
     */
    private int selectedTops;

    /**
     * The competition category is not used by the rows.
     */
    public SDMCompetitionTopsAdapter(int selectedTops, SDMCompetitionTops tops, int competitionCategory) {
        this.selectedTops = selectedTops;
        this.tops = tops;
    }

    public void update(SDMCompetitionTops tops, int selectedTops) {
        this.tops = tops;
        this.selectedTops = selectedTops;
        // A full redraw is needed, because switching tables changes both the row count and the
        // visible columns.
        notifyDataSetChanged();
    }

    private List<SDMCompetitionTop> getRows() {
        // For example, selectedTops 1 reads getTopAssists, 2 reads getTopDisciplinaries, and 0 or
        // 7 reads getTopScorers.
        return selectedTops == 1 ? tops.getTopAssists()
                : selectedTops == 2 ? tops.getTopDisciplinaries() : tops.getTopScorers();
    }

    @Override
    public int getItemCount() {
        // The list is read again on every call, so the count follows the current model and table.
        return getRows().size();
    }

    @Override
    public TopHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TopHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sdm_competition_tops_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TopHolder holder, int position) {
        SDMCompetitionTop top = getRows().get(position);
        // The model's player map wins, the app registry is tried next, and last comes a new
        // SDMPlayer holding only the id, which is not registered in SDMApp.
        SDMPlayer player = tops.getPlayers() != null ? (SDMPlayer) tops.getPlayers().get(top.getPid()) : null;
        if (player == null) player = SDMApp.getPlayer(top.getPid());
        if (player == null) player = new SDMPlayer(top.getPid());

        holder.rank.setText(String.valueOf(top.getRank()));
        EntityImageLoader.loadImage(player, holder.playerImage, true);
        holder.playerName.setText(player.summarize(1000));

        // All six counts are written on every bind, and the visibility lines below decide which
        // ones are shown.
        holder.goal.setText(String.valueOf(top.getGoals()));
        holder.penalty.setText(String.valueOf(top.getPenalties()));
        holder.firstGoal.setText(String.valueOf(top.getFirstGoal()));
        holder.assist.setText(String.valueOf(top.getAssists()));
        holder.yellow.setText(String.valueOf(top.getYellow()));
        holder.red.setText(String.valueOf(top.getRed()));
        // Visibility is set for every cell on each bind, because a recycled holder may still show
        // the columns of the table it was last bound to.
        int scorers = selectedTops == 0 ? View.VISIBLE : View.GONE;
        holder.goal.setVisibility(scorers);
        holder.penalty.setVisibility(scorers);
        holder.firstGoal.setVisibility(scorers);
        holder.assist.setVisibility(selectedTops == 1 ? View.VISIBLE : View.GONE);
        holder.yellow.setVisibility(selectedTops == 2 ? View.VISIBLE : View.GONE);
        holder.red.setVisibility(selectedTops == 2 ? View.VISIBLE : View.GONE);

        // The listener is replaced on each bind, so a recycled row opens the player it now shows.
        holder.itemView.setOnClickListener(SDMEntityFragment.createOpenListener(SDMPlayerFragment.class, player));
    }

    static class TopHolder extends RecyclerView.ViewHolder {
        /**
         * The view lookups are done once per holder, in its constructor, instead of on each bind.
         */
        final TextView rank, playerName, goal, penalty, firstGoal, assist, yellow, red;
        final ImageView playerImage;

        TopHolder(View view) {
            super(view);
            rank = (TextView) view.findViewById(R.id.rank);
            playerImage = (ImageView) view.findViewById(R.id.player_image);
            playerName = (TextView) view.findViewById(R.id.player_name);
            goal = (TextView) view.findViewById(R.id.goal);
            penalty = (TextView) view.findViewById(R.id.penalty);
            firstGoal = (TextView) view.findViewById(R.id.first_goal);
            assist = (TextView) view.findViewById(R.id.assist);
            yellow = (TextView) view.findViewById(R.id.yellow);
            red = (TextView) view.findViewById(R.id.red);
        }
    }
}
