/*
 * Venue entity that loads its details by id from the web API and parses the JSON into names,
 * addresses, capacity, opening date, country and team ids. parse chooses the full parse when the
 * object has a country key; that parse also reads the nested country and teams. Otherwise it uses
 * the basic parse, and both paths mark the entity ready. getInfos turns the parsed fields into
 * labelled rows, with teams sorted by id. Name and address use the fa fields and fall back to the
 * en fields when those are empty.
 */
package com.soldelin.sdm.venue;

import android.content.Context;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.info.SDMInfo;
import com.soldelin.sdm.model.SDMCountry;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.team.SDMTeam;
import com.soldelin.sdm.team.SDMTeamFragment;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;
import com.soldelin.sdm.view.SDMEntityFragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;

public class SDMVenue extends SDMEntity {
	private String				name_en, name_fa;
	private String				address_en, address_fa;
	private int					capacity;
	// No initializer: parse sets it in the super constructor, and an initializer would wipe it.
	private String				opened;
	private SDMCountry			country;
	/**
	 * Ids of the teams linked to the venue; getInfos looks up each one through SDMApp.
	 */
	private HashSet<Integer>	teamIds;

	public SDMVenue(int id) {
		super(id);
		teamIds = new HashSet<Integer>();
	}

	public SDMVenue(Object json) {
		super(json);
	}

	@Override
	public SDMFunction<SDMEntity, Response> createLoader(SDMEntity entity) {
		// Requests the given entity's venue by id, passing 5 to the client. On HTTP 200 it
		// replaces the response object with a venue parsed from the reply's data field; other
		// codes return the response unchanged.
		return new SDMFunction<SDMEntity, Response>(
				entity) {

			@Override
			public Response compute(SDMEntity val) {				
				String url = String.format(Locale.US,"http://api.example/v1/venue?token=%s&venue_id=%d", "YOUR_API_TOKEN",val.getId());
				HttpClient client = new HttpClient();
				Response response = client.request(url,null,null,5);
				if (response.getCode() == HttpURLConnection.HTTP_OK) {
					Object json = new JsonHelper().parseField(response.getMessage(), "data");
					response.setObject(new SDMVenue(json));
				} 
				return response;
			}

			
		};
	}

	@Override
	public SDMEntity copy() {
		// The copy holds only the id and an empty team set; no parsed field is carried over.
		return new SDMVenue(getId());
	}

	@Override
	public void parse(Object json) {
		if (json instanceof JSONObject) {
			Object country = ((JSONObject) json).get("country");
			// The country key decides the parse: if it is present, the full record is read, and
			// otherwise only the flat fields are.
			if (country != null) parseFull((JSONObject) json);
			else parseBasic((JSONObject) json);
		}
	}

	private void parseFull(JSONObject venue) {
		// The basic fields are read first. A nested country object then replaces the country built
		// from cid, and a teams object replaces the team ids.
		parseBasic(venue);
		if(venue.get("country") instanceof JSONObject)
			setCountry(new SDMCountry(venue.get("country")));
		if (venue.get("teams") instanceof JSONObject) {
			setTeamIds(SDMTeam.getTeamIds(new SDMTeam(-1)
					.parseMap(venue.get("teams"))));
		}
		setReady(true);
		setFull(true);
	}

	private void parseBasic(JSONObject venue) {
		setCountry(new SDMCountry(JsonHelper.getInt(venue,
				"cid")));
		setId(JsonHelper.getInt(venue, "vid"));
		setOpened(JsonHelper.getString(venue,"opened"));
		String name = JsonHelper.getString(venue,"name_fa");
		setNameFa(name.trim());
		setNameEn(JsonHelper.getString(venue,"name_en").trim());
		setAddressEn(JsonHelper.getString(venue,"address_en").trim());
		setAddressFa(JsonHelper.getString(venue,"address_fa").trim());
		setCapacity(JsonHelper.getInt(venue,
				"capacity"));
		setTeamIds(SDMTeam.getTeamIds(null));
		setReady(true);
		setFull(false);
	}

	@Override
	public String getImageAddress() {
		// An id of zero or less gives an empty image address.
		return getId() > 0 ? "http://api.example/sites/default/files/venues/600x450/" + getId() + ".png" : "";
	}
	
	@Override
	public int getEmptyImage() {
		return R.drawable.sdm_no_venue;
	}

	@Override
	public List<SDMInfo> getInfos(Context context) {
		List<SDMInfo> result = new ArrayList<SDMInfo>();
		if (getCapacity() > 0) result.add(new SDMInfo(context.getResources()
				.getString(R.string.sdm_capacity), getCapacity() + " "
				+ context.getResources().getString(R.string.sdm_people)));
		String opened = getOpened();
		// opened is cut at its first dash. For example, "1971-05-10" with 52.3 years elapsed gives
		// a duration of 52.3, rounded up to 53, and shows "1971 (53 years ago)".
		if (opened.length() > 0) {
			// seconds in a 365-day year
			double duration = JsonHelper.secondsSince(opened) / 31536000.0;
			int durInt = (int) Math.ceil(duration);
			opened = opened.substring(0, opened.indexOf("-")) + " (" + durInt
					+ " " + context.getResources().getString(R.string.sdm_years_ago)
					+ ")";
			result.add(new SDMInfo(context.getResources().getString(
					R.string.sdm_founded), opened));
		}
		if (getAddress().length() > 0) result.add(new SDMInfo(context
				.getResources().getString(R.string.sdm_address), getAddress()));

		// Insertion keeps the list in ascending id order: ids {7, 3, 5} give 3, 5, 7 whatever
		// order the set yields them in.
		List<SDMTeam> teams = new ArrayList<SDMTeam>();
		for (Integer id : teamIds) {
			SDMTeam team = SDMApp.getTeam(id);
			int i = 0;
			while (i < teams.size() && teams.get(i).getId() < team.getId())
				i++;
			if (i < teams.size()) teams.add(i, team);
			else teams.add(team);
		}
		for (int i = 0; i < teams.size(); i++) {
			SDMTeam t = teams.get(i);
			SDMInfo info = new SDMInfo(context.getResources()
					.getString(R.string.sdm_team), t.getDisplayName(), t);
			info.onClickListener = SDMEntityFragment.createOpenListener(
					SDMTeamFragment.class, t);
			// Rows get a number, as in "Team 1" and "Team 2", only when there is more than one
			// team.
			info.category += teams.size() > 1 ? " " + (i + 1) : "";
			result.add(info);
		}
		// An empty result gets a single placeholder row.
		if (result.size() == 0) result.add(new SDMInfo("",
				context.getResources().getString(R.string.sdm_no_entity)));
		return result;
	}

	public void setNameEn(String name_en) {
		this.name_en = name_en;
	}

	public void setNameFa(String name_fa) {
		this.name_fa = name_fa;
	}

	public String getName() {
		// An empty fa name falls back to the en name.
		return name_fa.equals("") ? name_en : name_fa;
	}

	@Override
	public String summarize(int n) {
		String name = getName();
		// A long name keeps n - 2 characters plus two dots, so the result is exactly n long: a
		// 13-character name with n = 10 keeps 8 characters and ends with "..".
		name = name.length() > n ? name.substring(0, n - 2) + ".." : name;
		return name;
	}

	public void setAddressEn(String address_en) {
		this.address_en = address_en;
	}

	public void setAddressFa(String address_fa) {
		this.address_fa = address_fa;
	}

	public String getAddress() {
		return address_fa.equals("") ? address_en : address_fa;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setOpened(String opened) {
		this.opened = opened;
	}

	public String getOpened() {
		return opened;
	}

	public void setCountry(SDMCountry country) {
		this.country = country;
	}

	public SDMCountry getCountry() {
		return country;
	}

	public void setTeamIds(HashSet<Integer> teamIds) {
		this.teamIds = teamIds;
	}
}
