/*
 * Builds one row per frequent score of the given SDMPredictMatch. Each row shows both goals, the
 * count with its rounded percentage of all participants, and a progress bar set to that
 * percentage. The row is tinted when the score equals the user's own prediction for the match.
 * createItemView returns a row that is not attached, for the caller to add.
 */
package com.soldelin.sdm.predict;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.predict.model.SDMPredict;
import com.soldelin.sdm.predict.model.SDMPredictInfo;
import com.soldelin.sdm.predict.model.SDMPredictMatch;

/**
 * Rows of the most frequent scores of a match: home and away goals under the team images of the
 * header, and how many predicted that score with its share of all participants. The user's own
 * score is marked.
 */
public class FrequentPredictAdapter {

    private final SDMPredictMatch predictMatch;
    private final Context context;

    public FrequentPredictAdapter(SDMPredictMatch predictMatch, Context context) {
        this.predictMatch = predictMatch;
        this.context = context;
    }

    public View createItemView(SDMPredict predict, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.sdm_prediction_frequent_row, parent, false);
        ((TextView) row.findViewById(R.id.home_goal)).setText(String.valueOf(predict.getHomeGoal()));
        ((TextView) row.findViewById(R.id.away_goal)).setText(String.valueOf(predict.getAwayGoal()));

        SDMPredictInfo info = predictMatch.getPredictionInfo();
        // Missing prediction info counts as 0 participants.
        int participants = info != null ? info.getParticipants() : 0;
        // Zero participants give a share of 0, so there is no division by zero. Otherwise, for
        // example, 7 of 40 is 17.5, which Math.round makes 18.
        int share = participants > 0 ? Math.round(predict.getCount() * 100f / participants) : 0;
        ((TextView) row.findViewById(R.id.count)).setText(
                context.getString(R.string.sdm_prediction_frequent_count, predict.getCount(), share));
        ((ProgressBar) row.findViewById(R.id.share)).setProgress(share);

        SDMMatch match = predictMatch.getMatch();
        SDMPredict own = match != null ? match.getUserPrediction() : null;
        // Both goals must be equal. A row that does not match keeps the layout's own background,
        // since it is inflated fresh for each call.
        if (own != null && own.getHomeGoal() == predict.getHomeGoal() && own.getAwayGoal() == predict.getAwayGoal()) {
            row.setBackgroundColor(context.getResources().getColor(R.color.sdm_blue_50));
        }
        return row;
    }
}
