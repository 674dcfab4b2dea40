/*
 * Keeps the caller's sparse array of competitions, keyed by id, and a separate array of those keys
 * in display order. orderGroups rebuilds that key array from the priority order and then lifts the
 * live group to the front. Every group position is looked up through the key array into the sparse
 * array. The constructor orders the groups before attaching itself to the list, and setGroups
 * reorders and then redraws. Subclasses supply the child methods and rely on getGroup returning an
 * SDMCompetition.
 */
package com.soldelin.sdm.competition;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SerializableSparseArray;
import com.soldelin.sdm.view.EntityImageLoader;

/**
 * Competitions as groups of an expandable list, in the user's competition priority with the live
 * group (id 9999999) first, each under a header row. Subclasses give the children.
 */
public abstract class SDMBaseExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Marked transient, so the context, inflater and list view are left out if the adapter is ever
     * serialized.
     */
    protected transient Context context;
    protected transient LayoutInflater inflater;
    protected transient ExpandableListView listView;
    /**
     * The caller's sparse array is held by reference, not copied, so it is only reordered through
     * setGroups.
     */
    private SerializableSparseArray<SDMEntity> groups;
    /**
     * Maps each group position to a competition id; getGroupCount, getGroup and getGroupId all
     * index into it.
     */
    private int[] ids = new int[0];
    private boolean autoExpand = false;

    public SDMBaseExpandableAdapter(Context context, SerializableSparseArray<SDMEntity> groups,
                                    ExpandableListView listView) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listView = listView;
        // Ordering comes before setAdapter, so the list's first count and view requests already
        // see the ordered ids.
        orderGroups(groups);
        listView.setAdapter(this);
    }

    public void setGroups(SerializableSparseArray<SDMEntity> groups) {
        orderGroups(groups);
        refresh();
    }

    /**
     * Redraws the list; with auto-expand every group is opened.
     */
    public void refresh() {
        notifyDataSetChanged();
        if (autoExpand) {
            for (int i = 0; i < getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }
    }

    public void setAutoExpand(boolean autoExpand) {
        this.autoExpand = autoExpand;
    }

    private void orderGroups(SerializableSparseArray<SDMEntity> groups) {
        this.groups = groups;
        // A null array is treated as empty, which leaves no groups and an empty order.
        int size = groups == null ? 0 : groups.size();
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = groups.keyAt(i);
        }
        // The keys start in the sparse array's own order, and prioritize is relied on to rearrange
        // this same array, because its return value is not used.
        SDMApp.getCompetitionPriority().prioritize(order);
        // The live matches come before every competition.
        for (int i = 0; i < size; i++) {
            if (order[i] == 9999999) {
                // For example, with order [5, 12, 9999999, 3] and i = 2, the copy shifts the first
                // two keys right to give [5, 5, 12, 3], and the next line gives [9999999, 5, 12,
                // 3]. The other keys keep their prioritized order, and System.arraycopy handles
                // the overlapping ranges correctly.
                System.arraycopy(order, 0, order, 1, i);
                order[0] = 9999999;
                break;
            }
        }
        ids = order;
    }

    @Override
    public int getGroupCount() {
        return ids.length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(ids[groupPosition]);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return ids[groupPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child id is only its position, so children have no identity across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Not stable, because child ids are positions and the group order can change on every
        // setGroups.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The competition's logo and title (name and stage), or the live label for the live group.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sdm_competition_group, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        TextView text = (TextView) convertView.findViewById(R.id.text);
        SDMCompetition competition = (SDMCompetition) getGroup(groupPosition);
        // The cast assumes every group is an SDMCompetition, and any other entity type throws
        // here.
        if (competition.getId() == 9999999) {
            // A recycled row may still have a pending image load from a competition, which would
            // later overwrite the live icon, so that load is cancelled first.
            ImageLoader.getInstance().cancelDisplayTask(image);
            image.setImageResource(R.drawable.sdm_live);
            text.setText(R.string.sdm_live_matches);
        } else {
            EntityImageLoader.loadImage(competition, image, true);
            text.setText(competition.getStyledTitle());
        }
        return convertView;
    }
}
