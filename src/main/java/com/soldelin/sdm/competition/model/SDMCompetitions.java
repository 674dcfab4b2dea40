/*
 * Loads and holds the catalog of competitions and countries as two sparse arrays. createLoader
 * fetches the catalog with the user's token. parse builds both arrays through parseMap on id -1
 * instances of SDMCompetition and SDMCountry, then marks the entity ready and full.
 */
package com.soldelin.sdm.competition.model;

import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.model.SDMCountry;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;
import com.soldelin.sdm.util.SerializableSparseArray;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.simple.JSONObject;

public class SDMCompetitions
        extends SDMEntity {

    private SerializableSparseArray<SDMEntity> competitions;
    private SerializableSparseArray<SDMEntity> countries;

    // **************************************************************************************
    // Constructor Methods
    // **************************************************************************************

    public SDMCompetitions() {
        // Both arrays stay null until parse fills them, so getCompetitions can return null.
        this.competitions = null;
        this.countries = null;
    }

    public SDMCompetitions(Object json) {
        super(json);
    }

    // **************************************************************************************
    // Public Methods
    // **************************************************************************************

    @Override
    public SDMFunction<SDMEntity, Response> createLoader(final SDMEntity entity) {
        return new SDMFunction<SDMEntity, Response>(entity) {
            @Override
            public Response compute(SDMEntity entity) {
                String url = String.format(Locale.US, "https://api.example/v1/imcompetitions?" +
                            "token=%s", "YOUR_API_TOKEN");
                // Unlike the competition and tops loaders, this one passes SDMApp's user token to
                // the request. On HTTP 200 the "data" field becomes a new instance set as the
                // response object.
                Response response = new HttpClient().request(url, null, SDMApp.getUser().getToken(), 5);
                if(response.getCode() == HttpURLConnection.HTTP_OK)
                    response.setObject(new SDMCompetitions(
                            new JsonHelper().parseField(response.getMessage(), "data")));
                return response;
            }
        };
    }

    @Override
    public void parse(Object data) {
        // Non-object data leaves both arrays and the ready and full flags untouched.
        if(data instanceof JSONObject) {
            JSONObject jo = (JSONObject)data;
            // The id -1 instances serve only to call parseMap; only the arrays it returns are
            // kept.
            setCompetitions(new SDMCompetition(-1).parseMap(jo.get("competitions")));
            setCountries(new SDMCountry(-1).parseMap(jo.get("countries")));
            setReady(true);
            setFull(true);
        }
    }

    @Override
    public SDMEntity copy() {
        // The copy takes no id and starts with null arrays.
        return new SDMCompetitions();
    }

    @Override
    public String summarize(int maxLen) {
        // Ignores maxLen and returns the class's simple name.
        return getClass().getSimpleName();
    }

    // **************************************************************************************
    // Getter - Setter
    // **************************************************************************************

    public void setCountries(SerializableSparseArray<SDMEntity> countries) {
        this.countries = countries;
    }

    public void setCompetitions(SerializableSparseArray<SDMEntity> competitions) {
        this.competitions = competitions;
    }

    public SerializableSparseArray<SDMEntity> getCompetitions() {
        return this.competitions;
    }
}
