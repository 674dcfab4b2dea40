/*
 * Shows the prediction description layout without reading the entity. Its readiness check accepts
 * every entity, and each update only clears the loading status and reports success.
 * isLoadingExperienced is fixed at true, whatever the entity holds.
 */
package com.soldelin.sdm.predict;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelin.sdm.R;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.view.SDMEntityFragment;

public class SDMPredictDescribe extends SDMEntityFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.sdm_prediction_describe, new SDMEntityCheck() {
            @Override
            public Boolean compute(SDMEntity entity) {
                return true;
            }
        });
    }

    @Override
    public boolean updateView(View v, SDMEntity entity) {
        clearLoadingStatus();
        return true;
    }

    @Override
    public boolean isLoadingExperienced() { return true; };

}
