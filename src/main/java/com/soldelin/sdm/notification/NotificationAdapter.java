/*
 * Shows SDMNotifications in a RecyclerView in the reverse of their stored order by mirroring each
 * position. Each row gets the notification's message and how long ago its change was created. A
 * tap opens the player page for a player change that carries a player, and otherwise the match
 * page when a match is set. buildRemoteViews does not use the list; it fills the layout used for
 * an OS notification.
 */
package com.soldelin.sdm.notification;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.match.SDMMatchFragment;
import com.soldelin.sdm.player.SDMPlayerFragment;
import com.soldelin.sdm.util.JsonHelper;

/**
 * Rows of the notification list, newest first as SDMNotifications keeps them; a row opens its
 * match, or its player for a player notification. Also builds the view of an OS notification.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

    private final SDMNotifications notifications;
    private final Activity activity;

    public NotificationAdapter(SDMNotifications notifications, Activity activity) {
        this.notifications = notifications;
        this.activity = activity;
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NotificationHolder(LayoutInflater.from(activity).inflate(R.layout.sdm_notification_row, parent, false));
    }

    /**
     * Position p reads index size-1-p. For example, with 5 notifications, position 0 reads index 4
     * and position 4 reads index 0.
     */
    @Override
    public void onBindViewHolder(NotificationHolder holder, int position) {
        // SDMNotifications keeps the oldest first.
        final SDMNotification notification = notifications.getNotification(getItemCount() - 1 - position);
        // The list passes false here, while buildRemoteViews passes true, so the two views call
        // buildMessage with different flags.
        holder.message.setText(notification.buildMessage(false, activity));
        SDMChange change = notification.getChange();
        // A notification without a change shows as 0 seconds ago instead of failing on null.
        long since = change != null ? JsonHelper.getTimeSince(change.getCreated()) : 0;
        holder.time.setText(JsonHelper.formatDuration(since, true, activity) + " "
                + activity.getString(R.string.sdm_time_before));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The change is read again when the row is tapped, so the branch follows the
                // notification as it is then.
                SDMChange change = notification.getChange();
                // A player change without a player object falls through to the match. With
                // neither, the tap does nothing.
                if (change != null && "player".equals(change.getEntityType()) && notification.getPlayer() != null) {
                    new SDMPlayerFragment().openEntity(notification.getPlayer());
                } else if (notification.getMatch() != null) {
                    new SDMMatchFragment().openEntity(notification.getMatch());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Rebinds every row. This is needed after an addition, because each new notification shifts
     * every mirrored position by one.
     */
    public void notifyChanged() {
        notifyDataSetChanged();
    }

    public RemoteViews buildRemoteViews(SDMNotification notification, Context context) {
        // RemoteViews is built from the package name and a layout id, so the system can inflate it
        // outside the app's process.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sdm_notification_remote);
        views.setTextViewText(R.id.notification_title, context.getString(R.string.app_name));
        views.setTextViewText(R.id.notification_text, notification.buildMessage(true, context));
        return views;
    }

    static class NotificationHolder extends RecyclerView.ViewHolder {
        final TextView message;
        final TextView time;

        NotificationHolder(View view) {
            super(view);
            message = (TextView) view.findViewById(R.id.notification_message);
            time = (TextView) view.findViewById(R.id.notification_time);
        }
    }
}
