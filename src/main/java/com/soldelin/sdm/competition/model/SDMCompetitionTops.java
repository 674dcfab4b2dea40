/*
 * Loads and holds a season's top-scorer, assist and disciplinary lists, plus the players they
 * refer to. createLoader fetches them for the entity's id. parse fills the three lists through
 * SDMCompetitionTop.parseAll, takes the id from the first top scorer, and builds the player map
 * with SDMPlayer.parseMap. isEmpty looks only at that player map.
 */
package com.soldelin.sdm.competition.model;

import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.player.SDMPlayer;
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

public class SDMCompetitionTops
        extends SDMEntity {

    /**
     * Each list keeps the order the payload gives; nothing is sorted here.
     */
    private List<SDMCompetitionTop> topScorers;
    private List<SDMCompetitionTop> topAssists;
    private List<SDMCompetitionTop> topDisciplinaries;
    private SerializableSparseArray<SDMEntity> players;


    // *************************************************************************************
    // Constructor Methods
    // *************************************************************************************

    public SDMCompetitionTops(int seasonId) {
        super(seasonId);

        topScorers = new ArrayList<SDMCompetitionTop>();
        topAssists = new ArrayList<SDMCompetitionTop>();
        topDisciplinaries = new ArrayList<SDMCompetitionTop>();
        players = new SerializableSparseArray<SDMEntity>();
    }

    public SDMCompetitionTops(Object json) {
        super(json);
    }

    // *************************************************************************************
    // Public Methods
    // *************************************************************************************

    @Override
    public SDMFunction<SDMEntity, Response> createLoader(final SDMEntity entity) {
        return new SDMFunction<SDMEntity, Response>(entity) {
            @Override
            public Response compute(SDMEntity entity) {
                // Asks with count=15 for the entity's id. On HTTP 200 the "data" field is parsed
                // into a new instance and set as the response object; any other code returns the
                // response as it is.
                String url = String.format(Locale.US, "https://api.example/v1/competition/tops?" +
                        "token=%s&season_id=%d&count=15", "YOUR_API_TOKEN", entity.getId()
                );
                Response response = new HttpClient().request(url, null, null, 5);
                if(response.getCode() == HttpURLConnection.HTTP_OK)
                    response.setObject(new SDMCompetitionTops(
                            new JsonHelper().parseField(response.getMessage(), "data")));
                return response;
            }
        };
    }

    @Override
    public SDMEntity copy() {
        // The copy keeps only the id, with empty lists and an empty player map.
        return new SDMCompetitionTops(getId());
    }

    @Override
    public void parse(Object data) {
        SDMCompetitionTop parser = new SDMCompetitionTop();
        setTopScorers(parser.parseAll(JsonHelper.getValue(data, "topscorers")));
        setTopAssists(parser.parseAll(JsonHelper.getValue(data, "assists")));
        setTopDisciplinaries(parser.parseAll(JsonHelper.getValue(data, "disciplinary")));
        // The id is reset from the payload: it becomes the first top scorer's sid, or -1 when
        // there are no top scorers, even if the other lists have entries. This step must follow
        // setTopScorers, whose list it reads.
        if(getTopScorers().size() > 0)
            setId(getTopScorers().get(0).getSid());
        else
            setId(-1);
        Object playersJson = JsonHelper.getValue(data, "players");
        // A missing or non-object players value leaves whatever map was already set.
        if(playersJson instanceof JSONObject) {
            setPlayers(new SDMPlayer(-1).parseMap(playersJson));
        }
        setReady(true);
        setFull(true);
    }

    // *************************************************************************************
    // Getter - Setter
    // *************************************************************************************

    private void setTopScorers(List<SDMCompetitionTop> topScorers) {
        this.topScorers = topScorers;
    }

    public List<SDMCompetitionTop> getTopScorers() {
        return this.topScorers;
    }

    private void setTopAssists(List<SDMCompetitionTop> topAssists) {
        this.topAssists = topAssists;
    }

    public List<SDMCompetitionTop> getTopAssists() {
        return this.topAssists;
    }

    private void setTopDisciplinaries(List<SDMCompetitionTop> topDisciplinaries) {
        this.topDisciplinaries = topDisciplinaries;
    }

    public List<SDMCompetitionTop> getTopDisciplinaries() {
        return topDisciplinaries;
    }

    public void setPlayers(SerializableSparseArray<SDMEntity> players) {
        this.players = players;
    }

    public SerializableSparseArray<SDMEntity> getPlayers() {
        return players;
    }

    @Override
    public String summarize(int maxLength) {
        return "TopsOfSeason " + getId();
    }

    @Override
    public boolean isEmpty() {
        // Counts as empty when there are no players, whatever the three lists hold; a null map
        // also counts as empty.
        return players == null || players.size() == 0;
    }
}
