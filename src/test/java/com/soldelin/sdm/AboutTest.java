/*
 * Drives SDMMainActivity under Robolectric through AppRule, which points the app at a local server
 * and idles the main looper until background loads end. Each test starts the activity and acts
 * through the toolbar menu, its action views, back presses or clicks. It then checks the intents
 * started, the dialogs and toasts shown, and the fragments placed in content_frame and
 * overall_frame. The "actions" flag in the "sdm_hints" preferences decides whether a first-use
 * hint comes before an action, so the advert test sets it first. The server's adverts turn with
 * the request time, so the advert test checks against the set of links fetched by three requests.
 */
package com.soldelin.sdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.soldelin.sdm.helper.SDMHelperFragment;
import com.soldelin.sdm.node.NodeListFragment;
import com.soldelin.sdm.node.NodeListsFragment;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The About screen, the intro and rate prompts, the first-use hints, the adverts and the rate and
 * feedback items (issue 13), run from SDMMainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class AboutTest {

    /**
     * A new rule per test resets SDMApp's static fields and sets sdm.server before the test runs.
     */
    @Rule
    public AppRule app = new AppRule();

    /**
     * Set by each test from app.start(); every helper below reads menus, dialogs and fragments
     * from it.
     */
    private SDMMainActivity activity;

    // --------------------------------------------------------------------------------------------
    // jobs

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the logo's colour is read
    public void introItemOpensAboutWithTheVersionAndATapClosesIt() {
        // start() builds the activity up to visible and idles until its loads end, so the toolbar
        // menu is ready.
        activity = app.start();
        AboutActivity about = openAbout();
        assertEquals("Version 1.5.4", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        // the logo shows on the About background
        ImageView logo = (ImageView) ((ViewGroup) about.findViewById(R.id.about)).getChildAt(0);
        // Reading pixels needs the NATIVE graphics mode set on this test; a logo pixel unlike the
        // plain background colour shows the logo is not blank there.
        int background = ((ColorDrawable) about.findViewById(R.id.about).getBackground()).getColor();
        assertTrue(((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(1, 1) != background);
        // A tap anywhere on the About root finishes the activity.
        about.findViewById(R.id.about).performClick();
        assertTrue(about.isFinishing());

        // its news button closes it and opens the news
        about = openAbout();
        about.findViewById(R.id.btn_news_app).performClick();
        // Idling lets the fragment change posted by the button run before content_frame is read.
        app.idle();
        assertTrue(about.isFinishing());
        assertTrue(content() instanceof NodeListsFragment);
    }

    @Test
    public void backAtTheRootShowsTheIntroAndTheRatePromptOnceElseTheExitHint() {
        activity = app.start();
        // The launch count chooses what back shows at the root: 3 gives the intro prompt, whose
        // positive button starts AboutActivity.
        SDMApp.getUserSettings().setLaunchCount(3);
        AlertDialog intro = backShowsDialog();
        assertEquals(activity.getString(R.string.sdm_intro_prompt), message(intro));
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With 4 the rate prompt follows; its positive button starts a view intent whose link ends
        // with the app's details id.
        SDMApp.getUserSettings().setLaunchCount(4);
        AlertDialog rate = backShowsDialog();
        assertEquals(activity.getString(R.string.sdm_rate_prompt), message(rate));
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("details?id=com.soldelin.sdm"));

        // each is shown once: 3 and 4 of the next fifteen give the exit hint; a second back leaves
        SDMApp.getUserSettings().setLaunchCount(18);
        // At 18 both prompts have been shown, so back only toasts the exit hint and keeps the task
        // in front.
        back();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        SDMApp.getUserSettings().setLaunchCount(19);
        // The second back leaves: no new dialog appears (the latest is still the rate prompt) and
        // the task moves to the back.
        back();
        assertSame(rate, ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void anAdvertiseViewShowsTheServersAdvertAndATapStartsItsLink() {
        activity = app.start();
        // With the hints marked seen, the news action opens NodeListsFragment straight away.
        markHintsSeen();
        action(R.id.action_news).performClick();
        app.idle();
        // getFragment(15) returns only a page the pager has instantiated; a null there would fail
        // at getView.
        NodeListFragment latest = (NodeListFragment) ((SDMEntityPagerAdapter) ((android.support.v4.view.ViewPager)
                content().getView().findViewById(R.id.node_lists_pager)).getAdapter()).getFragment(15);
        View widget = latest.getView().findViewById(R.id.advertise);
        ImageView image = (ImageView) widget.findViewById(R.id.soldelin_ad);
        // waitFor keeps the looper running while the image loader fetches on its own threads;
        // idle() could stop before the picture arrives.
        app.waitFor(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, widget.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());

        image.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The failure message is the link actually started, which must be one of the server's
        // advert links.
        assertTrue(intent.getDataString(), serverAdvertUrls().contains(intent.getDataString()));
    }

    @Test
    public void rateAndFeedbackStartTheirIntents() {
        activity = app.start();
        // performIdentifierAction runs the item's action directly, as a menu tap would.
        menu().performIdentifierAction(R.id.action_rate, 0);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("details?id=com.soldelin.sdm"));

        menu().performIdentifierAction(R.id.action_feedback, 0);
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // Feedback is a mailto intent to the configured address, with the configured subject as an
        // extra.
        assertEquals("mailto:" + activity.getString(R.string.sdm_feedback_email), feedback.getDataString());
        assertEquals(activity.getString(R.string.sdm_feedback_subject), feedback.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // --------------------------------------------------------------------------------------------
    // rules the jobs rest on

    @Test
    public void aHintIsRememberedOnlyWhenGotItClosesIt() {
        activity = app.start();
        View news = action(R.id.action_news);
        news.performClick();
        // Moving the clock a second lets the delayed hint appear in overall_frame.
        app.advance(Duration.ofSeconds(1));
        assertTrue(overall() instanceof SDMHelperFragment);
        // back closes the hint without remembering it: the next tap shows it again
        back();
        assertNull(overall());
        news.performClick();
        app.advance(Duration.ofSeconds(1));
        assertTrue(overall() instanceof SDMHelperFragment);
        // While the hint shows, the news action has not replaced the content yet.
        assertFalse(content() instanceof NodeListsFragment);
        assertEquals(activity.getString(R.string.sdm_hint_competitions), hintText());
        // Each Got it shows the next hint (competitions, notifications, news); the "actions" flag
        // is checked only after the last one closes.
        gotIt();
        assertEquals(activity.getString(R.string.sdm_hint_notifications), hintText());
        gotIt();
        assertEquals(activity.getString(R.string.sdm_hint_news), hintText());
        gotIt();
        assertNull(overall());
        assertTrue(activity.getSharedPreferences("sdm_hints", 0).getBoolean("actions", false));
        // With the flag set, the same tap now opens the news lists directly.
        news.performClick();
        app.idle();
        assertTrue(content() instanceof NodeListsFragment);
    }

    // --------------------------------------------------------------------------------------------
    // helpers

    private AboutActivity openAbout() {
        // Under Robolectric the intro item only records an intent, so the test builds
        // AboutActivity itself from that intent.
        menu().performIdentifierAction(R.id.action_intro, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }

    private android.view.Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.sdm_toolbar)).getMenu();
    }

    private View action(int id) {
        // The action view is the clickable view of an item shown in the toolbar.
        return menu().findItem(id).getActionView();
    }

    private void markHintsSeen() {
        // commit writes at once, so the next tap already reads the flag.
        activity.getSharedPreferences("sdm_hints", 0).edit().putBoolean("actions", true).commit();
    }

    private void back() {
        // Idling after onBackPressed lets dialogs, toasts and fragment pops settle before the
        // checks.
        activity.onBackPressed();
        app.idle();
    }

    private AlertDialog backShowsDialog() {
        // The dialog from before the back press is kept so that a dialog left from earlier does
        // not count as new.
        Dialog before = ShadowDialog.getLatestDialog();
        back();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void gotIt() {
        // The clock moves a second after the tap so delayed work it posts runs before the next
        // hint is read.
        activity.findViewById(R.id.gotit_button).performClick();
        app.advance(Duration.ofSeconds(1));
    }

    private String hintText() {
        return ((TextView) overall().getView().findViewById(R.id.description_text)).getText().toString();
    }

    private Fragment content() {
        // content_frame holds the main screen's fragment; overall_frame holds overlays such as the
        // first-use hint.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Fragment overall() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.overall_frame);
    }

    /** The links of the server's adverts (it turns them by the second of the request). */
    private static Set<String> serverAdvertUrls() {
        Set<String> urls = new HashSet<>();
        // Three requests with query values 0, 1000 and 2000 collect the links the server can give;
        // repeats fold into the set.
        for (long ms : Arrays.asList(0L, 1000L, 2000L)) {
            try (InputStreamReader in = new InputStreamReader(new URL(AppRule.server().baseUrl()
                    + "/mobile-ads?" + ms).openStream(), StandardCharsets.UTF_8)) {
                urls.add(new JsonParser().parse(in).getAsJsonObject().get("url").getAsString());
            } catch (Exception e) {
                // A failed fetch fails the test with its cause.
                throw new RuntimeException(e);
            }
        }
        return urls;
    }
}
