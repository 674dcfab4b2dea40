package com.soldelin.sdm.match;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.match.model.SDMEvent;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.player.SDMPlayer;
import com.soldelin.sdm.player.SDMPlayerFragment;
import com.soldelin.sdm.view.SDMEntityFragment;

import java.util.List;

/**
 * Builds one row per minute of a match's timeline: the minute in the middle, the home team's
 * events on the right and the away team's on the left, each with its icon, player and label.
 */
public class MatchEventAdapter {

    private final Context context;
    /**
     * Compact rows name the player only, without the event's label.
     */
    private boolean compact = false;

    /**
     * The events come with each row, already sided by the match's home team.
     */
    public MatchEventAdapter(Context context, SDMMatch match) {
        this.context = context;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /**
     * The row of events that happened at the same minute; the caller adds it to parent.
     */
    public View buildRow(List<SDMEvent> sameMinute, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(R.layout.sdm_match_event_row, parent, false);
        LinearLayout homeEvents = (LinearLayout) row.findViewById(R.id.events_right);
        LinearLayout awayEvents = (LinearLayout) row.findViewById(R.id.events_left);
        TextView minute = (TextView) row.findViewById(R.id.event_minute);

        String minuteText = sameMinute.size() > 0 ? sameMinute.get(0).getMinute() : "";
        minute.setText(minuteText.length() > 0 ? minuteText + "'" : "");

        for (SDMEvent event : sameMinute) {
            LinearLayout side = event.isHome() ? homeEvents : awayEvents;
            View item = inflater.inflate(R.layout.sdm_match_event_item, side, false);
            ImageView icon = (ImageView) item.findViewById(R.id.event_icon);
            TextView text = (TextView) item.findViewById(R.id.event_text);

            int iconId = event.getIconResId(context);
            if (iconId != 0)
                icon.setImageResource(iconId);
            else
                icon.setVisibility(View.GONE);

            SDMPlayer player = event.getPid() > 0 ? SDMApp.getPlayer(event.getPid()) : null;
            String name = player != null ? player.getAbbreviatedName() : "";
            String label = event.getLabel(context);
            if (name.length() == 0)
                text.setText(label);
            else if (compact)
                text.setText(name);
            else
                text.setText(name + " (" + label + ")");
            if (player != null)
                item.setOnClickListener(SDMEntityFragment.createOpenListener(SDMPlayerFragment.class, player));

            side.addView(item);
        }
        return row;
    }
}
