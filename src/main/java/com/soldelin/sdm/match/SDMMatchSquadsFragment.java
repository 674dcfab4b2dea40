/*
 * Shows the two line-ups of a match. The match goes onto a FieldLayout, and rows for the bench and
 * coach groups picked out of its squads go below it. A floating button opens SDMMatchFieldFragment
 * on the same match. The entity is an SDMMatchSquads wrapper; updateView runs once it is full, and
 * the bench rows are built once per bound view. Rotation re-inflates the field the same way the
 * field page does.
 */
package com.soldelin.sdm.match;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melnykov.fab.FloatingActionButton;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.helper.AccessHelper;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.match.model.SDMMatchSquad;
import com.soldelin.sdm.match.model.SDMMatchSquads;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.view.FieldLayout;
import com.soldelin.sdm.view.SDMEntityFragment;

import java.util.List;

public class SDMMatchSquadsFragment extends 
								SDMEntityFragment  {
	
	private RestOfSquadsAdapter restOfSquadsAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createView(inflater,container,R.layout.sdm_match_squads,
						new SDMEntityCheck() {
				@Override
				public Boolean compute(SDMEntity entity) {
						return entity.isReady() && entity.isFull();
				}
			});
	}
	
	@Override
	public boolean updateView(View rootView, SDMEntity entity) {
		if (rootView==null||!entity.isFull())
			return false;
		final SDMMatch match = ((SDMMatchSquads) entity).getMatch();
		
		FieldLayout field = (FieldLayout) rootView.findViewById(R.id.field_layout);
		field.setMatch(match);
		// zoom up
		FloatingActionButton zoomUpButton = (FloatingActionButton)
				rootView.findViewById(R.id.zoom_fab);
		// The listener is set again on every update and captures that update's match.
		zoomUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SDMMatchFieldFragment fragment = new SDMMatchFieldFragment(); 
				fragment.setEntity(match, false, false);
				((SDMMainActivity) getActivity()).addFragment(fragment, false);
			}
		});
		// show scrollview
		ScrollView scroll = (ScrollView) rootView.findViewById(R.id.field_scroll);
		scroll.setVisibility(View.VISIBLE);
		
		List<List<SDMMatchSquad>> secondTeamSquads =
				SDMMatchSquad.selectBenchAndCoachGroups(match.getSquads());
		
		// Rows are added only while no adapter exists. With no bench or coach groups the adapter
		// stays null, so the check is repeated on the next update.
		if (restOfSquadsAdapter==null && secondTeamSquads.size() > 0) {
			LinearLayout list = (LinearLayout) rootView.findViewById(R.id.squads_rest_layout);
			
			restOfSquadsAdapter = new RestOfSquadsAdapter(match,getActivity());
			
			for (List<SDMMatchSquad> squadsLine : secondTeamSquads) {
				list.addView(restOfSquadsAdapter.buildRow(squadsLine, list));
			}
			list.setVisibility(View.VISIBLE);
		}
		
		clearLoadingStatus();
		// The zoom button is animated in only when this page is visible to the user.
		if (getUserVisibleHint())
			AccessHelper.showAnimated(zoomUpButton);
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getView()!=null) {
			FieldLayout fl = (FieldLayout) getView().findViewById(R.id.field_layout);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			   	Log.d(getClass().getSimpleName(),"rotate to horizontal");
			   	fl.inflateField(getContext(),false);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			   	Log.d(getClass().getSimpleName(),"rotate to vertical");
			   	fl.inflateField(getContext(),true);
			}
		}
	}
	
	@Override
	public void onViewBound(View view) {
		super.onViewBound(view);
		// The rows went with the old view, so clearing the adapter lets the new view's list be
		// filled again.
		restOfSquadsAdapter = null;
	}
}
