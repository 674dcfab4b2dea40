/*
 * Presents SDMTeamSquads to an ExpandableListView as a list of player lists: each inner list is a
 * group, and its players are the children. Every call reads squads.getSquads() again, so changes
 * show once the list is redrawn. A group header is drawn from the group's first player, so each
 * group must hold at least one player. Child rows show the picture, display name and age, and get
 * a listener that opens that player.
 */
package com.soldelin.sdm.team;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.player.SDMPlayer;
import com.soldelin.sdm.player.SDMPlayerFragment;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.view.EntityImageLoader;
import com.soldelin.sdm.view.SDMEntityFragment;

import java.util.List;

/**
 * A team's squad: one group per position (its icon and name), one row per player, which opens the
 * player page.
 */
public class TeamSquadAdapter extends BaseExpandableListAdapter {
	private final Context context;
	private final SDMTeamSquads squads;

	public TeamSquadAdapter(Context context, SDMTeamSquads squads) {
		this.context = context;
		this.squads = squads;
	}

	@Override
	public int getGroupCount() {
		return squads.getSquads().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getGroup(groupPosition).size();
	}

	@Override
	public List<SDMPlayer> getGroup(int groupPosition) {
		return squads.getSquads().get(groupPosition);
	}

	@Override
	public SDMPlayer getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are plain positions, while child ids are player ids.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getChild(groupPosition, childPosition).getId();
	}

	@Override
	public boolean hasStableIds() {
		// False tells the list that an id may not name the same item after the data changes, so
		// neither kind of id is relied on.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A header view passed in is reused, and both its icon and its text are overwritten.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.sdm_squad_group, parent, false);
		}
		// Every player of a group has the group's position.
		SDMPlayer first = getChild(groupPosition, 0);
		((ImageView) convertView.findViewById(R.id.image)).setImageResource(first.getPositionIcon());
		((TextView) convertView.findViewById(R.id.text)).setText(first.getPositionName(context));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Reused rows keep their old content until each field below is set again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.sdm_squad_row, parent, false);
		}
		SDMPlayer player = getChild(groupPosition, childPosition);
		EntityImageLoader.loadImage(player, (ImageView) convertView.findViewById(R.id.image), true);
		((TextView) convertView.findViewById(R.id.name)).setText(player.getDisplayFirstName() + " " + player.getDisplayLastName());
		// The age view is cleared when there is no birthday, so a recycled row never keeps another
		// player's age. Otherwise it shows the age and the sdm_aged string joined by a space.
		TextView age = (TextView) convertView.findViewById(R.id.age);
		age.setText(player.hasBirthday() ? JsonHelper.getAge(player.getBirthday()) + " " + context.getString(R.string.sdm_aged) : "");
		// The listener is replaced on every bind, so a reused row opens the player it shows now.
		convertView.setOnClickListener(SDMEntityFragment.createOpenListener(SDMPlayerFragment.class, player));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children report themselves selectable, and the row's own click listener opens the player
		// page.
		return true;
	}
}
