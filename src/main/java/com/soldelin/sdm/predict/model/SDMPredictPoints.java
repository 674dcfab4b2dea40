/*
 * Holds one page of a ranked prediction table for a prediction type and id, plus the user records
 * and prediction info that come with it. The loader builds the request from type, id, rank offset,
 * request count and the full flag, sends it with the app user's token, and turns a payload whose
 * own code is 200 into a new instance that keeps the request's rank offset. parse fills the fields
 * in a set order: prediction info (which may rewrite type and id), users, the user's own point,
 * then the ranked points. The ranked points are kept sorted by rank, and on a page that starts at
 * rank 1 the logged-in user's point is moved to the front.
 */
package com.soldelin.sdm.predict.model;

import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.user.SDMUser;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;
import com.soldelin.sdm.util.SerializableSparseArray;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;

public class SDMPredictPoints extends SDMEntity {
	public static String YEAR_TYPE = "year";
	public static String HALF_YEAR_TYPE = "halfyear";
	public static String COMPETITION_TYPE = "competition";
	
	private String type;
	private int rankOffset = 0;
	private int requestCount = 15;
	
	private SDMPredictInfo predictionInfo;
	private SDMPredictPoint userPredictionPoint;
	private SerializableSparseArray<SDMEntity> users;
	private List<SDMPredictPoint> points;
	
	public SDMPredictPoints(String type, int id) {
		super(id);
		this.type = type;
	}
	
	public SDMPredictPoints(Object json) {
		super(json);
	}
	
	@Override
	public SDMFunction<SDMEntity, Response> createLoader(SDMEntity entity) {
		return new SDMFunction<SDMEntity, Response>(entity) {
			@Override
			public Response compute(SDMEntity entity) {
				SDMPredictPoints predictPoints = ((SDMPredictPoints) entity);
				// The full query value is 1 when this entity is already marked full, and 0
				// otherwise.
				String address = String.format(Locale.US,
						"https://api.example/v3/predictions/retrieve/points/%s/%d?rank_offset=%d&count=%d&full=%d",
						predictPoints.getType(), predictPoints.getId(), predictPoints.getRankOffset(),
						predictPoints.getRequestCount(), predictPoints.isFull() ? 1 : 0);
				Response response = (new HttpClient()).request(address, null, SDMApp.getUser().getToken(), 5);
				if(response.getCode() == HttpURLConnection.HTTP_OK) {
					Object json = (new JsonHelper()).parse(response.getMessage());
					// An HTTP 200 only means the reply arrived. The response code is replaced by
					// the JSON "code", and on any other value the "data" field is passed on as the
					// message text.
					response.setCode(JsonHelper.getInt(json, "code"));
					if(response.getCode() == 200) {
						SDMPredictPoints result = new SDMPredictPoints(JsonHelper.getField(json, "data"));
						// The new object is built from JSON alone, so the rank offset of the
						// request is copied onto it by hand.
						result.setRankOffset(predictPoints.getRankOffset());
						response.setObject(result);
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
		// Prediction info is taken only when it is a JSON object. isEmpty stays true until it is
		// set.
		Object predictInfoJson = JsonHelper.getField(json, "prediction_info");
		if(predictInfoJson instanceof JSONObject) {
			setPredictionInfo(new SDMPredictInfo(predictInfoJson));
		}
		// Users must be in place before the points are added, because placeUserPointFirst calls
		// putUser, which writes into the users map.
		addUsers(new SDMUser(null).parseMap(JsonHelper.getField(json, "users")));
		Object userJson = JsonHelper.getField(json, "user");
		// This point is set before the ranked points so that placeUserPointFirst can fall back to
		// it.
		setUserPredictionPoint(new SDMPredictPoint(JsonHelper.getField(userJson, "prediction_point")));
		setPoints(new ArrayList<SDMPredictPoint>());
		// insertPoint reads and changes the points list, so the list has to be created just before
		// this call.
		setPointsFromArray(new SDMPredictPoint(null).parseMap(JsonHelper.getField(json, "prediction_points")));
		setReady(true);
		setFull(true);
	}
	
	@Override
	public SDMEntity copy() {
		// The copy carries only the request parameters (type, id, request count and rank offset)
		// and none of the loaded data.
		SDMPredictPoints copy = new SDMPredictPoints(getType(), getId());
		copy.setRequestCount(getRequestCount());
		copy.setRankOffset(getRankOffset());
		return copy;
	}
	
	@Override
	public boolean isEmpty() {
		return getPredictionInfo() == null;
	}
	
	public void setPoints(List<SDMPredictPoint> predictPoints) {
		points = predictPoints;
	}
	
	/**
	 * Each entry is inserted by rank. The entry whose id equals the logged-in user id is
	 * remembered so it can be moved to the front afterwards.
	 */
	public void setPointsFromArray(SerializableSparseArray<SDMEntity> entities) {
		int userId = SDMApp.getUserId();
		SDMPredictPoint userPredictPoint = null;
		for(int i = 0; i < entities.size(); i++) {
			SDMPredictPoint predictPoint = (SDMPredictPoint) entities.get(entities.keyAt(i));
			insertPoint(predictPoint);
			if(predictPoint.getId() == userId) {
				userPredictPoint = predictPoint;
			}
		}
		placeUserPointFirst(userPredictPoint);
	}
	
	/**
	 * Works the same way as setPointsFromArray. Points already in the list are kept, and an entry
	 * with an equal rank replaces them.
	 */
	public void setPointsFromList(List<SDMPredictPoint> entities) {
		int userId = SDMApp.getUserId();
		SDMPredictPoint userPredictPoint = null;
		for(int i = 0; i < entities.size(); i++) {
			SDMPredictPoint predictPoint = entities.get(i);
			insertPoint(predictPoint);
			if(predictPoint.getId() == userId) {
				userPredictPoint = predictPoint;
			}
		}
		placeUserPointFirst(userPredictPoint);
	}
	
	/**
	 * Scans back from the end while the new rank is below the previous entry's rank. Example: with
	 * ranks [1,3,5], rank 4 stops at idx 2 and gives [1,3,4,5], while rank 3 stops at idx 2 and
	 * replaces the existing 3.
	 */
	public void insertPoint(SDMPredictPoint point) {
		int idx = (points.size()), rank = point.getRank();
		if(points.size() > 0) {
			while(idx >= 1 && rank < points.get(idx - 1).getRank()) {
				idx--;
			}
		}
		// The scan stops after any equal rank, so that one lies at idx - 1.
		if(idx >= 1 && points.get(idx - 1).getRank() == rank) {
			points.set(idx - 1, point);
		} else if(idx < points.size()) {
			points.add(idx, point);
		} else {
			points.add(point);
		}
	}
	
	private void placeUserPointFirst(SDMPredictPoint userPredictPoint) {
		// An empty list yields -1, so the move happens only for a logged-in user on a page whose
		// first rank is 1.
		int firstRank = (points.size() > 0) ? points.get(0).getRank() : -1;
		if(SDMApp.isLogin() && (firstRank == 1)) {
			if(userPredictPoint == null) {
				// If the user is not on this page, the user's own point from the reply is shown
				// first.
				userPredictPoint = userPredictionPoint;
			}
			// The point is removed from its ranked slot and put at index 0. A fallback point that
			// is not in the list is simply added in front.
			points.remove(userPredictPoint);
			points.add(0, userPredictPoint);
			putUser(SDMApp.getUser());
		}
	}
	
	public void addUsers(SerializableSparseArray<SDMEntity> otherUsers) {
		// The first call adopts the given map object itself. Later calls merge entry by entry, so
		// an equal id overwrites the earlier entry.
		if(users == null) {
			users = otherUsers;
		} else {
			for(int i = 0; i < otherUsers.size(); i++) {
				putUser(otherUsers.get(otherUsers.keyAt(i)));
			}
		}
	}
	
	public void putUser(SDMEntity user) {
		// The entry for the logged-in user's id is always replaced with SDMApp.getUser(), so the
		// map holds the app's own user object.
		if(user.getId() == SDMApp.getUserId()) {
			users.put(user.getId(), SDMApp.getUser());
		} else {
			users.put(user.getId(), user);
		}
	}
	
	public SerializableSparseArray<SDMEntity> getUsers() {
		return users;
	}
	
	public SDMUser getUser(int id) {
		return (users != null) ? ((SDMUser) users.get(id)) : null;
	}

	public void setPredictionInfo(SDMPredictInfo predictionInfo) {
		this.predictionInfo = predictionInfo;
		// Info type 2 sets type "season" with the info's id. Types 3 and 4 set the year or
		// half-year type with id -1. Any other type leaves type and id as they were.
		switch(predictionInfo.getType()) {
		case 2:
			setType("season");
			setId(predictionInfo.getId());
			break;
		case 3:
			setType(YEAR_TYPE);
			setId(-1);
			break;
		case 4:
			setType(HALF_YEAR_TYPE);
			setId(-1);
			break;
		}
	}
	
	public SDMPredictInfo getPredictionInfo() {
		return predictionInfo;
	}
	
	public List<SDMPredictPoint> getPoints() {
		return points;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	public void setUserPredictionPoint(SDMPredictPoint predictPoint) {
		userPredictionPoint = predictPoint;
	}
	
	public void setRankOffset(int newRankOffset) {
		rankOffset = newRankOffset;
	}
	
	public int getRankOffset() {
		return rankOffset;
	}
	
	public void setRequestCount(int newCount) {
		requestCount = newCount;
	}
	
	public int getRequestCount() {
		return requestCount;
	}
}
