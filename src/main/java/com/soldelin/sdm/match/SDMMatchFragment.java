/*
 * Builds the match header and hosts the pager of match detail pages. The header holds both teams,
 * the score, the time and the follow widget. updateView runs once the match is ready, and the
 * pager is added only after a full load, once per bound view. While the match is live, each
 * onContentReady call shows a fading indicator and posts one light reload ten seconds later;
 * onStop cancels a pending reload, and onResume starts a light reload. desiredTab survives
 * recreation through the saved state and is handed to the pager.
 */
package com.soldelin.sdm.match;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.helper.AccessHelper;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.team.SDMTeam;
import com.soldelin.sdm.team.SDMTeamFragment;
import com.soldelin.sdm.util.FollowCallback;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.view.FadeAnimator;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.util.view.SDMLikeFollowWidget;
import com.soldelin.sdm.view.EntityImageLoader;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.ViewHolder;

public class SDMMatchFragment extends SDMEntityFragment  
	implements FollowCallback {

    /**
     * Created on the first live onContentReady and then reused, so removeCallbacks in onStop
     * reaches the pending reload.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;

    /**
     * Caches header views by key, so findViewById runs only on the first update after each
     * binding.
     */
    private ViewHolder viewHolder = null;
	private MatchPagerAdapter pagerAdapter = null;
	
	/**
	 * Pager page to open first, handed to MatchPagerAdapter; -1 when none was asked for.
	 */
	private int desiredTab = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// create view with just main match info
		SDMEntityCheck check = new SDMEntityCheck() {
			@Override
			public Boolean compute(SDMEntity entity) {
				return entity.isReady();
			}
		};
        Log.d(getClass().getSimpleName(),"match is ready");
		return createView(inflater,
					container,
					R.layout.sdm_match,
					check);
	}
	@Override
	public boolean updateView(View rootView, SDMEntity entity) {
		if (rootView==null || !entity.isReady())
			return false;
		final SDMMatch match = (SDMMatch) entity;
		
		// inflate
		if (viewHolder==null) {
			viewHolder = new ViewHolder();
			View rightView = rootView.findViewById(R.id.right);
			View leftView = rootView.findViewById(R.id.left);
			viewHolder.views.put("home", rightView);
			viewHolder.views.put("away", leftView);
			viewHolder.views.put("homeImage", rightView.findViewById(R.id.image_right));
			viewHolder.views.put("homeName", rightView.findViewById(R.id.text_right));
			viewHolder.views.put("awayImage", leftView.findViewById(R.id.image_left));
			viewHolder.views.put("awayName", leftView.findViewById(R.id.text_left));
			viewHolder.views.put("minute", rootView.findViewById(R.id.minute));
			viewHolder.views.put("result", rootView.findViewById(R.id.result));
			viewHolder.views.put("date", rootView.findViewById(R.id.date));
			viewHolder.views.put("updateIndicator", rootView.findViewById(R.id.update_indicator));
			viewHolder.views.put("follow", rootView.findViewById(R.id.follow));
		}

		View rightView = viewHolder.views.get("home");
		View leftView = viewHolder.views.get("away");
		ImageView rightPhoto = (ImageView) viewHolder.views.get("homeImage");
		TextView rightText = (TextView) viewHolder.views.get("homeName");
		ImageView leftPhoto = (ImageView) viewHolder.views.get("awayImage");
		TextView leftText = (TextView) viewHolder.views.get("awayName");
		DonutProgress minute = (DonutProgress) viewHolder.views.get("minute");
		TextView result = (TextView) viewHolder.views.get("result");
		TextView headerDateText = (TextView) viewHolder.views.get("date");
		SDMLikeFollowWidget like = (SDMLikeFollowWidget) viewHolder.views.get("follow");
		
		// populate basic info, if available
		boolean forced = match.isFull() && !like.isReady();
		long lastFollowedFrom = like.getFollowedFrom();
		long currentFollowedFrom = match.getFollowedFrom();
        if (forced || currentFollowedFrom != -1 && currentFollowedFrom != lastFollowedFrom) {
			// Follow is offered only while the match is not finished; the first visibility
			// argument to setup is always GONE.
			int followVisibility = match.isNotFinished()? View.VISIBLE : View.GONE;
			like.setup("match",match.getId(),View.GONE,
					   -1,
					   followVisibility, match.getFollowedFrom(),
					   this);
            if (followVisibility == View.VISIBLE)
                AccessHelper.show(like.getFollowButton());
        }

		// ok now shield and text
		SDMTeam home = match.getHomeTid()>0?
				SDMApp.getTeam(match.getHomeTid()):
				null;
		if (home!=null) {
			EntityImageLoader.loadImage(home, rightPhoto, true);
			rightText.setText(home.summarize(100));
			rightView.setOnClickListener(createOpenListener(SDMTeamFragment.class, home));
		}
		else {
			rightPhoto.setImageResource(R.drawable.sdm_shield);
			rightText.setText("");
			rightView.setOnClickListener(null);
		}
		SDMTeam away = match.getAwayTid()>0?
				SDMApp.getTeam(match.getAwayTid()):
					null;
		if (away!=null) {
			EntityImageLoader.loadImage(away, leftPhoto, true);
			leftText.setText(away.summarize(100));
			leftView.setOnClickListener(createOpenListener(SDMTeamFragment.class, away));
		}
		else {
			leftPhoto.setImageResource(R.drawable.sdm_shield);
			leftText.setText("");
			leftView.setOnClickListener(null);
		}
		
		match.updateViews(null, match.getCompetition(), 
						  result, headerDateText, true, minute, 
						  getContext());
		
		updateHeader(); 
		
		// The pager needs the full match and at least one finished load. It is built once per
		// bound view, while clearLoadingStatus runs on each such update.
		if (match.isFull() && isLoadingExperienced()) {
			if (pagerAdapter==null) {
				pagerAdapter = new MatchPagerAdapter(this,desiredTab);
				View pageIndicator = rootView.findViewById(R.id.page_indicator);
				pageIndicator.setVisibility(View.VISIBLE);
				pagerAdapter.attach(
						(ViewPager) rootView.findViewById(R.id.info_pager),
						pageIndicator);
			}
			clearLoadingStatus();
		}

		return true;
	}

    @Override
    public void onContentReady() {
        // viewHolder stays null until the first updateView, so the indicator may be absent here.
        ImageView indicator = viewHolder == null ? null :
                (ImageView) viewHolder.views.get("updateIndicator");
        if (((SDMMatch) getEntity()).isLive()) {
            // The fade starts only on the change from hidden to shown, so repeated live updates do
            // not restart it.
            if (indicator != null && indicator.getVisibility() == View.GONE) {
                indicator.startAnimation(new FadeAnimator().withDuration(1000));
                indicator.setVisibility(View.VISIBLE);
            }
            if (refreshHandler == null) {
                refreshHandler = new Handler();
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Works on a copy marked not full, so the shown entity keeps its full
                        // flag; this is the same light reload onResume uses.
                        SDMMatch match = (SDMMatch) getEntity()
                                .copy()
                                .setFull(false);
                        loadEntity(match);
                    }
                };
            }
            // Each call posts one reload 10000 ms ahead.
            refreshHandler.postDelayed(refreshRunnable, 10000);
        }
        else if (indicator!=null && indicator.getVisibility() == View.VISIBLE) {
            indicator.clearAnimation();
            indicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending reload, so none runs while the page is stopped.
        if (refreshHandler != null)
            refreshHandler.removeCallbacks(refreshRunnable);
        if (viewHolder!=null) {
            ImageView indicator =  (ImageView) viewHolder.views.get("updateIndicator");
            indicator.clearAnimation();
            indicator.setVisibility(View.GONE);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when no load is running and one has finished before, so a resume during the
		// first load does not start a second one.
		if (!isMiddleOfLoading() && isLoadingExperienced()) {
			Log.d(getClass().getSimpleName(),"onResume: Reload light ");
			SDMMatch match = (SDMMatch) getEntity().
					 				  copy().
					 				  setFull(false);
			loadEntity(match);
		}
		else
			Log.d(getClass().getSimpleName(),"onResume: nothing "+
						"(notLoading:"+(!isMiddleOfLoading())+
						",loadedOnce:"+(isLoadingExperienced())+") ");
	}
	
	@Override
	public void onViewBound(View view) {
		super.onViewBound(view);
		// A newly bound view has none of the cached views and no pager, so the next updateView
		// rebuilds both.
		viewHolder = null;
		pagerAdapter = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The header is laid out again after every configuration change, together with the page
		// indicator and the advertising view.
		updateHeader();
	} 
	
	private void updateHeader() {
		View rootView = getView();
		if (rootView!=null) {
			View headerView = rootView.findViewById(R.id.match_header);
			View pageIndicatorView = rootView.findViewById(R.id.page_indicator);
			HeaderLayoutHelper.layoutHeader(getHostActivity(), headerView, pageIndicatorView, getAdvertiseView());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores the tab saved in onSaveInstanceState; it stays -1 on a fresh start.
		if (savedInstanceState!=null)
			desiredTab = savedInstanceState.getInt("desiredTab",-1);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("desiredTab",desiredTab);
	}

	
	public void setDesiredTab(int desiredTab) {
		this.desiredTab = desiredTab;
	}
	
	@Override
	public void onFollowChanged(Object result) {
		// Only string results starting with "follow" carry a new value. The integer taken from the
		// string becomes the match's followedFrom, which the next updateView compares with the
		// widget's.
		if (result instanceof String &&
			 ((String) result).startsWith("follow") &&
			  getEntity() != null) 
		{
			((SDMMatch) getEntity()).setFollowedFrom(
					JsonHelper.extractInt(result.toString()));	
		}
	}
}
