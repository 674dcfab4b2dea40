/*
 * Team model that can be filled at two levels of detail. A basic reply has only a country id,
 * while a full reply also carries country and venue objects and the user's like/follow values. The
 * loader fetches one team by id and hands the parsed "data" to SDMApp.addTeam, and create does the
 * same for embedded JSON. attachTo copies fields from another loaded instance into one that is not
 * yet full, and getInfos turns the details into display rows.
 */
package com.soldelin.sdm.team;

import android.content.Context;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.info.SDMInfo;
import com.soldelin.sdm.model.SDMCountry;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;
import com.soldelin.sdm.util.SerializableSparseArray;
import com.soldelin.sdm.venue.SDMVenue;
import com.soldelin.sdm.venue.SDMVenueFragment;
import com.soldelin.sdm.view.SDMEntityFragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;

public class SDMTeam extends SDMEntity {
	private int tagId;
	private String nameFA, nameEN, email, phone, fax, founded;
	private SDMCountry country;
	private SDMVenue venue;
	private boolean isNational;
	
	private int likedFrom, followedFrom;
	
	public SDMTeam(int id) {
		super(id);
		isNational = false;
	}
	
	public SDMTeam(Object json) {
		super(json);
	}
	
	@Override
	public SDMFunction<SDMEntity, Response> createLoader(SDMEntity entity) {
		return new SDMFunction<SDMEntity, Response>(entity) {
			@Override
			public Response compute(SDMEntity entity) {
				String address = String.format(Locale.US,
						"https://api.example/v1/team?token=%s&team_id=%d",
						"API_TOKEN", entity.getId());
				Response response = (new HttpClient()).request(address, null, SDMApp.getUser().getToken(), 5);
				if(response.getCode() == HttpURLConnection.HTTP_OK) {
					// This loader reads "data" directly and does not check a payload "code". The
					// response object is whatever SDMApp.addTeam returns for the parsed team.
					Object json = (new JsonHelper()).parseField(response.getMessage(), "data");
					response.setObject(SDMApp.addTeam(new SDMTeam(json)));
				}
				return response;
			}
		};
	}
	
	@Override
	public SDMEntity copy() {
		return new SDMTeam(getId());
	}
	
	@Override
	public void parse(Object json) {
		// Any non-null "country" field selects the full parse. Without it only "cid" gives the
		// country.
		if(JsonHelper.getField(json, "country") != null) {
			parseFullFields(json);
		} else {
			parseBasicFields(json);
		}
	}
	
	/**
	 * The country gets only its id from "cid". Like and follow are set to -1, so in attachTo's max
	 * any known value from another instance wins. The result is ready but not full.
	 */
	private void parseBasicFields(Object json) {
		setId(JsonHelper.getInt(json, "tid"));
		setCountry(new SDMCountry(JsonHelper.getInt(json, "cid")));
		setTagId(JsonHelper.getInt(json, "tagid"));
		setNameFA(JsonHelper.getString(json, "name_fa").trim());
		setNameEN(JsonHelper.getString(json, "name_en").trim());
		setNational(JsonHelper.getInt(json, "national") == 1 ? true : false);
		setPhone(JsonHelper.getString(json, "phone").trim());
		setFax(JsonHelper.getString(json, "fax").trim());
		setEmail(JsonHelper.getString(json, "email").trim());
		setFounded(JsonHelper.getString(json, "founded").trim());
		
		setLikedFrom(-1);
		setFollowedFrom(-1);
		setReady(true);
		setFull(false);
	}
	
	private void parseFullFields(Object json) {
		parseBasicFields(json);
		
		// The basic fields are parsed first. The country is replaced only when "country" is an
		// object, so a value of any other kind keeps the id-only country from "cid".
		if(JsonHelper.getField(json, "country") instanceof JSONObject) {
			setCountry(new SDMCountry(JsonHelper.getField(json, "country")));
		}
		if(JsonHelper.getField(json, "venue") instanceof JSONObject) {
			setVenue(new SDMVenue(JsonHelper.getField(json, "venue")));
		}
		// Like and follow stay at -1 when no "user" object is present.
		if(JsonHelper.getField(json, "user") instanceof JSONObject) {
			JSONObject jo = (JSONObject) JsonHelper.getField(json, "user");
			setLikedFrom(JsonHelper.getInt(jo, "like"));
			setFollowedFrom(JsonHelper.getInt(jo, "follow"));
		}
		setReady(true);
		setFull(true);
	}
	
	@Override
	public List<SDMInfo> getInfos(Context context) {
		List<SDMInfo> infos = new ArrayList<SDMInfo>();
		
		// The venue row is clickable and opens the venue fragment for that venue.
		if(this.getVenue() != null) {
			SDMInfo info = new SDMInfo(context.getResources().getString(R.string.sdm_venue),
					this.getVenue().getName(), R.drawable.sdm_no_venue);
			info.onClickListener = SDMEntityFragment.createOpenListener(SDMVenueFragment.class, this.getVenue());
			infos.add(info);
		}
		
		String date = this.getFounded();
		// For a founded value such as "1907-05-10", the row shows the text before the first "-",
		// then the age from JsonHelper.getAge and the localized years-ago suffix. An age of 500 or
		// more hides the row.
		if(date.length() > 0) {
			int years = JsonHelper.getAge(date);
			if(years < 500) {
				date = date.substring(0, date.indexOf("-")) + " (" + years + " " + context.getResources().getString(R.string.sdm_years_ago) + ")";
				infos.add(new SDMInfo(context.getResources().getString(R.string.sdm_founded), date));
			}
		}
		if(this.getEmail().length() > 0) {
			infos.add(new SDMInfo(context.getResources().getString(R.string.sdm_email), this.getEmail()));
		}
		if(this.getPhone().length() > 0) {
			infos.add(new SDMInfo(context.getResources().getString(R.string.sdm_phone), this.getPhone()));
		}
		if(this.getFax().length() > 0) {
			infos.add(new SDMInfo(context.getResources().getString(R.string.sdm_fax), this.getFax()));
		}
		// When no row was produced, a single placeholder row is returned so the list is never
		// empty.
		if(infos.size() == 0) {
			infos.add(new SDMInfo("", context.getResources().getString(R.string.sdm_no_entity)));
		}
		return infos;
	}
	
	@Override
	public SDMEntity create(Object json) {
		return SDMApp.addTeam(new SDMTeam(json));
	}
	
	@Override
	public void attachTo(SDMEntity entity) {
		// Fields are copied only when this team is not full and the other team has a display name.
		// Ready and full are taken from the other team, while like and follow keep the larger of
		// the two values.
		if(!isFull() && (entity != null) && (entity.hasData())) {
			SDMTeam other = (SDMTeam) entity;
			setCountry(other.getCountry());
			setVenue(other.getVenue());
			setTagId(other.getTagId());
			setNameFA(other.getNameFA());
			setNameEN(other.getNameEN());
			setNational(other.isNational);
			setPhone(other.getPhone());
			setFax(other.getFax());
			setEmail(other.getEmail());
			setFounded(other.getFounded());
			setLikedFrom(Math.max(other.getLikedFrom(), getLikedFrom()));
			setFollowedFrom(Math.max(other.getFollowedFrom(), getFollowedFrom()));
			
			setReady(entity.isReady());
			setFull(entity.isFull());
		}
	}
	
	/**
	 * Collects getId of each entity rather than the map keys. A null map gives an empty set.
	 */
	public static synchronized HashSet<Integer> getTeamIds(SerializableSparseArray<SDMEntity> teams) {
		HashSet<Integer> ids = new HashSet<Integer>();
    	if(teams != null) {
    		ids = new HashSet<Integer>();
	    	for(int i = 0; i < teams.size(); i++) {
	    		ids.add(teams.get(teams.keyAt(i)).getId());
	    	}
    	}
    	return ids;
	}
	
	public void setNameEN(String newNameEN) {
		nameEN = newNameEN;
	}
	
	public String getNameEN() {
		return nameEN;
	}
	
	public void setNameFA(String newNameFA) {
		nameFA = newNameFA;
	}
	
	public String getNameFA() {
		return nameFA;
	}
	
	public String getDisplayName() {
		// A null nameFA yields "" even when nameEN is set. An empty nameFA falls back to nameEN.
		// hasData depends on this result.
		return (nameFA == null) ? "" :
			   (nameFA.equals("")) ? nameEN : nameFA;
	}
	
	@Override
	public boolean hasData() {
		return getDisplayName().length() > 0;
	}
	
	@Override
	public String summarize(int length) {
		String summary = getDisplayName();
		// Example: with length 10, "ABCDEFGHIJKL" becomes "ABCDEFGH..", which keeps the result at
		// the given length.
		return summary.length() > length ?
				summary.substring(0, length - 2) + ".." : summary;
	}
	
	public void setEmail(String newEmail) {
		email = newEmail;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setVenue(SDMVenue newVenue) {
		venue = newVenue;
	}
	
	public SDMVenue getVenue() {
		return venue;
	}
	
	public void setPhone(String newPhone) {
		phone = newPhone;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public void setFax(String newFax) {
		fax = newFax;
	}
	
	public String getFax() {
		return fax;
	}
	
	public void setFounded(String newFounded) {
		founded = newFounded;
	}
	
	public String getFounded() {
		return founded;
	}

	public void setCountry(SDMCountry newCountry) {
		country = newCountry;
	}

	public SDMCountry getCountry() {
		return country;
	}
	
	public void setNational(boolean newIsNational) {
		isNational = newIsNational;
	}
	
	public boolean isNational() {
		return isNational;
	}
	
	public void setTagId(int newTagId) {
		tagId = newTagId;
	}
	
	public int getTagId() {
		return tagId;
	}
	
	@Override
	public String getImageAddress() {
		// Only positive ids get an image address. Any other id returns "".
		return (getId() > 0) ? ("http://api.example/sites/default/files/teams/150x150/" + getId() + ".png") : "";
	}
	
	@Override
	public int getEmptyImage() {
		return R.drawable.sdm_shield;
	}
	
	public void setLikedFrom(int time) {
		likedFrom = time;
	}
	public int getLikedFrom() {
		return likedFrom;
	}
	
	public void setFollowedFrom(int time) {
		followedFrom = time;
	}
	public int getFollowedFrom() {
		return followedFrom;
	}
}
