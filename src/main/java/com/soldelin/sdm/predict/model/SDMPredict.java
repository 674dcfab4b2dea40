/*
 * Holds one score prediction for a match, made of home and away goals, an update time, a count and
 * a point value, either parsed from server JSON or built locally from picker values. parseList
 * turns a JSON array into a list kept in descending order. createSubmitFunction wraps this
 * prediction in a function that sends it to the server and returns the parsed response.
 */
package com.soldelin.sdm.predict.model;

import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;

public class SDMPredict extends SDMEntity {

	// <editor-fold desc="Private Fields">

	private int homeGoal;
	private int awayGoal;
	private long updatedAt;
	private int count;
	/**
	 * -1 means no point is assigned; the int constructors set it, while parse takes the value from
	 * the JSON.
	 */
	private int point;

	// </editor-fold>

    // <editor-fold desc="Constructors">

    public SDMPredict(int id) {
        super(id);
		point = -1;
    }

    public SDMPredict(int id, int homeGoal, int awayGoal) {
        super(id);
        setHomeGoal(homeGoal);
        setAwayGoal(awayGoal);
		point = -1;
	}

    public SDMPredict(Object json) {
        super(json);
    }

    // </editor-fold>

    // <editor-fold desc="SDMEntity Abstracts">

    @Override
    public void parse(Object json) {
        // The id is read from "mid", so a prediction shares its id with its match.
        setId(JsonHelper.getInt(json, "mid"));
        setHomeGoal(JsonHelper.getInt(json, "home_goal"));
        setAwayGoal(JsonHelper.getInt(json, "away_goal"));
        // "updated" is read as an int and widened to long.
        setUpdatedAt(JsonHelper.getInt(json, "updated"));
		setCount(JsonHelper.getInt(json, "count"));
		setPoint(JsonHelper.getInt(json, "point"));
        setReady(true);
		setFull(true);
	}

    @Override
    public SDMEntity create(Object json) {
        return new SDMPredict(json);
    }

    // </editor-fold>

    // <editor-fold desc="Public Methods">

    // Parses a JSON array, sorted descending by count (order) or by update time
    public List<SDMPredict> parseList(Object results, boolean order) {
		// Each element is placed by insertion: the scan passes entries with a strictly larger key
		// and inserts there, so equal keys land before earlier ones. For counts 5, 3, 3 arriving
		// in that order the second 3 stops at index 1, giving [5, 3 (new), 3 (old)]. Anything but
		// a JSONArray, including null, gives an empty list.
		List<SDMPredict> result = new ArrayList<>();

		if (results != null && results instanceof JSONArray) {
			JSONArray jsonResult = (JSONArray) results;
			for (int i = 0; i < jsonResult.size(); ++i) {
                SDMPredict predict = new SDMPredict(jsonResult.get(i));
				int order_index = 0;
				if (order) {
					int count = predict.getCount();
					while (order_index < result.size() && count < result.get(order_index).getCount()) {
						order_index++;
					}
				} else {
					long updatedAt = predict.getUpdatedAt();
					while (order_index < result.size() && updatedAt < result.get(order_index).getUpdatedAt()) {
						order_index++;
					}
				}
				// An index equal to the size means the new entry has the smallest key, so it is
				// appended.
				if (order_index < result.size()) {
					result.add(order_index, predict);
				} else {
					result.add(predict);
				}
			}
		}

		return result;
	}

    public SDMFunction<SDMEntity, Response> createSubmitFunction() {
        // The function carries this prediction as its data, so compute reads the goals when it
        // runs, not when the function is made.
        return new SDMFunction<SDMEntity, Response>(this) {
            @Override
            public Response compute(SDMEntity data) {
                // Locale.US keeps the numbers as ASCII digits whatever the device locale.
                String uri = String.format(Locale.US, "https://scores.example/v2/predictions/create?mid=%d&home_goal=%d&away_goal=%d", data.getId(),
                        ((SDMPredict) data).getHomeGoal(), ((SDMPredict) data).getAwayGoal());
                HttpClient client = new HttpClient();
                // The request carries the logged-in user's token, and the widget reads the
                // internal code from the parsed response.
                return client.request(uri, null, SDMApp.getUser().getToken(), 5).parseMessage();
            }
        };
	}

	// </editor-fold>

	// <editor-fold desc="Getter and Setter Methods">

	public void setHomeGoal(int goal) {
		homeGoal = goal;
	}

	public int getHomeGoal() {
		return homeGoal;
	}

	public void setAwayGoal(int goal) {
		awayGoal = goal;
	}

	public int getAwayGoal() {
		return awayGoal;
	}

	public void setUpdatedAt(long time) {
		updatedAt = time;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public int getPoint() {
		return point;
	}

    @Override
    public String summarize(int type) {
        return null;
    }

    // </editor-fold>

}
