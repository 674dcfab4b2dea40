/*
 * Drives SDMMainActivity's home screen of matches under Robolectric and checks what it shows
 * against scores set on the server that AppRule provides. Each test first sets any server state it
 * needs, then calls app.start() to open the activity, then acts through real view clicks and the
 * activity's back handling. After each action it runs app.idle() or app.advance() before
 * asserting, so posted work and timers have run. The private helpers resolve the day pager, a
 * page's fragment, its expandable list and a match row. They read the activity field, so they only
 * work after app.start() has set it.
 */
package com.soldelin.sdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.match.SDMMatchFragment;
import com.soldelin.sdm.match.SDMMatchesFragment;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.match.model.SDMMatches;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import sdmserver.StandInServer;

/**
 * The home screen of matches (issue 5), run from SDMMainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class HomeScreenTest {

    /**
     * AppRule supplies the running app: start() opens the activity, idle() runs pending work, and
     * advance() moves the clock.
     */
    @Rule
    public AppRule app = new AppRule();

    /**
     * The server is shared through AppRule's static accessor, so scores set here reach the app
     * that app.start() opens.
     */
    private final StandInServer server = AppRule.server();
    /**
     * Set by each test's app.start() call, and read by every helper below.
     */
    private SDMMainActivity activity;

    @Test
    public void opensOnTodayWithItsMatchesByCompetition() {
        // The score is set before start so the first load of today's page already carries it.
        int live = server.ids().liveMatch;
        server.setLiveScore(live, 2, 1);
        activity = app.start();

        // Index 3 of the six indicator labels checked next is "Today", so the pager opens on
        // today.
        assertEquals(3, pager().getCurrentItem());
        assertEquals(Arrays.asList("Last week", "This week", "Yesterday", "Today", "Tomorrow", "Next week"),
                AppRule.texts(activity.findViewById(R.id.page_indicator)));
        // Rows are only laid out for expanded groups, and row() searches laid-out children only.
        expandAll(3);
        List<String> today = AppRule.texts(list(3));
        assertEquals("Live now", today.get(0));
        assertTrue(today.toString(), today.stream().anyMatch(t -> t.startsWith("Premier Division")));
        View liveRow = row(3, "Northfield United");
        // With the score set to 2 and 1, the row's texts hold "1   2", per this assertion.
        assertTrue(AppRule.texts(liveRow).containsAll(Arrays.asList("Hillcrest FC", "1   2")));
        DonutProgress minute = (DonutProgress) liveRow.findViewById(R.id.minute);
        assertEquals(View.VISIBLE, minute.getVisibility());
        assertTrue(minute.getProgress() >= 54 && minute.getProgress() <= 90);

        // Today's end time is read before the loop moves the pager away, and is used later to
        // choose the upcoming match's page.
        long todayEnd = ((SDMMatches) page(3).getEntity()).getEndTime();
        // Each page loads its own range when it is first shown.
        for (int i : new int[]{0, 1, 2, 4, 5}) {
            pager().setCurrentItem(i, false);
            app.idle();
            SDMMatches matches = (SDMMatches) page(i).getEntity();
            // Both flags must hold after the idle, so the page has loaded its range and not merely
            // been created.
            assertTrue("page " + i, page(i).isLoadingExperienced() && matches.isReady());
            // Only the first match of each competition is checked, and it must kick off inside the
            // page's range, start included and end excluded.
            for (int c = 0; c < matches.getCompetitions().size(); c++) {
                SDMMatch first = ((SDMCompetition) matches.getCompetitions().valueAt(c)).getMatch(0);
                assertTrue("page " + i, first.getKickOff() >= matches.getStartTime()
                        && first.getKickOff() < matches.getEndTime());
            }
        }
        // The nearest match to come shows its kick-off on today's or tomorrow's page.
        SDMMatch upcoming = SDMApp.getMatch(server.ids().upcomingMatch);
        // For example, a kick-off one hour before todayEnd picks page 3, and one at or after
        // todayEnd picks page 4.
        int upcomingPage = upcoming.getKickOff() < todayEnd ? 3 : 4;
        pager().setCurrentItem(upcomingPage, false);
        app.idle();
        expandAll(upcomingPage);
        String home = SDMApp.getTeam(upcoming.getHomeTid()).getDisplayName();
        // The row must show the kick-off as formatted by the match's own formatDate("HH:mm").
        assertTrue(AppRule.texts(row(upcomingPage, home)).contains(upcoming.formatDate("HH:mm")));
    }

    @Test
    public void updateButtonAndLiveRefreshShowTheNewScore() {
        int live = server.ids().liveMatch;
        server.setLiveScore(live, 0, 0);
        activity = app.start();
        assertTrue(AppRule.texts(row(3, "Northfield United")).contains("0   0"));

        // The new score exists only on the server until the update button triggers a reload.
        server.setLiveScore(live, 1, 0);
        View update = page(3).getView().findViewById(R.id.update_fab);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        app.idle();
        assertTrue(AppRule.texts(row(3, "Northfield United")).contains("0   1"));

        // The page reloads itself ten seconds after each load.
        server.setLiveScore(live, 1, 1);
        // Eleven seconds is one more than the reload delay, so the timer has surely fired before
        // the score is checked.
        app.advance(Duration.ofSeconds(11));
        assertTrue(AppRule.texts(row(3, "Northfield United")).contains("1   1"));
    }

    @Test
    public void homeActionAndBackKey() {
        activity = app.start();
        // The match page opens with its one-time hint over everything: back closes that first.
        row(3, "Northfield United").performClick();
        app.idle();
        // The hint lives in overall_frame, separately from the match page in content_frame.
        assertTrue(content() instanceof SDMMatchFragment);
        assertNotNull(frame(R.id.overall_frame));
        activity.onBackPressed();
        app.idle();
        assertNull(frame(R.id.overall_frame));
        assertTrue(content() instanceof SDMMatchFragment);

        // Then back pops the stack.
        activity.onBackPressed();
        app.idle();
        assertTrue(content() instanceof SDMMatchesFragment);
        // After popping, the home screen still counts one back-stack entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // The home action shows the home screen again, under the hint still open.
        row(3, "Northfield United").performClick();
        app.idle();
        // The home action is pressed while the hint opened by this second match tap is still
        // showing.
        homeAction().performClick();
        app.idle();
        assertTrue(content() instanceof SDMMatchesFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        app.idle();
        assertNull(frame(R.id.overall_frame));

        // At the root, back asks for a second press.
        int toasts = ShadowToast.shownToastCount();
        activity.onBackPressed();
        app.idle();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        app.idle();
        // Only one toast was added across both presses, so the second press shows no further
        // toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(content() instanceof SDMMatchesFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the hint's overlay is drawn
    public void firstTapOnAMatchToPredictShowsTheLongPressHintWithItsBandOnTheRow() {
        activity = app.start();
        // the day starts at 03:00: a match a few hours ahead may be tomorrow's, not loaded yet
        SDMMatch known = SDMApp.getMatch(server.ids().upcomingMatch);
        // The cached match may be null before its page has loaded; in that case the test falls
        // back to page 4.
        int page = known != null && known.getKickOff() < ((SDMMatches) page(3).getEntity()).getEndTime() ? 3 : 4;
        pager().setCurrentItem(page, false);
        app.idle();
        // The match is fetched again because the first lookup may have been null before that page
        // loaded.
        SDMMatch upcoming = SDMApp.getMatch(server.ids().upcomingMatch);
        expandAll(page);
        View row = row(page, SDMApp.getTeam(upcoming.getHomeTid()).getDisplayName());
        row.performClick();
        // The clock moves one second before the hint is read; the tap leaves the home list in
        // content_frame.
        app.advance(Duration.ofSeconds(1));
        assertTrue(content() instanceof SDMMatchesFragment);
        assertEquals(Arrays.asList(activity.getString(R.string.sdm_hint_predict_row), "Got it"),
                AppRule.texts(frame(R.id.overall_frame).getView()));
        int w = row.getWidth(), h = row.getHeight();
        // Top, middle and bottom points inside the row must read alpha 0, so the band covers the
        // row's full height.
        for (int y : new int[]{1, h / 2, h - 2}) {
            assertEquals("y " + y, 0, AppRule.hintAlpha(activity, row, w / 2, y));
        }
        // the overlay's own 60%, however often it is drawn again
        assertEquals(0x99, AppRule.hintAlpha(activity, row, w / 2, -3));
    }

    /**
     * The day pager sits in the activity, not inside a fragment.
     */
    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.matches_time_pager);
    }

    /**
     * Pages come from the adapter's own fragment lookup rather than from the fragment manager.
     */
    private SDMEntityFragment page(int position) {
        return (SDMEntityFragment) ((SDMEntityPagerAdapter) pager().getAdapter()).getFragment(position);
    }

    private ExpandableListView list(int position) {
        return (ExpandableListView) page(position).getView().findViewById(R.id.compmatch_list);
    }

    /**
     * Each group is expanded, then one idle lays out the new child rows.
     */
    private void expandAll(int position) {
        ExpandableListView list = list(position);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.expandGroup(g);
        }
        app.idle();
    }

    /** The shown match row of a page that holds text (a team name). */
    private View row(int position, String text) {
        // Only the children currently laid out are scanned, so a row scrolled out of view is not
        // found.
        ViewGroup list = list(position);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.match_row);
            if (row != null && AppRule.texts(row).contains(text)) {
                return row;
            }
        }
        // The failure message lists every text in the list, so a missing name can be found
        // quickly.
        throw new AssertionError("no row with " + text + " in " + AppRule.texts(list));
    }

    /**
     * The home screen, match page and other main screens are swapped in content_frame.
     */
    private Fragment content() {
        return frame(R.id.content_frame);
    }

    private Fragment frame(int id) {
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * The home action is a custom action view, so the click goes to that view, not to the menu
     * item.
     */
    private View homeAction() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.sdm_toolbar);
        return toolbar.getMenu().findItem(R.id.action_home).getActionView();
    }
}
