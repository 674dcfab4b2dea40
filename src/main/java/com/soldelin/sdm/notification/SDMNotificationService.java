/*
 * Keeps a Socket.IO connection to the notification server while an access token is present,
 * authenticates with that token, and turns incoming notification batches into stored entries,
 * broadcasts and system notifications. onStartCommand loads the store and token from the intent,
 * then connects or disconnects and may ask for a check. After each connect the token is submitted,
 * and a 200 report for it triggers a request for past notifications. Past and real-time batches
 * both go to LikeFollowRequest with this service as listener, and onResponse merges each resulting
 * list into the shared SDMNotifications store.
 */
package com.soldelin.sdm.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.LikeFollowRequest;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.ResponseListener;
import com.soldelin.sdm.util.Tracker;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class SDMNotificationService extends Service implements ResponseListener {
    /**
     * Milliseconds between reconnection attempts; reconnectAttemptListener also uses it to
     * estimate elapsed seconds, counting 20 per attempt.
     */
    private final int reconnectDelay =20000; // 20 s
    /**
     * Attempt budget handed to the socket; counted at the 20 s base delay, 2160 attempts amount to
     * 43,200 s, or 12 hours.
     */
    private final int maxReconnectAttempts = 2160;

    /**
     * reportListener compares a report's event field to submitTokenEvent, and onResponse compares
     * a Response message to pastNotificationsEvent.
     */
    private String reportEvent = "sdm_report";
    private String submitTokenEvent = "submit_token";
    private String notificationsEvent = "notifications";
    private String checkNotificationsEvent = "check_notifications";
    private String pastNotificationsEvent = "past_notifications";

    private String accessToken;

    private Socket socket;
    /**
     * Counts attempts since the last successful connect; connectListener resets it to 0.
     */
    private int reconnectAttempts = 0;
    /**
     * True from token submission until a submit_token report or an error arrives, so reconnect
     * events do not submit the token twice.
     */
    private boolean authenticating = false;
    /**
     * Copied from each start intent; onResponse raises system notifications only while it is true.
     */
    private boolean showNotification = false;
    /**
     * Shared by onStartCommand and onResponse; an empty intent extra keeps the current store, so
     * its state survives repeated starts.
     */
    private SDMNotifications notifications;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(getClass().getSimpleName(), "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(getClass().getSimpleName(), "onDestroy");
        disconnectSocket();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get notifications from intent param
        String notificationsJson = intent.getStringExtra("notifications");
        if (notificationsJson.length() > 0)
            // if argument provided, store it
            notifications = JsonHelper.fromJson(notificationsJson, SDMNotifications.class);
        else if (notifications == null) {
            // if no argument and nothing kept yet, create a new notifications
            notifications = new SDMNotifications(100);
        }

        showNotification = intent.getBooleanExtra("showNotification", false);

        // get access token from intent param
        accessToken = intent.getStringExtra("accessToken");

        Log.d(getClass().getSimpleName(), "hasToken: " + (accessToken.length() > 0) + ", showNotifications: " + showNotification);

        // A start with an empty token closes any existing connection.
        if (accessToken.length() > 0) {
            // make connection
            connectSocket();
        } else {
            disconnectSocket();
        }

        // check for latest notifications
        scheduleCheck(intent.getLongExtra("checkTimestamp", -1));

        // With START_NOT_STICKY the system does not recreate a killed service until another start
        // intent arrives; a missing checkTimestamp extra above yields -1, which scheduleCheck
        // ignores.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void connectSocket() {
        // When already connected, only the status is rebroadcast so listening activities learn the
        // current state; otherwise a fresh socket replaces the old one.
        if (socket != null && socket.connected()) {
            // already connected
            broadcastStatus("connectionEstablished");
        } else {
            Log.d(getClass().getSimpleName(), "Re-establishing connection...");
            openSocket();
        }
    }

    private void openSocket() {
        // Closing the previous socket first stops its own reconnection loop, since forceNew gives
        // each call a separate connection.
        disconnectSocket();

        try {
            // options
            IO.Options options = new IO.Options();
            // Reconnection starts at a 20 s delay, is capped at 30 s, and stops after
            // maxReconnectAttempts tries.
            options.forceNew = true;
            options.reconnection = true;
            options.reconnectionDelay = reconnectDelay;
            options.reconnectionAttempts = maxReconnectAttempts;
            options.reconnectionDelayMax = 30000;

            // make connection
            String url = "http://notify.server.example/".substring(0, "http://notify.server.example/".length()-1); // remove slash
            // The trailing slash is dropped so the port follows the host directly; the result then
            // goes through HttpClient.mapUrl.
            url = url + ":8586"; // +port

            socket = IO.socket(HttpClient.mapUrl(url), options);

            // register event handlers
            socket.on("connect", connectListener);
            // Connect and reconnect both run connectListener, so the token is resubmitted after
            // every reconnection; disconnect and every error event share errorListener, which
            // clears the authenticating flag.
            socket.on("reconnect_attempt", reconnectAttemptListener);
            socket.on("reconnect", connectListener);
            socket.on("disconnect", errorListener);
            socket.on(Socket.EVENT_CONNECT_ERROR, errorListener);
            socket.on("reconnect_failed", errorListener);
            socket.on(Socket.EVENT_ERROR, errorListener);
            socket.on(reportEvent, reportListener);
            socket.on(notificationsEvent, notificationListener);
            // Past and real-time batches share one handler; onResponse tells them apart by the
            // Response message.
            socket.on(pastNotificationsEvent, notificationListener);

            socket.connect();
        } catch (URISyntaxException e) {
            // On a malformed address the stack trace is printed and no new socket is created.
            e.printStackTrace();
        }
    }

    public void disconnectSocket() {
        // The terminated status is broadcast only when a live connection is closed.
        if (socket != null && socket.connected()) {
            socket.disconnect();
            broadcastStatus("connectionTerminated");
            Log.d(getClass().getSimpleName(), "disconnected.");
        } else if (socket != null) {
            // one still connecting or reconnecting is closed too, so it stops retrying
            socket.disconnect();
        }
    }

    private Emitter.Listener connectListener = new Emitter.Listener() {
        // Each listener's call is synchronized on its own listener object, not on the service, so
        // different listeners can still run at the same time.
        @Override
        public synchronized void call(Object... args) {
            Log.d(SDMNotificationService.this.getClass().getSimpleName(), "connected.");

            // Restarting the count here lets the next outage show the toast again.
            reconnectAttempts = 0;

            // do not submit the token again while authentication is pending
            if (accessToken.length() > 0 && !authenticating) {
                Log.d(SDMNotificationService.this.getClass().getSimpleName(), "authenticating...");
                authenticating = true;

                socket.emit(submitTokenEvent, accessToken);
            }
        }
    };

    private Emitter.Listener reportListener = new Emitter.Listener() {
        @Override
        public synchronized void call(Object... args) {
            try {
                // The payload may arrive as a JSONObject or as text; toJson handles both.
                JSONObject response = toJson(args[0]);
                int code = JsonHelper.getInt(response, "code");
                int codeInternal = JsonHelper.getInt(response, "code_internal");

                // handle events
                if (JsonHelper.getString(response, "event").equals(submitTokenEvent)) {
                    // Code 200 means the token was accepted and past notifications are requested;
                    // internal code 3 logs the user out through SDMApp; any other result only
                    // clears the flag.
                    if (code == 200) {
                        broadcastStatus("connectionEstablished");

                        // request past notifications
                        Log.d(SDMNotificationService.this.getClass().getSimpleName(), "Requesting past notifications...");
                        socket.emit(pastNotificationsEvent);
                    } else if (codeInternal == 3) {
                        SDMApp.logout();
                    }

                    // auth operation completed
                    authenticating = false;
                }

                // Reports for other events are only logged, indented by one space per level.
                Log.d(SDMNotificationService.this.getClass().getSimpleName(), "SDMReport: " + response.toString(1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Expects a Response whose object is a list of SDMNotification; responses with a code other
     * than 200 are ignored.
     */
    @Override
    public synchronized void onResponse(Object args) {
        Response response = (Response) args;
        if (response.getCode() == 200) {
            ArrayList<SDMNotification> notificationList = (ArrayList<SDMNotification>) response.getObject();
            ArrayList<SDMNotification> newNotifications = new ArrayList<>();

            // Is this notification data newly fetched or fresh from real time?
            boolean fetched = response.getMessage().equals(pastNotificationsEvent);
            boolean shouldNotify;

            for(int i = 0; i < notificationList.size(); i++) {
                SDMNotification n = notificationList.get(i);
                shouldNotify = false;

                int changeType = n.getChange().getChangeType();

                // Only types passing shouldNotify are offered to the store, and addNotification
                // returns true only for entries it inserted or updated.
                if (shouldNotify(n)) {
                    shouldNotify = notifications.addNotification(n);
                    if (shouldNotify)
                        newNotifications.add(n);
                }

                SDMChange change = n.getChange();
                // A system notification needs a stored entry, a change, the showNotification flag
                // and a batch under five entries, so a batch of five or more is stored and
                // broadcast without system notifications.
                boolean shouldNotifyOS = shouldNotify &&
                        change != null &&
                        showNotification &&
                        notificationList.size() < 5;

                if (shouldNotifyOS) {
                    // Types 40 and 41 use status 0 and all others -1, so keys for the same entity
                    // differ by status.
                    int status = changeType == 40 ||
                            changeType == 41 ? 0 : -1;
                    String key = makeKey(change.getEntityType(), change.getEntityId(), status);

                    RemoteViews views = new NotificationAdapter(null, null).buildRemoteViews(n, this);
                    JsonHelper.showNotification(this, key, getString(R.string.app_name), n.buildMessage(true, this), views);
                }
            }

            if (newNotifications.size() > 0)
                broadcastNotifications(newNotifications);

            // Tracking fires once per non-empty batch, even when nothing in it was new.
            if (notificationList.size() > 0) {
                // report notification delivery
                if (fetched) {
                    // notifications fetched explicitly
                    Tracker.trackEvent("SDMNotification", "past");
                } else {
                    // notifications received in push real-time
                    Tracker.trackEvent("SDMNotification", "realtime");
                }
            }

            Log.d(getClass().getSimpleName(), notificationList.size() + " notifications received (" + newNotifications.size() + " new).");
            if (notifications.getNewest() != null) {
                Log.d(getClass().getSimpleName(), "Newest: " + notifications.getNewest().getChange().toString());
            }
        }
    }

    /**
     * Types 20, 30, 23, 40 and 41 always qualify; type 1 qualifies only when the new value, read
     * as a long, exceeds the old one, e.g. old 4 and new 5 qualifies, but old 5 and new 5 does
     * not. Every other type is dropped.
     */
    private boolean shouldNotify(SDMNotification n) {
        SDMChange change = n.getChange();
        String oldValue = change.getOldValue();
        String newValue = change.getNewValue();

        int changeType = change.getChangeType();

        return changeType == 20 ||
                changeType == 30 ||
                (changeType == 1 && JsonHelper.toLong(newValue) > JsonHelper.toLong(oldValue)) ||
                changeType == 23 ||
                changeType == 40 ||
                changeType == 41;
    }

    private void scheduleCheck(long checkTimestamp) {
        // A non-positive timestamp, including the -1 default from onStartCommand, requests no
        // check.
        if (checkTimestamp <= 0)
            return;
        if (socket != null && socket.connected()) {
            // connected -- just check
            socket.emit(checkNotificationsEvent, checkTimestamp);
            Log.d(getClass().getSimpleName(), "Checking " + checkTimestamp + " ...");
        } else {
            // When not connected the timestamp is not sent; connecting instead leads, once the
            // token is accepted, to a request for past notifications.
            connectSocket();
        }
    }

    /**
     * Objects that are not a JSONObject are parsed from their toString text, which may throw
     * JSONException.
     */
    private JSONObject toJson(Object obj) throws JSONException {
        JSONObject json;
        if (obj instanceof JSONObject)
            json = (JSONObject) obj;
        else
            json = new JSONObject(obj.toString());
        return json;
    }

    private Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public synchronized void call(Object... args) {
            // Clearing the flag lets the next connect event submit the token again.
            authenticating = false;
            try {
                // Error payloads are not always JSON; if parsing fails, only a plain message is
                // logged.
                JSONObject response = toJson(args[0]);
                Log.d(SDMNotificationService.this.getClass().getSimpleName(), "connectionError: " + response.toString(1));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(SDMNotificationService.this.getClass().getSimpleName(), "connectionError");
            }
        }
    };

    private Emitter.Listener reconnectAttemptListener = new Emitter.Listener() {
        @Override
        public synchronized void call(Object... args) {
            // seconds spent on the attempts so far
            int secElapsed = reconnectAttempts * reconnectDelay / 1000;

            // At 20 s per attempt, secElapsed is 0, 20, 40, 60 and 80 for attempts 0 to 4, so only
            // the first attempt after a reset passes both tests and shows the toast.
            if (secElapsed % 180 == 0 && reconnectAttempts < 5) {
                // notify user
                JsonHelper.showToast(R.string.sdm_notification_attempt, SDMNotificationService.this);
            }

            reconnectAttempts++;

            Log.d(SDMNotificationService.this.getClass().getSimpleName(), "attempt " + reconnectAttempts + " in " + secElapsed + " secs.");

            // notify activities
            broadcastStatus("connectionTerminated");
        }
    };

    private Emitter.Listener notificationListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // The parsed payload goes to LikeFollowRequest with this service as its
                // ResponseListener; unlike the other listeners, this call is not synchronized.
                new LikeFollowRequest().execute(toJson(args[0]), SDMNotificationService.this, false);
                Log.d(SDMNotificationService.this.getClass().getSimpleName(), toJson(args[0]).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Joins three fields with '#', e.g. makeKey("x", 7, -1) gives x#7#-1.
     */
    public static synchronized String makeKey(String entityType, int entityId, int status) {
        return entityType + "#" + entityId + "#" + status;
    }

    /**
     * Reverses makeKey only while entityType contains no '#'; a key with fewer than three tokens
     * makes nextToken throw NoSuchElementException.
     */
    public static synchronized String[] parseKey(String key) {
        StringTokenizer stringTokenizer = new StringTokenizer(key, "#");
        return new String[]{stringTokenizer.nextToken(), stringTokenizer.nextToken(), stringTokenizer.nextToken()};
    }

    /**
     * Required by ResponseListener; nothing is prepared before a request.
     */
    @Override
    public void onPreExecute() {

    }

    /**
     * Both broadcasts use the same action, and receivers tell them apart by the message extra;
     * here the new entries travel as a Gson JSON array.
     */
    private void broadcastNotifications(ArrayList<SDMNotification> newNotifications) {
        Intent intent = new Intent("com.soldelin.sdm.notification.SDMNotificationService");

        intent.putExtra("message", "notifications");
        intent.putExtra("notifications", new Gson().toJson(newNotifications));

        sendBroadcast(intent);
    }

    /**
     * The calls shown pass either connectionEstablished or connectionTerminated.
     */
    private void broadcastStatus(String status) {
        Intent intent = new Intent("com.soldelin.sdm.notification.SDMNotificationService");

        intent.putExtra("message", "connectionStatus");
        intent.putExtra("connectionStatus", status);

        sendBroadcast(intent);
    }
}
