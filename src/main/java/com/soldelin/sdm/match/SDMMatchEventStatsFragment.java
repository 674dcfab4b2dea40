/*
 * Builds the page of match events and statistics. The create check waits until the entity is ready
 * and full. updateView then takes the match out of the SDMMatchEventStats wrapper and fills two
 * LinearLayouts: one row per event group through MatchEventAdapter, and one row per stat through
 * MatchStatsAdapter. The lists last drawn are kept in oldEvents and oldStats and compared by
 * reference, so a section is rebuilt only when it is handed a different list object. onViewBound
 * drops the adapters and both lists, so the next root view is filled from scratch.
 */
package com.soldelin.sdm.match;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.soldelin.sdm.R;
import com.soldelin.sdm.match.model.SDMEvent;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.match.model.SDMMatchEventStats;
import com.soldelin.sdm.match.model.SDMMatchStat;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.view.SDMEntityFragment;

import java.util.ArrayList;
import java.util.List;

public class SDMMatchEventStatsFragment extends
						SDMEntityFragment  {
	
	private MatchEventAdapter eventAdapter;
	private MatchStatsAdapter statsAdapter;
	/**
	 * Stat list and event rows last drawn; they are compared by identity, not by content.
	 */
	private List<SDMMatchStat> oldStats;
	private List<List<SDMEvent>> oldEvents;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createView(inflater,container,R.layout.sdm_match_event_stats,
						new SDMEntityCheck() {
				@Override
				public Boolean compute(SDMEntity entity) {
					return entity.isReady() && entity.isFull();
				}
			});
	}
	
	@Override
	public boolean updateView(View rootView, SDMEntity entity) {
		if (rootView==null || !entity.isFull()) return false;
		
		final SDMMatch match = ((SDMMatchEventStats) entity).getMatch();
		
		// do events
		List<List<SDMEvent>> events;
		if (match.hasEvents()) {
			events = match.getEvents();
		}
		else {
			// placeholder row when the match has no events
			SDMEvent dummyEvent = new SDMEvent();
			dummyEvent.setHome(true);
			dummyEvent.setType(15);
			List<SDMEvent> singleEvent = new ArrayList<SDMEvent>();
			singleEvent.add(dummyEvent);

			events = new ArrayList<List<SDMEvent>>();
			events.add(singleEvent);															
		}	

		// The adapter is made once per bound view; on later updates it is switched out of compact
		// mode.
		if (eventAdapter==null) {
			eventAdapter = new MatchEventAdapter(getActivity(),
												 match);
		}
		else
			eventAdapter.setCompact(false);
		
		if (oldEvents != events) {
			LinearLayout eventsLayout = (LinearLayout) rootView.findViewById(R.id.events_layout);
			
			// Clearing first keeps rows from piling up when a new event list replaces the old one.
			eventsLayout.removeAllViews();
			for (List<SDMEvent> eventLine : events) {
				eventsLayout.addView(eventAdapter.buildRow(eventLine, eventsLayout));
			}	
			
			eventsLayout.setVisibility(View.VISIBLE);
			
			oldEvents = events;
		}
		
		/// do stats
		if (statsAdapter==null)
			statsAdapter = new MatchStatsAdapter(getActivity());
		
		List<SDMMatchStat> stats;
		// Without stats the previous list is reused, so the identity check below skips the rebuild
		// and the rows already shown stay. If none were ever drawn, both are null and the section
		// is left untouched.
		if (match.hasStats() && match.getStats().hasStats())
			stats = match.getStats().getStats();
		else
			stats = oldStats;
		
		if (oldStats != stats) {
			LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.stats_layout);
			
			layout.removeAllViews();
			for (SDMMatchStat stat : stats) {
				layout.addView(statsAdapter.buildRow(stat, layout));
			}	
			
			layout.setVisibility(View.VISIBLE);
			
			oldStats = stats;
		}	
		
		clearLoadingStatus();
		return true;
	}
	
	@Override
	public void onViewBound(View view) {
		super.onViewBound(view);
		// Reset on rebinding because the old rows belong to the old view; a kept oldEvents would
		// make the identity check skip filling the new layouts.
		eventAdapter = null;
		statsAdapter = null;
		oldEvents = null;
		oldStats = null;
	}
}
