/*
 * Describes a country built from JSON: its id, two names, a two-number coordinate and a flag image
 * address. parse marks it both ready and full.
 */
package com.soldelin.sdm.model;

import android.util.Log;

import com.soldelin.sdm.R;
import com.soldelin.sdm.util.JsonHelper;

public class SDMCountry extends SDMEntity {
	private String name_en;
	private String name_fa;
	private double firstCoordinate;
	private double secondCoordinate;
		
	public SDMCountry(int cid) {
		super(cid);
		this.name_en = "";
		this.name_fa = "";
	}
	
	public SDMCountry(Object json) {
		super(json);
	}
	
	@Override
	public void parse(Object json) {
		this.setId (JsonHelper.getInt(json, "cid"));
		this.setNameEn(JsonHelper.getString(json, "name_en"));
		this.setNameFa(JsonHelper.getString(json, "name_fa"));
		this.setCoordinate(JsonHelper.getString(json, "coordinate"));
		// Setting ready and full here means a parsed country needs no further loading.
		this.setReady(true);
		this.setFull(true);
	}

	@Override
	public SDMEntity create(Object json) {
		return new SDMCountry(json);
	}
	
	public void setNameEn(String name_en) {
		this.name_en = name_en;
	}
	
	public void setNameFa(String name_fa) {
		this.name_fa = name_fa;
	}
	
	public String getName() {
		// Prefers name_fa and falls back to name_en only when name_fa is empty.
		return name_fa.equals("") ? name_en : name_fa;
	}
	
	/**
	 * Splits on the first space, e.g. "12.5 34.0" gives 12.5 and 34.0; with no space, or a leading
	 * one, it only logs and keeps the old values.
	 */
	public void setCoordinate(String coordinate) {
		int breakPoint = coordinate.indexOf(" ");
		if(breakPoint > 0) {
			firstCoordinate = Double.parseDouble(coordinate.substring(0, breakPoint));
			secondCoordinate = Double.parseDouble(coordinate.substring(breakPoint + 1));
		} else {
			Log.d("SDMCountry", "Wrong coordinate: " + coordinate);
		}
	}
	
	@Override
	public int getEmptyImage() {
		return R.drawable.sdm_shield;
	}
	
	@Override
	public String getImageAddress() {
		// An id of zero or less gives an empty address, which makes hasImageAddress false.
		return getId() > 0 ? "http://api.scores.example/sites/default/files/countries/circle/" + getId() + ".png" : "";
	}
	
	@Override
	public String summarize(int maxLength) {
		String summary = getName();
		// Cuts long names to fit with "..": a name of 11 characters with maxLength 8 keeps 6
		// characters plus "..".
		return summary.length() > maxLength ? summary.substring(0, maxLength -2) + ".." : summary;
	}
}
