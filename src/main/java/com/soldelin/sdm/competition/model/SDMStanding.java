/*
 * Holds a competition or season standing as a list of ranks, loaded over HTTP and filled from
 * JSON. The loader from createLoader requests the standing for this entity's id and parses the
 * response's data field into a new standing. It then copies the season flag onto the result,
 * because parsing never sets it. A bare rank array leaves the standing not full, while an object
 * with a standing array marks it full.
 */
package com.soldelin.sdm.competition.model;

import com.soldelin.sdm.SDMApp;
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

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SDMStanding extends SDMEntity
{
    /**
     * Chooses whether the id is sent as a season id or a competition id; set by the first
     * constructor and by the loader.
     */
    private boolean isSeasonBased;
    private List<SDMRank> ranks;

    public SDMStanding(boolean isSeasonBased, int sid)
    {
        super(sid);
        this.isSeasonBased = isSeasonBased;
        ranks = new ArrayList<>();
    }

    public SDMStanding(Object json)
    {
        super(json);
    }

    @Override
    public SDMFunction<SDMEntity, Response> createLoader(SDMEntity standing)
    {
        return new SDMFunction<SDMEntity, Response>(standing)
        {
            @Override
            public Response compute(SDMEntity standing)
            {
                String url = ((SDMStanding) standing).isSeasonBased()
                        ? "https://api.example/v1/standing?token=%s&season_id=%d"
                        : "https://api.example/v1/standing?token=%s&competition_id=%d";
                final String extendedUrl = String.format(Locale.US, url,
                        "API_TOKEN", standing.getId());
                Response response = new HttpClient().request(extendedUrl, null, SDMApp.getUser().getToken(), 5);
                // The parsed standing is attached only on HTTP 200; any other code returns the
                // response with no object.
                if (response.getCode() == HttpURLConnection.HTTP_OK)
                {
                    SDMStanding result = new SDMStanding(new JsonHelper().parseField(response.getMessage(), "data"));
                    result.isSeasonBased = ((SDMStanding) standing).isSeasonBased();
                    response.setObject(result);
                }
                return response;
            }
        };
    }

    @Override
    public void parse(Object json)
    {
        if (json instanceof JSONArray)
            parseArray((JSONArray) json);
        if (json instanceof JSONObject)
            parseObject((JSONObject) json);
    }

    @Override
    public SDMEntity copy()
    {
        // Copies only the flag and id; the copy starts with an empty rank list.
        return new SDMStanding(isSeasonBased(), getId());
    }

    public void parseObject(JSONObject json)
    {
        JSONArray ranks = (JSONArray) json.get("standing");
        parseArray(ranks);
        if (json.get("teams") instanceof JSONObject)
            new SDMTeam(-1).parseMap(json.get("teams"));
        setReady(true);
        setFull(true);
    }

    public void parseArray(JSONArray json)
    {
        setRanks(new SDMRank().parseRanks(json));
        // setRanks marks the standing full, so setFull(false) must follow it; parseObject later
        // sets it back to true.
        setReady(true);
        setFull(false);
    }

    public void setRanks(List<SDMRank> ranks)
    {
        this.ranks = ranks;
        // Example: ranks whose first entry has sid 12 give this standing id 12; a null or empty
        // list gives -1.
        if (ranks != null && ranks.size() > 0)
            setId(ranks.get(0).getSid());
        else
            setId(-1);
        setFull(true);
    }

    public List<SDMRank> getRanks()
    {
        return ranks;
    }

    public boolean isSeasonBased()
    {
        return isSeasonBased;
    }

    @Override
    public boolean isEmpty()
    {
        return this.ranks == null;
    }

    @Override
    public String summarize(int maxLength)
    {
        // maxLength is not used; a season-based standing with id 12 yields StandingOfSeason12.
        return "Standing" + (isSeasonBased ? "OfSeason" : "OfCompetition") + getId();
    }
}
