package com.soldelin.sdm.predict;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.model.SDMEntity;

/**
 * The voting overlay of one match, shown over the content: the score widget on a dimmed backdrop.
 * A tap on the backdrop closes it, and the widget's my-rank view opens the rankings.
 */
public class PredictVoteFragment extends Fragment {

    private SDMMatch match;

    public void setMatch(SDMMatch match) {
        this.match = match;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            match = (SDMMatch) savedInstanceState.getSerializable("Match");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sdm_prediction_vote, container, false);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SDMMainActivity) getActivity()).showOverContent(null, false);
            }
        });

        SDMPredictWidget widget = (SDMPredictWidget) v.findViewById(R.id.prediction_widget);
        widget.showMatch(match, true);
        widget.setOnMyRankClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening a screen clears the overlays, this one included.
                new SDMPredictPointsAllFragment().openEntityWithLoad(new SDMEntity(), false);
            }
        });
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("Match", match);
    }
}
