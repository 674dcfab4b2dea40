/*
 * Shows one SDMMatches entity as an expandable list of competitions and their matches through
 * SDMTimeMatchesAdapter. The first updateView with a ready entity builds the adapter, registers it
 * with the dispatcher and expands groups; later calls only push new groups into it. onContentReady
 * schedules a reload of a non-full copy, and applyEntity merges such partial results into a full
 * entity instead of replacing it. The scroll position and owner team id are kept across onStop and
 * saved instance state. The adapter is dropped in onViewBound and unregistered again in onDestroy.
 */
package com.soldelin.sdm.match;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.melnykov.fab.FloatingActionButton;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.match.model.SDMMatches;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.SerializableSparseArray;
import com.soldelin.sdm.view.SDMEntityFragment;

public class SDMTimeMatchesFragment extends SDMEntityFragment {

	private SDMTimeMatchesAdapter matchesAdapter = null;
	private Handler refreshHandler;
	private ExpandableListView matchesListView = null;
	private int ownerTeamId = 0;
	private boolean autoScroll = false;
	/**
	 * -1 means no saved position. A restored value above 0 is applied once to the list and then
	 * reset to 0.
	 */
	private int listFirstVisiblePosition = -1;

	/**
	 * Both values are read on each updateView, so a change takes effect on the next redraw.
	 */
	public void setAutoScrollAndOwner(boolean autoScroll, int ownerTeamId) {
		this.autoScroll = autoScroll;
		this.ownerTeamId = ownerTeamId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.createView(inflater, container, R.layout.sdm_matches_time, new SDMEntityCheck() {
			@Override
			public Boolean compute(SDMEntity entity) {
				return entity.isReady();
			}
		});
	}

	@Override
	public boolean updateView(View view, SDMEntity entity) {
		// A missing view or an unready entity draws nothing, and the method returns false.
		if (view == null || !entity.isReady()) {
			return false;
		}
		SDMMatches matchEntity = (SDMMatches) entity;
		SerializableSparseArray<SDMEntity> competitions = matchEntity.getCompetitions();
		Log.d("SDMTimeMatchesFragment", "Competitions: " + competitions.size());
		// An existing adapter is reused. Grouping by round is turned on when the entity's parent
		// is a competition.
		if (matchesAdapter != null) {
			matchesAdapter.setOwnerAndGrouping(ownerTeamId, matchEntity.getParent() instanceof SDMCompetition);
			matchesAdapter.setGroups(competitions);
			if (listFirstVisiblePosition > 0) {
				matchesListView.setSelection(listFirstVisiblePosition);
				listFirstVisiblePosition = 0;
			}
			return true;
		}
		matchesListView = (ExpandableListView) view.findViewById(R.id.compmatch_list);
		matchesAdapter = new SDMTimeMatchesAdapter(competitions, matchesListView, autoScroll, this);

		if (listFirstVisiblePosition > 0) {
			matchesListView.setSelection(listFirstVisiblePosition);
			listFirstVisiblePosition = 0;
		}
		matchesAdapter.setOwnerAndGrouping(ownerTeamId, matchEntity.getParent() instanceof SDMCompetition);
		// Registration lets the adapter's predictDispatched receive SDMPredict events.
		SDMApp.getDispatcher().register(matchesAdapter);
		matchesListView.setDivider(null);
		matchesListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		int groupCount = matchesAdapter.getGroupCount();
		// A list without a parent expands at most its first two competitions; for example, five
		// groups expand only groups 0 and 1.
		if (((SDMMatches) getEntity()).getParent() == null)
			groupCount = Math.min(groupCount, 2);
		for (int i = 0; i < groupCount; i++) {
			matchesListView.expandGroup(i);
		}
		final FloatingActionButton fabButton = (FloatingActionButton) view.findViewById(R.id.update_fab);
		// The manual update button exists only for parentless lists. It is hidden and made
		// unclickable while a load runs and is re-enabled in onLoadFinished.
		if (((SDMMatches) entity).getParent() == null) {
			fabButton.setVisibility(View.VISIBLE);
			fabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					disableUpdateButton(fabButton);
					Log.d("SDMTimeMatchesFragment", "Manual Update");
					loadEntity(getEntity());
				}
			});
		}
		clearLoadingStatus();
		view.findViewById(R.id.compmatch_layout_card).setVisibility(View.VISIBLE);

		return true;
	}

	@Override
	public void onContentReady() {
		// reloading match schedule entity to refresh matches time
		if (refreshHandler == null) refreshHandler = new Handler();
		// Each call schedules one reload after 10000 ms, using a non-full copy so that applyEntity
		// merges the result. onStop removes any reload still pending.
		refreshHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getEntity() != null)
					loadEntity(getEntity().copy().setFull(false));
			}
		}, 10000);
	}

	@Override
	public void onLoadFinished() {
		super.onLoadFinished();
		// The load can finish after the view or context is gone, in which case the button is left
		// alone.
		if (getView() == null || getContext() == null) return;
		final FloatingActionButton fabButton = (FloatingActionButton) getView().findViewById(R.id.update_fab);
		enableUpdateButton(fabButton);
	}

	@Override
	public void applyEntity(SDMEntity entity) {
		SDMMatches fastRefreshedEntity = (SDMMatches) entity;
		SDMMatches currentEntity = (SDMMatches) getEntity();
		// Only a partial result arriving on top of a full entity is merged; every other
		// combination replaces the entity.
		if (!fastRefreshedEntity.isFull() && currentEntity.isFull()) {
			currentEntity.merge(fastRefreshedEntity);
		} else {
			super.applyEntity(fastRefreshedEntity);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (refreshHandler != null)
			refreshHandler.removeCallbacksAndMessages(null);
		if (matchesListView != null) {
			// Saved here so that the next updateView can restore the scroll position.
			listFirstVisiblePosition = matchesListView.getFirstVisiblePosition();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads a non-full copy only when the page has loaded before and no load is running.
		if (!isMiddleOfLoading() && isLoadingExperienced()) {
			Log.d(getClass().getSimpleName(), "onResume: Reload live matches");
			SDMMatches entity = (SDMMatches) getEntity().copy();
			entity.setFull(false);
			loadEntity(entity);
		} else {
			Log.d(getClass().getSimpleName(), "onResume: Do nothing (notLoading:" +
					!isMiddleOfLoading() + ",loadedOnce:" + isLoadingExperienced() + ") ");
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisible) {
		super.setUserVisibleHint(isVisible);
		// Becoming visible redraws the rows of an existing adapter.
		if (isVisible && matchesAdapter != null)
			matchesAdapter.refresh();
	}

	@Override
	public void onViewBound(View view) {
		super.onViewBound(view);
		// A new view is being bound, so the old adapter leaves the dispatcher and both fields are
		// cleared; the next updateView builds a fresh adapter against the new list.
		SDMApp.getDispatcher().unregister(matchesAdapter);
		matchesAdapter = null;
		matchesListView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// No new view is bound after this, so the adapter leaves the dispatcher here.
		SDMApp.getDispatcher().unregister(matchesAdapter);
	}

	private void disableUpdateButton(FloatingActionButton fabButton) {
		fabButton.setClickable(false);
		fabButton.hide(true);
	}

	private void enableUpdateButton(FloatingActionButton fabButton) {
		fabButton.setClickable(true);
		fabButton.show(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Missing keys fall back to -1 (no saved position) and 0 (no owner team).
			listFirstVisiblePosition = savedInstanceState.getInt("listFirstVisiblePosition", -1);
			ownerTeamId = savedInstanceState.getInt("ownerTeamId", 0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (matchesListView != null) {
			// The position is saved only when a list has been built; the owner team id is always
			// saved.
			outState.putInt("listFirstVisiblePosition", matchesListView.getFirstVisiblePosition());
		}
		outState.putInt("ownerTeamId", ownerTeamId);
	}

}
