/*
 * Bundles what a prediction view needs for one match: the match itself, its prediction statistics,
 * the most frequent predictions, and the user's own prediction and points. createLoader fetches it
 * from the server, and parse splits the JSON, putting the match into the app-wide store under its
 * id and passing the teams to SDMTeam.parseMap. The match and its teams are later read back from
 * the app store by id, not kept on this object.
 */
package com.soldelin.sdm.predict.model;

import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.team.SDMTeam;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;

public class SDMPredictMatch extends SDMEntity {

    // <editor-fold desc="Private Fields">

    private SDMPredictInfo predictionInfo;
    private List<SDMPredict> frequents;
    private SDMPredict userPrediction;
    /**
     * -1 when the user has no prediction for the match.
     */
    private int userPoint;

    // </editor-fold>

    // <editor-fold desc="Constructors">

    public SDMPredictMatch(int id) {
        super(id);
        frequents = new ArrayList<>();
        userPoint = -1;
    }

    /**
     * Unlike the id constructor, this one does not set frequents or userPoint itself.
     */
    public SDMPredictMatch(Object json) {
        super(json);
    }

    // </editor-fold>

    // <editor-fold desc="SDMEntity Abstracts">

    @Override
    public SDMFunction<SDMEntity, Response> createLoader(SDMEntity entity) {
        return new SDMFunction<SDMEntity, Response>(entity) {
            @Override
            public Response compute(SDMEntity data) {
                // The id used here is the match id.
                String uri = String.format(Locale.US, "https://scores.example/v2/predictions/retrieve/match/%d", data.getId());
                HttpClient client = new HttpClient();
                Response response = client.request(uri, null, SDMApp.getUser().getToken(), 5);

                // Non-OK HTTP responses are returned as they are, with no body parsed.
                if (response.getCode() == HttpURLConnection.HTTP_OK) {
                    Object json = new JsonHelper().parse(response.getMessage());

                    // On an HTTP 200, code and code_internal from the body overwrite the ones on the
                    // HTTP response; a failed request keeps its own code and no object. Only code 200
                    // yields an SDMPredictMatch object; otherwise the object is the "data" string, so
                    // callers must check the code before casting.
                    response.setCode(JsonHelper.getInt(json, "code"));
                    response.setCodeInternal(JsonHelper.getInt(json, "code_internal"));
                    if (response.getCode() == 200) {
                        response.setObject(new SDMPredictMatch(JsonHelper.getValue(json, "data")));
                    }
                    else {
                        response.setObject(JsonHelper.getString(json, "data"));
                    }
                }

                return response;
            }
        };

    }

    @Override
    public void parse(Object json) {

        // The match id becomes this entity's id, so getMatch and the team getters find the same
        // match in the app store.
        SDMMatch match = new SDMMatch(JsonHelper.getValue(json, "match"));
        setId(match.getId());
        SDMApp.addMatch(match);
        Object predictionInfoJson = JsonHelper.getValue(json, "prediction_info");
        // The info is replaced only when the value is a JSON object; otherwise the previous value
        // stays.
        if (predictionInfoJson instanceof JSONObject) {
            setPredictionInfo(new SDMPredictInfo(predictionInfoJson));
        }
        // Frequent predictions are ordered by count, most frequent first.
        setFrequents(new SDMPredict(null).parseList(JsonHelper.getValue(json, "prediction_frequents"), true));
        new SDMTeam(null).parseMap(JsonHelper.getValue(json, "teams"));
        Object userJson = JsonHelper.getValue(json, "user");
        Object userPredictionJson = JsonHelper.getValue(userJson, "prediction");
        Object userPredictionPointJson = JsonHelper.getValue(userJson, "prediction_point");

        // A user prediction counts only if it is a JSON object; otherwise the prediction is
        // cleared and the point reset to -1, whatever prediction_point holds.
        if (userPredictionJson instanceof JSONObject) {
            setUserPrediction(new SDMPredict(userPredictionJson));
            setUserPoint(JsonHelper.getInt(userPredictionPointJson, "point"));
        } else {
            setUserPrediction(null);
            setUserPoint(-1);
        }
        setReady(true);
        setFull(true);
    }

    @Override
    public SDMEntity copy() {
        // The copy carries only the id; info, frequents and user data are not copied.
        return new SDMPredictMatch(getId());
    }

    // </editor-fold>

    // <editor-fold desc="Getters and Setters">

    public void setPredictionInfo(SDMPredictInfo info) {
        this.predictionInfo = info;
    }

    public SDMPredictInfo getPredictionInfo() {
        return predictionInfo;
    }

    public void setFrequents(List<SDMPredict> frequents) {
        this.frequents = frequents;
    }

    public List<SDMPredict> getFrequents() {
        return frequents;
    }

    public SDMMatch getMatch() {
        return SDMApp.getMatch(getId());
    }

    public SDMTeam getHomeTeam() {
        SDMMatch match = SDMApp.getMatch(getId());
        // Null when the match is not in the store or its team id is not positive.
        return match != null && match.getHomeTid() > 0 ? SDMApp.getTeam(match.getHomeTid()) : null;
    }

    public SDMTeam getAwayTeam() {
        SDMMatch match = SDMApp.getMatch(getId());
        return match != null && match.getAwayTid() > 0 ? SDMApp.getTeam(match.getAwayTid()) : null;
    }

    public void setUserPrediction(SDMPredict pred) {
        this.userPrediction = pred;
    }

    public void setUserPoint(int point) {
        this.userPoint = point;
    }

    public int getUserPoint() {
        return userPoint;
    }

    // </editor-fold>

}
