/*
 * Holds a match's statistics as a fixed list of eleven home and away pairs. Each pair is labelled
 * by a string resource id, and parse reads the values from matching home_ and away_ JSON keys,
 * with the entity id taken from "mid". areEqual compares two instances index by index, using
 * SDMMatchStat.isSameAs on each pair.
 */
package com.soldelin.sdm.match.model;

import com.soldelin.sdm.R;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;

public class SDMMatchStats extends SDMEntity {

	private List<SDMMatchStat> stats;
	
	public SDMMatchStats(Object jdata) {
		super(jdata);
	}
	
	@Override
	public void parse(Object jdata) {
		setId(JsonHelper.getInt(jdata,"mid")); // matchID
		
		// Each parse builds a new list that replaces the old one. The order of the adds below
		// fixes both the display order and the index that areEqual compares.
		stats = new ArrayList<SDMMatchStat>();
		
		stats.add(new SDMMatchStat(R.string.sdm_attack, JsonHelper.getInt(jdata,"home_attack"), JsonHelper.getInt(jdata,"away_attack")));
		stats.add(new SDMMatchStat(R.string.sdm_offside, JsonHelper.getInt(jdata,"home_offside"), JsonHelper.getInt(jdata,"away_offside")));
		stats.add(new SDMMatchStat(R.string.sdm_foul, JsonHelper.getInt(jdata,"home_foul"), JsonHelper.getInt(jdata,"away_foul")));
		stats.add(new SDMMatchStat(R.string.sdm_shot_on, JsonHelper.getInt(jdata,"home_shot_on"), JsonHelper.getInt(jdata,"away_shot_on")));
		stats.add(new SDMMatchStat(R.string.sdm_shot_off, JsonHelper.getInt(jdata,"home_shot_off"), JsonHelper.getInt(jdata,"away_shot_off")));
		stats.add(new SDMMatchStat(R.string.sdm_shot_wood, JsonHelper.getInt(jdata,"home_shot_wood"), JsonHelper.getInt(jdata,"away_shot_wood")));
		stats.add(new SDMMatchStat(R.string.sdm_shot_block, JsonHelper.getInt(jdata,"home_shot_block"), JsonHelper.getInt(jdata,"away_shot_block")));
		stats.add(new SDMMatchStat(R.string.sdm_freekick, JsonHelper.getInt(jdata,"home_freekick"), JsonHelper.getInt(jdata,"away_freekick")));
		stats.add(new SDMMatchStat(R.string.sdm_corner, JsonHelper.getInt(jdata,"home_corner"), JsonHelper.getInt(jdata,"away_corner")));
		stats.add(new SDMMatchStat(R.string.sdm_goalkick, JsonHelper.getInt(jdata,"home_goalkick"), JsonHelper.getInt(jdata,"away_goalkick")));
		stats.add(new SDMMatchStat(R.string.sdm_throwin, JsonHelper.getInt(jdata,"home_throwin"), JsonHelper.getInt(jdata,"away_throwin")));
	}

	public List<SDMMatchStat> getStats() {
		return stats;
	}
	
	/**
	 * This is false while stats is null. After a parse the list always holds eleven items, so it
	 * is true.
	 */
	public boolean hasStats(){
		return (stats != null && stats.size() > 0);
	}
	
    /**
     * Check if two stats at a match are the same.
     * @param stats_a
     * @param stats_b
     * @return true if they are the same, false otherwise
     */
    public static synchronized boolean areEqual(SDMMatchStats stats_a, SDMMatchStats stats_b) {
    	// easy equality tests
    	if (stats_a == stats_b) 
    		return true;
    	if (stats_a == null || stats_b == null)
    		return false;
    	// The same list object, or two null lists, counts as equal. A null list on only one side
    	// is caught by the next check and counts as unequal.
    	if (stats_a.getStats() == stats_b.getStats()) 
    		return true;
    	if (stats_a.getStats() == null || stats_b.getStats() == null)
    		return false;
    	if (stats_a.getStats().size() != stats_b.getStats().size())
    		return false;
    	
    	List<SDMMatchStat> statsList_a = stats_a.getStats();
    	List<SDMMatchStat> statsList_b = stats_b.getStats();
    	// Items are paired by index, which assumes both lists were built by parse in the same
    	// order. For example, home corners of 5 against 6 differ at index 8, and the method
    	// returns false there.
    	for (int i=0; i<statsList_a.size(); i++) {
        	if (!statsList_a.get(i).isSameAs(statsList_b.get(i)))
        		return false;    		
    	}
    	
    	return true;
    }
}
