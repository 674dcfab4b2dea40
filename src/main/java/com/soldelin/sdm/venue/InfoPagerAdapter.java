package com.soldelin.sdm.venue;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.info.SDMInfoFragment;
import com.soldelin.sdm.info.SDMInfoSource;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import java.io.Serializable;

/**
 * The one tab of an entity's page, such as a venue's or a player's: its info rows.
 */
public class InfoPagerAdapter extends SDMEntityPagerAdapter implements Serializable {

	public InfoPagerAdapter(SDMEntityFragment entityFragment) {
		super(entityFragment);
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Fragment getItem(int position) {
		SDMInfoFragment info = new SDMInfoFragment();
		info.setCardBased(true);
		info.setLoadAdvertise(SDMApp.isAdvertiseByDefault());
		// The info source has no loader; it follows the entity when a full one is dispatched.
		info.setEntity(new SDMInfoSource(((SDMEntityFragment) getFragment()).getEntity()), false, false);
		return info;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Context context = getFragment().getActivity();
		return HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.sdm_tab_info), 2, context);
	}
}
