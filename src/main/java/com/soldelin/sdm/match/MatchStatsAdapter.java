package com.soldelin.sdm.match;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.match.model.SDMMatchStat;

/**
 * Builds one row per match statistic: its name, the home value on the right, the away value on
 * the left, and a bar split in proportion to the two values.
 */
public class MatchStatsAdapter {

    private final Context context;

    public MatchStatsAdapter(Context context) {
        this.context = context;
    }

    /**
     * The row of one statistic; the caller adds it to parent.
     */
    public View buildRow(SDMMatchStat stat, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.sdm_match_stat_row, parent, false);
        ((TextView) row.findViewById(R.id.stat_name)).setText(context.getString(stat.getNameId()));
        ((TextView) row.findViewById(R.id.stat_home)).setText(String.valueOf(stat.getHomeValue()));
        ((TextView) row.findViewById(R.id.stat_away)).setText(String.valueOf(stat.getAwayValue()));

        // Two zeros share the bar equally.
        int total = stat.getHomeValue() + stat.getAwayValue();
        setWeight(row.findViewById(R.id.stat_bar_home), total > 0 ? stat.getHomeValue() : 1);
        setWeight(row.findViewById(R.id.stat_bar_away), total > 0 ? stat.getAwayValue() : 1);
        return row;
    }

    private static void setWeight(View bar, int weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();
        params.weight = weight;
        bar.setLayoutParams(params);
    }
}
