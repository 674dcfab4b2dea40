/*
 * Wraps an SDMMatch as an entity. When the match is non-null, setMatch copies its full flag and
 * marks this entity ready. A null match leaves the flags exactly as the no-argument super
 * constructor set them.
 */
package com.soldelin.sdm.match.model;

import com.soldelin.sdm.model.SDMEntity;

public class SDMMatchSquads extends SDMEntity {

	// Properties ///////////////////////////////////////////////////////

    private SDMMatch match;
	
	// Constructor //////////////////////////////////////////////////////

	public SDMMatchSquads(SDMMatch match) {
		super();
		setMatch(match);
	}
	
	// Setter's ////////////////////////////////////////////////////////
	public void setMatch(SDMMatch match) {
		this.match = match;
		if (match != null) {
			setFull(match.isFull());
			setReady(true);
		}
	}
	
	// Getter's ////////////////////////////////////////////////////////
	
	public SDMMatch getMatch() {
		return match;
	}
}
