/*
 * Drives live notifications of SDMMainActivity under Robolectric against AppRule's server and its
 * socket.io endpoint. Robolectric only records startService, so serve() hands each recorded start
 * to a single SDMNotificationService, and await() spins the main looper, calling serve each round,
 * until a condition holds, because socket answers arrive on other threads. The job tests sign in
 * through SDMUser.login, then read the toolbar's notification action, the list screen in
 * overall_frame and the OS notifications through NotificationManager's shadow. The rule tests
 * check SDMNotifications' dedupe and capacity, the limit on OS notifications per batch and player
 * notifications, with deliver() injecting payloads the way the socket listener would. closeSocket
 * disconnects the service after each test.
 */
package com.soldelin.sdm.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.soldelin.sdm.AppRule;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.match.SDMMatchFragment;
import com.soldelin.sdm.player.SDMPlayerFragment;
import com.soldelin.sdm.user.SDMUser;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.LikeFollowRequest;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.view.SDMEntityFragment;

import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import sdmserver.StandInServer;

/**
 * Live notifications (issue 11), run from SDMMainActivity against the stand-in server's socket.io.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class NotificationTest {

    /**
     * Starts the app and the server for each test and gives the looper helpers.
     */
    @Rule
    public AppRule app = new AppRule();

    /**
     * setLiveScore on this server produces the changes that become notifications.
     */
    private final StandInServer server = AppRule.server();
    private SDMMainActivity activity;
    /**
     * Stays null until serve sees the first recorded start; after that the test keeps one
     * instance.
     */
    private ServiceController<SDMNotificationService> service;
    /**
     * Each start command gets the next id, 1, 2, 3, as Android gives one to each start.
     */
    private int startId;

    @After
    public void closeSocket() {
        // Null when no start was ever recorded, for example in the pure SDMNotifications test.
        if (service != null) {
            service.get().disconnectSocket();
        }
    }

    @Test
    public void loggedInTheFollowedNotificationsArriveAndTheActionCountsThem() throws Exception {
        int live = server.ids().liveMatch;
        // The live match is reset to 0-0 so the later 1-0 counts as a change.
        server.setLiveScore(live, 0, 0);
        start();
        // Before sign-in there is nothing to count, so the badge is hidden.
        assertEquals(View.GONE, count().getVisibility());
        signIn();
        // After sign-in the user's earlier notifications arrive over the socket.
        assertTrue(await(() -> notifications().size() > 0));
        int past = notifications().size();
        // The badge is updated on the main looper, so it is run before being read.
        app.idle();
        assertEquals(View.VISIBLE, count().getVisibility());
        assertEquals(String.valueOf(past), count().getText().toString());

        // A goal in the followed live match comes in real time.
        server.setLiveScore(live, 1, 0);
        assertTrue(await(() -> notifications().size() > past));
        app.idle();
        assertEquals(String.valueOf(notifications().size()), count().getText().toString());
        // The newest entry belongs to the match whose score just changed.
        assertEquals(live, notifications().getNewest().getMatch().getId());

        // A destroyed service closes its socket.
        Field field = SDMNotificationService.class.getDeclaredField("socket");
        field.setAccessible(true);
        Socket socket = (Socket) field.get(service.get());
        assertTrue(socket.connected());
        service.destroy();
        // The disconnect finishes on socket.io's own threads, so it is awaited.
        assertTrue(await(() -> !socket.connected()));
    }

    @Test
    public void theActionListsTheNotificationsAndARowOpensItsMatch() {
        signedIn();
        action().performClick();
        app.idle();
        RecyclerView list = list();
        assertTrue(list.getChildCount() > 0);
        // Opening the list hides the badge.
        assertEquals(View.GONE, count().getVisibility());
        // Newest first.
        SDMNotification newest = notifications().getNewest();
        // The first row holds the newest entry, in the text buildMessage(false, activity) gives.
        assertEquals(newest.buildMessage(false, activity),
                ((TextView) list.getChildAt(0).findViewById(R.id.notification_message)).getText().toString());
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = ((TextView) list.getChildAt(i).findViewById(R.id.notification_message)).getText().toString();
            assertFalse("row " + i, text.isEmpty());
        }

        list.getChildAt(0).performClick();
        app.idle();
        Fragment content = frame(R.id.content_frame);
        assertTrue(content instanceof SDMMatchFragment);
        assertEquals(newest.getMatch().getId(), ((SDMEntityFragment) content).getEntity().getId());
        // Opening a row also closes the notification screen in overall_frame.
        assertFalse(frame(R.id.overall_frame) instanceof SDMNotificationFragment);
    }

    @Test
    public void deleteAllAsksAndEmptiesTheListAndTheToggleIsStored() {
        signedIn();
        action().performClick();
        app.idle();
        View screen = frame(R.id.overall_frame).getView();

        CheckBox toggle = (CheckBox) screen.findViewById(R.id.toggle_button);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // Passes any service start recorded after the toggle to the service.
        serve();
        assertFalse(SDMApp.getUserSettings().isNotificationsEnabled());

        screen.findViewById(R.id.delete_all).performClick();
        app.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sdm_notification_delete_all_question),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button confirms the delete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals(0, notifications().size());
        // The screen closes itself after deleting.
        assertEquals(null, frame(R.id.overall_frame));

        action().performClick();
        app.idle();
        screen = frame(R.id.overall_frame).getView();
        assertEquals(0, list().getChildCount());
        // The unchecked toggle survives closing and reopening the screen.
        assertFalse(((CheckBox) screen.findViewById(R.id.toggle_button)).isChecked());
        screen.findViewById(R.id.delete_all).performClick();
        app.idle();
        // With nothing to delete, a toast is shown instead of the question.
        assertEquals(activity.getString(R.string.sdm_notification_is_empty), ShadowToast.getTextOfLatestToast());

        // Paused, the service is restarted without OS notifications.
        serve();
        app.controller().pause();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The default true makes the assertion fail unless the extra was explicitly set to false.
        assertFalse(restart.getBooleanExtra("showNotification", true));
    }

    @Test
    public void pausedANewNotificationIsShownByTheOsAndOpensItsMatch() {
        int live = server.ids().liveMatch;
        server.setLiveScore(live, 0, 0);
        signedIn();
        // With the activity paused, new notifications go to the OS.
        app.controller().pause();
        serve();
        server.setLiveScore(live, 1, 0);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(await(() -> shadowOf(manager).size() > 0));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("match#" + live + "#-1", opened.getStringExtra("NotificationCallerId"));

        // The intent starts SDMMainActivity anew (CLEAR_TOP), which opens the match on resume.
        app.controller().stop().destroy();
        ActivityController<SDMMainActivity> second = Robolectric.buildActivity(SDMMainActivity.class, opened).setup();
        app.idle();
        Fragment content = second.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(content instanceof SDMMatchFragment);
        assertEquals(live, ((SDMEntityFragment) content).getEntity().getId());
        // The extra is removed once the match is opened, so the same intent does not open it a
        // second time.
        assertFalse(second.get().getIntent().hasExtra("NotificationCallerId"));
    }

    @Test
    public void aRefusedTokenLogsTheUserOut() {
        start();
        SDMUser user = new SDMUser(null);
        user.setId(5);
        user.setToken("not-a-token");
        SDMApp.login(user);
        assertTrue(SDMApp.isLogin());
        // The server refuses the token over the socket and the app logs out asynchronously, so the
        // logout is awaited.
        assertTrue(await(() -> !SDMApp.isLogin()));
    }

    // ---- the rules the jobs rest on -----------------------------------------------------------

    @Test
    public void oneEntryPerChangeKeptAtItsNewestVersionOldestOutFirst() throws Exception {
        // Capacity 3 entries.
        SDMNotifications list = new SDMNotifications(3);
        assertTrue(list.addNotification(item(1, 100)));
        // Same chid and same created is a duplicate and is rejected; 120 replaces 100, while 110,
        // older than the kept 120, is rejected, so chid 1 counts once.
        assertFalse(list.addNotification(item(1, 100)));
        assertTrue(list.addNotification(item(1, 120)));
        assertFalse(list.addNotification(item(1, 110)));
        assertTrue(list.addNotification(item(2, 90)));
        assertEquals(2, list.size());
        // chid 2 is at index 0 although it was added last, because its created 90 is below chid
        // 1's 120.
        assertEquals(2, list.getNotification(0).getChange().getId());
        assertEquals(1, list.getNewest().getChange().getId());

        // The controller and the service hand the list to each other as Gson.
        SDMNotifications copy = JsonHelper.fromJson(new Gson().toJson(list), SDMNotifications.class);
        // The Gson copy still knows chid 1 at 120, so only 130 is taken.
        assertFalse(copy.addNotification(item(1, 120)));
        assertTrue(copy.addNotification(item(1, 130)));
        assertEquals(2, copy.size());

        // A removed change stays known: only a newer version of it comes back.
        list.removeNotification(2);
        assertFalse(list.addNotification(item(2, 90)));
        assertTrue(list.addNotification(item(2, 95)));
        list.addNotification(item(3, 200));
        list.addNotification(item(4, 300));
        // Four entries over capacity 3: chid 2 at 95, the oldest, is dropped, leaving chids 1, 3
        // and 4.
        assertEquals(3, list.size());
        assertEquals(1, list.getNotification(0).getChange().getId());
        assertEquals(4, list.getNewest().getChange().getId());
    }

    @Test
    public void atMostFourOfABatchReachTheOsAndALoweredScoreIsDropped() throws Exception {
        start();
        app.controller().pause();
        serve();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created times are in seconds.
        long now = System.currentTimeMillis() / 1000;
        JSONArray five = new JSONArray();
        for (int i = 0; i < 5; i++) {
            five.put(change(10 + i, 40, 10 + i, "", "", now + i));
        }
        deliver(five);
        // Five in one batch is more than four, so none reach the OS, yet all five are stored.
        assertEquals(0, shadowOf(manager).size());
        assertEquals(5, notifications().size());

        JSONArray four = new JSONArray();
        for (int i = 0; i < 3; i++) {
            four.put(change(20 + i, 40, 20 + i, "", "", now + i));
        }
        // Home goals going from "2" to "1" is a lowered score.
        four.put(change(30, 1, 30, "2", "1", now));
        deliver(four);
        assertEquals(3, shadowOf(manager).size());
        // Eight stored means 5 plus the three new ones; the lowered score is stored nowhere.
        assertEquals(8, notifications().size());
        Set<String> keys = new TreeSet<>();
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            keys.add(shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("NotificationCallerId"));
        }
        assertEquals(new TreeSet<>(Arrays.asList("match#20#0", "match#21#0", "match#22#0")), keys);
    }

    @Test
    public void aPlayerNotificationOpensThePlayerFromTheListAndFromTheOs() throws Exception {
        int pid = server.ids().player;
        start();
        // ctype 30 with a player object in the payload is the birthday kind of change.
        JSONObject birthday = change(40, 30, pid, "", "", System.currentTimeMillis() / 1000);
        birthday.put("player", new JSONObject().put("pid", pid).put("firstname_en", "Ivan")
                .put("lastname_en", "Shaw").put("birthday", "2002-01-03"));
        app.controller().pause();
        serve();
        deliver(new JSONArray().put(birthday));
        // Resumed so the toolbar action can open the list.
        app.controller().resume();
        action().performClick();
        app.idle();
        TextView row = (TextView) list().getChildAt(0).findViewById(R.id.notification_message);
        // The row text begins with the first and last name given in the payload.
        assertTrue(row.getText().toString(), row.getText().toString().startsWith("Ivan Shaw"));
        list().getChildAt(0).performClick();
        app.idle();
        assertEquals(pid, ((SDMEntityFragment) frame(R.id.content_frame)).getEntity().getId());
        assertTrue(frame(R.id.content_frame) instanceof SDMPlayerFragment);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the activity was paused at delivery, the same notification also reached the OS.
        Intent opened = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("player#" + pid + "#-1", opened.getStringExtra("NotificationCallerId"));
        app.controller().pause().stop().destroy();
        SDMMainActivity second = Robolectric.buildActivity(SDMMainActivity.class, opened).setup().get();
        app.idle();
        Fragment content = second.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(content instanceof SDMPlayerFragment);
        assertEquals(pid, ((SDMEntityFragment) content).getEntity().getId());
    }

    // ------------------------------------------------------------------------------------------

    private void start() {
        // The toolbar actions' one-time hint would swallow the first tap on the action.
        RuntimeEnvironment.getApplication().getSharedPreferences("sdm_hints", Context.MODE_PRIVATE)
                .edit().putBoolean("actions", true).commit();
        activity = app.start();
        // Passes the service start recorded at launch to the service.
        serve();
    }

    /** Signs in the stand-in's test account as the login screen does, and waits for its notifications. */
    private void signedIn() {
        start();
        signIn();
        assertTrue(await(() -> notifications().size() > 0));
        app.idle();
    }

    private void signIn() {
        SDMUser form = new SDMUser();
        form.setUsername(server.ids().username);
        form.setPassword(server.ids().password);
        // The login request is run here directly and must answer 200.
        Response response = SDMUser.login(form).compute(form);
        assertEquals(200, response.getCode());
        SDMApp.login((SDMUser) response.getObject());
    }

    /**
     * Robolectric records startService but runs no service: hand each start the app recorded
     * (NotificationController.startService) to one SDMNotificationService, created on the first
     * (Robolectric.buildService) and given each intent through onStartCommand, as Android does.
     */
    private void serve() {
        Intent intent;
        // Drains every recorded start, oldest first.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                // Built once, from the first intent; later intents reach the same service through
                // withIntent.
                service = Robolectric.buildService(SDMNotificationService.class, intent).create();
            } else {
                service.withIntent(intent);
            }
            service.startCommand(0, ++startId);
        }
    }

    /** Socket.io answers on its own threads: idle the main looper (and serve) until done, up to 10 s. */
    private boolean await(BooleanSupplier done) {
        // A 10-second deadline; idleUntil reports whether done became true, and the loop keeps
        // retrying it until the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (app.idleUntil(() -> {
                serve();
                return done.getAsBoolean();
            })) {
                return true;
            }
        }
        return false;
    }

    private static SDMNotification item(int chid, long created) throws Exception {
        // Every item is a ctype 40 change of entity 7; only chid and created vary, which is all
        // the dedupe looks at.
        return new SDMNotification(change(chid, 40, 7, "", "", created));
    }

    private static JSONObject change(int chid, int ctype, int eid, String old, String now, long created)
            throws Exception {
        // The same home_goal_full change shape is used in every test; old and new hold the score
        // strings.
        return new JSONObject().put("change", new JSONObject().put("chid", chid).put("ctype", ctype)
                .put("eid", eid).put("field", "home_goal_full").put("old", old).put("new", now).put("created", created));
    }

    /** A socket.io "notifications" payload, handed to the service as its socket listener does. */
    private void deliver(JSONArray items) throws Exception {
        // The envelope the socket sends: event name, codes and the items under data.
        JSONObject payload = new JSONObject().put("event", "notifications").put("code", 200)
                .put("code_internal", 0).put("data", items);
        new LikeFollowRequest().execute(payload, service.get(), false);
        // The service updates the list and the OS notifications on the main looper.
        app.idle();
    }

    private SDMNotifications notifications() {
        // The list held by the app-wide notification manager, which both the badge and the list
        // screen read.
        return SDMApp.getNotificationManager().getNotifications();
    }

    private View action() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.sdm_toolbar);
        return toolbar.getMenu().findItem(R.id.action_notification).getActionView();
    }

    private TextView count() {
        return (TextView) action().findViewById(R.id.notification_count);
    }

    private RecyclerView list() {
        // The notification screen lives in overall_frame, not in the content frame.
        return (RecyclerView) frame(R.id.overall_frame).getView().findViewById(R.id.notification_list);
    }

    private Fragment frame(int id) {
        return activity.getSupportFragmentManager().findFragmentById(id);
    }
}
