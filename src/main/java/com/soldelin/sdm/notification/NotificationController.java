package com.soldelin.sdm.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.util.JsonHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs the notification service and keeps the app's notifications: it starts
 * SDMNotificationService (with the user token, the notifications held so far, and whether the OS
 * should be notified), receives the new notifications it broadcasts, shows the unseen count on the
 * toolbar's notification view, and opens the notification list. SDMApp creates it in init.
 */
public class NotificationController {

    /**
     * action of the service's broadcasts
     */
    private static final String SERVICE_ACTION = "com.soldelin.sdm.notification.SDMNotificationService";

    private final Context context;
    private final SharedPreferences preferences;
    private final SDMNotifications notifications;

    /**
     * open notification lists by key
     */
    private final HashMap<String, SDMNotificationFragment> fragments = new HashMap<>();

    /**
     * the toolbar's notification action view, holding the unseen count
     */
    private View notificationView;

    /**
     * whether the service shows OS notifications while the app is in the background
     */
    private boolean enabled;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if ("notifications".equals(message)) {
                ArrayList<SDMNotification> received = new Gson().fromJson(intent.getStringExtra("notifications"),
                        new TypeToken<ArrayList<SDMNotification>>() { }.getType());
                onNotificationsReceived(received);
            } else if ("connectionStatus".equals(message)) {
                Log.d(NotificationController.class.getSimpleName(), intent.getStringExtra("connectionStatus"));
            }
        }
    };

    public NotificationController(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("sdm_notifications", Context.MODE_PRIVATE);
        this.notifications = load();
        this.enabled = SDMApp.getUserSettings().isNotificationsEnabled();

        IntentFilter filter = new IntentFilter(SERVICE_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
        startService(-1);
    }

    private SDMNotifications load() {
        String json = preferences.getString("notifications", "");
        if (json.length() > 0) {
            try {
                return JsonHelper.fromJson(json, SDMNotifications.class);
            } catch (RuntimeException e) {
                Log.d(getClass().getSimpleName(), "stored notifications unreadable: " + e);
            }
        }
        return new SDMNotifications(100);
    }

    /**
     * (re)start the notification service with the current user token. The OS is notified only
     * while the app is paused and notifications are enabled.
     *
     * @param checkTimestamp above 0: also ask for the notifications since then
     */
    public synchronized void startService(long checkTimestamp) {
        Intent intent = new Intent(context, SDMNotificationService.class);
        String token = SDMApp.getUser().getToken();
        intent.putExtra("accessToken", token == null ? "" : token);
        intent.putExtra("notifications", new Gson().toJson(notifications));
        intent.putExtra("showNotification", enabled && SDMApp.isActivityPaused());
        intent.putExtra("checkTimestamp", checkTimestamp);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            // e.g. a start refused while the app is in the background
            Log.d(getClass().getSimpleName(), "service not started: " + e);
        }
    }

    /**
     * restart the service asking for the notifications since the newest one held
     */
    public void checkNotifications() {
        SDMNotification newest = notifications.getNewest();
        startService(newest != null ? newest.getChange().getCreated() : -1);
    }

    private synchronized void onNotificationsReceived(ArrayList<SDMNotification> received) {
        if (received == null) {
            return;
        }
        int added = 0;
        for (SDMNotification notification : received) {
            if (notifications.addNotification(notification)) {
                notification.registerEntities();
                added++;
            }
        }
        if (added > 0) {
            notifications.setNotSeen(notifications.getNotSeen() + added);
            updateNotificationView();
            for (SDMNotificationFragment fragment : fragments.values()) {
                fragment.refresh();
            }
        }
    }

    /**
     * keep the notifications if they changed, dropping the removed ones older than a week
     */
    public synchronized void save() {
        notifications.purgeExpired();
        if (notifications.isDirty()) {
            preferences.edit().putString("notifications", new Gson().toJson(notifications)).apply();
            notifications.markClean();
        }
    }

    /**
     * the toolbar's notification view; it shows the unseen count in its TextView
     * R.id.notification_count (or in itself when it is a TextView)
     */
    public void setNotificationView(View view) {
        notificationView = view;
        updateNotificationView();
    }

    private void updateNotificationView() {
        final View view = notificationView;
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                View found = view.findViewById(R.id.notification_count);
                TextView count = found instanceof TextView ? (TextView) found :
                        view instanceof TextView ? (TextView) view : null;
                if (count != null) {
                    int notSeen = notifications.getNotSeen();
                    count.setText(String.valueOf(notSeen));
                    count.setVisibility(notSeen > 0 ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * open the notification list over everything and mark all notifications seen
     */
    public void showNotifications() {
        SDMNotificationFragment fragment = new SDMNotificationFragment();
        fragment.setNotificationManager(this);
        if (SDMApp.getMainActivity() != null && SDMApp.getMainActivity().showOverallContent(fragment, true)) {
            synchronized (this) {
                fragments.put(SDMNotificationFragment.fragmentClosedKey, fragment);
                notifications.setNotSeen(0);
            }
            updateNotificationView();
        }
    }

    /**
     * turn the OS notifications on or off, restarting the service
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        startService(-1);
    }

    public synchronized void unregisterFragment(String key) {
        fragments.remove(key);
    }

    public SDMNotifications getNotifications() {
        return notifications;
    }
}
