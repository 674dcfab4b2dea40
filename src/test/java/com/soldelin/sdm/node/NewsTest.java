/*
 * Drives the news screens of SDMMainActivity under Robolectric against the local HTTP server from
 * AppRule, and compares what the app shows with what the server returns for the same query. The
 * job tests open news through the toolbar action in openNews, then reach the pager, its
 * NodeListFragment pages and their RecyclerViews through lookup helpers that all go through
 * content(), so those helpers only work while a NodeListsFragment fills the content frame.
 * serverPage, serverNids and serverAll fetch the expected node ids straight over HTTP, paging by
 * the created time of each page's last node. The two rule tests exercise a Node built from JSON
 * and the retry of a failing article load without opening the lists.
 */
package com.soldelin.sdm.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.soldelin.sdm.AppRule;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reading the news (issue 12), run from SDMMainActivity against the stand-in server: the lists by
 * tag, the infinite scroll and the article page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class NewsTest {

    // pager positions run in reverse: the last is "latest"
    private static final int LATEST = 15, HOT = 14, PERSIAN_GULF = 8;
    /**
     * Tag id that the PERSIAN_GULF page is expected to send as tids_and in its list query.
     */
    private static final int PERSIAN_GULF_TAG = 1028;
    /**
     * Query shared by serverNids, which appends a filter and created_to; it must ask the same
     * thing the app asks, or the id lists compared below would differ.
     */
    private static final String LIST = "/api/node/list?types=news&created_from=0&image_style=thumbnail";

    /**
     * Gives each test the app, the server, and idle and wait helpers for the main looper.
     */
    @Rule
    public AppRule app = new AppRule();

    /**
     * Set by openNews or app.start before any helper reads it; every view lookup goes through it.
     */
    private SDMMainActivity activity;

    // --------------------------------------------------------------------------------------------
    // jobs

    @Test
    public void newsActionOpensTheLatestAndTheTagPagesShowTheirNodes() {
        openNews();
        assertEquals(LATEST, pager().getCurrentItem());
        assertEquals("Latest", pager().getAdapter().getPageTitle(LATEST).toString());
        assertTitlesReadInOneLineAndTheSelectedIsInView(LATEST);
        NodeList latest = list(LATEST);
        // serverPage("") is the server's first unfiltered page, so the list must hold exactly
        // those ids in that order.
        assertEquals(serverPage(""), nids(latest));

        // each row shows its title, how long ago, and its picture from the server
        RecyclerView rows = rows(LATEST);
        Node first = (Node) latest.getNodes().get(0);
        // The picture loads asynchronously, so the row is read only after the node reports it
        // loaded.
        app.waitFor(() -> first.isImageLoaded());
        List<String> texts = AppRule.texts(rows.getChildAt(0));
        assertEquals(first.getTitle(), texts.get(0));
        // The second text is the age, for example "3h ago"; this holds only while the server's
        // nodes were created hours before the test runs.
        assertTrue(texts.toString(), texts.get(1).matches("\\d+h ago"));
        assertTrue(first.isImageLoaded());
        assertNotNull(((ImageView) rows.getChildAt(0).findViewById(R.id.node_image)).getDrawable());
        // At least one video node must be on screen, or rowWithTitleOf fails the test.
        assertEquals(View.VISIBLE, rowWithTitleOf(rows, "video").findViewById(R.id.node_video_indicator).getVisibility());

        showPage(HOT);
        assertEquals("Hot", pager().getAdapter().getPageTitle(HOT).toString());
        assertEquals(serverPage("&hot=1"), nids(list(HOT)));
        // The hot filter must narrow the page, not just repeat the latest one.
        assertTrue(nids(list(HOT)).size() < nids(latest).size());

        showPage(PERSIAN_GULF);
        assertEquals("Persian Gulf League", pager().getAdapter().getPageTitle(PERSIAN_GULF).toString());
        assertTitlesReadInOneLineAndTheSelectedIsInView(PERSIAN_GULF);
        assertEquals(serverPage("&tids_and=" + PERSIAN_GULF_TAG), nids(list(PERSIAN_GULF)));
        // Every node of the page has one row, no more.
        assertEquals(nids(list(PERSIAN_GULF)).size(), rows(PERSIAN_GULF).getAdapter().getItemCount());
    }

    @Test
    public void scrollingToTheEndLoadsOlderNodesUntilTheDataEnds() {
        openNews();
        NodeListFragment page = page(LATEST);
        List<Integer> all = serverAll();
        // More than two first pages of data means the loop below needs at least two loads of older
        // nodes before the list is full.
        assertTrue(all.size() > 2 * nids(list(LATEST)).size());

        // Capped at five tries so a list that never reports full fails on the asserts below
        // instead of looping forever.
        for (int i = 0; i < 5 && !list(LATEST).isFull(); i++) {
            scrollToEnd(LATEST);
        }
        // After paging, the list equals the server's full order, so no node is repeated or skipped
        // where two pages meet.
        assertEquals(all, nids(list(LATEST)));
        assertEquals(all.size(), rows(LATEST).getAdapter().getItemCount());
        assertTrue(list(LATEST).isFull());
        assertEquals("No more news", ShadowToast.getTextOfLatestToast());

        // at the end of the data a scroll asks for nothing more
        rows(LATEST).scrollBy(0, -200);
        rows(LATEST).scrollBy(0, 100000);
        // Still false right after the scroll, so no new request was started.
        assertFalse(page.isMiddleOfLoading());
        // Runs anything queued anyway before the list is compared again.
        app.idle();
        assertEquals(all, nids(list(LATEST)));
    }

    @Test
    public void aNodeOpensItsArticleWithPictureAndVideo() {
        openNews();
        RecyclerView rows = rows(LATEST);

        // a video: body, teaser, download links; the picture's tap plays it
        rowWithTitleOf(rows, "video").performClick();
        // Waits until the full node, with body and links, has replaced the list's basic one.
        Node video = article();
        View root = content().getView();
        assertEquals(video.getTitle(), text(root, R.id.node_title));
        assertTrue(text(root, R.id.node_teaser).startsWith("Highlights: "));
        // The teaser is shown as plain text, with its HTML tags stripped.
        assertFalse(text(root, R.id.node_teaser).contains("<p>"));
        // The body goes into the WebView through loadDataWithBaseURL; the shadow keeps the last
        // data it was given.
        String html = shadowOf((WebView) root.findViewById(R.id.node_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Our reporter has the full story"));
        ViewGroup links = (ViewGroup) root.findViewById(R.id.download_link_list);
        assertEquals(View.VISIBLE, links.getVisibility());
        // The first link row carries the node's own title, followed by the two quality links.
        assertEquals(Arrays.asList(video.getTitle(), "720p", "360p"), linkTitles(links));
        assertEquals("Tap the picture to play the video", text(root, R.id.action_helper));
        root.findViewById(R.id.node_image).performClick();
        // Robolectric records the ACTION_VIEW intent instead of starting a player.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(video.getMediaLink(), play.getDataString());
        assertTrue(play.getDataString().endsWith("/v" + video.getId() + ".mp4"));
        // Child 1 is the first quality row, "720p", after the node's own link.
        links.getChildAt(1).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("-720p.mp4"));

        // a news node: its picture enlarges on the first tap
        activity.onBackPressed();
        app.idle();
        rowWithTitleOf(rows, "news").performClick();
        Node news = article();
        root = content().getView();
        assertEquals(View.GONE, root.findViewById(R.id.download_link_list).getVisibility());
        assertEquals("Tap the picture to enlarge it", text(root, R.id.action_helper));
        ImageView image = (ImageView) root.findViewById(R.id.node_image);
        image.performClick();
        app.idle();
        // The first tap enlarges the picture in place: the hint goes, the click listener is
        // removed so a second tap does nothing, and no activity is started.
        assertEquals(View.GONE, root.findViewById(R.id.action_helper).getVisibility());
        assertFalse(image.hasOnClickListeners());
        assertNotNull(image.getDrawable());
        assertTrue(news.isImageLoaded());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    // --------------------------------------------------------------------------------------------
    // rules the jobs rest on

    @Test
    public void aFailedLoadIsTriedOnceMoreAndThenLeftShown() throws Exception {
        // Only the app is started; the request below does not go through the lists.
        activity = app.start();
        // a server that fails every article request, and counts them
        AtomicInteger tries = new AtomicInteger();
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/api3/node/", exchange -> {
            tries.incrementAndGet();
            // A length of -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // Points the app's server address at the failing server for this test.
        System.setProperty("sdm.server", "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            new NodeFragment().openEntity(new Node(7));
            app.idle();
            // Two requests: the first load plus one retry, and nothing after that.
            assertEquals(2, tries.get());
        } finally {
            // In finally, so the port is freed even when the assert fails.
            failing.stop(0);
        }
    }

    @Test
    public void aFullNodeIsCleanedForTheArticle() {
        // A body in the JSON is what makes the node full; the list's short form below has none.
        Node node = new Node(new JsonHelper().parse("{\"nid\":7,\"title\":\"T\",\"type\":\"news\","
                + "\"created\":5,\"image\":\"https://x.example/list.jpg\","
                + "\"body\":{\"value\":\"<p style=\\\"width: 300px\\\">A</p><p><iframe src=\\\"v\\\"></iframe></p>"
                + "<img src=\\\"/sites/default/files/b.jpg\\\">\"},"
                + "\"field_teaser\":{\"value\":\"<p>Short <b>one</b></p>\"},"
                + "\"field_thumbnail\":{\"uri\":\"public://n7.jpg\"},"
                + "\"field_video\":{\"uri\":\"\",\"filesize\":0},"
                + "\"field_links\":[{\"title\":\"\",\"url\":\"u1\"},{\"title\":\"HD\",\"url\":\"u2\"}]}"));
        assertTrue(node.isFull());
        assertEquals("Short one", node.getTeaser());
        // The style's value is removed, leaving "<p >"; the paragraph that holds only an iframe is
        // dropped; the relative img src is made absolute against the site address.
        assertEquals("<p >A</p><img src=\"https://www.sports-news.example/sites/default/files/b.jpg\">",
                node.getContent());
        assertEquals("https://www.sports-news.example/sites/default/files/n7.jpg", node.getImageAddress());
        // no video, and a link without a title, give no rows
        assertEquals(1, node.getDownloadLinks().size());
        assertEquals("HD", node.getDownloadLinks().get(0).getTitle());
        // a list's node has no body: it stays basic
        assertFalse(new Node(new JsonHelper().parse("{\"nid\":7,\"title\":\"T\"}")).isFull());
    }

    // --------------------------------------------------------------------------------------------
    // helpers

    private void openNews() {
        activity = app.start();
        // the toolbar actions' one-time hint is AboutTest's
        activity.getSharedPreferences("sdm_hints", 0).edit().putBoolean("actions", true).commit();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.sdm_toolbar);
        // The action is a custom view, so its view is clicked, not the menu item.
        toolbar.getMenu().findItem(R.id.action_news).getActionView().performClick();
        app.idle();
        assertTrue(content() instanceof NodeListsFragment);
        assertEquals("news", ((NodeListsFragment) content()).getNodeType());
    }

    /** The page titles bar scrolls: each title on one line, the selected one within the bar. */
    private void assertTitlesReadInOneLineAndTheSelectedIsInView(int position) {
        ViewGroup titles = (ViewGroup) content().getView().findViewById(R.id.page_indicator);
        for (int i = 0; i < titles.getChildCount(); i++) {
            TextView title = (TextView) titles.getChildAt(i);
            assertEquals(title.getText().toString(), 1, title.getLineCount());
        }
        View bar = (View) titles.getParent();
        View selected = titles.getChildAt(position);
        assertTrue(selected.isSelected());
        // A bar narrower than its titles has to scroll; the selected title must sit inside the
        // visible window, for example with scrollX 300 and width 400 its left and right must fall
        // within 300..700.
        assertTrue(titles.getWidth() > bar.getWidth());
        assertTrue(selected.getLeft() >= bar.getScrollX() && selected.getRight() <= bar.getScrollX() + bar.getWidth());
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ViewPager pager() {
        return (ViewPager) content().getView().findViewById(R.id.node_lists_pager);
    }

    private NodeListFragment page(int position) {
        // getFragment returns the page the adapter created for that position, so the page has to
        // have been shown or preloaded.
        return (NodeListFragment) ((SDMEntityPagerAdapter) pager().getAdapter()).getFragment(position);
    }

    private void showPage(int position) {
        // Without smooth scrolling one idle is enough to settle the page.
        pager().setCurrentItem(position, false);
        app.idle();
    }

    private NodeList list(int position) {
        return (NodeList) page(position).getEntity();
    }

    private RecyclerView rows(int position) {
        return (RecyclerView) page(position).getView().findViewById(R.id.node_list);
    }

    private void scrollToEnd(int position) {
        RecyclerView rows = rows(position);
        // The first scroll reaches the end and starts a load; after the idle, the second scroll
        // goes past the rows that load appended.
        rows.scrollBy(0, 100000);
        app.idle();
        rows.scrollBy(0, 100000);
        app.idle();
    }

    /** The first row on screen of a node of that type. */
    private View rowWithTitleOf(RecyclerView rows, String type) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Adapter positions are looked up in the LATEST list, so this only fits rows of that
            // page.
            Node node = (Node) list(LATEST).getNodes().get(rows.getChildAdapterPosition(row));
            if (type.equals(node.getType())) {
                return row;
            }
        }
        // Only rows on screen are searched.
        throw new AssertionError("no " + type + " row on screen");
    }

    /** The article opened, once its full node is shown. */
    private Node article() {
        // Runs the looper until the content frame holds a NodeFragment whose node is full.
        app.idleUntil(() -> content() instanceof NodeFragment
                && ((NodeFragment) content()).getEntity().isFull());
        assertTrue(content() instanceof NodeFragment);
        return (Node) ((NodeFragment) content()).getEntity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> linkTitles(ViewGroup links) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < links.getChildCount(); i++) {
            titles.add(text(links.getChildAt(i), R.id.link_title));
        }
        return titles;
    }

    private static List<Integer> nids(NodeList list) {
        List<Integer> nids = new ArrayList<>();
        for (SDMEntity node : list.getNodes()) {
            nids.add(node.getId());
        }
        return nids;
    }

    /** The nids of the server's first page of the news list with that filter. */
    private static List<Integer> serverPage(String filter) {
        // Integer.MAX_VALUE as created_to lies above any created time, so the server returns its
        // first page.
        return serverNids(filter, Integer.MAX_VALUE);
    }

    private static List<Integer> serverNids(String filter, long createdTo) {
        List<Integer> nids = new ArrayList<>();
        try (InputStreamReader in = new InputStreamReader(new URL(AppRule.server().baseUrl() + LIST + filter
                + "&created_to=" + createdTo).openStream(), StandardCharsets.UTF_8)) {
            JsonArray nodes = new JsonParser().parse(in).getAsJsonArray();
            for (JsonElement node : nodes) {
                nids.add(node.getAsJsonObject().get("nid").getAsInt());
            }
            return nids;
        } catch (Exception e) {
            // Wrapped so the calling tests need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Every node of the news, newest first, read page by page from the server. */
    private static List<Integer> serverAll() {
        List<Integer> all = new ArrayList<>();
        // The next page is asked for below the created time of the last id seen, for example
        // created_to=500 when the page's last node was created at 500.
        long createdTo = Integer.MAX_VALUE;
        while (true) {
            List<Integer> page = serverNids("", createdTo);
            // Only an empty page stops the loop.
            if (page.isEmpty()) {
                return all;
            }
            all.addAll(page);
            createdTo = createdOf(page.get(page.size() - 1));
        }
    }

    private static long createdOf(int nid) {
        try (InputStreamReader in = new InputStreamReader(new URL(AppRule.server().baseUrl()
                + "/api3/node/" + nid + "/rates").openStream(), StandardCharsets.UTF_8)) {
            // The created time is read from the node's /rates endpoint, which this test expects to
            // carry it.
            return new JsonParser().parse(in).getAsJsonObject().get("created").getAsLong();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
