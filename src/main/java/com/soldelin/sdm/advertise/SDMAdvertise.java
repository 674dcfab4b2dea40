/*
 * Models an image advertisement that carries an image address and a target url. The loader builds
 * a timestamped request to a fixed ad endpoint and parses the JSON reply into a new SDMAdvertise.
 * It stores that advertise on the Response it returns. parse fills the fields from a JSON object,
 * and attachTo copies them from another instance or blanks them. The click listener opens the url
 * and records a tracking event, and the view type of 1 makes SDMAdvertiseWidget show the image as
 * a banner.
 */
package com.soldelin.sdm.advertise;

import android.content.Context;
import android.view.View;

import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;
import com.soldelin.sdm.util.Tracker;

public class SDMAdvertise extends SDMEntity {

    private String url;

    public SDMAdvertise(Object jsonResponse) {
        super(jsonResponse);
    }

    @Override
    public SDMFunction<SDMEntity, Response> createLoader(SDMEntity arguments) {
        return new SDMFunction<SDMEntity, Response>(arguments) {
            @Override
            public synchronized Response compute(SDMEntity entity) {
                // The current time in milliseconds is the whole query string, so each request URL
                // differs from the last.
                String address = "https://ads.sportsite.example/mobile-ads?" + System.currentTimeMillis();
                HttpClient httpClient = new HttpClient();
                Response response = httpClient.request(address, null, null, 5);
                JsonHelper jsonHelper = new JsonHelper();
                Object resObject = jsonHelper.parse(response.getMessage());
                SDMAdvertise advertise = new SDMAdvertise(resObject);
                // The parsed advertise rides back on the same Response that carried the raw
                // message, so callers read it from the response object.
                response.setObject(advertise);
                return response;
            }
        };
    }

    @Override
    public void parse(Object jsonResponse) {
        setImageAddress(JsonHelper.getString(jsonResponse, "image"));
        setUrl(JsonHelper.getString(jsonResponse, "url"));
        setDoFadeIn(false);
    }

    @Override
    public void attachTo(SDMEntity entity) {
        // The cast comes before the null check, and a null entity casts without error. A null
        // entity takes the else branch, which empties url and image and turns fade-in off.
        SDMAdvertise sdmAdvertise = (SDMAdvertise) entity;
        if (sdmAdvertise != null) {
            setUrl(sdmAdvertise.getUrl());
            setImageAddress(sdmAdvertise.getImageAddress());
        } else {
            setUrl("");
            setImageAddress("");
            setDoFadeIn(false);
        }
    }


    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public View.OnClickListener createClickListener(final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JsonHelper.openUrl(getUrl(), context);
                Tracker.trackEvent(SDMAdvertise.class.getSimpleName(), "sportsite");
            }
        };
    }

    // Type 1: image advertise shown by SDMAdvertiseWidget.
    public int getViewType() {
        return 1;
    }

    @Override
    public String toString() {
        // For example, image "a.png" and url "u" give "a.png@u".
        return getImageAddress() + "@" + getUrl();
    }

}
