/*
 * Shows a paged ranking of prediction points in a list, with an optional title and a status row.
 * updateView builds the adapter, list and scroll listener once per bound view. When the list nears
 * its end, the listener requests the next page with a copy of the entity marked not full and its
 * rank offset advanced by the request count. Pages for a full entity come back through
 * applyEntity, which appends them to both the adapter and the entity and stops paging once a page
 * comes back short. Auth errors log the user out, and follow changes reload from the first page.
 */
package com.soldelin.sdm.predict;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.predict.model.SDMPredictInfo;
import com.soldelin.sdm.predict.model.SDMPredictPoint;
import com.soldelin.sdm.predict.model.SDMPredictPoints;
import com.soldelin.sdm.util.FollowCallback;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.view.FadeAnimator;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.ViewHolder;

import java.util.List;

public class SDMPredictPointsFragment extends SDMEntityFragment implements FollowCallback {
    /**
     * Shown above the list only when non-empty, and only while the adapter is being created, so it
     * must be set before the first update of a view.
     */
    private String fragmentTitle;
    private PredictionPointAdapter predictionPointAdapter = null;
    private ViewHolder viewHolder = null;

    @Override
    public void onViewBound(View v) {
        super.onViewBound(v);
        predictionPointAdapter = null;
        viewHolder = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.sdm_prediction_points, new SDMEntityCheck() {
            @Override
            public Boolean compute(SDMEntity entity) {
                return entity.isReady();
            }
        });
    }

    @Override
    public void applyEntity(SDMEntity changedDelta) {
        // A full entity means the reply is a further page, which is appended rather than replacing
        // the entity; a non-full entity goes through the base handling.
        if (getEntity().isFull()) {
            SDMPredictPoints predictionPoints = (SDMPredictPoints) changedDelta;
            predictionPointAdapter.addAll(predictionPoints.getPoints());
            predictionPointAdapter.notifyDataSetChanged();

            SDMPredictPoints ownPoints = (SDMPredictPoints) getEntity();
            ownPoints.setPointsFromList(predictionPoints.getPoints());
            ownPoints.addUsers(predictionPoints.getUsers());
            // A page shorter than requested marks the end, and a request count of 0 stops the
            // scroll listener from loading more. For example, a request count of 20 with 12 rows
            // returned sets the count to 0.
            if (predictionPoints.getPoints().size() < ownPoints.getRequestCount()) {
                ownPoints.setRequestCount(0);
            }

            // The offset is taken from the reply, so the next request's offset is computed from
            // it.
            ownPoints.setRankOffset(predictionPoints.getRankOffset());
        } else {
            super.applyEntity(changedDelta);
        }

        // Hidden in both branches, matching the show in the scroll listener.
        FadeAnimator.hide(getView(), R.id.loading_bar);
    }

    @Override
    public boolean updateView(View v, SDMEntity entity) {
        boolean updated = false;
        if (v != null && entity.isFull()) {
            final SDMPredictPoints predictionPoints = (SDMPredictPoints) entity;
            final List<SDMPredictPoint> points = predictionPoints.getPoints();

            if (predictionPointAdapter == null) {
                TextView title = (TextView) v.findViewById(R.id.title);
                if (fragmentTitle != null && fragmentTitle.length() > 0) {
                    title.setText(fragmentTitle);
                    title.setVisibility(View.VISIBLE);
                }

                predictionPointAdapter = new PredictionPointAdapter(getHostActivity(), predictionPoints);
                ListView listView = (ListView) v.findViewById(R.id.points_list);
                listView.setAdapter(predictionPointAdapter);
                // An empty ranking gets a single SDMPredictPoint(-1) row, so the list is not
                // blank.
                if (points.size() > 0) {
                    predictionPointAdapter.addAll(points);
                } else {
                    predictionPointAdapter.add(new SDMPredictPoint(-1));
                }
                predictionPointAdapter.notifyDataSetChanged();

                viewHolder = new ViewHolder();
                View statusView = v.findViewById(R.id.status);
                viewHolder.views.put("statusView", statusView);
                viewHolder.views.put("statusImage", statusView.findViewById(R.id.status_image));
                viewHolder.views.put("statusText", statusView.findViewById(R.id.status_text));

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // A load begins once the last visible row is within 5 of the end. For
                        // example, with 50 rows and 10 visible from row 35, 35 + 10 = 45 >= 45
                        // triggers it.
                        int limit = 5;

                        switch (view.getId()) {
                            case R.id.points_list:
                                // Load the next page when the end of the list is near
                                if (firstVisibleItem + visibleItemCount >= totalItemCount - limit) {
                                    // Paging requires no load already running,
                                    // isLoadingExperienced, a positive request count and a
                                    // logged-in user. The 0 count set in applyEntity ends paging.
                                    if (!isMiddleOfLoading()) {
                                        if (isLoadingExperienced()) {
                                            int count = predictionPoints.getRequestCount();
                                            if (count > 0 && SDMApp.isLogin()) {
                                                FadeAnimator.show(getView(), R.id.loading_bar);
                                                SDMPredictPoints loadingParameters = (SDMPredictPoints) predictionPoints.copy().setFull(false);
                                                // Moves the offset forward by one page; an offset of
                                                // 0 and a count of 20 asks for ranks starting at 20.
                                                loadingParameters.setRankOffset(loadingParameters.getRankOffset() + count);
                                                loadEntity(loadingParameters);
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }
                });

                clearLoadingStatus();

                listView.setVisibility(View.VISIBLE);
                new FadeAnimator().fade(listView, true, 200);
            } else {
                // Later updates only end the adapter's loading state; new rows are added in
                // applyEntity.
                predictionPointAdapter.setLoading(false);
            }

            View statusView = viewHolder.views.get("statusView");
            SDMPredictInfo predictionStatus = predictionPoints.getPredictionInfo();
            if (predictionStatus != null) {
                ImageView statusImage = (ImageView) viewHolder.views.get("statusImage");
                TextView statusText = (TextView) viewHolder.views.get("statusText");
                // Settled shows the calculating message; any other status shows the time and date
                // of its last status change.
                if (predictionStatus.isSettled()) {
                    statusImage.setImageResource(R.drawable.sdm_progress);
                    statusText.setText(getContext().getString(R.string.sdm_prediction_calculating));
                } else {
                    long timestamp = predictionStatus.getStatusChanged();
                    statusImage.setImageResource(R.drawable.sdm_check_mark_primary);
                    statusText.setText(getContext().getString(R.string.sdm_prediction_calculated_at) + " " + JsonHelper.formatTime(timestamp) + " " + JsonHelper.formatDate(timestamp, false, true, true, getContext()));
                }
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setVisibility(View.GONE);
            }

            updated = true;
        }

        return updated;
    }

    @Override
    public void onErrorShown(int errorCode, TextView errorView) {
        // Auth errors log the user out. In every case the loading bar is hidden and the entity is
        // marked ready.
        if (JsonHelper.isAuthError(errorCode)) {
            SDMApp.logout();
        }
        FadeAnimator.hide(getView(), R.id.loading_bar);
        getEntity().setReady(true);
    }

    public void setFragmentTitle(String fragmentTitle) {
        this.fragmentTitle = fragmentTitle;
    }

    @Override
    public void onFollowChanged(Object data) {
        // Re-requests the current entity from its first page only when the callback carries data.
        // Not full, the reply replaces the entity instead of being appended as the next page, and
        // updateView builds the list anew.
        if (data != null) {
            ((SDMPredictPoints) getEntity().setFull(false)).setRankOffset(0);
            predictionPointAdapter = null;
            loadEntity(getEntity());
        }
    }
}
