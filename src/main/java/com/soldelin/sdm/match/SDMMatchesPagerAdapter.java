/*
 * Builds a six-page pager of SDMTimeMatchesFragment pages, each holding an SDMMatches entity for
 * one time window: previous week, this week, yesterday, today, tomorrow and next week. getItem
 * asks computeRange for each window's start and end in epoch seconds. computeRange first calls
 * updateDayStart, so dayStart and weekStart are recomputed from the clock on every call. Only the
 * today page starts loading when it is created. refreshFragments later starts the first load of
 * any page that has not loaded yet.
 */
package com.soldelin.sdm.match;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.match.model.SDMMatches;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.SDMFunction;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.SDMEntityPagerAdapter;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SDMMatchesPagerAdapter extends SDMEntityPagerAdapter
		implements Serializable {

	/**
	 * Index of the today page, which is also what getItem loads eagerly; it is handed to
	 * applyToFragments in refreshFragments.
	 */
	private final int defaultPage = 3;
	/**
	 * Epoch seconds of the local midnight that starts the current three-hour-shifted day. Both
	 * fields stay -1 until a call to updateDayStart succeeds, and they keep their last values if a
	 * later call fails.
	 */
	private long dayStart = -1;
	private long weekStart = -1;

	public SDMMatchesPagerAdapter(Fragment parentFragment) {
		super(parentFragment);
		updateDayStart();
	}

	@Override
	public int getCount() {
		// Must agree with the cases in getItem and getPageTitle; any position from 5 upward falls
		// into their default branch, which is next week.
		return 6;
	}

	@Override
	public Fragment getItem(int position) {
		SDMTimeMatchesFragment fragment = new SDMTimeMatchesFragment();
		fragment.setLoadAdvertise(SDMApp.isAdvertiseByDefault());
		switch (position) {
		case 0:
			fragment.setEntity(new SDMMatches(computeRange("preWeek")).setFull(true), false, false);
			break;
		case 1:
			fragment.setEntity(new SDMMatches(computeRange("thisWeek")).setFull(true), false, false);
			break;
		case 2:
			fragment.setEntity(new SDMMatches(computeRange("yesterday")).setFull(true), false, false);
			break;
		case 3:
			// Only the today page gets loadEntity at creation; the other pages only get setEntity
			// here and wait for refreshFragments.
			SDMMatches todayEntity = (SDMMatches) new SDMMatches(computeRange("today")).setFull(true);
			fragment.setEntity(todayEntity, false, false);
			fragment.loadEntity(todayEntity);
			break;
		case 4:
			fragment.setEntity(new SDMMatches(computeRange("tomorrow")).setFull(true), false, false);
			break;
		default:
			fragment.setEntity(new SDMMatches(computeRange("nextWeek")).setFull(true), false, false);
			break;
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Context context = getFragment().getActivity();
		switch (position) {
			case 0:
				return HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.sdm_pre_week), 2, context);
			case 1:
				return HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.sdm_this_week), 2, context);
			case 2:
				return HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.sdm_yesterday), 2, context);
			case 3:
				return HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.sdm_today), 2, context);
			case 4:
				return HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.sdm_tomorrow), 2, context);
			default:
				return HeaderLayoutHelper.buildTitle(context.getResources().getString(R.string.sdm_next_week), 2, context);
		}
	}

	public void refreshFragments(final ViewPager pager, final View parentView) {
		super.applyToFragments(new SDMFunction<SDMEntityFragment, Void>() {
			@Override
			public Void compute(SDMEntityFragment fragment) {
				// Skips empty slots and pages that have already been through a load, so repeated
				// calls do not reload pages that already have data.
				if (fragment != null && !fragment.isLoadingExperienced()) {
					fragment.loadEntity(fragment.getEntity());
				}
				return null;
			}

		}, pager, parentView, defaultPage);
	}

	// Days run from 03:00 to 03:00, so every range is shifted by 10800 seconds
	private long[] computeRange(String name) {
		long[] range = new long[2];
		// Refreshing here keeps the windows correct if the adapter outlives a day boundary; a name
		// not in the switch returns {0, 0}.
		updateDayStart();
		switch (name) {
		case "yesterday":
			range[0] = dayStart - 86400 + 10800;
			range[1] = dayStart + 10800;
			break;
		case "today":
			// Example: with dayStart = D (local midnight of the 10th), today is [D + 10800, D +
			// 97200], which runs from 03:00 on the 10th to 03:00 on the 11th.
			range[0] = dayStart + 10800;
			range[1] = 86400 + dayStart + 10800;
			break;
		case "tomorrow":
			range[0] = 86400 + dayStart + 10800;
			range[1] = dayStart + 172800 + 10800;
			break;
		case "preWeek":
			range[0] = weekStart - 604800 + 10800;
			range[1] = weekStart + 10800;
			break;
		case "thisWeek":
			// Weeks use weekStart in the same way, so this week is [weekStart + 10800, weekStart +
			// 615600], seven days starting at 03:00.
			range[0] = weekStart + 10800;
			range[1] = 604800 + weekStart + 10800;
			break;
		case "nextWeek":
			range[0] = 604800 + weekStart + 10800;
			range[1] = weekStart + 1209600 + 10800;
			break;
		}
		Log.d("NodeListsFragment", name + ": (" + range[0] + " "
				+ range[1] + ")");
		return range;
	}

	private void updateDayStart() {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			dateFormat.setTimeZone(TimeZone.getDefault());
			// the current day only starts three hours after midnight
			dayStart = (int) ((dateFormat.parse(dateFormat.format(new Date(new Date().getTime() - 10800000)))).getTime() / 1000);
			int dayOfWeek = JsonHelper.getDayOfWeek(dayStart);
			// Steps back dayOfWeek whole days from dayStart. For example, a dayOfWeek of 2 gives
			// weekStart = dayStart - 172800.
			weekStart = dayStart - dayOfWeek * (24 * 3600);
			Log.d("NodeListsFragment", "dayStart: " + dayStart + ", dayOfWeek: " + dayOfWeek);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
