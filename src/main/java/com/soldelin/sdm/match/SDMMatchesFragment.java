/*
 * Hosts the pager of match lists. Its create check accepts any entity, and updateView ignores the
 * entity, so the view is made at once. The first update after each binding creates
 * SDMMatchesPagerAdapter, shows the page indicator, fills the ViewPager and clears the loading
 * state. Later updates change nothing.
 */
package com.soldelin.sdm.match;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelin.sdm.R;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.view.SDMEntityFragment;

public class SDMMatchesFragment extends SDMEntityFragment  {
	private static final long serialVersionUID = 2944988443362745436L;

	private SDMMatchesPagerAdapter pagerAdapter = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SDMEntityCheck check = new SDMEntityCheck() {
			@Override
			public Boolean compute(SDMEntity entity) {
				return true;
			}
		};
		return createView(inflater,
					container,
					R.layout.sdm_matches,
					check);
	}

	@Override
    public boolean updateView(View rootView, SDMEntity entity) {
		// The entity is never read, so a partly loaded one still gets the pager.
		if (rootView==null) return false;
		
		// create pager adapter if necessary 
		if (pagerAdapter==null) {
			pagerAdapter = new SDMMatchesPagerAdapter(this);
			ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.matches_time_pager);
			View pageIndicator = rootView.findViewById(R.id.page_indicator);
			pageIndicator.setVisibility(View.VISIBLE);
			pagerAdapter.refreshFragments(viewPager,pageIndicator);
			clearLoadingStatus();
		}
		return true;
	}
	
	@Override
	public void onViewBound(View view) {
		super.onViewBound(view);
		// Dropping the adapter makes the next updateView build the pager for the new view.
		pagerAdapter = null;
	}
}
