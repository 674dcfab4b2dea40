/*
 * Loads the logged-in user's prediction points, together with the competitions they refer to. The
 * loader calls a fixed endpoint with the user's token, checks the HTTP status and then the payload
 * "code", and parses "data" into a new instance. parse stores the points ordered newest first by
 * getUpdatedAt and puts the competitions into a map keyed by getSid.
 */
package com.soldelin.sdm.predict.model;

import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;
import com.soldelin.sdm.util.SerializableSparseArray;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class SDMUserPredictPoints extends SDMEntity {
	private List<SDMPredictPoint> points;
	private SerializableSparseArray<SDMEntity> competitions;
	
	public SDMUserPredictPoints(Object json) {
		super(json);
	}
	
	@Override
	public SDMFunction<SDMEntity, Response> createLoader(SDMEntity entity) {
		return new SDMFunction<SDMEntity, Response>(entity) {
			@Override
			public Response compute(SDMEntity entity) {
				String address = "https://api.example/v2/predictions/retrieve/user/points";
				Response response = (new HttpClient()).request(address, null, SDMApp.getUser().getToken(), 5);
				if(response.getCode() == HttpURLConnection.HTTP_OK) {
					Object json = (new JsonHelper()).parse(response.getMessage());
					// A reply can be HTTP 200 and still carry a failure code. In that case "data"
					// becomes the message.
					response.setCode(JsonHelper.getInt(json, "code"));
					if(response.getCode() == 200) {
						response.setObject(new SDMUserPredictPoints(JsonHelper.getField(json, "data")));
						response.setCodeInternal(JsonHelper.getInt(json, "code_internal"));
					} else {
						response.setMessage(JsonHelper.getString(json, "data"));
					}
				}
				return response;
			}
		};
	}

	@Override
	public void parse(Object json) {
		setPoints(new SDMPredictPoint(null).parseList(JsonHelper.getField(json, "points")));
		setCompetitions(new SDMCompetition(null).parseMap(JsonHelper.getField(json, "competitions")));
		setReady(true);
		setFull(true);
	}
	
	@Override
	public SDMEntity copy() {
		// The request has no parameters, so a blank instance is enough as a copy.
		return new SDMUserPredictPoints(null);
	}
	
	/**
	 * Each point is inserted by scanning back from the end while its time is greater than the
	 * previous entry's time, which gives a newest-first order. Example: for times [9,5], adding 7
	 * gives [9,7,5]. Another 5 goes after the existing 5, so equal times keep their input order.
	 */
	public void setPoints(List<SDMEntity> newPoints) {
		points = new ArrayList<SDMPredictPoint>();
		for(int i = 0; i < newPoints.size(); i++) {
			SDMPredictPoint predictPoint = (SDMPredictPoint) newPoints.get(i);
			long time = predictPoint.getUpdatedAt();
			int idx = points.size();
			if(points.size() > 0) {
				while(idx >= 1 && time > points.get(idx - 1).getUpdatedAt()) {
					idx--;
				}
			}
			if(idx < points.size()) {
				points.add(idx, predictPoint);
			} else {
				points.add(predictPoint);
			}
		}
	}
	
	public void setCompetitions(SerializableSparseArray<SDMEntity> entities) {
		competitions = new SerializableSparseArray<SDMEntity>(entities.size());
		for(int i = 0; i < entities.size(); i++) {
			SDMCompetition competition = (SDMCompetition) entities.get(entities.keyAt(i));
			// Entries are re-keyed by getSid instead of by the key that parseMap gave them.
			competitions.put(competition.getSid(), competition);
		}
	}
	
	public SerializableSparseArray<SDMEntity> getCompetitions() {
		return competitions;
	}
	
	public List<SDMPredictPoint> getPoints() {
		return points;
	}
}
