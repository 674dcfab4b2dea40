/*
 * Shows a match on the full-size field drawing. The create check accepts any entity, but
 * updateView still waits until the match is full. It then hands the match to the FieldLayout,
 * makes a tap on the field go back, and reveals the scroll view. On rotation the field is inflated
 * again for the new orientation.
 */
package com.soldelin.sdm.match;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.view.FieldLayout;
import com.soldelin.sdm.view.SDMEntityFragment;

public class SDMMatchFieldFragment extends SDMEntityFragment {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createView(inflater,
				container,
				R.layout.sdm_match_field,
				new SDMEntityCheck() {
					@Override
					public Boolean compute(SDMEntity entity) {
						return true;
					}
				});
	}

	@Override
	public boolean updateView(View rootView, SDMEntity entity) {
		// The create check lets any entity through, so this test is what keeps a partly loaded
		// match off the field.
		if (rootView==null || !entity.isFull())
			return false;
		
		final SDMMatch match = (SDMMatch) entity;
		
		FieldLayout field = (FieldLayout) rootView.findViewById(R.id.field_layout);
		field.setMatch(match);
		// Tapping anywhere on the field acts as the back key and closes this page.
		field.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		// show scrollview
		ScrollView scroll = (ScrollView) rootView.findViewById(R.id.field_scroll);
		scroll.setVisibility(View.VISIBLE);
		
		clearLoadingStatus();
		
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getView()!=null) {
			FieldLayout fl = (FieldLayout) getView().findViewById(R.id.field_layout);
			// Landscape passes false to inflateField and portrait passes true; any other
			// orientation value leaves the field as it is.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			   	Log.d(getClass().getSimpleName(),"rotate to horizontal");
			   	fl.inflateField(getContext(),false);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			   	Log.d(getClass().getSimpleName(),"rotate to vertical");
			   	fl.inflateField(getContext(),true);
			}
		}
	}
}
