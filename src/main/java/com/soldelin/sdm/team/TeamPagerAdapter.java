package com.soldelin.sdm.team;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.info.SDMInfoFragment;
import com.soldelin.sdm.info.SDMInfoSource;
import com.soldelin.sdm.match.SDMTimeMatchesFragment;
import com.soldelin.sdm.match.model.SDMMatches;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import java.io.Serializable;

/**
 * The team page's tabs: info, the team's matches (with its win and loss marks) and its squad.
 */
public class TeamPagerAdapter extends SDMEntityPagerAdapter implements Serializable {

	/**
	 * The matches tab starts this many seconds (about half a year) before now.
	 */
	private static final long MATCHES_PAST = 180L * 86400L;

	public TeamPagerAdapter(SDMTeamFragment teamFragment) {
		super(teamFragment);
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public Fragment getItem(int position) {
		SDMTeam team = (SDMTeam) ((SDMTeamFragment) getFragment()).getEntity();
		switch (position) {
		case 0:
			SDMInfoFragment info = new SDMInfoFragment();
			info.setCardBased(true);
			info.setLoadAdvertise(SDMApp.isAdvertiseByDefault());
			// The info source has no loader, so it is never loaded on create.
			info.setEntity(new SDMInfoSource(team), false, false);
			return info;
		case 1:
			SDMTimeMatchesFragment matches = new SDMTimeMatchesFragment();
			matches.setLoadAdvertise(SDMApp.isAdvertiseByDefault());
			// The owner gives each ended match its win or loss mark.
			matches.setAutoScrollAndOwner(true, team.getId());
			long start = System.currentTimeMillis() / 1000 - MATCHES_PAST;
			matches.setEntity(new SDMMatches(team, new long[] { start, -1 }).setFull(true), false, false);
			return matches;
		default:
			SDMTeamSquadsFragment squads = new SDMTeamSquadsFragment();
			squads.setLoadAdvertise(SDMApp.isAdvertiseByDefault());
			squads.setEntity(new SDMTeamSquads(team), false, false);
			return squads;
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Context context = getFragment().getActivity();
		int title = position == 0 ? R.string.sdm_tab_info
				: position == 1 ? R.string.sdm_tab_matches : R.string.sdm_tab_squad;
		return HeaderLayoutHelper.buildTitle(context.getResources().getString(title), 2, context);
	}
}
