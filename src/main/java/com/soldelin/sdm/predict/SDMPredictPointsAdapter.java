package com.soldelin.sdm.predict;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.predict.model.SDMPredictPoint;
import com.soldelin.sdm.predict.model.SDMUserPredictPoints;

/**
 * Rows of the user's points, one per period (a competition's season, a year or a half year): the
 * period, the rank in it, the points and the correct predictions. A point with id -1 stands for
 * no points yet. While loading, the last row shows a progress bar.
 */
public class SDMPredictPointsAdapter extends ArrayAdapter<SDMPredictPoint> {

    private final SDMUserPredictPoints userPoints;
    private boolean loading = false;

    public SDMPredictPointsAdapter(Context context, SDMUserPredictPoints userPoints) {
        super(context, R.layout.sdm_user_points_row);
        this.userPoints = userPoints;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.sdm_user_points_row, parent, false);
        SDMPredictPoint point = getItem(position);
        TextView period = (TextView) row.findViewById(R.id.period);
        TextView rank = (TextView) row.findViewById(R.id.rank);
        TextView value = (TextView) row.findViewById(R.id.point);
        TextView predictions = (TextView) row.findViewById(R.id.predictions);

        if (point.getId() == -1) {
            period.setText(R.string.sdm_prediction_no_points);
            rank.setText("");
            value.setText("");
            predictions.setText("");
        } else {
            // Season points carry the season id, by which the competitions are keyed.
            SDMCompetition competition = userPoints.getCompetitions() != null
                    ? (SDMCompetition) userPoints.getCompetitions().get(point.getTypeId()) : null;
            period.setText(point.getTypeLabel(getContext(), competition));
            rank.setText(getContext().getString(R.string.sdm_prediction_rank, point.getRank()));
            value.setText(String.valueOf(point.getPoint()));
            predictions.setText(getContext().getString(R.string.sdm_prediction_correct_of,
                    point.getCorrectPredictions(), point.getPredictions()));
        }
        row.findViewById(R.id.row_loading).setVisibility(
                loading && position == getCount() - 1 ? View.VISIBLE : View.GONE);
        return row;
    }
}
