/*
 * Shows one match prediction: a pie chart of draw, home and away votes, a list of frequent
 * predictions under the two team crests, and a status row that changes with the prediction's
 * phase. onCreateView gives the base fragment a check that accepts the entity once it is ready and
 * its match is present and full. updateView then binds the entity, caching view lookups in
 * viewHolder and building the chart, crests and frequent list only once, guarded by
 * frequentAdapter. onViewBound clears both caches so a newly bound view is looked up and filled
 * again. A dispatched SDMPredict whose id equals the match id triggers updateUI.
 */
package com.soldelin.sdm.predict;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.predict.model.SDMPredict;
import com.soldelin.sdm.predict.model.SDMPredictInfo;
import com.soldelin.sdm.predict.model.SDMPredictMatch;
import com.soldelin.sdm.team.SDMTeam;
import com.soldelin.sdm.user.SDMUserFragment;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.SDMSubscribe;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.EntityImageLoader;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.ViewHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SDMPredictMatchFragment extends SDMEntityFragment {
    /**
     * Views found once per bound layout, keyed by name; null means updateView must run the lookups
     * again.
     */
    private ViewHolder viewHolder = null;
    /**
     * Also serves as a flag: while null, the next updateView builds the frequent rows, crests and
     * chart; once set, later updates leave those parts alone.
     */
    private FrequentPredictAdapter frequentAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.sdm_prediction_match, new SDMEntityCheck() {
            @Override
            public Boolean compute(SDMEntity entity) {
                SDMPredictMatch predictionEntity = (SDMPredictMatch) entity;
                // Ready alone is not enough: updateView reads the match's user prediction, and the
                // vote listener needs the match itself.
                return predictionEntity.isReady() && predictionEntity.getMatch() != null && predictionEntity.getMatch().isFull();
            }
        });
    }

    @Override
    public boolean updateView(View v, SDMEntity entity) {
        boolean updated = false;
        final SDMPredictMatch predictionEntity = (SDMPredictMatch) entity;
        // Nothing is bound and false is returned unless there is a view, the entity reports
        // isFull, and its match is present and full.
        if (v != null && predictionEntity.isFull() && predictionEntity.getMatch() != null && predictionEntity.getMatch().isFull()) {
            final SDMMatch sdmMatch = predictionEntity.getMatch();
            // The status image and text are searched inside the status view, and the frequent
            // crests inside the frequents header, because the same home_image and away_image ids
            // are also looked up at the top level.
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.views.put("predictionLayout", v.findViewById(R.id.prediction_layout));
                viewHolder.views.put("myRankBtn", v.findViewById(R.id.my_rank_match));
                View statusView = v.findViewById(R.id.status);
                viewHolder.views.put("predictionStatus", statusView);
                viewHolder.views.put("statusImage", statusView.findViewById(R.id.status_image));
                viewHolder.views.put("statusText", statusView.findViewById(R.id.status_text));
                viewHolder.views.put("homeImage", v.findViewById(R.id.home_image));
                viewHolder.views.put("awayImage", v.findViewById(R.id.away_image));
                viewHolder.views.put("chart", v.findViewById(R.id.chart));
                View frequentsViewHeader = v.findViewById(R.id.frequents_header);
                viewHolder.views.put("FrequentHomeImage", frequentsViewHeader.findViewById(R.id.home_image));
                viewHolder.views.put("FrequentAwayImage", frequentsViewHeader.findViewById(R.id.away_image));
            }

            SDMPredictInfo status = predictionEntity.getPredictionInfo();
            // A negative value means the user has no score; the scored branch below then leaves
            // out the point prefix.
            int userPoint = predictionEntity.getUserPoint();

            SDMTeam home = predictionEntity.getHomeTeam();
            SDMTeam away = predictionEntity.getAwayTeam();
            // Names pass through summarize(15) for the chart labels; a missing team gives an empty
            // label.
            String homeTeamName = home != null ? home.summarize(15) : "";
            String awayTeamName = away != null ? away.summarize(15) : "";

            View predictionLayout = viewHolder.views.get("predictionLayout");
            if (frequentAdapter == null) {
                LinearLayout frequentsLayout = (LinearLayout) v.findViewById(R.id.frequents_layout);
                frequentAdapter = new FrequentPredictAdapter(predictionEntity, getContext());
                // Each frequent prediction becomes one row added straight to the LinearLayout, so
                // the rows are made once and later updates do not refresh them.
                for (SDMPredict predict : predictionEntity.getFrequents()) {
                    frequentsLayout.addView(frequentAdapter.createItemView(predict, frequentsLayout));
                }

                ImageView homeImage = (ImageView) viewHolder.views.get("FrequentHomeImage");
                ImageView awayImage = (ImageView) viewHolder.views.get("FrequentAwayImage");
                PieChart chart = (PieChart) viewHolder.views.get("chart");
                // A missing team shows the default shield drawable instead of a loaded crest.
                if (home != null) {
                    EntityImageLoader.loadImage(home, homeImage, true);
                } else {
                    homeImage.setImageResource(R.drawable.sdm_shield);
                }

                if (away != null) {
                    EntityImageLoader.loadImage(away, awayImage, true);
                } else {
                    awayImage.setImageResource(R.drawable.sdm_shield);
                }

                // The chart is drawn only when at least one participant voted; otherwise the whole
                // statistics section is hidden. Labels and values share the index order draw,
                // home, away, which fillChart relies on for slice colors and for the spin angle.
                if (status != null && status.getParticipants() > 0) {
                    String[] labels = {getContext().getString(R.string.sdm_draw), homeTeamName, awayTeamName};
                    int[] values = {status.getVoteDraw(), status.getVoteHome(), status.getVoteAway()};
                    fillChart(values, labels, chart);
                } else {
                    View statisticsLayout = predictionLayout.findViewById(R.id.statistics_layout);
                    statisticsLayout.setVisibility(View.GONE);
                }
            }

            // Without prediction info the status row and the rank button are left as they are.
            if (status != null) {
                ((ImageView) viewHolder.views.get("myRankBtn")).setOnClickListener(SDMUserFragment.createProfileListener());

                View predictionStatus = viewHolder.views.get("predictionStatus");
                ImageView statusImageView = (ImageView) viewHolder.views.get("statusImage");
                TextView statusTextView = (TextView) viewHolder.views.get("statusText");
                // Builds a suffix such as " (2 - 1)" for a 2-1 prediction, appended to each status
                // text except the cancelled one; it stays empty when the user has not predicted.
                SDMPredict userPrediction = sdmMatch.getUserPrediction();
                String userPredictionDescription = "";
                if (userPrediction != null) {
                    userPredictionDescription = " (" + userPrediction.getHomeGoal() + " - " + userPrediction.getAwayGoal() + ")";
                }
                // Set again below only while the prediction is open.
                predictionStatus.setOnClickListener(null);
                // Only one phase branch runs, tested in the order open, closed, settled,
                // cancelled, scored; a status matching none leaves the image and text as they
                // were.
                if (status.isOpen()) {
                    if (userPrediction != null) {
                        statusImageView.setImageResource(R.drawable.sdm_vote_paper_primary);
                        statusTextView.setText(getContext().getString(R.string.sdm_prediction_change_vote) + userPredictionDescription);
                    } else {
                        statusImageView.setImageResource(R.drawable.sdm_vote_paper_grey);
                        statusTextView.setText(getContext().getString(R.string.sdm_prediction_create_vote) + userPredictionDescription);
                    }

                    // Opens a PredictVoteFragment for this match on top of the content through the
                    // main activity.
                    predictionStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PredictVoteFragment fragment = new PredictVoteFragment();
                            fragment.setMatch(sdmMatch);
                            ((SDMMainActivity) getHostActivity()).showOverContent(fragment, false);
                        }
                    });
                } else if (status.isClosed()) {
                    statusImageView.setImageResource(R.drawable.sdm_glass_hour);
                    statusTextView.setText(getContext().getString(R.string.sdm_prediction_waiting_for_result) + userPredictionDescription);
                } else if (status.isSettled()) {
                    statusImageView.setImageResource(R.drawable.sdm_progress);
                    statusTextView.setText(getContext().getString(R.string.sdm_prediction_calculating) + userPredictionDescription);
                } else if (status.isCancelled()) {
                    // Only the text changes here; the image keeps whatever the previous update
                    // set.
                    statusTextView.setText(getContext().getString(R.string.sdm_prediction_cancelled));
                } else if (status.isScored()) {
                    statusImageView.setImageResource(R.drawable.sdm_check_mark_green);
                    // Whole percentages normally. Below a chance of 0.01, up to three decimals are
                    // kept, so a chance of 0.004 (0.4 after multiplying by 100) keeps its fraction
                    // instead of rounding to 0.
                    DecimalFormat df = new DecimalFormat("#");
                    if (status.getChance() < 0.01) {
                        df = new DecimalFormat("#.###");
                    }

                    String votesCorrectPercent = df.format(status.getChance() * 100) + "% " + getContext().getString(R.string.sdm_votes) + " " + getContext().getString(R.string.sdm_correct) + " " + getContext().getString(R.string.sdm_were);
                    String userScore = "";
                    // With a score, the text starts with the points and the user's prediction,
                    // followed by two spaces.
                    if (userPoint >= 0) {
                        userScore = getContext().getString(R.string.sdm_point) + ": " + userPoint + userPredictionDescription + "  ";
                    }

                    String statusDescription = userScore + votesCorrectPercent;
                    // The spans start where the score prefix ends. For example, with a prefix of
                    // length L, the text from L to the end is scaled to 0.75 when a prefix exists
                    // (1 otherwise). The text from L up to just past the first "%" is colored dark
                    // green, which covers the percentage figure.
                    int scorePos = userScore.length();
                    int descriptionSize = statusDescription.length();
                    int percentPos = statusDescription.indexOf("%") + 1;
                    SpannableString styledDescription = new SpannableString(statusDescription);
                    styledDescription.setSpan(new RelativeSizeSpan(userScore.length() > 0 ? 0.75f : 1), scorePos, descriptionSize, 0);
                    styledDescription.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.sdm_green_dark)), scorePos, percentPos, 0);

                    statusTextView.setText(styledDescription);
                }
            }

            // The loading status is cleared and the layout shown only after every part above is
            // bound.
            clearLoadingStatus();
            predictionLayout.setVisibility(View.VISIBLE);

            updated = true;
        }

        return updated;
    }

    private void fillChart(int[] values, String[] labels, PieChart chart) {
        // The center text shows the total vote count as formatted by JsonHelper.formatNumber.
        int sum = values[0] + values[1] + values[2];
        String chartCenterText = JsonHelper.formatNumber(sum);
        chart.setCenterText(chartCenterText);

        ArrayList<Entry> entries = new ArrayList<Entry>();
        ArrayList<String> xVals = new ArrayList<String>();
        int[] chartColors = {R.color.sdm_grey_300, R.color.sdm_soldelin_color, R.color.sdm_blue_50};
        ArrayList<Integer> sliceColors = new ArrayList<Integer>();
        // Slices under 1% of the total are dropped together with their label and color, so the
        // three lists stay aligned. For example, votes {1, 60, 139} sum to 200; the draw share of
        // 0.005 is skipped and only the home and away slices remain.
        for (int i = 0; i < values.length; i++) {
            float percent = (float) values[i] / sum;
            if (percent >= 0.01) {
                entries.add(new Entry(values[i], i));
                xVals.add(labels[i]);
                sliceColors.add(getContext().getResources().getColor(chartColors[i]));
            }
        }

        PieDataSet dataSet = new PieDataSet(entries, "");
        PieData data = new PieData(xVals, dataSet);
        // The draw share sets where the opening spin animation ends.
        styleChart(chart, dataSet, data, sliceColors, (float) values[0] / sum);
    }

    private void styleChart(PieChart chart, PieDataSet dataSet, PieData data, ArrayList<Integer> sliceColors, float drawShare) {
        // Applies a fixed look and animation, then sets the data. Slices show percentages rather
        // than raw counts, formatted as whole numbers.
        chart.setCenterTextSize(15);
        chart.setCenterTextRadiusPercent(90);
        chart.setCenterTextTypeface(HeaderLayoutHelper.getTypeface(3, getContext()));
        chart.setCenterTextColor(getContext().getResources().getColor(R.color.sdm_black_light));
        chart.setDrawSliceText(true);
        chart.setUsePercentValues(true);
        // Spins for 800 ms from angle 0 to -180 times the draw share; a draw share of 0.25 ends at
        // -45.
        chart.spin(800, 0, -180 * drawShare, Easing.EasingOption.EaseOutQuad);
        chart.highlightValues(null);
        chart.setDrawHoleEnabled(true);
        chart.setHoleRadius(40);
        chart.setTransparentCircleRadius(50);
        chart.setDescription("");
        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(3f);
        dataSet.setColors(sliceColors);

        data.setValueFormatter(new PercentFormatter(new DecimalFormat("#")));
        data.setValueTextSize(12f);
        data.setValueTypeface(HeaderLayoutHelper.getTypeface(2, getContext()));
        data.setValueTextColor(getContext().getResources().getColor(R.color.sdm_grey_700));

        // Data is set after all styling, then invalidate forces a redraw.
        chart.setData(data);
        chart.invalidate();
    }

    @Override
    public void onErrorShown(int errorCode, TextView errorView) {
        // Maps error codes to texts: 202 is not defined, 204 is cancelled, and zero or below means
        // the service is down. Any other code keeps the error view's current text. The entity is
        // marked ready in every case.
        if (errorCode == 202) {
            errorView.setText(getContext().getString(R.string.sdm_prediction_not_defined));
        } else if (errorCode == 204) {
            errorView.setText(getContext().getString(R.string.sdm_prediction_cancelled));
        } else if (errorCode <= 0) {
            errorView.setText(getContext().getString(R.string.sdm_prediction_service_down));
        }
        getEntity().setReady(true);
    }

    @Override
    public void onViewBound(View v) {
        super.onViewBound(v);
        // Dropping both caches makes the next updateView look up views and build the chart and
        // frequent list for the new layout.
        viewHolder = null;
        frequentAdapter = null;
    }

    @SDMSubscribe(type = SDMPredict.class)
    public void predictDispatched(SDMPredict predict) {
        // Refreshes only for this fragment's match, by comparing the dispatched prediction's id
        // with the match id. Nothing happens while the match is still null.
        SDMMatch match = ((SDMPredictMatch) getEntity()).getMatch();
        if (match != null && predict.getId() == match.getId()) {
            updateUI();
        }
    }

}
