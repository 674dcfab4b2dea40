/*
 * Binds the rank list of one SDMStanding to rows, and setStanding swaps the standing and redraws.
 * Each row's team comes from the app's shared teams, or failing that from a bare SDMTeam built
 * from the rank's id. Selection comes from a set of team ids owned by the caller. When animation
 * is on, every bind starts a fade on the row.
 */
package com.soldelin.sdm.competition;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.competition.model.SDMRank;
import com.soldelin.sdm.competition.model.SDMStanding;
import com.soldelin.sdm.team.SDMTeam;
import com.soldelin.sdm.team.SDMTeamFragment;
import com.soldelin.sdm.util.view.FadeAnimator;
import com.soldelin.sdm.view.EntityImageLoader;
import com.soldelin.sdm.view.SDMEntityFragment;

import java.util.HashSet;

/**
 * One row per rank of a standing: rank, team, played, won, drawn, lost, goals, goal difference and
 * points. A group leader's row carries the group's title; the selected teams are marked. A row
 * opens its team.
 */
public class SDMStandingAdapter extends RecyclerView.Adapter<SDMStandingAdapter.RankHolder> {

    private final Context context;
    /**
     * The caller's set is kept by reference, so changes to it appear at the next bind. A null set
     * means no team is selected.
     */
    private final HashSet<Integer> selectedTeamIds;
    private SDMStanding standing;
    /**
     * On by default, so rows fade unless setAnimated(false) is called.
     */
    private boolean animated = true;

    public SDMStandingAdapter(Context context, SDMStanding standing, HashSet<Integer> selectedTeamIds) {
        this.context = context;
        this.standing = standing;
        this.selectedTeamIds = selectedTeamIds;
    }

    /**
     * With animation, each row fades in when it is bound.
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setStanding(SDMStanding standing) {
        this.standing = standing;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A standing without a rank list shows no rows instead of failing.
        return standing.getRanks() == null ? 0 : standing.getRanks().size();
    }

    @Override
    public RankHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the adapter's own context, not the parent's.
        return new RankHolder(LayoutInflater.from(context).inflate(R.layout.sdm_standing_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RankHolder holder, int position) {
        SDMRank rank = standing.getRanks().get(position);
        // A team missing from SDMApp is shown as a new SDMTeam holding only the id, and it is not
        // added to the registry.
        SDMTeam team = SDMApp.getTeam(rank.getTid());
        if (team == null) {
            team = new SDMTeam(rank.getTid());
        }

        // The header is shown or hidden on every bind, because a recycled row may still carry
        // another group's title.
        if (rank.isGroupLeader()) {
            holder.group.setText(context.getString(R.string.sdm_group, rank.getGroupName()));
            holder.group.setVisibility(View.VISIBLE);
        } else {
            holder.group.setVisibility(View.GONE);
        }
        holder.rank.setText(String.valueOf(rank.getRank()));
        EntityImageLoader.loadImage(team, holder.teamImage, true);
        holder.teamName.setText(team.summarize(1000));
        holder.played.setText(String.valueOf(rank.getGames()));
        holder.won.setText(String.valueOf(rank.getWins()));
        holder.drawn.setText(String.valueOf(rank.getDraws()));
        holder.lost.setText(String.valueOf(rank.getLosses()));
        // Goals appear as for:against, and the difference is computed here. For example, 24 for
        // and 11 against shows 24:11 and 13, while 9 for and 15 against shows 9:15 and -6.
        holder.goals.setText(rank.getGoalsFor() + ":" + rank.getGoalsAgainst());
        holder.goalDifference.setText(String.valueOf(rank.getGoalsFor() - rank.getGoalsAgainst()));
        holder.points.setText(String.valueOf(rank.getPoints()));

        // The int id is boxed to Integer for the lookup in the set.
        boolean selected = selectedTeamIds != null && selectedTeamIds.contains(rank.getTid());
        holder.row.setSelected(selected);
        // The background is set in both cases, so a recycled row never keeps the highlight of a
        // previously selected team.
        holder.row.setBackgroundResource(selected ? R.color.sdm_standing_selected : R.color.sdm_white);
        holder.row.setOnClickListener(SDMEntityFragment.createOpenListener(SDMTeamFragment.class, team));

        if (animated) {
            // The fade runs on every bind, including rows that are bound again while scrolling, as
            // long as animation is on.
            new FadeAnimator().fade(holder.itemView, true, 200);
        }
    }

    static class RankHolder extends RecyclerView.ViewHolder {
        /**
         * The view lookups are done once per holder, in its constructor, instead of on each bind.
         */
        final TextView group, rank, teamName, played, won, drawn, lost, goals, goalDifference, points;
        final ImageView teamImage;
        final View row;

        RankHolder(View view) {
            super(view);
            group = (TextView) view.findViewById(R.id.group_name);
            row = view.findViewById(R.id.rank_row);
            rank = (TextView) view.findViewById(R.id.rank);
            teamImage = (ImageView) view.findViewById(R.id.team_image);
            teamName = (TextView) view.findViewById(R.id.team_name);
            played = (TextView) view.findViewById(R.id.played);
            won = (TextView) view.findViewById(R.id.won);
            drawn = (TextView) view.findViewById(R.id.drawn);
            lost = (TextView) view.findViewById(R.id.lost);
            goals = (TextView) view.findViewById(R.id.goals);
            goalDifference = (TextView) view.findViewById(R.id.goal_difference);
            points = (TextView) view.findViewById(R.id.points);
        }
    }
}
