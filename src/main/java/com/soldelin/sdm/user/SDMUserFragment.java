/*
 * Shows the logged-in user's profile: image, full name, membership duration, an edit button and a
 * paged area below. The fragment registers with the app dispatcher when its view is created and
 * unregisters in onDestroy, so every dispatched SDMUser refreshes it. updateView fills the header
 * from SDMApp.getUser rather than from its entity argument. It builds the view cache and pager
 * once per bound view, and onViewBound clears both. showUserProfile opens this screen or, when
 * nobody is logged in, the login screen.
 */
package com.soldelin.sdm.user;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.helper.AccessHelper;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.SDMSubscribe;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.EntityImageLoader;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.ViewHolder;

public class SDMUserFragment extends SDMEntityFragment
{
	private ViewHolder viewHolder = null;
	private UserPagerAdapter pagerAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		SDMApp.getDispatcher().register(this);
		return createView(inflater, container, R.layout.sdm_user, new SDMEntityCheck()
		{
			@Override
			public Boolean compute(SDMEntity entity)
			{
				// Only the full flag is required here, unlike screens that also wait for ready.
				return entity.isFull();
			}
		});
	}

	@Override
	public boolean updateView(View fragmentView, SDMEntity entity)
	{
		boolean returnValue = false;
		if (fragmentView != null && entity.isFull())
		{
			// Views are looked up once per bound view and cached by name in the holder.
			if (viewHolder == null)
			{
				viewHolder = new ViewHolder();
				viewHolder.views.put("userImage", fragmentView.findViewById(R.id.user_image));
				viewHolder.views.put("userName", fragmentView.findViewById(R.id.user_first_name));
				viewHolder.views.put("userDuration", fragmentView.findViewById(R.id.user_duration));
				viewHolder.views.put("profileEditButton", fragmentView.findViewById(R.id.btn_profile_edit));
			}

			ImageView userImage = (ImageView)viewHolder.views.get("userImage");
			TextView userName = (TextView)viewHolder.views.get("userName");
			TextView userDuration = (TextView)viewHolder.views.get("userDuration");
			ImageView profileEditButton = (ImageView)viewHolder.views.get("profileEditButton");

			// Displayed data comes from the app's current user; the entity passed in only decides
			// via isFull whether to draw.
			SDMUser user = SDMApp.getUser();
			EntityImageLoader.loadImage(user, userImage, false);
			userName.setText(user.getFirstName() + " " + user.getLastName());
			// Builds "member from" text, the formatted time since creation, then "time before"
			// text, all from string resources.
			userDuration.setText(
					getResources().getString(R.string.sdm_member_from) +
					" " + JsonHelper.formatDuration(JsonHelper.getTimeSince(user.getCreated()), false, getContext()) +
					" " + getResources().getString(R.string.sdm_time_before));
			// The listener is recreated on each update so it holds the current user object.
			profileEditButton.setOnClickListener(ProfileEditListener.create(user, getContext()));
			AccessHelper.setup(profileEditButton, (SDMMainActivity)getActivity());

			clearLoadingStatus();
			// The header is laid out after content is filled; onConfigurationChanged lays it out
			// again.
			refreshHeader();

			// The pager is attached only once per bound view, and its page indicator is made
			// visible first.
			if (pagerAdapter == null)
			{
				pagerAdapter = new UserPagerAdapter(this);
				View indicator = fragmentView.findViewById(R.id.page_indicator);
				indicator.setVisibility(View.VISIBLE);
				pagerAdapter.attach((ViewPager) fragmentView.findViewById(R.id.info_pager), indicator);
			}

			returnValue = true;
		}
		return returnValue;
	}

	public static synchronized View.OnClickListener createProfileListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showUserProfile();
			}
		};
	}

	public static synchronized void showUserProfile()
	{
		if (SDMApp.isLogin())
		{
			SDMUserFragment fragment = new SDMUserFragment();
			// The app user becomes this fragment's entity before the fragment is pushed onto the
			// main activity.
			fragment.setEntity(SDMApp.getUser(), false, true);
			SDMApp.getMainActivity().addFragment(fragment, true);
		}
		else
		{
			SDMApp.showLogin(null);
		}
	}

	@Override
	public void onViewBound(View view)
	{
		super.onViewBound(view);
		// Clearing both caches makes the next updateView rebuild them against the new view.
		viewHolder = null;
		pagerAdapter = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		refreshHeader();
	}

	private void refreshHeader()
	{
		// Does nothing when the fragment has no view yet or anymore.
		View fragmentView = getView();
		if (fragmentView != null)
		{
			View header = fragmentView.findViewById(R.id.user_header);
			View indicator = fragmentView.findViewById(R.id.page_indicator);
			HeaderLayoutHelper.layoutHeader(getHostActivity(), header, indicator);
		}
	}

	/**
	 * Any dispatched user triggers a refresh regardless of id, since the screen always shows the
	 * app user.
	 */
	@SDMSubscribe(type = SDMUser.class)
	public synchronized void onUserDispatched(final SDMUser user)
	{
		updateUI();
	}

	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    	SDMApp.getDispatcher().unregister(this);
    }
}
