/*
 * Records one entry read from JSON: its id comes from "eid" and its creation value from "created".
 */
package com.soldelin.sdm.model;

import com.soldelin.sdm.util.JsonHelper;

public class SDMConnexion extends SDMEntity {
	private long created;
	
	public SDMConnexion(Object json) {
		super(json);
	}
	
	@Override
	public void parse(Object json) {
		this.setId (JsonHelper.getInt(json, "eid"));
		// The creation value is read as an int and widened to long.
		this.setCreated(JsonHelper.getInt(json, "created"));
	}
	
	@Override
	public SDMEntity create(Object json) {
		return new SDMConnexion(json);
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getCreated() {
		return created;
	}
}
