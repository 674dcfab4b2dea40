package com.soldelin.sdm.competition;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SerializableSparseArray;

/**
 * The competitions menu: one group per competition, in the order of the base adapter. A group has
 * no children; a click on it opens the competition.
 */
public class SDMCompetitionsAdapter extends SDMBaseExpandableAdapter {

    public SDMCompetitionsAdapter(Context context, SerializableSparseArray<SDMEntity> competitions,
                                  ExpandableListView listView) {
        super(context, competitions, listView);
    }

    /**
     * Opens the competition of the group and consumes the click, so the list does not try to
     * expand it.
     */
    public boolean onGroupClick(ExpandableListView listView, View view, int groupPosition, long id) {
        new SDMCompetitionFragment().openEntity((SDMCompetition) getGroup(groupPosition));
        return true;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        return convertView;
    }
}
