package com.soldelin.sdm.match.model;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.soldelin.sdm.R;
import com.soldelin.sdm.util.JsonHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds one squad entry of a match, parsed from JSON. Its pitch position string becomes a numeric
 * position code taken from the first character. parseGroups parses an array and hands the entries
 * to groupByPosition, which sorts them by a fixed rank and splits them into one list per position.
 * selectBenchAndCoachGroups then picks the coach, substitute and unknown groups out of that
 * result. isHome is found by comparing the entry's team id with the home team id.
 */
public class SDMMatchSquad implements Serializable {

	private static final long serialVersionUID = 2930983324561742215L;
	
	private int mid;
	private int tid;
	private int pid;
	private String pitchPosition;
	private int position;
	private int shirtNumber;	
	private boolean isHome;
	
	public SDMMatchSquad(JSONObject jp, int homeTID) {
		super();				
		parse(jp, homeTID);
	}	
	
	public SDMMatchSquad() {
		super();
	}
	
	/**
	 * A null array gives an empty list of groups. The method reads no instance state, so the
	 * object it is called on only serves as an entry point.
	 */
	public List<List<SDMMatchSquad>> parseGroups(JSONArray jMatchSquadsArray, int homeTID) {
			
		List<SDMMatchSquad> squadGroup = new ArrayList<SDMMatchSquad>();
		
		//  parse squads from jsonArray
		if (jMatchSquadsArray != null) {			
			for (int i=0; i<jMatchSquadsArray.size(); i++) {
				JSONObject jpos = (JSONObject) jMatchSquadsArray.get(i);
				squadGroup.add(new SDMMatchSquad(jpos, homeTID));
			}
		}
		
		return groupByPosition(squadGroup);
	}

	public void parse(JSONObject jp, int homeTID) {
		setMid(JsonHelper.getInt(jp,"mid"));
		setPid(JsonHelper.getInt(jp,"pid"));		
		setPitchPosition(JsonHelper.getString(jp,"pitch_position"));
		setShirtNumber(JsonHelper.getInt(jp,"snumber"));
		int tid = JsonHelper.getInt(jp,"tid");
		setTid(tid);
		// An entry counts as home only when its team id equals homeTID exactly, so any other id
		// counts as away.
		setHome(tid == homeTID);
	}
	
	public void setMid(int mid) {
		this.mid = mid;
	}
	
	public void setPid(int pid) {
		this.pid = pid;
	}
	
	public int getPid() {
		return pid;
	}
	
	public void setTid(int tid) {
		this.tid = tid;
	}
	
	public void setShirtNumber(int shirtNumber) {
		this.shirtNumber = shirtNumber;
	}
	
	public int getShirtNumber() {
		return shirtNumber;
	}
	
	public void setPitchPosition(String pitchPosition) {
		this.pitchPosition = pitchPosition;
		
		// The match is case-sensitive. A value starting with 'M' gives 2, while an uppercase 'C'
		// or 'S', an unlisted letter, or an empty string all give 5.
		if (pitchPosition.length()>0) {
			char pos = pitchPosition.charAt(0);
			switch (pos) {
			case 'G' : // Goalkeeper
				this.position = 0;
				break;
			case 'D' : // Defender
				this.position = 1;
				break;
			case 'M' : // Midfielder
				this.position = 2;
				break;
			case 'A' : // Attacker
				this.position = 3;
				break;
			case 'c' : // Coach
				this.position = 4;
				break;
			case 's' : // substitutes
				this.position = -1;
				break;
			default : // supporters, unknown,...
				this.position = 5;
				break;
			}
		} else {
			this.position = 5;
		}
	}
	
	// group by position ////////////////////////////////////////////
	public List<List<SDMMatchSquad>> groupByPosition(List<SDMMatchSquad> squadList) {
		// a group of group of squads by position: each group is for a position
		List<List<SDMMatchSquad>> groupedByPosition = new ArrayList<List<SDMMatchSquad>>();
		// a sorted list of squads by position, local to function
		List<SDMMatchSquad> squadListSorted = new ArrayList<SDMMatchSquad>();
				
		// Group squads by their position
		if (squadList != null && squadList.size()!=0) {			
			// sort squads by their position order (descending) and player id
			SparseIntArray order = createPositionOrder(); // see the order of positions below
			// This is an insertion sort, by rank descending and then by pid ascending. Each entry
			// goes before the first element with a lower rank, or with the same rank and a pid at
			// least as large. For example, a goalkeeper with pid 7 (rank 5) is already in the list
			// when a coach with pid 3 (rank 6) arrives. The loop breaks at j=0, so the coach is
			// placed first.
			for (int i=0; i<squadList.size(); i++) {
				SDMMatchSquad squad = squadList.get(i);
				int pid_i = squad.getPid();
				// Every code that setPitchPosition assigns is a key in the order map, so each
				// lookup finds a real rank.
				int pos_i = order.get(squad.getPosition());
				// insert in the sorted list
				int j=0;
				while (j < squadListSorted.size()) {
					int pos_j = order.get(squadListSorted.get(j).getPosition());
					int pid_j = squadListSorted.get(j).getPid(); 
					if (pos_j < pos_i || (pos_j==pos_i && pid_j>=pid_i)) {
						break;
					}
					j++;
				}
				squadListSorted.add(j, squad);
			}
			
			// groupBy position
			int current_pos = Integer.MAX_VALUE;
			// current_pos starts at Integer.MAX_VALUE, so the first entry always opens a group.
			// Because the list is sorted by rank descending, each drop in rank opens a new group,
			// and every distinct position ends up in exactly one group.
			for (int i=0; i<squadListSorted.size(); i++) {
				SDMMatchSquad squad = squadListSorted.get(i);
				int pos = order.get(squad.getPosition()); 
				if (pos < current_pos) {
					current_pos = pos;
					groupedByPosition.add(new ArrayList<SDMMatchSquad>());					
				}
				// put squad in the list; priority
				groupedByPosition.get(groupedByPosition.size()-1).add(squad);
			}
			
			Log.d("SDMMatchSquad", squadListSorted.size()+" squads in " +groupedByPosition.size()+" positions");
		}
		
		return groupedByPosition;
	}	

	/**
	 * Groups keep their incoming order. With groupByPosition output that order is coach, then
	 * substitutes, then unknown. The same group lists are added, not copies, and a null or empty
	 * input gives an empty list.
	 */
	public static synchronized List<List<SDMMatchSquad>> selectBenchAndCoachGroups(List<List<SDMMatchSquad>> groupedByPosition) {
		// helper variables and adjustments
		List<List<SDMMatchSquad>> benchAndCoachGroups = new ArrayList<List<SDMMatchSquad>>();		

		// start processing groupedByPosition
		if (groupedByPosition != null && groupedByPosition.size()>0) {

			for (int i=0; i<groupedByPosition.size(); i++) {

				List<SDMMatchSquad> squads = groupedByPosition.get(i); 
				
				if (squads.size() <= 0) continue; // don't care about empty ones!
				
				// Only the first member is checked, because each group from groupByPosition holds
				// a single position code.
				int position = squads.get(0).getPosition(); // by their position
				switch (position) {
				case 4 : //Coach
					benchAndCoachGroups.add(squads);					
					break;
				case -1 : //substitutes
					benchAndCoachGroups.add(squads);					
					break;
				case 5 : // unknown
					benchAndCoachGroups.add(squads);					
					break;
				default :
					break;
				}
			}

		}
		return benchAndCoachGroups;
	}	
	
	// maps each position to its sort order
	private SparseIntArray createPositionOrder() {
		// Maps each position code to its sort rank, where a higher rank sorts earlier. This gives
		// the order coach, goalkeeper, attackers, midfielders, defenders, substitutes, and unknown
		// last.
		SparseIntArray order = new SparseIntArray();
		order.put(5, 0);
		order.put(-1, 1);
		order.put(1, 2);
		order.put(2, 3);
		order.put(3, 4);
		order.put(0, 5);
		order.put(4, 6);
		return order;
	}	
	
	public String getPitchPosition() {
		return pitchPosition;
	}

	public int getPosition() {
		return position;
	}
	
	public String getPositionName(Context context) {
		String ret = "";
		// Code 5 and any other unlisted code fall to the default, which is the unknown label.
		switch (this.position) {
		case 0 : // Goalkeeper
			ret = context.getResources().getString(R.string.sdm_goalkeeper);
			break;
		case 1 : // Defender
			ret = context.getResources().getString(R.string.sdm_defender);
			break;
		case 2 : // Midfielder
			ret = context.getResources().getString(R.string.sdm_midfielder);
			break;
		case 3 : // Attacker
			ret = context.getResources().getString(R.string.sdm_attacker);
			break;
		case 4 : // Coach
			ret = context.getResources().getString(R.string.sdm_coach);
			break;
		case -1 : // substitutes
			ret = context.getResources().getString(R.string.sdm_onbench);
			break;
		default : // supporters, unknown,...
			ret = context.getResources().getString(R.string.sdm_unknown);
			break;
		}
		return ret;
	}

	public void setHome(boolean isHome) {
		this.isHome = isHome;
	}
	
	public boolean isHome() {
		return isHome;
	}
}
