package com.soldelin.sdm.match.model;

import java.io.Serializable;

public class SDMMatchStat implements Serializable {

	private static final long serialVersionUID = 2938978324561742121L;
	
	/**
	 * Starts empty so that name.equals in isSameAs has a non-null receiver.
	 */
	private String name = "";
	private int nameId;
	
	private int homeValue;
	private int awayValue;
	
	public SDMMatchStat() {
		
	}
	
	public SDMMatchStat(int nameId, int homeValue, int awayValue) {
		this.nameId = nameId;
		this.homeValue = homeValue;
		this.awayValue = awayValue;
	}

	public int getHomeValue() {
		return homeValue;
	}
	
	public int getAwayValue() {
		return awayValue;
	}
	
	public int getNameId() {
		return nameId;
	}
	
    /**
     * Check if two single stat item are the same.
     * @param stat
     * @return true if they are the same, false otherwise
     */
    
    public boolean isSameAs(SDMMatchStat stat) {
    	// easy tests
    	if (stat == null)
        	return false;
    	
    	// Two stats match only if both values, the name and the name resource id all agree. A null
    	// argument is never equal.
    	if (this.homeValue != stat.homeValue || this.awayValue != stat.awayValue)
        	return false;
    	
    	if (!name.equals(stat.name) || nameId != stat.nameId)
        	return false;
    	
    	return true;
    }	
}
