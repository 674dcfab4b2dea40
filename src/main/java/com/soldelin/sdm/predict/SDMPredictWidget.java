/*
 * Shows a match's two goal pickers and a submit button, and sends the user's score prediction to
 * the server. showMatch fills the pickers from the match's stored prediction and installs the
 * click handler. A click disables the inputs and then either starts an async submit, whose result
 * arrives in onResponse, or opens login, whose outcome arrives in onFollowChanged. onResponse
 * re-enables the inputs and settles the button state, while onFollowChanged either replays the
 * click or restores them. showMatch must run before any click or callback, since those use the
 * match and the handler it sets.
 */
package com.soldelin.sdm.predict;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.helper.AccessHelper;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.predict.model.SDMPredict;
import com.soldelin.sdm.util.FollowCallback;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.ResponseListener;
import com.soldelin.sdm.util.SDMAsyncReceive;
import com.soldelin.sdm.util.Tracker;
import com.soldelin.sdm.util.view.SDMFourStateButton;
import com.soldelin.sdm.view.EntityImageLoader;

public class SDMPredictWidget extends LinearLayout implements FollowCallback,
                                                              ResponseListener {

    // <editor-fold desc="Private Members">

    private SDMMatch             match;
    /**
     * After construction both pickers range from 0 to 50; their values are what gets submitted
     * and, on success, copied into the match.
     */
    private NumberPicker         homeGoalPicker;
    private NumberPicker         awayGoalPicker;
    /**
     * The button states used here are "off" for no prediction yet, "on" for a stored prediction
     * and "busy" while a request runs.
     */
    SDMFourStateButton submitButton;
    View               myRankView;

    // </editor-fold>

    // <editor-fold desc="Constructor">

    public SDMPredictWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.sdm_prediction_widget, this);

        homeGoalPicker = (NumberPicker) findViewById(R.id.home_goal_picker);
        awayGoalPicker = (NumberPicker) findViewById(R.id.away_goal_picker);
        submitButton = (SDMFourStateButton) findViewById(R.id.submit_btn);
        // With wrapping on, scrolling past 50 comes back to 0.
        homeGoalPicker.setMinValue(0);
        homeGoalPicker.setMaxValue(50);
        homeGoalPicker.setWrapSelectorWheel(true);
        awayGoalPicker.setMinValue(0);
        awayGoalPicker.setMaxValue(50);
        awayGoalPicker.setWrapSelectorWheel(true);
        myRankView = findViewById(R.id.my_rank);
    }

    // </editor-fold>

    // <editor-fold desc="Public Methods">

    public void showMatch(final SDMMatch match, boolean loadImages) {

        // A null match is ignored, so the widget keeps whatever it showed and any earlier click
        // handler stays installed.
        if (match != null) {
            this.match = match;
            ImageView homeEntityImage = (ImageView) findViewById(R.id.home_image);
            ImageView awayEntityImage = (ImageView) findViewById(R.id.away_image);
            final SDMPredict predict = match.getUserPrediction();

            // Negative goals count as no prediction, so the pickers reset to 0-0 and the button
            // shows "off".
            if (predict == null || predict.getHomeGoal() < 0 || predict.getAwayGoal() < 0) {
                submitButton.setState("off");
                homeGoalPicker.setValue(0);
                awayGoalPicker.setValue(0);
            }
            else {
                submitButton.setState("on");
                homeGoalPicker.setValue(predict.getHomeGoal());
                awayGoalPicker.setValue(predict.getAwayGoal());
            }

            if (loadImages) {
                EntityImageLoader.loadImage(SDMApp.getTeam(match.getHomeTid()), homeEntityImage, true);
                EntityImageLoader.loadImage(SDMApp.getTeam(match.getAwayTid()), awayEntityImage, true);
            }
            else {
                // Without images the team image views are hidden.
                homeEntityImage.setVisibility(GONE);
                awayEntityImage.setVisibility(GONE);
            }

            // The handler is reinstalled on each showMatch and captures this call's match, so a
            // later showMatch replaces it.
            submitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inputs stay disabled until onResponse or onFollowChanged turns them back on;
                    // the logged-out branch depends on onFollowChanged for that.
                    setEnabledInputs(false);
                    if (SDMApp.isLogin()) {
                        submitButton.setState("busy");
                        // Built from the picker values at click time and keyed by the match id.
                        SDMPredict prediction = new SDMPredict(match.getId(), homeGoalPicker.getValue(), awayGoalPicker.getValue());
                        new SDMAsyncReceive<>(prediction.createSubmitFunction(), SDMPredictWidget.this).start();
                    }
                    else {
                        // The widget passes itself as the FollowCallback, so the login outcome
                        // comes back to onFollowChanged.
                        SDMApp.showLogin(SDMPredictWidget.this);
                    }
                }
            });

            AccessHelper.bind(submitButton, myRankView.findViewById(R.id.my_rank_image), (SDMMainActivity) getContext());
        }

    }

    // </editor-fold>

    // <editor-fold desc="Other Methods">

    private void setEnabledInputs(boolean enabled) {
        // Making the button unclickable keeps user taps from starting a second submit while one is
        // in flight.
        homeGoalPicker.setEnabled(enabled);
        awayGoalPicker.setEnabled(enabled);
        submitButton.setClickable(enabled);
    }

    public void setOnMyRankClickListener(OnClickListener listener) {

        myRankView.setOnClickListener(listener);

    }

    // </editor-fold>

    // <editor-fold desc="Listeners">

    @Override
    public synchronized void onResponse(Object result) {
        if (getContext()!= null) {
            // The result is cast to Response, and its internal code, not the HTTP code, picks the
            // branch.
            int code = ((Response) result).getCodeInternal();
            setEnabledInputs(true);

            // 250: new prediction submitted, 251: existing prediction updated
            if (code == 250 || code == 251) {
                submitButton.setState("on");
                // On success the current picker values are copied into the match model.
                match.setPrediction(homeGoalPicker.getValue(), awayGoalPicker.getValue());
                SDMPredict prediction = new SDMPredict(match.getId());
                prediction.setHomeGoal(homeGoalPicker.getValue());
                prediction.setAwayGoal(awayGoalPicker.getValue());
                // A fresh SDMPredict carrying only the match id and the two goals is sent through
                // the app dispatcher.
                SDMApp.getDispatcher().dispatch(prediction, SDMPredict.class, false);

                // Only a brand-new prediction (250) is tracked as an event; an update just shows
                // its toast.
                if (code == 250) {
                    JsonHelper.showToast(R.string.sdm_prediction_submitted, getContext());

                    Tracker.trackEvent("SDMMatch", "predict");
                }
                else {
                    JsonHelper.showToast(R.string.sdm_prediction_updated, getContext());
                }
            }
            else if (code == 203) {
                JsonHelper.showToast(R.string.sdm_prediction_finished, getContext());
                // Code 203 shows the "finished" message and returns the button to the state it had
                // before "busy".
                submitButton.setState(submitButton.getPreBusyState());
            }
            else if (code == 205) {
                JsonHelper.showToast(R.string.sdm_prediction_server_error, getContext());
                submitButton.setState(submitButton.getPreBusyState());
            }
            else if (JsonHelper.isAuthError(code)) {
                // After an auth error the user is logged out and asked to log in; a successful
                // login resubmits through onFollowChanged.
                SDMApp.logout();
                SDMApp.showLogin(this);
            }
            else {
                // Any other code is handled the same way as 205.
                JsonHelper.showToast(R.string.sdm_prediction_server_error, getContext());
                submitButton.setState(submitButton.getPreBusyState());
            }
        }
    }


    @Override
    public void onPreExecute() {
    }

    @Override
    public void onFollowChanged(Object result) {
        // A non-null result replays the click, which reads the pickers again and runs the submit
        // path; a null result restores the inputs and the button state the click changed.
        if (result != null) {
            submitButton.performClick();
        }
        else {
            setEnabledInputs(true);
            submitButton.setState(submitButton.getPreBusyState());
        }
    }

    // </editor-fold>

}
