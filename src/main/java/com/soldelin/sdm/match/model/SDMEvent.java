package com.soldelin.sdm.match.model;

import android.content.Context;
import android.util.Log;

import com.soldelin.sdm.R;
import com.soldelin.sdm.util.JsonHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One timeline event of a match. Type codes 1 to 9 are match events, and 15 marks a non-event such
 * as half or full time.
 */
public class SDMEvent implements Serializable {

	private static final long serialVersionUID = 2938978404561741915L;
	
	private int 	mid;
	private int		tid;
	private int		pid;
	private String 	minute;
	private boolean isHome;
	
	private int 	type;
		
	public SDMEvent(JSONObject jevent, int homeID) {
		super();
		parse(jevent, homeID);
	}	
	
	public SDMEvent() {
		super();
		minute="";
	}
	
	// Properties ////////////////////////////////////////////////////////
	public void setPid(int id) {
		this.pid = id;
	}
	
	public int getPid() {
		return pid;
	}

	public void setTid(int id) {
		this.tid = id;
	}
	
	public int getTid() {
		return tid;
	}
	
	public String getMinute() {
		return minute;
	}

	public void setMinute(String minute) {
		this.minute = minute;
	}
	
	// minute value ////////////////////////////////////////////////////////////
	public int getMinuteValue() {
		// Throws NumberFormatException when minute is empty or not a plain integer, including the
		// no-arg constructor's empty default.
		return Integer.parseInt(minute);
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Returns 0 for types without an icon. Substitution icons point right for the home side and
	 * left for the away side.
	 */
	public int getIconResId(Context context) {
		int resId = 0;
		switch (type) {
		case 1 : // goal
			resId = context.getResources().getIdentifier("sdm_ball", "drawable", context.getPackageName());
			break;
		case 2 : // yellow
			resId = context.getResources().getIdentifier("sdm_yc", "drawable", context.getPackageName());
			break;
		case 3 : // 2nd yellow
			resId = context.getResources().getIdentifier("sdm_yc2", "drawable", context.getPackageName());
			break;
		case 4 : // red
			resId = context.getResources().getIdentifier("sdm_rc", "drawable", context.getPackageName());			
			break;
		case 5 : // substitute-in
			if (isHome())
				resId = context.getResources().getIdentifier("sdm_subin_right", "drawable", context.getPackageName());
			else
				resId = context.getResources().getIdentifier("sdm_subin_left", "drawable", context.getPackageName());			
			break;
		case 6 : // substitute-out
			if (isHome())
				resId = context.getResources().getIdentifier("sdm_subout_right", "drawable", context.getPackageName());
			else
				resId = context.getResources().getIdentifier("sdm_subout_left", "drawable", context.getPackageName());
			break;
		case 7 : // penalty goal
			resId = context.getResources().getIdentifier("sdm_penalty", "drawable", context.getPackageName());			
			break;
		case 8 : // penalty missed
			resId = context.getResources().getIdentifier("sdm_penalty_missed", "drawable", context.getPackageName());			
			break;
		case 9 : // own goal
			resId = context.getResources().getIdentifier("sdm_own_goal", "drawable", context.getPackageName());			
			break;
		case 15 : // no-event (end-match, half-match)
			resId = context.getResources().getIdentifier("sdm_hour", "drawable", context.getPackageName());			
			break;
		default :
			break; // ignore
		}
		return resId;
	}

	public String getLabel(Context context) {
		String label = "";
		switch (type) {
		case 1 : // goal
			label = context.getString(R.string.sdm_goal);			
			break;
		case 2 : // yellow
			label = context.getString(R.string.sdm_yellow_card);			
			break;
		case 3 : // 2nd yellow
			label = context.getString(R.string.sdm_yellow_card2);			
			break;
		case 4 : // red
			label = context.getString(R.string.sdm_red_card);			
			break;
		case 5 : // substitute-in
			label = context.getString(R.string.sdm_subin);			
			break;
		case 6 : // substitute-out
			label = context.getString(R.string.sdm_subout);			
			break;
		case 7 : // penalty goal
			label = context.getString(R.string.sdm_penalty_goal);			
			break;
		case 8 : // penalty missed
			label = context.getString(R.string.sdm_penalty_missed);			
			break;			
		case 9 : // own goal
			label = context.getString(R.string.sdm_own_goal);			
			break;			
		case 15 : // no-event (end-match, half-match)
			label = context.getString(R.string.sdm_no_event);			
			break;
		default :
			break; // ignore
		}
		return label;		
	}
	
	/**
	 * Type 15 and unknown types return false, so groupByMinute drops them.
	 */
	public boolean isMatchEvent() {
		boolean result = false;
		switch (type) {
		case 1 : // goal
		case 2 : // yellow
		case 3 : // 2nd yellow
		case 4 : // red
		case 5 : // substitute-in
		case 6 : // substitute-out
		case 7 : // penalty goal
		case 8 : // penalty missed
		case 9 : // own goal
			result = true;
			break;
		case 15 : // no-event (end-match, half-match)
		default :
			break; // ignore
		}
		return result;
	}
	
	public void setHome(boolean isHome) {
		this.isHome = isHome;
	}
	
	public boolean isHome() {
		return isHome;
	}
	
	// Parser ////////////////////////////////////////////////////

	/**
	 * Parses a list of events inside a jsonArray, and groups events which happened at the same
	 * minute in an ArrayList for each group. It returns the grouped events grouped in a list
	 * where each item is a group of events sorted by their happening minute, ascending. Each 
	 * group contains SDMEvents with substitution-out events first and the rest after them.
	 * 
	 * @param jEventArray
	 * @param homeTID
	 * @return an array list of grouped events happened at the same minute
	 */
	public List<List<SDMEvent>> groupByMinute(JSONArray jEventArray, int homeTID) {
		// A null array yields an empty list. A non-numeric minute aborts the whole call with
		// NumberFormatException.
		List<List<SDMEvent>> groupedEvents = new ArrayList<List<SDMEvent>>();
		List<SDMEvent> events = new ArrayList<SDMEvent>();
		
		// parse events from jsonArray and sort them by minute
		if (jEventArray != null) {			
			for (int i=0; i<jEventArray.size(); i++) {
				JSONObject jevent = (JSONObject) jEventArray.get(i);							
				SDMEvent event = new SDMEvent(jevent, homeTID);					
				
				/* we might not support parsing some types of events, 
				 * so ignore them 
				 */
				if (!event.isMatchEvent()) {
					Log.d("SDMEvent", "Event of type "+event.getType()+" is not supported!");
	    			continue;
				}
				
				// insert event into sorted event's array 
				int j = 0;
				// The event goes before the first one whose minute is not smaller, so events
				// sharing a minute end up in reverse arrival order: input minutes 30, 10, 30 give
				// 10, then the second 30, then the first 30.
				while (j < events.size() && events.get(j).getMinuteValue()<event.getMinuteValue()) {
					j++;
				}
				events.add(j, event);
			}
		}
		
		// create group-events at each minute
		int currentMinute = Integer.MIN_VALUE;
		for (int i=0; i<events.size(); i++) {
			int minVal = events.get(i).getMinuteValue();
			int type = events.get(i).getType();

			if (minVal > currentMinute) {
				currentMinute = minVal;
				groupedEvents.add(new ArrayList<SDMEvent>());				
			} 

			// put event in the list; if this is a substitute-out,
			// insert it at the first as it is displayed above
			if (type == 6) // substitute-out
				groupedEvents.get(groupedEvents.size()-1).add(0, events.get(i));					
			else // add to the end of group which has got the last priority
				groupedEvents.get(groupedEvents.size()-1).add(events.get(i)); 
		}
		
		return groupedEvents;
	}

	public void parse(JSONObject jevent, int homeID) {
		setPid(JsonHelper.getInt(jevent,"pid"));
		int tid = JsonHelper.getInt(jevent,"tid");
		setTid(tid);
		// The home flag comes only from the team id, so a homeID matching neither side marks every
		// event as away.
		setHome(tid == homeID);
		setMinute(JsonHelper.getString(jevent,"minute"));
		setType(JsonHelper.getInt(jevent,"type"));			
	}
	
	// check equality of two lists //////////////////////////////////////////////
	/**
     * Check if two list of events group at a match are the same.
     * @param groupedEvents1
     * @param groupedEvents2
     * @return true if they are the same, false otherwise
     */
    public static synchronized boolean sameEvents(List<List<SDMEvent>> groupedEvents1, List<List<SDMEvent>> groupedEvents2) {
    	// easy equality tests
    	if (groupedEvents1 == groupedEvents2) 
    		return true;
    	if (groupedEvents1 == null || groupedEvents2 == null)
    		return false;
    	// Groups are compared only by count, size and the minute of their first event, so two
    	// timelines with different players or types at the same minutes are treated as equal.
    	if (groupedEvents1.size() != groupedEvents2.size())
    		return false;
    	// group-by-group comparision
    	for (int i=0; i<groupedEvents1.size(); i++) {
    		List<SDMEvent> group1 = groupedEvents1.get(i);
    		List<SDMEvent> group2 = groupedEvents2.get(i);
            if (group1 == group2)
            	continue;
            if (group1 == null || group2 == null)
            	return false;
            if (group1.size() != group2.size())
            	return false;
			if (group1.size()==0)
				return true;
			if (group1.get(0).getMinuteValue() != group2.get(0).getMinuteValue())
    			return false;
            // within-group event equality is not tested
    	}
    	return true;
    }
}
