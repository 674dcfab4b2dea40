/*
 * Tests competition browsing in SDMMainActivity by driving the UI and comparing what it shows with
 * JSON fetched straight from the server. Each test opens the activity with app.start(), reaches
 * the competitions list through competitionsAction(), and taps a group with openCompetition(). It
 * then works on the competition's tabs, reached through pager() and page(), and runs app.idle()
 * after every tap or page change. The private get() reads the same endpoints the app uses and
 * returns each reply's "data" object, which serves as the expected values. The helpers read the
 * activity field, so they need a started activity. pager() and page() also need a competition or
 * match fragment in content_frame.
 */
package com.soldelin.sdm.competition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldelin.sdm.AppRule;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.competition.model.SDMStanding;
import com.soldelin.sdm.match.SDMMatchFragment;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.player.SDMPlayerFragment;
import com.soldelin.sdm.team.SDMTeamFragment;
import com.soldelin.sdm.util.SDMDispatcher;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import sdmserver.StandInServer;

/**
 * Browsing competitions (issue 8), run from SDMMainActivity against the stand-in server: the
 * competitions list, a competition's matches, standing and top players, and the way in from a
 * match's info tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class CompetitionTest {

    /**
     * AppRule opens the activity and runs queued work; every test starts from app.start().
     */
    @Rule
    public AppRule app = new AppRule();

    /**
     * The same server that the app talks to; get() reads it directly for expected values.
     */
    private final StandInServer server = AppRule.server();
    /**
     * Set by each test's app.start(), and read by the helpers.
     */
    private SDMMainActivity activity;

    // --------------------------------------------------------------------------------------------
    // jobs

    @Test
    public void competitionsActionListsTheCompetitionsAndOpensOne() throws Exception {
        activity = app.start();
        competitionsAction();
        assertTrue(content() instanceof SDMCompetitionsFragment);

        // The keys of "competitions" are competition ids as strings, and each value holds an
        // English name.
        JsonObject competitions = get("/v1/imcompetitions").getAsJsonObject("competitions");
        List<String> names = new ArrayList<>();
        Map<String, Integer> ids = new HashMap<>();
        for (Map.Entry<String, JsonElement> c : competitions.entrySet()) {
            String name = c.getValue().getAsJsonObject().get("name_en").getAsString();
            names.add(name);
            // Names map back to ids so the shown order can be checked against priorities.
            ids.put(name, Integer.parseInt(c.getKey()));
        }
        // One group per competition, in the user's competition priority.
        List<String> shown = AppRule.texts(competitionList());
        // Set equality alone would ignore repeated names, so the size check that follows also
        // requires matching counts.
        assertEquals(new HashSet<>(names), new HashSet<>(shown));
        assertEquals(names.size(), shown.size());
        // Each neighbouring pair must be in non-decreasing priority, so ties may appear in either
        // order.
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.toString(), SDMApp.getCompetitionPriority().getPriority(ids.get(shown.get(i - 1)))
                    <= SDMApp.getCompetitionPriority().getPriority(ids.get(shown.get(i))));
        }

        // Opening the second shown group requires at least two competitions from the server.
        openCompetition(shown.get(1));
        assertTrue(content() instanceof SDMCompetitionFragment);
        assertEquals((int) ids.get(shown.get(1)), entityId(content()));
        // a copy, built from the id alone, has no country and so no alternate picture
        assertEquals("", ((SDMCompetition) ((SDMEntityFragment) content()).getEntity().copy()).getAltImageAddress());
        // The header's first text must be the competition name that was tapped.
        List<String> header = AppRule.texts(content().getView().findViewById(R.id.competition_header));
        assertEquals(shown.get(1), header.get(0));
    }

    @Test
    public void matchesTabListsTheCompetitionsMatchesByRound() throws Exception {
        activity = app.start();
        competitionsAction();
        openCompetition("Premier Division");
        assertEquals(Arrays.asList("Matches", "Standing", "Top players"),
                AppRule.texts(content().getView().findViewById(R.id.page_indicator)));
        assertEquals(0, pager().getCurrentItem());

        // The reply's match keys are match ids, and "rid2name" maps each match's round id to the
        // round's name.
        JsonObject reply = get("/v1/matches?competition_id=" + server.ids().competition + "&count=30");
        JsonObject roundNames = reply.getAsJsonObject("rid2name");
        Map<Integer, String> roundOf = new HashMap<>();
        for (Map.Entry<String, JsonElement> m : reply.getAsJsonObject("matches").entrySet()) {
            String rid = m.getValue().getAsJsonObject().get("rid").getAsString();
            // For example, a match whose rid maps to "Round 3" in rid2name expects its rows under
            // the title "Round 3".
            roundOf.put(Integer.parseInt(m.getKey()), roundNames.get(rid).getAsString());
        }

        // Page 0 is the Matches tab, which the pager shows first per the assertion above.
        ExpandableListView list = (ExpandableListView) page(0).getView().findViewById(R.id.compmatch_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The live matches come first in a group of their own; the competition's group has every
        // match, by round.
        int rows = 0;
        String title = null;
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Only a group whose id equals this value is treated as the live group in this test.
            boolean liveGroup = adapter.getGroupId(g) == 9999999;
            // Live-group rows are left out of the count, so the total covers only the
            // competition's own group and can equal the reply's match count.
            rows += liveGroup ? 0 : adapter.getChildrenCount(g);
            for (int i = 0; i < adapter.getChildrenCount(g); i++) {
                SDMMatch match = (SDMMatch) adapter.getChild(g, i);
                assertTrue(!liveGroup || match.isLive());
                // A fresh row is built for each child; the group title is visible only on some
                // rows, so title carries over to the rows that follow it.
                View row = adapter.getChildView(g, i, false, null, list);
                TextView groupTitle = (TextView) row.findViewById(R.id.group_title);
                if (groupTitle.getVisibility() == View.VISIBLE) {
                    title = groupTitle.getText().toString();
                    titles.add(title);
                }
                // Live matches are not checked against a round because they also sit in the live
                // group.
                if (!match.isLive()) {
                    assertEquals("match " + match.getId(), roundOf.get(match.getId()), title);
                }
            }
        }
        // The app's list must hold exactly as many non-live rows as the reply with count=30
        // returned.
        assertEquals(roundOf.size(), rows);
        assertEquals(new HashSet<>(roundOf.values()), new HashSet<>(titles));

        // Back closes the competition: its list takes no more of the app's events.
        activity.onBackPressed();
        app.idle();
        // The dispatcher's private "subscribers" map is read through reflection, so renaming that
        // field breaks this test.
        Field subscribers = SDMDispatcher.class.getDeclaredField("subscribers");
        subscribers.setAccessible(true);
        // The adapter must no longer be a key, which shows it left the dispatcher when the
        // competition closed.
        assertFalse(((Map<?, ?>) subscribers.get(SDMApp.getDispatcher())).containsKey(adapter));
    }

    @Test
    public void standingTabShowsTheServersTableAndOpensATeam() throws Exception {
        activity = app.start();
        competitionsAction();
        openCompetition("Premier Division");
        pager().setCurrentItem(1, false);
        app.idle();

        // The standing is requested by season, using the id the server reports for its season.
        JsonObject reply = get("/v1/standing?season_id=" + server.ids().season);
        JsonArray table = reply.getAsJsonArray("standing");
        RecyclerView list = (RecyclerView) page(1).getView().findViewById(R.id.standing_list);
        assertEquals(table.size(), list.getAdapter().getItemCount());
        // The tab's entity must report itself as season-based.
        assertTrue(((SDMStanding) page(1).getEntity()).isSeasonBased());
        // Only laid-out rows are compared; row i must show rank i+1, then the team name, the match
        // counts, goals as "gf:ga", the goal difference and the points.
        for (int i = 0; i < list.getChildCount(); i++) {
            JsonObject rank = table.get(i).getAsJsonObject();
            String team = reply.getAsJsonObject("teams").getAsJsonObject(rank.get("tid").getAsString())
                    .get("name_en").getAsString();
            assertEquals(Arrays.asList(String.valueOf(i + 1), team, rank.get("mp").getAsString(),
                    rank.get("won").getAsString(), rank.get("draw").getAsString(), rank.get("lost").getAsString(),
                    rank.get("gf").getAsString() + ":" + rank.get("ga").getAsString(), rank.get("gd").getAsString(),
                    rank.get("points").getAsString()), AppRule.texts(list.getChildAt(i)));
        }

        // The click goes to the third row's rank_row, and the team that opens must be that table
        // entry's tid.
        list.getChildAt(2).findViewById(R.id.rank_row).performClick();
        app.idle();
        assertTrue(content() instanceof SDMTeamFragment);
        assertEquals(table.get(2).getAsJsonObject().get("tid").getAsInt(), entityId(content()));
    }

    @Test
    public void topPlayersTabShowsTheTopScorersAndOpensAPlayer() throws Exception {
        activity = app.start();
        competitionsAction();
        openCompetition("Premier Division");
        pager().setCurrentItem(2, false);
        app.idle();

        JsonObject reply = get("/v1/competition/tops?season_id=" + server.ids().season + "&count=15");
        JsonArray scorers = reply.getAsJsonArray("topscorers");
        View tab = page(2).getView();
        // The top-scorers view is the default, so its goal header shows and the assists header
        // stays hidden.
        assertTrue(tab.findViewById(R.id.goal_h).isShown());
        assertFalse(tab.findViewById(R.id.assist_h).isShown());
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.tops_list);
        // The adapter holds every scorer from the count=15 reply, even though only the laid-out
        // rows are compared.
        assertEquals(scorers.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            JsonObject top = scorers.get(i).getAsJsonObject();
            JsonObject player = reply.getAsJsonObject("players").getAsJsonObject(top.get("pid").getAsString());
            String name = player.get("firstname_en").getAsString() + " " + player.get("lastname_en").getAsString();
            assertEquals(Arrays.asList(top.get("rank").getAsString(), name, top.get("goal").getAsString(),
                    top.get("penalty").getAsString(), top.get("firstgoal").getAsString()),
                    AppRule.texts(list.getChildAt(i)));
        }

        // Tapping the first scorer row must open that player's page.
        list.getChildAt(0).performClick();
        app.idle();
        assertTrue(content() instanceof SDMPlayerFragment);
        assertEquals(scorers.get(0).getAsJsonObject().get("pid").getAsInt(), entityId(content()));
    }

    @Test
    public void competitionRowOfAMatchsInfoTabOpensTheCompetition() {
        activity = app.start();
        // The live match is read from the app's cache, which the home screen's first load filled.
        SDMMatch match = SDMApp.getMatch(server.ids().liveMatch);
        String competition = match.getCompetition().getDisplayName();
        homeRowOf(match).performClick();
        app.idle();
        assertTrue(content() instanceof SDMMatchFragment);

        ViewPager tabs = (ViewPager) content().getView().findViewById(R.id.info_pager);
        // The info tab is whichever page the match's pager currently shows.
        View info = ((SDMEntityFragment) ((SDMEntityPagerAdapter) tabs.getAdapter())
                .getFragment(tabs.getCurrentItem())).getView();
        View row = rowWith((ViewGroup) info.findViewById(R.id.info_layout), competition);
        row.performClick();
        app.idle();
        assertTrue(content() instanceof SDMCompetitionFragment);
        // The competition that opens must match the match's competition id.
        assertEquals(match.getCompetitionId(), entityId(content()));
        assertEquals(competition, AppRule.texts(content().getView().findViewById(R.id.competition_header)).get(0));
    }

    // --------------------------------------------------------------------------------------------
    // rules the jobs rest on

    @Test
    public void tabsFollowWhatTheCompetitionHas() throws Exception {
        // Every competition from the server is checked, so the app's tab rules are tested against
        // each competition's own flags.
        activity = app.start();
        JsonObject competitions = get("/v1/imcompetitions").getAsJsonObject("competitions");
        for (Map.Entry<String, JsonElement> c : competitions.entrySet()) {
            JsonObject competition = c.getValue().getAsJsonObject();
            // The competitions list is opened again on each pass before the next competition is
            // tapped.
            competitionsAction();
            openCompetition(competition.get("name_en").getAsString());
            JsonObject full = get("/v1/competition?competition_id=" + c.getKey());
            List<String> tabs = new ArrayList<>(Collections.singletonList("Matches"));
            // A Standing tab is expected only when the competition's full reply has at least one
            // standing.
            if (full.getAsJsonArray("standings").size() > 0) tabs.add("Standing");
            // A Top players tab is expected when any of the three flags is set; for example, flags
            // 0, 1 and 0 sum to 1 and add the tab.
            if (competition.get("has_topscorers").getAsInt() + competition.get("has_assists").getAsInt()
                    + competition.get("has_disciplinary").getAsInt() > 0) tabs.add("Top players");
            assertEquals(c.getKey(), tabs, AppRule.texts(content().getView().findViewById(R.id.page_indicator)));
        }
    }

    @Test
    public void topsButtonsSwitchTheTableAndItsColumns() throws Exception {
        activity = app.start();
        competitionsAction();
        openCompetition("Premier Division");
        pager().setCurrentItem(2, false);
        app.idle();
        // One reply carries all three tables, read below as "assists", "disciplinary" and the
        // scorers.
        JsonObject reply = get("/v1/competition/tops?season_id=" + server.ids().season + "&count=15");
        View tab = page(2).getView();
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.tops_list);

        tab.findViewById(R.id.assist_btn).performClick();
        app.idle();
        assertShownHeaders(tab, R.id.assist_h);
        JsonArray assists = reply.getAsJsonArray("assists");
        assertEquals(assists.size(), list.getAdapter().getItemCount());
        List<String> first = AppRule.texts(list.getChildAt(0));
        // In assist mode, a row's last text is the player's assist count.
        assertEquals(assists.get(0).getAsJsonObject().get("assist").getAsString(), first.get(first.size() - 1));

        tab.findViewById(R.id.disciplinary_btn).performClick();
        app.idle();
        assertShownHeaders(tab, R.id.yellow_h, R.id.red_h);
        JsonObject card = reply.getAsJsonArray("disciplinary").get(0).getAsJsonObject();
        first = AppRule.texts(list.getChildAt(0));
        // In disciplinary mode, a row's last two texts are yellow then red cards.
        assertEquals(Arrays.asList(card.get("yellow").getAsString(), card.get("red").getAsString()),
                first.subList(first.size() - 2, first.size()));

        tab.findViewById(R.id.topscorer_btn).performClick();
        app.idle();
        assertShownHeaders(tab, R.id.goal_h, R.id.penalty_h, R.id.first_goal_h);
    }

    // --------------------------------------------------------------------------------------------

    private static final int[] HEADERS = {R.id.goal_h, R.id.penalty_h, R.id.first_goal_h, R.id.assist_h,
            R.id.yellow_h, R.id.red_h};

    /**
     * Every header in HEADERS is checked: the listed ones must be shown, and all others hidden.
     */
    private static void assertShownHeaders(View tab, int... shown) {
        for (int header : HEADERS) {
            boolean expected = Arrays.stream(shown).anyMatch(id -> id == header);
            // The header's resource name labels any failure.
            assertEquals(tab.getResources().getResourceEntryName(header), expected,
                    tab.findViewById(header).isShown());
        }
    }

    /** The toolbar's competitions action, read through its one-time hint first. */
    private void competitionsAction() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.sdm_toolbar);
        View action = toolbar.getMenu().findItem(R.id.action_competitions).getActionView();
        // The first tap may open the one-time hint instead of the list.
        action.performClick();
        app.idle();
        // The loop runs at most five rounds; each one moves the clock a second, taps "Got it" and
        // idles, and it stops as soon as no hint is in overall_frame.
        for (int i = 0; i < 5 && frame(R.id.overall_frame) != null; i++) {
            app.advance(Duration.ofSeconds(1));
            activity.findViewById(R.id.gotit_button).performClick();
            app.idle();
        }
        // If dismissing the hint left another screen in content_frame, the action is tapped again.
        if (!(content() instanceof SDMCompetitionsFragment)) {
            action.performClick();
            app.idle();
        }
    }

    private ExpandableListView competitionList() {
        return (ExpandableListView) content().getView().findViewById(R.id.comp_list);
    }

    /** Taps the competitions list's group of that name. */
    private void openCompetition(String name) {
        ExpandableListView list = competitionList();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRule.texts(list.getChildAt(i)).contains(name)) {
                // Child indexes count from the first visible item, so the adapter position adds
                // getFirstVisiblePosition().
                int position = list.getFirstVisiblePosition() + i;
                // Tapping through performItemClick with the real position and item id goes through
                // the list's own click handling, as a user tap does.
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                app.idle();
                return;
            }
        }
        // Only laid-out group rows are searched, so a name scrolled out of view fails here.
        throw new AssertionError("no competition " + name + " in " + AppRule.texts(list));
    }

    private ViewPager pager() {
        // The same info_pager id serves a competition's tabs and a match's tabs.
        return (ViewPager) content().getView().findViewById(R.id.info_pager);
    }

    private SDMEntityFragment page(int position) {
        // The cast requires a competition page in content_frame.
        return (SDMEntityFragment) ((SDMCompetitionPagerAdapter) pager().getAdapter()).getFragment(position);
    }

    /**
     * Returns the first direct child whose texts contain the given text, at any depth within that
     * child.
     */
    private static View rowWith(ViewGroup layout, String text) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (AppRule.texts(layout.getChildAt(i)).contains(text)) {
                return layout.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in " + AppRule.texts(layout));
    }

    /** The home screen's (today's) row of the match. */
    private View homeRowOf(SDMMatch match) {
        // The day pager's current page is today right after start.
        ViewPager days = (ViewPager) activity.findViewById(R.id.matches_time_pager);
        View page = ((SDMEntityPagerAdapter) days.getAdapter())
                .getFragment(days.getCurrentItem()).getView();
        String home = SDMApp.getTeam(match.getHomeTid()).getDisplayName();
        // Only laid-out rows are scanned, and headers without match_row are skipped.
        ViewGroup list = (ViewGroup) page.findViewById(R.id.compmatch_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.match_row);
            if (row != null && AppRule.texts(row).contains(home)) {
                return row;
            }
        }
        throw new AssertionError("no row of " + home + " in " + AppRule.texts(list));
    }

    /**
     * Only valid for fragments that are SDMEntityFragment, such as the team, player, competition
     * and match pages.
     */
    private static int entityId(Fragment fragment) {
        return ((SDMEntityFragment) fragment).getEntity().getId();
    }

    private Fragment content() {
        return frame(R.id.content_frame);
    }

    private Fragment frame(int id) {
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    /** The data of a stand-in server reply. */
    private JsonObject get(String path) throws Exception {
        // The stream is read as UTF-8 and closed by try-with-resources even when parsing fails.
        try (InputStreamReader in = new InputStreamReader(new URL(server.baseUrl() + path).openStream(),
                StandardCharsets.UTF_8)) {
            // Each reply wraps its payload in "data", and only that object is returned.
            return new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("data");
        }
    }
}
