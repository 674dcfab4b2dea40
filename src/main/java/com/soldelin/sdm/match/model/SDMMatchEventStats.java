/*
 * Wraps an SDMMatch as an entity. setMatch copies the match's full flag and marks this entity
 * ready, but only when the match is non-null. A null match leaves both flags as the no-argument
 * super constructor set them.
 */
package com.soldelin.sdm.match.model;

import com.soldelin.sdm.model.SDMEntity;

public class SDMMatchEventStats extends SDMEntity {

	// Properties ///////////////////////////////////////////////////////

    private SDMMatch match;
	
	// Constructor //////////////////////////////////////////////////////
	
	public SDMMatchEventStats(SDMMatch match) {
		super();
		setMatch(match);
	}
	
	// setters //////////////////////////////////////////////////////////
	public void setMatch(SDMMatch match) {
		this.match = match;
		if (match != null) {
			setFull (match.isFull());
			setReady(true);
		}
	}
	
	// getters //////////////////////////////////////////////////////////
	public SDMMatch getMatch() {
		return match;
	}	
}
