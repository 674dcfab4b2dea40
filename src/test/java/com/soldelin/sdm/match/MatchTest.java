/*
 * Exercises the match page and its tabs under Robolectric on a fixed 400x900 dp screen. Each test
 * starts SDMMainActivity through AppRule and opens a match either from the home list or through
 * openMatch, then idles and reads view texts with AppRule.texts. The page on top is the fragment
 * in content_frame, and the match page's info_pager holds the tabs, which
 * SDMEntityPagerAdapter.getFragment hands out. The helpers use these to click rows, check the page
 * that opens and come back with back(). Match ids, fixed or taken from server.ids(), pick data the
 * server holds; the live test changes a score on the server and advances the clock to watch the
 * page reload.
 */
package com.soldelin.sdm.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.soldelin.sdm.AppRule;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.competition.SDMCompetitionFragment;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.match.model.SDMMatchSquad;
import com.soldelin.sdm.player.SDMPlayer;
import com.soldelin.sdm.player.SDMPlayerFragment;
import com.soldelin.sdm.team.SDMTeamFragment;
import com.soldelin.sdm.util.view.FieldLayout;
import com.soldelin.sdm.util.view.SDMLikeFollowWidget;
import com.soldelin.sdm.venue.SDMVenueFragment;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdmserver.StandInServer;

/**
 * The match page and its tabs (issue 6), run from SDMMainActivity against the stand-in server.
 * Data: 7021 (Northfield United - Stonebridge Albion, ended) follows their earlier meeting 7001.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class MatchTest {

    private static final int ENDED_WITH_HISTORY = 7021, FIRST_MEETING = 7001;

    @Rule
    public AppRule app = new AppRule();

    /**
     * This is the same server AppRule serves from: tests read ids from it and set live scores on
     * it.
     */
    private final StandInServer server = AppRule.server();
    /**
     * This is set by app.start(), either in the test itself or in openMatch.
     */
    private SDMMainActivity activity;

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the hint's overlay is drawn
    public void matchRowOpensTheLiveMatchWithItsMinuteAndUpdates() {
        int live = server.ids().liveMatch;
        // The score is set before app.start so the first load already shows it. The header lists
        // the two values in reverse order of the arguments, so 1, 0 reads "0   1".
        server.setLiveScore(live, 1, 0);
        activity = app.start();
        // Page 3 of the home pager holds the list searched here, and every group is expanded so
        // match rows exist as views.
        ExpandableListView today = (ExpandableListView) page(homePager(), 3).getView().findViewById(R.id.compmatch_list);
        for (int g = 0; g < today.getExpandableListAdapter().getGroupCount(); g++) {
            today.expandGroup(g);
        }
        app.idle();
        View row = rowWith(today, "Northfield United").findViewById(R.id.match_row);
        // The row's minute is kept as the reference style for the header's minute.
        DonutProgress rowMinute = (DonutProgress) row.findViewById(R.id.minute);
        row.performClick();
        app.idle();

        View header = matchPage().getView().findViewById(R.id.match_header);
        List<String> texts = AppRule.texts(header);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Northfield United", "Hillcrest FC", "0   1")));
        DonutProgress minute = (DonutProgress) header.findViewById(R.id.minute);
        assertEquals(View.VISIBLE, minute.getVisibility());
        assertTrue(minute.getProgress() >= 54 && minute.getProgress() <= 90);
        // styled as the rows' minute, which reads: their text colour in their thin ring
        assertEquals(rowMinute.getTextColor(), minute.getTextColor());
        assertEquals(rowMinute.getFinishedStrokeWidth(), minute.getFinishedStrokeWidth(), 0.1f);
        // The text colour must differ from the ring colour.
        assertTrue(minute.getTextColor() != minute.getFinishedStrokeColor());
        assertEquals(View.VISIBLE, header.findViewById(R.id.update_indicator).getVisibility());

        // the one-time follow hint has its hole on the follow button, over its top and bottom
        app.advance(Duration.ofSeconds(1));
        View follow = ((SDMLikeFollowWidget) header.findViewById(R.id.follow)).getFollowButton();
        int w = follow.getWidth(), h = follow.getHeight();
        // Alpha is sampled at the button's horizontal centre at its top, middle and bottom rows;
        // inside the hole it stays below 0x99, and two button heights above it reaches 0x99 or
        // more.
        for (int y : new int[]{1, h / 2, h - 2}) {
            assertTrue("y " + y, AppRule.hintAlpha(activity, follow, w / 2, y) < 0x99);
        }
        assertTrue(AppRule.hintAlpha(activity, follow, w / 2, -2 * h) >= 0x99);

        // While live, the page reloads itself every 10 seconds.
        server.setLiveScore(live, 2, 1);
        // Eleven seconds covers one 10-second reload, after which the new score 2, 1 reads "1
        // 2".
        app.advance(Duration.ofSeconds(11));
        assertTrue(AppRule.texts(header).contains("1   2"));
    }

    @Test
    public void infoTabShowsHeadToHeadAndRowsThatOpenTheirPages() {
        openMatch(ENDED_WITH_HISTORY, -1);
        View info = currentTab().getView();
        assertTrue(currentTab() instanceof SDMMatchInfoFragment);

        SDMMatch first = SDMApp.getMatch(FIRST_MEETING);
        SDMMatch match = SDMApp.getMatch(ENDED_WITH_HISTORY);
        // With only one earlier meeting, each count is 0 or 1. If that match's winner is the home
        // team, the texts are "0", "Wins", "0", "Draw", "1", "Wins": away wins first, then draws,
        // then home wins. subList(1, 7) skips the first text.
        int homeWins = first.getWinnerId() == match.getHomeTid() ? 1 : 0;
        int awayWins = first.getWinnerId() == match.getAwayTid() ? 1 : 0;
        assertEquals(Arrays.asList(awayWins + "", "Wins", (1 - homeWins - awayWins) + "", "Draw", homeWins + "", "Wins"),
                AppRule.texts(info.findViewById(R.id.head2head_stats)).subList(1, 7));

        List<String> rows = AppRule.texts(info.findViewById(R.id.info_layout));
        SDMPlayer referee = SDMApp.getPlayer(match.getRefereePid());
        String competition = match.getCompetition().getDisplayName();
        // The referee row shows the referee's summary with the argument 1000, the same text used
        // below to click it.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Competition", competition, "Venue",
                "Northfield Park", "Referee", referee.summarize(1000))));

        clickInfoRow(info, "Northfield Park");
        assertTrue(content() instanceof SDMVenueFragment);
        // After each row click, back() returns to the match page so the info tab can be read
        // again.
        back();
        clickInfoRow(currentTab().getView(), competition);
        assertTrue(content() instanceof SDMCompetitionFragment);
        back();
        clickInfoRow(currentTab().getView(), referee.summarize(1000));
        assertTrue(content() instanceof SDMPlayerFragment);
        // The player page opened is the referee's own.
        assertEquals(referee.getId(), ((SDMEntityFragment) content()).getEntity().getId());
    }

    @Test
    public void eventsTabListsEventsAtTheirMinutesAndTheStats() {
        openMatch(FIRST_MEETING, 2);
        View tab = currentTab().getView();
        LinearLayout events = (LinearLayout) tab.findViewById(R.id.events_layout);
        // 7001: red card 31' (home), yellow 39' (away), penalty goal 42' (home), substitutions at 70'
        // (away) and 77' (home), goal 88' (home), yellow 90' (away).
        assertEquals(7, events.getChildCount());
        View redCard = events.getChildAt(0);
        assertEquals("31'", AppRule.texts(redCard).get(0));
        assertEquals(Arrays.asList("A. Hayes (Red card)"), AppRule.texts(redCard.findViewById(R.id.events_right)));
        assertTrue(AppRule.texts(events.getChildAt(1).findViewById(R.id.events_left)).get(0).endsWith("(Yellow card)"));
        // The fourth row is the 70' substitution, listing the player going out before the one
        // coming in.
        List<String> subs = AppRule.texts(events.getChildAt(3).findViewById(R.id.events_left));
        assertEquals(2, subs.size());
        assertTrue(subs.toString(), subs.get(0).endsWith("(Substituted out)") && subs.get(1).endsWith("(Substituted in)"));

        LinearLayout stats = (LinearLayout) tab.findViewById(R.id.stats_layout);
        // There are 11 stat rows, and the first and last are checked with home, label, away.
        assertEquals(11, stats.getChildCount());
        assertEquals(Arrays.asList("29", "Attacks", "33"), AppRule.texts(stats.getChildAt(0)));
        assertEquals(Arrays.asList("22", "Throw-ins", "24"), AppRule.texts(stats.getChildAt(10)));
    }

    @Test
    public void squadsTabDrawsBothLineUpsAndZoomOpensTheField() {
        openMatch(FIRST_MEETING, 3);
        View tab = currentTab().getView();
        View field = tab.findViewById(R.id.field_layout);
        // Northfield United (4-4-2) and Stonebridge Albion (4-3-3): every starter at their cell.
        assertEquals("1 Hill", AppRule.texts(field.findViewWithTag("H GK C")).get(0));
        assertEquals("9 Shaw", AppRule.texts(field.findViewWithTag("H A CL")).get(0));
        // Twenty-two names are shown, 11 starters per side.
        assertEquals(22, playerNames(field).size());
        List<String> rest = AppRule.texts(tab.findViewById(R.id.squads_rest_layout));
        assertTrue(rest.toString(), rest.containsAll(Arrays.asList("Coach", "Substitutes", "12 Daniel Ford")));

        // The zoom button replaces the content with the field page, which must show the same 22
        // names.
        tab.findViewById(R.id.zoom_fab).performClick();
        app.idle();
        assertTrue(content() instanceof SDMMatchFieldFragment);
        assertEquals(22, playerNames(content().getView().findViewById(R.id.field_layout)).size());
    }

    @Test
    public void teamsInTheHeaderOpenTheTeamPages() {
        openMatch(ENDED_WITH_HISTORY, -1);
        SDMMatch match = SDMApp.getMatch(ENDED_WITH_HISTORY);
        // The right header view opens the home team and the left one opens the away team.
        matchPage().getView().findViewById(R.id.right).performClick();
        app.idle();
        assertTrue(content() instanceof SDMTeamFragment);
        assertEquals(match.getHomeTid(), ((SDMEntityFragment) content()).getEntity().getId());
        back();
        matchPage().getView().findViewById(R.id.left).performClick();
        app.idle();
        assertEquals(match.getAwayTid(), ((SDMEntityFragment) content()).getEntity().getId());
    }

    // rules the jobs rest on ---------------------------------------------------------------------

    @Test
    public void aMatchToComeHasNoSquadsTabAndShowsThatNoEventHappened() {
        int upcoming = server.ids().upcomingMatch;
        // Its squads are not known yet, so the desired squads tab falls back to the info tab.
        openMatch(upcoming, 3);
        assertEquals(Arrays.asList("Prediction", "Info", "Events and stats"),
                AppRule.texts(matchPage().getView().findViewById(R.id.page_indicator)));
        assertTrue(currentTab() instanceof SDMMatchInfoFragment);

        ViewPager pager = (ViewPager) matchPage().getView().findViewById(R.id.info_pager);
        // Position 2 is the events tab among the three tabs listed.
        pager.setCurrentItem(2, false);
        app.idle();
        View tab = currentTab().getView();
        assertEquals(Arrays.asList("No events yet"), AppRule.texts(tab.findViewById(R.id.events_layout)));
        // With no events, the stats block is hidden.
        assertEquals(View.GONE, tab.findViewById(R.id.stats_layout).getVisibility());
    }

    @Test
    public void fieldPlacesALoneSidePlayerInHisOwnColumn() {
        // Players of 7001 are known once it is open; a line-up of one keeper and one lone centre-back.
        openMatch(FIRST_MEETING, -1);
        SDMMatch match = SDMApp.getMatch(FIRST_MEETING);
        SDMMatchSquad keeper = squad(10101, match.getHomeTid(), "GK C", 1, match);
        SDMMatchSquad back = squad(10804, match.getAwayTid(), "D1 CR", 4, match);
        SDMMatch lineUp = new SDMMatch(1);
        // groupByPosition turns the two squads into the grouping that setSquads takes.
        lineUp.setSquads(new SDMMatchSquad().groupByPosition(Arrays.asList(keeper, back)));

        // Attached to the window: the field places its players in a posted task.
        View page = LayoutInflater.from(activity).inflate(R.layout.sdm_match_field,
                (ViewGroup) activity.findViewById(android.R.id.content), false);
        activity.addContentView(page, page.getLayoutParams());
        FieldLayout field = (FieldLayout) page.findViewById(R.id.field_layout);
        field.setMatch(lineUp);
        app.idle();
        String name = SDMApp.getPlayer(10804).getDisplayLastName();
        // The away centre-back lands in his own cell tagged "A D1 CR".
        assertEquals("4 " + name, ((TextView) field.findViewWithTag("A D1 CR")
                .findViewById(R.id.player_name)).getText().toString());
        assertEquals("1 " + SDMApp.getPlayer(10101).getDisplayLastName(), ((TextView)
                field.findViewWithTag("H GK C").findViewById(R.id.player_name)).getText().toString());
    }

    // helpers ------------------------------------------------------------------------------------

    private void openMatch(int mid, int tab) {
        // The match is added to SDMApp and then opened. With tab -1 the info tab shows, as
        // infoTabShowsHeadToHeadAndRowsThatOpenTheirPages checks.
        activity = app.start();
        SDMMatchFragment page = new SDMMatchFragment();
        page.setDesiredTab(tab);
        page.openEntity(SDMApp.addMatch(new SDMMatch(mid)));
        app.idle();
    }

    private static SDMMatchSquad squad(int pid, int tid, String position, int shirt, SDMMatch match) {
        SDMMatchSquad squad = new SDMMatchSquad();
        squad.setPid(pid);
        squad.setTid(tid);
        // The home flag follows from the team id, which selects the side letter of the cell tag.
        squad.setHome(tid == match.getHomeTid());
        squad.setPitchPosition(position);
        squad.setShirtNumber(shirt);
        return squad;
    }

    private SDMMatchFragment matchPage() {
        return (SDMMatchFragment) content();
    }

    private SDMEntityFragment currentTab() {
        ViewPager pager = (ViewPager) matchPage().getView().findViewById(R.id.info_pager);
        // The tab fragment is taken from the adapter at the pager's current position.
        return page(pager, pager.getCurrentItem());
    }

    private ViewPager homePager() {
        return (ViewPager) activity.findViewById(R.id.matches_time_pager);
    }

    private static SDMEntityFragment page(ViewPager pager, int position) {
        return (SDMEntityFragment) ((SDMEntityPagerAdapter) pager.getAdapter()).getFragment(position);
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Back to the match page (a first back may close a page's one-time hint). */
    private void back() {
        // This presses Back up to three times, stopping once the match page is on top, since a
        // first press may only close a hint.
        for (int i = 0; i < 3 && !(content() instanceof SDMMatchFragment); i++) {
            activity.onBackPressed();
            app.idle();
        }
    }

    private void clickInfoRow(View tab, String text) {
        rowWith((ViewGroup) tab.findViewById(R.id.info_layout), text).performClick();
        app.idle();
    }

    private static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRule.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists every text in the list to show what was there.
        throw new AssertionError("no row with " + text + " in " + AppRule.texts(list));
    }

    /** The names on the field's player views. */
    private static List<String> playerNames(View field) {
        List<String> names = new ArrayList<>();
        collectNames(field, names);
        return names;
    }

    private static void collectNames(View view, List<String> names) {
        // isShown leaves out hidden player views, and the recursion walks the whole tree below the
        // field.
        if (view.getId() == R.id.player_name && view.isShown()) {
            names.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectNames(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }
}
