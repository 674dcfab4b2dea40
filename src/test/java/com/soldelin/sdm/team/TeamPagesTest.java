/*
 * Robolectric tests of the team, player and venue pages and the full-screen picture preview, each
 * page opened through SDMEntityFragment.createOpenListener the way the app's rows do, with data
 * loaded from the server given by AppRule. Since the pages fill in asynchronously, the tests poll
 * with waitFor or idleUntil on helpers such as childCount that return 0 until a view is built and
 * shown. The later tests build entities straight from JSON with JsonHelper, without the server, to
 * check squad grouping, which info rows are left out and which dispatches an info page follows.
 * Helpers read texts, find the value after a label and find the row that shows a given text.
 */
package com.soldelin.sdm.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.sdm.AppRule;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.info.SDMInfo;
import com.soldelin.sdm.info.SDMInfoFragment;
import com.soldelin.sdm.info.SDMInfoSource;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.player.SDMPlayer;
import com.soldelin.sdm.player.SDMPlayerFragment;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.venue.SDMVenue;
import com.soldelin.sdm.venue.SDMVenueFragment;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.SDMPreviewFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 7: the team page (info, matches, squad), the player page, the venue page and the
 * full-screen preview, opened from the start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamPagesTest {

    @Rule
    public AppRule app = new AppRule();

    /**
     * Set by app.start() in each page test; content() reads fragments through it.
     */
    private SDMMainActivity activity;

    @Test
    @Config(qualifiers = "h2000dp") // every match of the team on screen at once
    public void teamOpensWithInfoMatchesAndSquadAndAPlayerOpens() {
        activity = app.start();
        int tid = AppRule.server().ids().team;
        // The team is registered by id alone, so the page itself has to load the rest from the
        // server.
        SDMTeamFragment page = (SDMTeamFragment) open(SDMTeamFragment.class, SDMApp.addTeam(new SDMTeam(tid)));
        SDMTeam team = (SDMTeam) page.getEntity();
        View root = page.getView();
        // Waits until info rows are shown and the crest is loaded; the checks below read both.
        app.waitFor(() -> childCount(root, R.id.info_layout) > 0 && team.isImageLoaded());

        assertEquals("Northfield United", text(root, R.id.team_name));
        assertTrue("the crest is loaded from the server", team.isImageLoaded());
        assertNotNull(((ImageView) root.findViewById(R.id.team_image)).getDrawable());
        List<String> info = AppRule.texts(root.findViewById(R.id.info_layout));
        assertTrue(info.toString(), info.containsAll(java.util.Arrays.asList(
                "Venue", "Northfield Park", "E-mail", "info@northfield.example", "Phone", "555-0707")));
        // The expected age is computed from today, so the text stays right as years pass.
        int founded = Period.between(LocalDate.of(1890, 1, 1), LocalDate.now()).getYears();
        assertTrue(info.toString(), info.contains("1890 (" + founded + " years ago)"));

        // the matches tab: only the team's matches, each ended one marked by its result for the team
        tab(root, 1);
        ExpandableListView matches = (ExpandableListView) root.findViewById(R.id.compmatch_list);
        // Waits until the adapter is set and rows exist before scrolling.
        app.idleUntil(() -> matches.getAdapter() != null && matches.getChildCount() > 0);
        // the list opens at the first match to come: back to the ended ones
        matches.setSelection(0);
        app.idle();
        int ended = 0, wins = 0, draws = 0;
        for (int i = 0; i < matches.getChildCount(); i++) {
            View row = matches.getChildAt(i);
            TextView home = (TextView) row.findViewById(R.id.text_right);
            // Group headers have no text_right and hidden rows are not checked, so both are
            // skipped.
            if (home == null || !row.isShown()) {
                continue;
            }
            String away = ((TextView) row.findViewById(R.id.text_left)).getText().toString();
            assertTrue(home.getText() + " - " + away,
                    "Northfield United".equals(home.getText().toString()) || "Northfield United".equals(away));
            // Adding the first visible position turns the child index into a flat list position;
            // the packed position then gives the group and child to fetch the match.
            long packed = matches.getExpandableListPosition(matches.getFirstVisiblePosition() + i);
            SDMMatch match = (SDMMatch) matches.getExpandableListAdapter().getChild(
                    ExpandableListView.getPackedPositionGroup(packed), ExpandableListView.getPackedPositionChild(packed));
            ImageView mark = (ImageView) row.findViewById(R.id.win_lose_indicator);
            if (!match.isEnded()) {
                assertTrue(mark.getVisibility() != View.VISIBLE);
                continue;
            }
            ended++;
            int[] score = match.getScores();
            int own = match.getHomeTid() == tid ? score[0] : score[1];
            int other = match.getHomeTid() == tid ? score[1] : score[0];
            // For example the team at home winning 2-1 gives own 2, other 1 and green; 1-1 gives
            // grey; a 0-3 defeat gives red.
            int colour = own > other ? R.color.sdm_green_400 : own < other ? R.color.sdm_red_400 : R.color.sdm_grey_500;
            wins += own > other ? 1 : 0;
            draws += own == other ? 1 : 0;
            assertEquals(View.VISIBLE, mark.getVisibility());
            assertEquals(activity.getResources().getColor(colour), ((ColorDrawable) mark.getDrawable()).getColor());
        }
        // The server's data has to give the team at least one win and one draw for this to pass.
        assertTrue("ended matches are listed", ended > 0 && wins > 0 && draws > 0);

        // the squad tab: groups by position, then a player opens the player page
        tab(root, 2);
        ExpandableListView squad = (ExpandableListView) root.findViewById(R.id.info_expandable_list);
        // Waits until the squad list has rows.
        app.idleUntil(() -> squad.getChildCount() > 0);
        List<String> rows = AppRule.texts(squad);
        // Texts run group header first, then its players, so index 0 is the first group's title
        // and index 1 its first player.
        assertEquals("Coach", rows.get(0));
        assertEquals("Paul Upton", rows.get(1));
        assertEquals("Forward", rows.get(3));
        assertEquals("Ivan Shaw", rows.get(4));
        assertEquals("Adam Young", rows.get(6));
        // Clicking a player's row replaces the team page with that player's page.
        rowWithText(squad, "Ivan Shaw").performClick();
        app.idle();
        SDMPlayerFragment player = (SDMPlayerFragment) content();
        assertEquals(AppRule.server().ids().player, player.getEntity().getId());
        app.idleUntil(() -> childCount(player.getView(), R.id.info_layout) > 0);
        assertEquals("Ivan Shaw", text(player.getView(), R.id.player_name));
    }

    @Test
    public void playerOpensWithComputedInfoAndItsClubOpensTheTeam() {
        activity = app.start();
        int pid = AppRule.server().ids().player;
        // built by id alone, with no birthday read yet: its position is all it can tell
        assertEquals(1, new SDMPlayer(pid).getInfos(activity).size());
        // opened by id alone, as from a notification or a line-up
        SDMPlayerFragment page = (SDMPlayerFragment) open(SDMPlayerFragment.class, SDMApp.addPlayer(new SDMPlayer(pid)));
        View root = page.getView();
        // Waits until the loaded player fills the info rows.
        app.idleUntil(() -> childCount(root, R.id.info_layout) > 0);

        assertEquals("Ivan Shaw", text(root, R.id.player_name));
        assertEquals("Iran", text(root.findViewById(R.id.player_nationality), R.id.text));
        List<String> info = AppRule.texts(root.findViewById(R.id.info_layout));
        // The expected age in whole years from the birthday to today.
        int age = Period.between(LocalDate.of(2002, 1, 3), LocalDate.now()).getYears();
        assertEquals(info.toString(), "" + age, after(info, "Age"));
        assertEquals("Forward", after(info, "Position"));
        assertEquals("176", after(info, "Height (cm)"));
        assertEquals("Northfield United", after(info, "Club"));
        // A player without a national team shows no such row.
        assertFalse("no national team", info.contains("National team"));

        // The club row opens that club's team page.
        rowWithText(root.findViewById(R.id.info_layout), "Club").performClick();
        app.idle();
        SDMTeamFragment team = (SDMTeamFragment) content();
        assertEquals(AppRule.server().ids().team, team.getEntity().getId());
        app.idleUntil(() -> "Northfield United".equals(text(team.getView(), R.id.team_name)));
        assertEquals("Northfield United", text(team.getView(), R.id.team_name));
    }

    @Test
    public void venueOpensFromTheTeamShowsItsPictureFullScreenAndOpensItsTeams() {
        activity = app.start();
        SDMTeamFragment teamPage = (SDMTeamFragment) open(SDMTeamFragment.class,
                SDMApp.addTeam(new SDMTeam(AppRule.server().ids().team)));
        app.idleUntil(() -> childCount(teamPage.getView(), R.id.info_layout) > 0);
        rowWithText(teamPage.getView().findViewById(R.id.info_layout), "Venue").performClick();
        app.idle();

        SDMVenueFragment page = (SDMVenueFragment) content();
        SDMVenue venue = (SDMVenue) page.getEntity();
        View root = page.getView();
        // Waits for the full venue, more than two info rows and its picture.
        app.waitFor(() -> venue.isFull() && childCount(root, R.id.info_layout) > 2 && venue.isImageLoaded());
        assertEquals(AppRule.server().ids().venue, venue.getId());
        assertEquals("Northfield Park", text(root, R.id.venue_name));
        assertTrue("the picture is loaded from the server", venue.isImageLoaded());
        List<String> info = AppRule.texts(root.findViewById(R.id.info_layout));
        assertEquals(info.toString(), "42000 people", after(info, "Capacity"));
        assertEquals("1 Park Road, Northfield", after(info, "Address"));
        long opened = LocalDate.of(1971, 10, 18).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        // Years are counted as 365-day spans of 31536000 seconds and rounded up, e.g. 10.2 years
        // since opening gives 11.
        assertEquals("1971 (" + (int) Math.ceil((System.currentTimeMillis() / 1000 - opened) / 31536000.0) + " years ago)",
                after(info, "Founded"));
        // Team rows are labelled with the app's team string followed by a number, one per team of
        // the venue.
        String team = activity.getString(R.string.sdm_team);
        assertEquals("Northfield United", after(info, team + " 1"));
        assertEquals("Riverside Rovers", after(info, team + " 2"));

        // the picture full-screen, and a tap closes it
        root.findViewById(R.id.venue_image).performClick();
        app.idle();
        SDMPreviewFragment preview = (SDMPreviewFragment) content();
        // The preview shows the very venue object of the page.
        assertSame(venue, preview.getImagable());
        View frame = activity.findViewById(R.id.content_frame);
        assertTrue(preview.getView().isShown());
        // The preview fills the whole content frame.
        assertEquals(frame.getWidth(), preview.getView().getWidth());
        assertEquals(frame.getHeight(), preview.getView().getHeight());
        assertNotNull(((ImageView) preview.getView().findViewById(R.id.image)).getDrawable());
        // A tap on the preview brings back the venue page and removes the preview.
        preview.getView().performClick();
        app.idle();
        assertSame(page, content());
        assertFalse(preview.isAdded());

        // The second team row opens that team's page.
        rowWithText(root.findViewById(R.id.info_layout), team + " 2").performClick();
        app.idle();
        SDMTeamFragment rovers = (SDMTeamFragment) content();
        app.idleUntil(() -> "Riverside Rovers".equals(text(rovers.getView(), R.id.team_name)));
        assertEquals("Riverside Rovers", text(rovers.getView(), R.id.team_name));
    }


    // ---------------------------------------------------------------------------------------------
    // The rules the pages rest on

    @Test
    public void squadGroupsByPositionWithUnknownLastAndPlayersById() {
        Context context = RuntimeEnvironment.getApplication();
        // Five players, ids 7, 5, 3, 9, 4 with positions 3, 5, 0, 3, 1; only player 7 has a
        // birthday.
        SDMTeamSquads squads = new SDMTeamSquads(new JsonHelper().parse("{\"players\":{"
                + "\"7\":" + player(7, 3, "1990-01-01", 180, 0) + ",\"5\":" + player(5, 5, "", 0, 0) + ","
                + "\"3\":" + player(3, 0, "", 0, 0) + ",\"9\":" + player(9, 3, "", 0, 0) + ","
                + "\"4\":" + player(4, 1, "", 0, 0) + "}}"));
        TeamSquadAdapter adapter = new TeamSquadAdapter(context, squads);
        FrameLayout parent = new FrameLayout(context);

        // Positions 3, 1 and 0 give the first three groups and position 5 the last, Unknown group,
        // which uses the midfielder icon.
        String[] groups = {"Forward", "Defender", "Goalkeeper", "Unknown"};
        int[] icons = {R.drawable.sdm_attacker, R.drawable.sdm_defender, R.drawable.sdm_goalkeeper, R.drawable.sdm_midfielder};
        assertEquals(groups.length, adapter.getGroupCount());
        for (int g = 0; g < groups.length; g++) {
            View header = adapter.getGroupView(g, true, null, parent);
            assertEquals(groups[g], text(header, R.id.text));
            // getCreatedFromResId gives the resource the drawable was made from, so each group's
            // icon can be checked.
            assertEquals(icons[g], shadowOf(((ImageView) header.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(2, adapter.getChildrenCount(0));
        // Both forwards are listed, 7 before 9.
        assertEquals(7, adapter.getChild(0, 0).getId());
        assertEquals(9, adapter.getChild(0, 1).getId());
        View row = adapter.getChildView(0, 0, false, null, parent);
        assertEquals("First7 Last7", text(row, R.id.name));
        assertEquals(Period.between(LocalDate.of(1990, 1, 1), LocalDate.now()).getYears() + " years old", text(row, R.id.age));
        // An empty birthday leaves the age text empty.
        assertEquals("", text(adapter.getChildView(0, 1, true, null, parent), R.id.age));
    }

    @Test
    public void infoRowsLeaveOutMissingDataAndNumberSeveralTeams() {
        Context context = RuntimeEnvironment.getApplication();
        // position 5 (unknown), no birthday, no height, left-footed, no club
        SDMPlayer player = new SDMPlayer(new JsonHelper().parse(player(11, 5, "", 0, 1)));
        // Zero height, no birthday, position 5 and club 0 leave only the left foot and the weight.
        assertEquals(java.util.Arrays.asList("Left-footed: Yes", "Weight (kg): 70"), rows(player.getInfos(context)));
        SDMPlayer bare = new SDMPlayer(new JsonHelper().parse("{\"pid\":12,\"position\":5,\"birthday\":\"\"}"));
        // With nothing to list, a single row is shown with an empty category and the placeholder
        // text.
        assertEquals(java.util.Arrays.asList(": Nothing to show"), rows(bare.getInfos(context)));

        SDMVenue venue = new SDMVenue(new JsonHelper().parse("{\"vid\":3,\"name_en\":\"Ground\",\"name_fa\":\"\","
                + "\"address_en\":\"\",\"address_fa\":\"\",\"capacity\":0,\"opened\":\"\",\"country\":{\"cid\":1},"
                + "\"teams\":{\"31\":{\"tid\":31,\"name_en\":\"Town\",\"name_fa\":\"\"}}}"));
        // Zero capacity and empty address and opening date are dropped, and a single team row has
        // no number after its label.
        assertEquals(java.util.Arrays.asList(context.getString(R.string.sdm_team) + ": Town"), rows(venue.getInfos(context)));

        SDMTeam team = new SDMTeam(new JsonHelper().parse("{\"tid\":32,\"name_en\":\"Old\",\"founded\":\"1400-05-01\"}"));
        // The founding date 1400-05-01 is left out, so the team shows only the placeholder row.
        assertEquals("a founding date 500 years or more ago is left out",
                java.util.Arrays.asList(": Nothing to show"), rows(team.getInfos(context)));
    }

    @Test
    public void infoPageFollowsOnlyAFullDispatchOfItsOwnEntity() {
        // The page holds a source around player 21 and is registered with the dispatcher so that
        // it receives dispatches.
        SDMPlayer basic = SDMApp.addPlayer(new SDMPlayer(new JsonHelper().parse(player(21, 3, "", 180, 0))));
        SDMInfoFragment page = new SDMInfoFragment();
        page.setEntity(new SDMInfoSource(basic), false, false);
        SDMApp.getDispatcher().register(page);
        try {
            SDMTeam sameId = new SDMTeam(21);
            sameId.setFull(true);
            // A full team with the same id is a different class and must not replace the player.
            SDMApp.getDispatcher().dispatch(sameId, SDMTeam.class, true);
            SDMPlayer notFull = new SDMPlayer(new JsonHelper().parse(player(21, 3, "", 181, 0)));
            // A player with the same id but not full must be ignored too.
            SDMApp.getDispatcher().dispatch(notFull, SDMPlayer.class, true);
            assertSame(basic, ((SDMInfoSource) page.getEntity()).getInfoSource());
            assertFalse(page.getEntity().isFull());

            SDMPlayer full = new SDMPlayer(new JsonHelper().parse(player(21, 3, "", 182, 0)));
            full.setFull(true);
            // Only a full player with the page's own id replaces the source.
            SDMApp.getDispatcher().dispatch(full, SDMPlayer.class, true);
            assertSame(full, ((SDMInfoSource) page.getEntity()).getInfoSource());
            assertTrue(page.getEntity().isFull());
        } finally {
            // Unregistered in finally, so the page no longer receives the dispatches of later
            // tests.
            SDMApp.getDispatcher().unregister(page);
        }
    }

    private static String player(int pid, int position, String birthday, int height, int lefti) {
        // Player JSON with the given fields; weight is always 70 and club and national team ids 0,
        // so no team rows appear.
        return "{\"pid\":" + pid + ",\"nationality_cid\":1,\"firstname_en\":\"First" + pid + "\",\"firstname_fa\":\"\","
                + "\"lastname_en\":\"Last" + pid + "\",\"lastname_fa\":\"\",\"height\":" + height + ",\"weight\":70,"
                + "\"lefti\":" + lefti + ",\"position\":" + position + ",\"birthday\":\"" + birthday + "\","
                + "\"club_tid\":0,\"national_tid\":0}";
    }

    private static List<String> rows(List<SDMInfo> infos) {
        List<String> rows = new ArrayList<>();
        for (SDMInfo info : infos) {
            // Each info row becomes "category: description", the form the expected lists use.
            rows.add(info.category + ": " + info.description);
        }
        return rows;
    }
    // ---------------------------------------------------------------------------------------------

    /** Opens the page the way the app's rows and headers do. */
    private Fragment open(Class<? extends SDMEntityFragment> page, SDMEntity entity) {
        // The listener is called with a null view, the way the app's rows and headers open a page.
        SDMEntityFragment.createOpenListener(page, entity).onClick(null);
        app.idle();
        Fragment shown = content();
        assertTrue(page.isInstance(shown));
        return shown;
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the page title at position in the page indicator. */
    private void tab(View root, int position) {
        ((ViewGroup) root.findViewById(R.id.page_indicator)).getChildAt(position).performClick();
        app.idle();
    }

    private static int childCount(View root, int id) {
        // Returns 0 for a null root, a missing or non-group view or one not shown, so polls can
        // call it before the page is built.
        View view = root == null ? null : root.findViewById(id);
        return view instanceof ViewGroup && view.isShown() ? ((ViewGroup) view).getChildCount() : 0;
    }

    private static String text(View root, int id) {
        // A null root gives null instead of failing, so polls on a page without a view yet simply
        // keep waiting.
        return root == null ? null : ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text shown after label (an info row's value). */
    private static String after(List<String> texts, String label) {
        int i = texts.indexOf(label);
        // Null when the label is missing or is the last text.
        return i < 0 || i + 1 >= texts.size() ? null : texts.get(i + 1);
    }

    /** The child of list (a row) that shows text. */
    private static View rowWithText(View list, String text) {
        // Only the direct children of list are searched, and the first one showing the text is
        // returned.
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (AppRule.texts(group.getChildAt(i)).contains(text)) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in " + AppRule.texts(list));
    }
}
