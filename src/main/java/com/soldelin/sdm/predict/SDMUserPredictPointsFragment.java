/*
 * Shows a user's prediction points as a list once the loaded entity is full. createView gets an
 * isFull check, and updateView fills the list the first time it sees a full entity for the current
 * view. onViewBound drops the adapter so that a newly bound view gets a fresh one.
 */
package com.soldelin.sdm.predict;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.predict.model.SDMPredictPoint;
import com.soldelin.sdm.predict.model.SDMUserPredictPoints;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.view.FadeAnimator;
import com.soldelin.sdm.view.SDMEntityFragment;

import java.util.List;

public class SDMUserPredictPointsFragment extends SDMEntityFragment {

	// <editor-fold desc="Private Members">

	private  SDMPredictPointsAdapter pointsAdapter;

	// </editor-fold>

	// <editor-fold desc="Override Methods">

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createView(inflater, container, R.layout.sdm_user_points, new SDMEntityCheck() {
			@Override
			public Boolean compute(SDMEntity entity) {
				return entity.isFull();
			}
		});
	}

	@Override
	public boolean updateView(View view, SDMEntity entity) {
		boolean result;

		// Returns false for a missing view or an entity that is not yet full, reporting that
		// nothing was shown.
		if (view != null && entity.isFull()) {
			SDMUserPredictPoints userPoints = (SDMUserPredictPoints) entity;
			List<SDMPredictPoint> points = userPoints.getPoints();

			// The adapter is built once per bound view; later updates only clear its loading flag
			// instead of adding the points again.
			if (pointsAdapter == null) {
				pointsAdapter = new SDMPredictPointsAdapter(getHostActivity(), userPoints);
				ListView pointsList = (ListView) view.findViewById(R.id.points_list);
				pointsList.setAdapter(pointsAdapter);

				if (points.size() > 0) {
					pointsAdapter.addAll(points);
				}
				else {
					// An empty list gets one placeholder point with id -1, so the list is not
					// blank.
					pointsAdapter.add(new SDMPredictPoint(-1));
				}
				pointsAdapter.notifyDataSetChanged();

				// The loading indicator is cleared before the list is made visible and faded in.
				clearLoadingStatus();
				pointsList.setVisibility(View.VISIBLE);
				new FadeAnimator().fade(pointsList,true,200);
			}
			else {
				pointsAdapter.setLoading(false);
			}

			result = true;
		}
		else {
			result = false;
		}

		return result;
	}

	@Override
	public void onViewBound(View view) {
		super.onViewBound(view);
		// Clearing the adapter makes the next full update rebuild the list on the newly bound
		// view.
		pointsAdapter = null;
	}

	// </editor-fold>

}
