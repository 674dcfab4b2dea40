/*
 * Supplies the user profile's single pager page, a prediction points fragment built anew on each
 * getItem call. The owning fragment goes to the superclass and is read back through getFragment to
 * get the context for the page title.
 */
package com.soldelin.sdm.user;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.predict.SDMUserPredictPointsFragment;
import com.soldelin.sdm.predict.model.SDMUserPredictPoints;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import java.io.Serializable;

/**
 * The pages of the user's profile: the user's prediction points.
 */
public class UserPagerAdapter extends SDMEntityPagerAdapter implements Serializable
{
    public UserPagerAdapter(SDMUserFragment userFragment)
    {
        super(userFragment);
    }

    @Override
    public int getCount()
    {
        // With a count of one, position is always 0, so getItem and getPageTitle ignore it.
        return 1;
    }

    @Override
    public Fragment getItem(int position)
    {
        // The points loader picks the user by the token, so the entity carries no user.
        SDMUserPredictPointsFragment fragment = new SDMUserPredictPointsFragment();
        fragment.setLoadAdvertise(SDMApp.isAdvertiseByDefault());
        fragment.setEntity(new SDMUserPredictPoints(null), false, false);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // The title needs an attached fragment, because it takes its strings from the fragment's
        // activity.
        Context context = getFragment().getActivity();
        return HeaderLayoutHelper.buildTitle(context.getString(R.string.sdm_user_prediction_points), 2, context);
    }
}
