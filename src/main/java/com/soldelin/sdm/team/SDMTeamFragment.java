/*
 * Shows one team: a header with image, name, country and like/follow widget, plus an info pager
 * once the full team data is loaded. updateView looks up its child views once, caches them in
 * viewHolder, and refills them on every call. The widget and pager are set up only once the team
 * is full. onFollowChanged writes widget changes back into the team, and onViewBound drops the
 * cached views and adapter so a new view is looked up afresh.
 */
package com.soldelin.sdm.team;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.helper.AccessHelper;
import com.soldelin.sdm.model.SDMCountry;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.FollowCallback;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.util.view.SDMLikeFollowWidget;
import com.soldelin.sdm.view.EntityImageLoader;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.ViewHolder;

public class SDMTeamFragment extends SDMEntityFragment implements FollowCallback {
	private ViewHolder viewHolder = null;
	private TeamPagerAdapter pagerAdapter = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createView(inflater, container, R.layout.sdm_team, new SDMEntityCheck() {
			@Override
			public Boolean compute(SDMEntity entity) {
				// The check casts getEntity(), not its argument, and requires a country to be set
				// before the view counts as ready.
				return (entity != null) && entity.isReady() &&
					   (((SDMTeam) getEntity()).getCountry() != null);
			}
		});
	}
	
	@Override
	public boolean updateView(View view, SDMEntity entity) {
		if(view != null && entity.isReady()) {
			SDMTeam team = (SDMTeam) entity;
			// Lookups run only for the first update after the view is bound, and the cached views
			// are reused after that.
			if(viewHolder == null) {
				viewHolder = new ViewHolder();
				viewHolder.views.put("teamImage", view.findViewById(R.id.team_image));
				viewHolder.views.put("teamName", view.findViewById(R.id.team_name));
				View teamCountryView = view.findViewById(R.id.team_country);
				viewHolder.views.put("countryName", teamCountryView.findViewById(R.id.text));
				viewHolder.views.put("countryImage", teamCountryView.findViewById(R.id.image));
				viewHolder.views.put("likeFollow", view.findViewById(R.id.like_follow));
			}
			
			ImageView teamImageView = (ImageView) viewHolder.views.get("teamImage");
			TextView teamNameView = (TextView) viewHolder.views.get("teamName");
			TextView countryNameView = (TextView) viewHolder.views.get("countryName");
			ImageView countryImageView = (ImageView) viewHolder.views.get("countryImage");
			SDMLikeFollowWidget likeFollowWidget = (SDMLikeFollowWidget) viewHolder.views.get("likeFollow");
			
			// Like and follow values come only from a full parse, so the widget is set up once the
			// team is full and only once per view.
			if(team.isFull() && !likeFollowWidget.isReady()) {
				likeFollowWidget.setup("team", team.getId(), 0, team.getLikedFrom(), 0, team.getFollowedFrom(), this);
				AccessHelper.setAccessibleViews(likeFollowWidget.getFollowButton(), likeFollowWidget.getLikeButton());
			}
			
			EntityImageLoader.loadImage(team, teamImageView, true);
			teamNameView.setText(team.getDisplayName());
			SDMCountry country = team.getCountry();
			// A country id of 0 shows the unknown label and the country's empty image.
			if(country.getId() != 0) {
				countryNameView.setText(country.getName());
				EntityImageLoader.loadImage(country, countryImageView, true);
			} else {
				countryNameView.setText(getActivity().getResources().getString(R.string.sdm_unknown));
				countryImageView.setImageResource(country.getEmptyImage());
			}
			updateHeader();
			
			if(team.isFull()) {
				// The pager and page indicator are created once per view. The loading status is
				// cleared only when the team is full, so a basic team keeps it.
				if(pagerAdapter == null) {
					pagerAdapter = new TeamPagerAdapter(this);
					
					View pageIndicator = view.findViewById(R.id.page_indicator);
					pageIndicator.setVisibility(View.VISIBLE);
					
					pagerAdapter.attach((ViewPager) view.findViewById(R.id.info_pager), pageIndicator);
				}
				clearLoadingStatus();
			}
			// true means the view was filled. false means the view was null or the entity was not
			// ready.
			return true;
		}
		return false;
	}
	
	@Override
	public void onFollowChanged(Object msg) {
		if((msg instanceof String) && (getEntity() != null)) {
			SDMTeam team = (SDMTeam) getEntity();
			// The message prefix picks the field, and the number inside the message becomes the
			// new value. Non-string messages and other prefixes are ignored.
			if(((String) msg).startsWith("follow")) {
				team.setFollowedFrom(JsonHelper.extractInt(msg.toString()));
			} else if(((String) msg).startsWith("like")) {
				team.setLikedFrom(JsonHelper.extractInt(msg.toString()));
			}
		}
	}
	
	@Override
	public void onViewBound(View view) {
		super.onViewBound(view);
		// The cached views and adapter belong to the old view, so they are dropped and rebuilt on
		// the next update.
		viewHolder = null;
		pagerAdapter = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The header layout depends on the configuration, so it is computed again here.
		updateHeader();
	}
	
	private void updateHeader() {
		View rootView = getView();
		if(rootView != null) {
			View header = rootView.findViewById(R.id.team_header);
			View pageIndicator = rootView.findViewById(R.id.page_indicator);
			HeaderLayoutHelper.layoutHeader(getHostActivity(), header, pageIndicator, getAdvertiseView());
		}
	}

}
