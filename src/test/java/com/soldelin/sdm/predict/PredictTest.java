/*
 * End-to-end Robolectric tests of score prediction: each test starts the main activity through
 * AppRule, logs in by calling the app's login request directly, and then drives the voting
 * overlay, a match's prediction tab, the rankings or the profile's points through their views.
 * Results are checked both on screen and against the server's own JSON, which get() fetches with
 * the current user's token. Helpers find the overlay and content fragments, the home pager page
 * that holds a match, and that match's row. Tests that submit use accounts from newAccount, so
 * each starts with no stored prediction. app.start() must run before any helper that reads
 * activity, and a login must come before get() or stored().
 */
package com.soldelin.sdm.predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldelin.sdm.AppRule;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.competition.SDMBaseExpandableAdapter;
import com.soldelin.sdm.login.LoginActivity;
import com.soldelin.sdm.login.SignUpForm;
import com.soldelin.sdm.match.SDMMatchFragment;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.match.model.SDMMatches;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.predict.model.SDMPredictInfo;
import com.soldelin.sdm.predict.model.SDMPredictMatch;
import com.soldelin.sdm.predict.model.SDMPredictPoint;
import com.soldelin.sdm.predict.model.SDMPredictPoints;
import com.soldelin.sdm.user.SDMUser;
import com.soldelin.sdm.user.SDMUserFragment;
import com.soldelin.sdm.util.view.SDMEditText;
import com.soldelin.sdm.util.view.SDMFourStateButton;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import sdmserver.StandInServer;

/**
 * Issue 10, from the start against the stand-in server: predicting a match's score, the match's
 * prediction tab, the rankings and the profile's points. Predictions are made by fresh accounts,
 * since the server lives as long as the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class PredictTest {

    /**
     * Password given to every account newAccount creates and used again when logging in as that
     * account.
     */
    private static final String PASSWORD = "secret1";
    /**
     * Mixed into newAccount's number so that two accounts made in the same millisecond still
     * differ; static, so it keeps counting across tests in one JVM.
     */
    private static int accounts;

    @Rule
    public AppRule app = new AppRule();

    /**
     * The server shared by all tests; its ids() supply the fixed upcoming, live and ended matches
     * and the seeded user that the tests rely on.
     */
    private final StandInServer server = AppRule.server();
    /**
     * Set by each test's app.start(); every helper that reads fragments goes through it, so it
     * must be set first.
     */
    private SDMMainActivity activity;

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the crests' colours are read
    public void longPressPredictsAMatchAndASecondSubmitUpdatesIt() throws Exception {
        activity = app.start();
        login(newAccount(), PASSWORD);
        int mid = server.ids().upcomingMatch;
        // pageOf leaves the returned page current with all its groups expanded, which row() needs
        // to find the match among the list's on-screen children.
        int page = pageOf(mid);

        // performLongClick returns true only when a long-click listener handled the press, so this
        // also proves the row has one.
        assertTrue(row(page, mid).performLongClick());
        app.idle();
        // the overlay shows the teams by their crests alone, which tell them apart
        SDMMatch match = SDMApp.getMatch(mid);
        // Both crests must be loaded before sampling pixels; otherwise the two image views could
        // show the same placeholder and the comparison would mean nothing.
        app.waitFor(() -> SDMApp.getTeam(match.getHomeTid()).isImageLoaded()
                && SDMApp.getTeam(match.getAwayTid()).isImageLoaded());
        View widget = overContent().getView().findViewById(R.id.prediction_widget);
        // Distinct centre pixels show that the two crests were really drawn; the NATIVE graphics
        // mode is what makes draw() write real pixels into the bitmap.
        assertTrue(centreColour(widget.findViewById(R.id.home_image)) != centreColour(widget.findViewById(R.id.away_image)));
        submit(2, 1);
        assertEquals("Your prediction is in", ShadowToast.getTextOfLatestToast());
        // After an accepted submit the four-state button reports "on"; the refusal test checks
        // that it stays "off" instead.
        assertEquals("on", submitButton().getState());
        // stored() reads the prediction back from the server, so this checks that the request
        // arrived and not only that the UI changed.
        assertEquals("2:1", stored(mid));
        // The row shows away goals first, as its teams.
        assertTrue(AppRule.texts(row(page, mid)).contains("1  2"));
        // Not scored yet, which a reply may also give as point 0: still the pending dark badge.
        match.getUserPrediction().setPoint(0);
        ((SDMBaseExpandableAdapter) list(page).getExpandableListAdapter()).refresh();
        // The point is set on the model and the adapter refreshed, so the row is redrawn from the
        // changed model without another server round trip.
        app.idle();
        // White text on the prediction value is what a row shows while its prediction is pending,
        // and point 0 must keep it that way.
        assertEquals(activity.getResources().getColor(R.color.sdm_white),
                ((TextView) row(page, mid).findViewById(R.id.prediction_value)).getCurrentTextColor());

        // A second submit in the same overlay: the server already holds 2:1, so the reply is an
        // update and the toast text differs.
        submit(3, 0);
        assertEquals("Your prediction is updated", ShadowToast.getTextOfLatestToast());
        assertEquals("3:0", stored(mid));

        // A tap on the backdrop closes the voting; a match that has started opens none, only its
        // message.
        overContent().getView().performClick();
        app.idle();
        assertNull(overContent());
        int live = server.ids().liveMatch;
        // The long press is still handled, hence true, but for a started match it shows only the
        // closed message and opens no overlay.
        assertTrue(row(pageOf(live), live).performLongClick());
        app.idle();
        assertEquals("The prediction of this match has closed", ShadowToast.getTextOfLatestToast());
        assertNull(overContent());
    }

    @Test
    public void loggedOutSubmitAsksForSignInAndSubmitsAfterIt() throws Exception {
        activity = app.start();
        String number = newAccount();
        int mid = server.ids().upcomingMatch;
        // No login happened, so the overlay opens for a guest and the submit below has to hand
        // over to LoginActivity.
        row(pageOf(mid), mid).performLongClick();
        app.idle();
        submit(1, 1);

        // getNextStartedActivity takes the intent the submit started; LoginActivity is built from
        // it so that it keeps whatever that intent carries.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        app.idle();
        // The first step's sign-in button swaps the fragment in login_base_frame, so loginStep is
        // read again afterwards to reach the form.
        loginStep(login).findViewById(R.id.sign_in_button).performClick();
        app.idle();
        View signIn = loginStep(login);
        ((SDMEditText) signIn.findViewById(R.id.username_field)).setText(number);
        ((SDMEditText) signIn.findViewById(R.id.password_field)).setText(PASSWORD);
        signIn.findViewById(R.id.submit_button).performClick();
        app.idle();

        // After signing in, the pending prediction is sent without another tap, as the toast and
        // the server's stored 1:1 show.
        assertTrue(SDMApp.isLogin());
        assertEquals("Your prediction is in", ShadowToast.getTextOfLatestToast());
        assertEquals("on", submitButton().getState());
        assertEquals("1:1", stored(mid));
    }

    @Test
    public void predictionTabShowsTheVotesAndTheMostFrequentScores() {
        activity = app.start();
        // The latest ended match; its predictions in the server's data: 3-1, 0-1, 0-1, 1-0, 0-2, 2-2.
        SDMPredictMatchFragment tab = openPredictionTab(server.ids().endedMatch);
        SDMPredictInfo info = ((SDMPredictMatch) tab.getEntity()).getPredictionInfo();
        // From the six predictions listed: home wins 3-1 and 1-0 give 2, the 2-2 draw gives 1,
        // away wins 0-1, 0-1 and 0-2 give 3, out of 6 participants.
        assertEquals(Arrays.asList(2, 1, 3, 6), Arrays.asList(info.getVoteHome(), info.getVoteDraw(),
                info.getVoteAway(), info.getParticipants()));
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.chart).getVisibility());

        // Rows: away goals, votes, home goals; most frequent first.
        List<String> rows = AppRule.texts(tab.getView().findViewById(R.id.frequents_layout));
        // Each score takes three texts: away goals, votes, home goals. 0-1 has 2 of 6 votes, 33%;
        // each other has 1 of 6, 17% rounded; the one-vote scores appear in the order listed
        // above.
        assertEquals(Arrays.asList("1", "Votes: 2 (33%)", "0", "1", "Votes: 1 (17%)", "3", "2", "Votes: 1 (17%)", "2",
                "0", "Votes: 1 (17%)", "1", "2", "Votes: 1 (17%)", "0"), rows);
        String status = AppRule.texts(tab.getView().findViewById(R.id.status)).get(0);
        // Only the suffix is checked; the percentage itself depends on the ended match's result.
        assertTrue(status, status.endsWith("% of the votes were correct"));
    }

    @Test
    public void myRankOpensTheRankingsWithTheOwnRowMarkedAndTheRules() {
        activity = app.start();
        // The seeded user already has ranking points, which a fresh account would not, so the
        // rankings contain this user's row.
        login(server.ids().username, server.ids().password);
        int mid = server.ids().upcomingMatch;
        row(pageOf(mid), mid).performLongClick();
        app.idle();
        // my_rank closes the overlay and puts the rankings fragment into content_frame, as the two
        // checks below confirm.
        overContent().getView().findViewById(R.id.my_rank).performClick();
        app.idle();
        assertNull(overContent());
        assertTrue(content() instanceof SDMPredictPointsAllFragment);
        ViewPager pager = (ViewPager) content().getView().findViewById(R.id.points_pager);
        assertEquals(Arrays.asList("Half year", "Year", "Rules"),
                AppRule.texts(content().getView().findViewById(R.id.page_indicator)));

        ListView list = (ListView) page(pager, 0).getView().findViewById(R.id.points_list);
        // More than two rows leaves at least two after the user's own, so the ordering loop has
        // something to compare.
        assertTrue(list.getCount() > 2);
        // The user's own row comes first and is marked; the others follow in order of points.
        View own = list.getAdapter().getView(0, null, list);
        assertEquals("Sam Taylor", text(own, R.id.user_name));
        assertEquals(activity.getResources().getColor(R.color.sdm_blue_50),
                ((ColorDrawable) own.getBackground()).getColor());
        // Starting values let the first row pass: ranks must rise strictly and points must not
        // rise, so Integer.MAX_VALUE accepts any first point total.
        int lastRank = 0, lastPoints = Integer.MAX_VALUE;
        for (int i = 1; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            int rank = Integer.parseInt(text(row, R.id.rank)), points = Integer.parseInt(text(row, R.id.point));
            assertTrue(rank > lastRank && points <= lastPoints);
            assertEquals(activity.getResources().getColor(R.color.sdm_white), ((ColorDrawable) row.getBackground()).getColor());
            lastRank = rank;
            lastPoints = points;
        }
        // A follow callback with data loads the ranking again: its rows replace the shown ones.
        int rows = list.getCount();
        SDMEntity shown = page(pager, 0).getEntity();
        ((SDMPredictPointsFragment) page(pager, 0)).onFollowChanged("login");
        app.idle();
        assertTrue(shown != page(pager, 0).getEntity());
        assertEquals(rows, ((ListView) page(pager, 0).getView().findViewById(R.id.points_list)).getCount());

        // Page 2 is the rules page; without smooth scrolling a single idle is enough for it to be
        // shown.
        pager.setCurrentItem(2, false);
        app.idle();
        assertTrue(AppRule.texts(page(pager, 2).getView()).contains("How predictions score"));
    }

    @Test
    public void profilePointsTabShowsThePointsPerPeriod() throws Exception {
        activity = app.start();
        login(server.ids().username, server.ids().password);
        // Opens the profile through the static call; the points list is then looked up in whatever
        // activity AppRule reports as current.
        SDMUserFragment.showUserProfile();
        app.idle();
        ListView list = (ListView) app.activity().findViewById(R.id.points_list);
        assertTrue(list.getCount() >= 2);
        // One row per period of the server's reply, with its rank, points and correct predictions.
        List<String> shown = new ArrayList<>(), served = new ArrayList<>(), periods = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            periods.add(text(row, R.id.period));
            // Each row becomes one string of its rank, points and correct-predictions texts, so it
            // can be compared with the server's values as a whole.
            shown.add(text(row, R.id.rank) + " " + text(row, R.id.point) + " " + text(row, R.id.predictions));
        }
        for (JsonElement e : get("/v2/predictions/retrieve/user/points").getAsJsonArray("points")) {
            JsonObject p = e.getAsJsonObject();
            // Built to match the row texts exactly, e.g. rank 4, point 12, 3 correct of 5 gives
            // "Rank 4 12 3 of 5 correct".
            served.add("Rank " + p.get("rank") + " " + p.get("point") + " " + p.get("predictions_correct")
                    + " of " + p.get("predictions") + " correct");
        }
        Collections.sort(shown);
        Collections.sort(served);
        // Both lists are sorted first, so only which rows appear is compared and not their order.
        assertEquals(served, shown);
        assertTrue(periods.toString(), periods.contains("This year"));
        // The current year is always listed, together with whichever half of the year today falls
        // in.
        assertTrue(periods.toString(), periods.contains("First half of the year") || periods.contains("Second half of the year"));
    }

    // The rules and branches the jobs rest on.

    @Test
    public void aFirstPageWithoutTheUserPinsTheUsersOwnPointAndARankIsListedOnce() throws Exception {
        activity = app.start();
        login(server.ids().username, server.ids().password);
        // A yearly ranking request for period -1; a request count of 1 makes the first page hold a
        // single ranked user.
        SDMPredictPoints request = new SDMPredictPoints(SDMPredictPoints.YEAR_TYPE, -1);
        request.setRequestCount(1);
        // createLoader(...).computeInput() runs the request on the test thread and getObject()
        // gives the parsed page.
        SDMPredictPoints first = (SDMPredictPoints) request.createLoader(request).computeInput().getObject();
        JsonObject own = get("/v3/predictions/retrieve/points/year/-1?count=1").getAsJsonObject("user")
                .getAsJsonObject("prediction_point");
        // A rank above 1 means the user is not the one row on the page, so a row of theirs can
        // only come from the reply's "user" object.
        assertTrue(own.get("rank").getAsInt() > 1);
        List<SDMPredictPoint> points = first.getPoints();
        // Two rows: the user's pinned row first, then the single ranked row that was requested.
        assertEquals(2, points.size());
        assertEquals(Arrays.asList(SDMApp.getUserId(), own.get("rank").getAsInt(), own.get("point").getAsInt()),
                Arrays.asList(points.get(0).getId(), points.get(0).getRank(), points.get(0).getPoint()));

        SDMPredictPoint again = new SDMPredictPoint(points.get(1).getId());
        again.setRank(1);
        first.insertPoint(again);
        // Inserting a point with an id already listed keeps two rows, with the new one in place of
        // the old, so each user appears once.
        assertEquals(Arrays.asList(points.get(0), again), first.getPoints());
    }

    @Test
    public void serverRefusalAndAuthErrorOfASubmit() throws Exception {
        activity = app.start();
        login(newAccount(), PASSWORD);
        // The overlay opened on a match the server takes as started: its refusal keeps the button.
        showVote(match(server.ids().liveMatch));
        submit(1, 0);
        assertEquals("The prediction of this match has closed", ShadowToast.getTextOfLatestToast());
        // After the refusal the button remains "off", the state it had before the submit.
        assertEquals("off", submitButton().getState());

        // A token the server does not know logs the user out and asks for sign-in.
        SDMUser user = SDMApp.getUser();
        // The token is changed on the app's own user object, so the next submit sends a token the
        // server rejects.
        user.setToken("not-a-token");
        // A null fragment clears the overlay before the next one is opened.
        activity.showOverContent(null, false);
        showVote(match(server.ids().upcomingMatch));
        submit(1, 0);
        // The rejected token logs the user out and the submit starts LoginActivity.
        assertFalse(SDMApp.isLogin());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void predictionTabMarksTheUsersOwnScore() {
        activity = app.start();
        login(newAccount(), PASSWORD);
        int mid = server.ids().upcomingMatch;
        showVote(match(mid));
        // 2-0 has two votes in the server's data, so it is among the five scores shown.
        submit(2, 0);
        // The overlay is closed first so that the match page opened next is what the test reads.
        activity.showOverContent(null, false);
        app.idle();

        SDMPredictMatchFragment tab = openPredictionTab(mid);
        assertEquals("Change your prediction (2 - 0)", AppRule.texts(tab.getView().findViewById(R.id.status)).get(0));
        ViewGroup frequents = (ViewGroup) tab.getView().findViewById(R.id.frequents_layout);
        int marked = 0;
        for (int i = 0; i < frequents.getChildCount(); i++) {
            View row = frequents.getChildAt(i);
            // Only the user's own score row gets a ColorDrawable background; the count below
            // requires exactly one.
            if (row.getBackground() instanceof ColorDrawable) {
                // Texts are away goals, then home goals, so "0", "2" is the 2-0 prediction.
                assertEquals(Arrays.asList("0", "2"), Arrays.asList(text(row, R.id.away_goal), text(row, R.id.home_goal)));
                marked++;
            }
        }
        assertEquals(1, marked);
    }

    // Helpers

    private void showVote(SDMMatch match) {
        // Opens the voting fragment as the overlay the way a long press would, but with the match
        // given directly and no row involved.
        PredictVoteFragment vote = new PredictVoteFragment();
        vote.setMatch(match);
        activity.showOverContent(vote, false);
        app.idle();
    }

    private SDMPredictMatchFragment openPredictionTab(int mid) {
        SDMMatchFragment match = new SDMMatchFragment();
        // Tab 0 is requested before the page opens; whichever page is current afterwards is taken
        // and checked to show the prediction layout.
        match.setDesiredTab(0);
        match.openEntity(match(mid));
        app.idle();
        ViewPager pager = (ViewPager) match.getView().findViewById(R.id.info_pager);
        SDMPredictMatchFragment tab = (SDMPredictMatchFragment) page(pager, pager.getCurrentItem());
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.prediction_layout).getVisibility());
        return tab;
    }

    /** The app's instance of a match, kept for it when the app has none yet. */
    private static SDMMatch match(int mid) {
        // Reuses the match the app already holds so that the fragments and the test share one
        // instance; addMatch's return value is used as that new instance.
        return SDMApp.getMatch(mid) != null ? SDMApp.getMatch(mid) : SDMApp.addMatch(new SDMMatch(mid));
    }

    private static int centreColour(View view) {
        // The view must already be laid out: createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Returns the pixel at the view's centre as an ARGB int, so two images can be compared by
        // one value.
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private void submit(int home, int away) {
        // Needs the voting overlay to be showing; with none, overContent() is null and this fails.
        View widget = overContent().getView().findViewById(R.id.prediction_widget);
        ((NumberPicker) widget.findViewById(R.id.home_goal_picker)).setValue(home);
        ((NumberPicker) widget.findViewById(R.id.away_goal_picker)).setValue(away);
        // The idle after the click lets the request, its reply and the toast finish before the
        // caller checks them.
        widget.findViewById(R.id.submit_btn).performClick();
        app.idle();
    }

    private SDMFourStateButton submitButton() {
        return (SDMFourStateButton) overContent().getView().findViewById(R.id.submit_btn);
    }

    private Fragment overContent() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.over_content_frame);
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static SDMEntityFragment page(ViewPager pager, int position) {
        // Takes the fragment the pager adapter keeps for that position, cast to the entity
        // fragment type every page here uses.
        return (SDMEntityFragment) ((SDMEntityPagerAdapter) pager.getAdapter()).getFragment(position);
    }

    private static View loginStep(LoginActivity login) {
        // The view of whichever step fragment is currently in login_base_frame.
        return login.getSupportFragmentManager().findFragmentById(R.id.login_base_frame).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The home page (today 3, tomorrow 4) that shows the match, with its groups expanded. The day
     * starts at 03:00, so a match a few hours ahead may be tomorrow's, not loaded yet.
     */
    private int pageOf(int mid) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.matches_time_pager);
        SDMMatch known = SDMApp.getMatch(mid);
        // A match whose kick-off falls before page 3's end time is on page 3; a later match, or
        // one the app does not know yet, is looked for on page 4.
        int page = known != null && known.getKickOff() < ((SDMMatches) page(pager, 3).getEntity()).getEndTime() ? 3 : 4;
        pager.setCurrentItem(page, false);
        app.idle();
        ExpandableListView list = list(page);
        // Every group is expanded so that the match rows exist as child views for row() to find.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.expandGroup(g);
        }
        app.idle();
        return page;
    }

    private ExpandableListView list(int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.matches_time_pager);
        return (ExpandableListView) page(pager, page).getView().findViewById(R.id.compmatch_list);
    }

    /** The shown row of a match: the one with its home team's name. */
    private View row(int page, int mid) {
        // The row is found by its home team's display name, so the match and its team must already
        // be in SDMApp.
        String home = SDMApp.getTeam(SDMApp.getMatch(mid).getHomeTid()).getDisplayName();
        ExpandableListView list = list(page);
        // getChildCount covers only the rows on screen, which is why the class runs on a tall
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.match_row);
            if (row != null && AppRule.texts(row).contains(home)) {
                return row;
            }
        }
        // The failure message lists every text in the list, to show what was on screen instead.
        throw new AssertionError("no row of " + home + " in " + AppRule.texts(list));
    }

    /** The user's prediction of a match as the server keeps it, "home:away", or null. */
    private String stored(int mid) throws Exception {
        // A missing "prediction" in the reply's "user" object means no prediction is stored, and
        // null is returned.
        JsonElement p = get("/v2/predictions/retrieve/match/" + mid).getAsJsonObject("user").get("prediction");
        return p == null ? null : p.getAsJsonObject().get("home_goal").getAsInt() + ":"
                + p.getAsJsonObject().get("away_goal").getAsInt();
    }

    /** The data of the server's reply to a request with the user's token. */
    private JsonObject get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // Sends the current user's token, so a user must be logged in.
        c.setRequestProperty("Authorization", "Bearer " + SDMApp.getUser().getToken());
        try (InputStream in = c.getInputStream()) {
            // A Scanner with the \A delimiter reads the whole body as one token; only its "data"
            // object is returned.
            return JsonParser.parseString(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getAsJsonObject().getAsJsonObject("data");
        }
    }

    /** A new verified account made through the app's own requests; returns its number. */
    private static String newAccount() {
        // The last seven digits come from the time and the counter, e.g. millis 1700000001234
        // times 10 plus counter 2 gives 17000000012342, mod 10^7 is 12342, padded to "0012342".
        String number = String.format(Locale.US, "0936%07d", (System.currentTimeMillis() * 10 + accounts++) % 10000000);
        // The sign-up request's result object is the new account's id.
        int uid = (Integer) SDMUser.createAccount(new SignUpForm(number, PASSWORD)).computeInput().getObject();
        SDMUser user = new SDMUser();
        user.setId(uid);
        // The verification code is read from the server for that number, since no message can be
        // received in a test.
        user.setVerificationCode(Integer.parseInt(AppRule.server().verificationCode(number)));
        // Verification must answer 200, or the account cannot log in later.
        assertEquals(200, SDMUser.verify(user).computeInput().getCode());
        return number;
    }

    /** Logs in through the app's own request, as the sign-in step does. */
    private void login(String username, String password) {
        SDMUser user = new SDMUser();
        user.setUsername(username);
        user.setPassword(password);
        // The login request's result, the logged-in user with its token, is handed to
        // SDMApp.login; the idle lets the app react to it.
        SDMApp.login((SDMUser) SDMUser.login(user).computeInput().getObject());
        app.idle();
    }
}
