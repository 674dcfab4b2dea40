/*
 * Represents a broadcaster built either from a bare id or from a JSON object. parse reads the id
 * from "brid", the two names and the url, then marks the entity ready and full. The image address
 * is derived from the id alone, and summarize prefers the FA name over the EN name.
 */
package com.soldelin.sdm.match.model;

import com.soldelin.sdm.R;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.JsonHelper;

public class SDMBroadcaster extends SDMEntity {
	// properties ///////////////////////////////////////////////////////
	private String nameFA;
	private String nameEN;
	private String url;

	// constructors /////////////////////////////////////////////////////
	public SDMBroadcaster(int id){
		super(id);
		
		/*	If you construct a broadcaster by id you would not have any 
		 *  info about it! so make sure that all string properties are
		 *  assigned a Not-Null value.
		 */
		setUrl("");
		setNameEN("");		
		setNameFA("");
	}
	
	public SDMBroadcaster(Object jdata) {
		super(jdata);
	}
	
	// parse ////////////////////////////////////////////////////////////
	@Override
	public void parse(Object jdata) {
		setId(JsonHelper.getInt(jdata,"brid"));
		setNameFA(JsonHelper.getString(jdata,"name_fa"));
		setNameEN(JsonHelper.getString(jdata,"name_en"));
		setUrl(JsonHelper.getString(jdata,"url"));
		// Both flags are set only after every field has been assigned, so the entity is never
		// marked ready while half filled.
		setReady(true);
		setFull(true);
	}

	// inherited ////////////////////////////////////////////////////////
	@Override
	public SDMEntity create(Object jdata) {
		return (new SDMBroadcaster(jdata));
	}
	
	@Override
	public int getEmptyImage() {
		return R.drawable.sdm_shield;
	}
	
	@Override
	public String getImageAddress(){
		// Ids of zero or below have no image, so an empty address is returned. Any positive id is
		// placed directly into the file name.
		if (this.getId()<=0)
			return "";
		return "http://football.example/sites/default/files/broadcasters/64x64/"+getId()+".png";
	}

	// properties ///////////////////////////////////////////////////////

	public void setNameEN(String nameEN) {
		this.nameEN = nameEN;
	}
	
	public void setNameFA(String nameFA) {
		this.nameFA = nameFA;
	}


	@Override
	public String summarize(int maxLength) {
		// maxLength is ignored, and the name is returned whole. An entity built by id has both
		// names empty, so its summary is an empty string.
		return nameFA.length()>0 ? nameFA : nameEN;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
}
