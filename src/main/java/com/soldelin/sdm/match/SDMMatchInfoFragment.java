/*
 * Fills the match information page. It shows an info card for the match itself, earlier meetings
 * grouped by competition, and a head-to-head tally of wins and draws. The entity is the SDMMatches
 * set of those meetings; the match it belongs to is fetched from SDMApp by the parent id. The
 * views are built once per bound view, and later updates only refresh the owner of the matches
 * adapter. On a loading error the entity is forced ready and full, so whatever arrived is still
 * shown.
 */
package com.soldelin.sdm.match;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.info.InfoAdapter;
import com.soldelin.sdm.info.SDMInfoSource;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.match.model.SDMMatches;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.view.SDMTextSubtitle;
import com.soldelin.sdm.view.SDMEntityFragment;

public class SDMMatchInfoFragment extends SDMEntityFragment {
	
	private SDMTimeMatchesAdapter matchesAdapter;
	private InfoAdapter infoAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createView(inflater,
				container,
				R.layout.sdm_match_info,
				new SDMEntityCheck() {
					@Override
					public Boolean compute(SDMEntity entity) {
						return entity.isReady() && entity.isFull();
					}
				});
	}
	
	@Override
	public boolean updateView(View rootView, SDMEntity entity) {
		// Ready as well as full, as the create check asks: a page shown before its load ends must
		// not build its one-time view from the empty entity.
		if (rootView==null || !entity.isReady() || !entity.isFull())
			return false;
		
		final SDMMatches matches = (SDMMatches) entity;
		final SDMMatch forMatch = SDMApp.getMatch(matches.getParent().getId());
		
		// There are three cases. With a matches adapter, only its owner is set again. With just an
		// info adapter, there were no meetings and nothing is redone. With neither, this is the
		// first update since binding and everything is built.
		if (matchesAdapter!=null) {
			// just update view
			matchesAdapter.setOwnerAndGrouping(forMatch.getHomeTid(),false);
		}
		else if (infoAdapter!=null) {
			// do nothing
		}
		else {
			// infoAdapter for this match
			LinearLayout infoLayout = (LinearLayout) rootView.findViewById(R.id.info_layout);
			infoAdapter = InfoAdapter.createOrUpdate(new SDMInfoSource(forMatch),
					infoAdapter,infoLayout,getHostActivity());
			infoLayout.setVisibility(View.VISIBLE);

			// matches adapter
			ExpandableListView expandableList = 
					(ExpandableListView) rootView.findViewById(R.id.compmatch_list);
			// With no earlier meetings no adapter is made, and the list's card keeps the
			// visibility the layout gave it.
			if (matches.countAllMatches()>0) {
				matchesAdapter = new SDMTimeMatchesAdapter(
						matches.getCompetitions(),
						expandableList,
						false,
						this);
				matchesAdapter.setOwnerAndGrouping(forMatch.getHomeTid(),false);
				// Every competition group starts expanded; auto expand is switched off afterwards.
				for (int i = 0; i < matchesAdapter.getGroupCount(); ++i)
					expandableList.expandGroup(i);
				matchesAdapter.setAutoExpand(false);
				((CardView) expandableList.getParent()).setVisibility(View.VISIBLE);
			}

			// ok finally the stats
			View htoh = rootView.findViewById(R.id.head2head_stats);
			// Wins are keyed by team id, and SparseIntArray.get gives 0 for a team with no entry.
			// Draws are what is left: 10 meetings with 4 home and 3 away wins leave 3 draws.
			SparseIntArray wins = matches.countWinsByTeam(); 
			int homeWon = wins.get(forMatch.getHomeTid());
			int awayWon = wins.get(forMatch.getAwayTid());
			int draw = matches.countAllMatches() - homeWon - awayWon;
			SDMTextSubtitle leftStat = (SDMTextSubtitle) htoh.findViewById(R.id.win_home);
			leftStat.setText(""+homeWon); leftStat.setSubtitle(getContext().getString(R.string.sdm_win));
			SDMTextSubtitle rightStat = (SDMTextSubtitle) htoh.findViewById(R.id.win_away);
			rightStat.setText(""+awayWon); rightStat.setSubtitle(getContext().getString(R.string.sdm_win));
			SDMTextSubtitle midStat = (SDMTextSubtitle) htoh.findViewById(R.id.draw);
			midStat.setText(""+draw); midStat.setSubtitle(getContext().getString(R.string.sdm_draw));
			htoh.setVisibility(View.VISIBLE);
			clearLoadingStatus();
		}

		return true;
	}
	
	@Override
	public void onViewBound(View view) {
		super.onViewBound(view);
		infoAdapter = null;
		matchesAdapter = null;
	}
	@Override
	public void onLoadingError(int phase) {
		// show whatever is available despite the error
		if (getEntity()!=null) {
			// Forcing both flags lets the ready-and-full checks pass, so updateView draws from the
			// data already loaded.
			getEntity().setReady(true);
			getEntity().setFull(true);
			updateUI(); // refresh
		}
	}
}
