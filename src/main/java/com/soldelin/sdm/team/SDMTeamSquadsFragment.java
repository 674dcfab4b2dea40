/*
 * Shows a team's squads in an expandable list once the held entity is both ready and full. The
 * first successful updateView for a bound view builds the adapter, expands every group and fades
 * the list in; later calls only clear the loading status. Team dispatches with the same id and a
 * full payload replace the held team and refresh the UI. applyEntity carries an already known team
 * over to newly loaded squads. onViewBound drops the adapter so the next view gets a new one.
 */
package com.soldelin.sdm.team;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.SDMSubscribe;
import com.soldelin.sdm.util.view.FadeAnimator;
import com.soldelin.sdm.view.SDMEntityFragment;

public class SDMTeamSquadsFragment extends SDMEntityFragment
{
	private TeamSquadAdapter squadAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The readiness check matches the condition updateView tests, so content is only drawn
		// when both flags hold.
		return createView(inflater, container, R.layout.sdm_info_expandlist, new SDMEntityCheck()
		{
			@Override
			public Boolean compute(SDMEntity entity)
			{
				return entity.isReady() && entity.isFull();
			}
		});
	}

	@Override
	public boolean updateView(View view, SDMEntity entity)
	{
		boolean returnValue = false;
		if (view != null && entity.isReady() && entity.isFull())
		{
			// The adapter is built once per bound view; onViewBound resets it to null so a new
			// view is set up again.
			if (squadAdapter == null)
			{
				SDMTeamSquads squads = ((SDMTeamSquads) entity);
				squadAdapter = new TeamSquadAdapter(getActivity(), squads);
				ExpandableListView listView = (ExpandableListView)view.findViewById(R.id.info_expandable_list);
				listView.setDivider(null);
				listView.setAdapter(squadAdapter);
				listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
				for (int i = 0; i < squadAdapter.getGroupCount(); i++)
				{
					listView.expandGroup(i);
				}
				listView.setVisibility(View.VISIBLE);
				FadeAnimator animator = new FadeAnimator();
				// Fades the list in with a duration of 200.
				animator.fade(listView, true, 200);
			}

			clearLoadingStatus();
			returnValue = true;
		}
		return returnValue;
	}

	@Override
	@SDMSubscribe(type = SDMTeam.class)
	public void onEntityDispatched(SDMEntity subscribable)
	{
		// The held entity is cast to SDMTeamSquads, so this handler assumes it always holds
		// squads.
		SDMTeam team = ((SDMTeamSquads)getEntity()).getTeam();
		if (subscribable.getId() == team.getId() && subscribable.isFull())
		{
			((SDMTeamSquads)getEntity()).setTeam((SDMTeam) subscribable);
			updateUI();
			// A full copy is loaded only while isLoadingExperienced is false.
			if (!isLoadingExperienced())
				loadEntity(getEntity().copy().setFull(true));
		}
	}

	@Override
	public void applyEntity(SDMEntity entity)
	{
		SDMTeamSquads newEntity = (SDMTeamSquads) entity;
		SDMTeamSquads oldEntity = (SDMTeamSquads) getEntity();
		// A team already known with a positive id replaces whatever team the new entity carries.
		if (oldEntity.getTeam() != null && oldEntity.getTeam().getId() > 0)
		{
			newEntity.setTeam(oldEntity.getTeam());
		}
		super.applyEntity(newEntity);
	}

	@Override
	public void onViewBound(View view)
	{
		super.onViewBound(view);
		squadAdapter = null;
	}
}
