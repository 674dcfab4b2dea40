/*
 * An ArrayAdapter over SDMPredictPoint rows that looks up each point's user in the
 * SDMPredictPoints it was built with, so that object must hold the users of the points added here.
 * Rows are recycled, so getView rewrites every field, the image and the background on each bind.
 * setLoading only flips the flag and redraws; the progress bar appears in whichever row is
 * currently last.
 */
package com.soldelin.sdm.predict;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.predict.model.SDMPredictPoint;
import com.soldelin.sdm.predict.model.SDMPredictPoints;
import com.soldelin.sdm.user.SDMUser;
import com.soldelin.sdm.view.EntityImageLoader;

/**
 * Rows of a points ranking: rank, user, points and correct predictions. The user's own row is
 * marked; a point with id -1 stands for an empty ranking. While loading, the last row shows a
 * progress bar.
 */
public class PredictionPointAdapter extends ArrayAdapter<SDMPredictPoint> {

    private final SDMPredictPoints points;
    private boolean loading = false;

    public PredictionPointAdapter(Context context, SDMPredictPoints points) {
        // The layout passed to super matters only to ArrayAdapter's own getView, which this class
        // overrides with its own inflation.
        super(context, R.layout.sdm_prediction_points_row);
        this.points = points;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A given convertView is reused, and every view below is rewritten, so nothing from a
        // previous point remains.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.sdm_prediction_points_row, parent, false);
        SDMPredictPoint point = getItem(position);
        TextView rank = (TextView) row.findViewById(R.id.rank);
        TextView name = (TextView) row.findViewById(R.id.user_name);
        TextView value = (TextView) row.findViewById(R.id.point);
        TextView predictions = (TextView) row.findViewById(R.id.predictions);
        ImageView image = (ImageView) row.findViewById(R.id.user_image);

        // Cleared first so a recycled row never shows the previous user's picture, whether this
        // point is the placeholder or its user is not found.
        image.setImageDrawable(null);
        if (point.getId() == -1) {
            rank.setText("");
            name.setText(R.string.sdm_prediction_no_ranking);
            value.setText("");
            predictions.setText("");
        } else {
            SDMUser user = points.getUser(point.getId());
            // A rank of 0 or less shows "-" for an unranked user.
            rank.setText(point.getRank() > 0 ? String.valueOf(point.getRank()) : "-");
            name.setText(user != null ? user.getPublicName() : "");
            value.setText(String.valueOf(point.getPoint()));
            predictions.setText(getContext().getString(R.string.sdm_prediction_correct_of,
                    point.getCorrectPredictions(), point.getPredictions()));
            if (user != null) {
                EntityImageLoader.loadImage(user, image, false);
            }
        }
        // Set on every bind, so a recycled row that was highlighted turns white again when it now
        // shows another user.
        row.setBackgroundColor(getContext().getResources().getColor(
                point.getId() == SDMApp.getUserId() ? R.color.sdm_blue_50 : R.color.sdm_white));
        // With 20 items and loading on, only position 19 shows the bar. With loading off, every
        // row hides it.
        row.findViewById(R.id.row_loading).setVisibility(
                loading && position == getCount() - 1 ? View.VISIBLE : View.GONE);
        return row;
    }
}
