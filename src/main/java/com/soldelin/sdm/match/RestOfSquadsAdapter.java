package com.soldelin.sdm.match;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.match.model.SDMMatchSquad;
import com.soldelin.sdm.player.SDMPlayer;
import com.soldelin.sdm.player.SDMPlayerFragment;
import com.soldelin.sdm.view.SDMEntityFragment;

import java.util.List;

/**
 * Builds the rows of the squads that are not on the field (coaches, substitutes, others): one row
 * per group under its title, the home team's people on the right and the away team's on the left.
 */
public class RestOfSquadsAdapter {

    private final Context context;

    /**
     * The squads come with each group, already sided by the match's home team.
     */
    public RestOfSquadsAdapter(SDMMatch match, Context context) {
        this.context = context;
    }

    /**
     * The row of one group of squads sharing a position; the caller adds it to parent.
     */
    public View buildRow(List<SDMMatchSquad> group, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(R.layout.sdm_match_squads_row, parent, false);
        ((TextView) row.findViewById(R.id.squads_title)).setText(group.get(0).getPositionName(context));
        LinearLayout homeSquads = (LinearLayout) row.findViewById(R.id.squads_right);
        LinearLayout awaySquads = (LinearLayout) row.findViewById(R.id.squads_left);

        for (SDMMatchSquad squad : group) {
            LinearLayout side = squad.isHome() ? homeSquads : awaySquads;
            TextView item = (TextView) inflater.inflate(R.layout.sdm_match_squad_item, side, false);
            SDMPlayer player = SDMApp.getPlayer(squad.getPid());
            String name = player != null ? player.summarize(1000) : "";
            // Shirt 10 and "Ali Karimi" give "10 Ali Karimi"; without a shirt number only the name.
            item.setText(squad.getShirtNumber() > 0 ? squad.getShirtNumber() + " " + name : name);
            if (player != null)
                item.setOnClickListener(SDMEntityFragment.createOpenListener(SDMPlayerFragment.class, player));
            side.addView(item);
        }
        return row;
    }
}
