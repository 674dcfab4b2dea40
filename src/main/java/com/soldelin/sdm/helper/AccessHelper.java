package com.soldelin.sdm.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.melnykov.fab.FloatingActionButton;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.util.BooleanCheck;

import java.util.ArrayList;

/**
 * Shows the first-use hints: each hint is shown once over everything by an SDMHelperFragment,
 * which focuses its views one after the other, and is remembered once its "got it" closes it.
 */
public class AccessHelper {

    private static final String PREFERENCES = "sdm_hints";

    /**
     * The toolbar's actions. Returns true when the hint is shown, so the tap that asked for it is
     * swallowed.
     */
    public static boolean isActionBlocked(View competitions, View notification, View news, SDMMainActivity activity) {
        return showHint("actions", activity, 1,
                new View[]{competitions, notification, news},
                new int[]{R.string.sdm_hint_competitions, R.string.sdm_hint_notifications, R.string.sdm_hint_news});
    }

    /**
     * A match row whose prediction is open: long-pressing it predicts.
     */
    public static boolean isAccessLimited(View matchView, SDMMainActivity activity) {
        return showHint("predict_row", activity, 2, new View[]{matchView}, new int[]{R.string.sdm_hint_predict_row});
    }

    public static void setup(View profileEditButton, SDMMainActivity activity) {
        showHint("profile_edit", activity, 1, new View[]{profileEditButton}, new int[]{R.string.sdm_hint_profile_edit});
    }

    public static void bind(View submitButton, View myRankImage, SDMMainActivity activity) {
        showHint("predict_widget", activity, 1, new View[]{submitButton, myRankImage},
                new int[]{R.string.sdm_hint_predict_submit, R.string.sdm_hint_my_rank});
    }

    public static void setAccessibleViews(View followButton, View likeButton) {
        showHint("team_follow", SDMApp.getMainActivity(), 1, new View[]{followButton, likeButton},
                new int[]{R.string.sdm_hint_follow, R.string.sdm_hint_like});
    }

    public static void show(View followButton) {
        showHint("match_follow", SDMApp.getMainActivity(), 1, new View[]{followButton},
                new int[]{R.string.sdm_hint_follow});
    }

    /**
     * The squads' zoom button is animated in, and its hint is shown once.
     */
    public static void showAnimated(View zoomButton) {
        if (zoomButton instanceof FloatingActionButton) {
            ((FloatingActionButton) zoomButton).show(true);
        }
        showHint("squads_zoom", SDMApp.getMainActivity(), 1, new View[]{zoomButton},
                new int[]{R.string.sdm_hint_zoom});
    }

    /**
     * Shows the hint under key once, focusing the views with the given style (1 circle, 2 band).
     *
     * @return true when the hint was shown now
     */
    private static boolean showHint(final String key, SDMMainActivity activity, int style, View[] views, int[] texts) {
        if (activity == null) {
            return false;
        }
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getBoolean(key, false)) {
            return false;
        }
        ArrayList<View> focused = new ArrayList<>();
        ArrayList<String> descriptions = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        for (int i = 0; i < views.length; i++) {
            focused.add(views[i]);
            descriptions.add(activity.getString(texts[i]));
            icons.add(R.drawable.sdm_hint);
        }
        SDMHelperFragment helper = new SDMHelperFragment();
        helper.setHelpItems(focused, descriptions, icons);
        helper.setFocusParamsWithStyle(0, 1.2, style);
        helper.setOnHelperVisited(new BooleanCheck() {
            @Override
            public boolean check() {
                preferences.edit().putBoolean(key, true).apply();
                return true;
            }
        });
        return activity.showOverallContent(helper, true);
    }
}
