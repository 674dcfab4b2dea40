/*
 * Screen for one venue that shows its image, name and country, lays out the header and attaches an
 * info pager. createView gets a check that accepts the entity once it is ready, and updateView
 * fills in the view. View lookups and the pager adapter are built on the first successful update
 * and reused afterwards. onViewBound clears both, so a newly bound view gets fresh ones. The
 * header is laid out again after each update and on every configuration change.
 */
package com.soldelin.sdm.venue;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.model.SDMCountry;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.EntityImageLoader;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.SDMPreviewFragment;
import com.soldelin.sdm.view.ViewHolder;

public class SDMVenueFragment extends SDMEntityFragment {
	private InfoPagerAdapter	pagerAdapter	= null;
	private ViewHolder				viewHolder		= null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createView(inflater, container,
				R.layout.sdm_venue,
				new SDMEntityCheck() {

					@Override
					public Boolean compute(SDMEntity entity) {
						return entity.isReady();
					}

				});
	}

	@Override
	public boolean updateView(View view, SDMEntity entity) {
		// Returns false without touching the view when there is no view or the venue is not ready
		// yet.
		if (view == null || !entity.isReady()) return false;
		SDMVenue venue = (SDMVenue) entity;

		// Looks up the four views once per bound view. The country name and image are found inside
		// the venue_country layout.
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.views.put("venueImage", view.findViewById(R.id.venue_image));
			viewHolder.views.put("venueName", view.findViewById(R.id.venue_name));
			View countryView = view.findViewById(R.id.venue_country);
			viewHolder.views.put("countryName", countryView.findViewById(R.id.text));
			viewHolder.views.put("countryImage", countryView.findViewById(R.id.image));
		}
		ImageView image = (ImageView) viewHolder.views.get("venueImage");
		TextView name = (TextView) viewHolder.views.get("venueName");
		TextView countryName = (TextView) viewHolder.views.get("countryName");
		ImageView countryImage = (ImageView) viewHolder.views.get("countryImage");
		EntityImageLoader.loadImage(venue, image, true);
		name.setText(venue.getName());
		image.setOnClickListener(SDMPreviewFragment.createPreviewListener(venue, getActivity()));
		SDMCountry country = venue.getCountry();
		// A country id of 0 shows the unknown label and the country's empty image instead of
		// loading a flag.
		if (country.getId() != 0) {
			countryName.setText(country.getName());
			EntityImageLoader.loadImage(country, countryImage, true);
		} else {
			countryName.setText(getActivity().getResources().getString(R.string.sdm_unknown));
			countryImage.setImageResource(country.getEmptyImage());
		}
		// The loading status is cleared only after the content is filled in.
		clearLoadingStatus();
		updateHeader();
		
		// The pager and its dot indicator are set up once per bound view.
		if (pagerAdapter == null) {
			pagerAdapter = new InfoPagerAdapter(this);
			View dotsLayout = view.findViewById(R.id.page_indicator);
			dotsLayout.setVisibility(View.VISIBLE);
			ViewPager viewPager = (ViewPager) view.findViewById(R.id.info_pager);
			pagerAdapter.attach(viewPager, dotsLayout);
		}

		return true;
	}

	@Override
	public void onViewBound(View view) {
		super.onViewBound(view);
		// Resetting the caches makes the next updateView look up views in the newly bound layout
		// rather than a discarded one.
		pagerAdapter = null;
		viewHolder = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateHeader();
	}

	/**
	 * Does nothing while the fragment has no view.
	 */
	private void updateHeader() {
		View view = getView();
		if (view != null) {
			View headerLayout = view.findViewById(R.id.venue_header);
			View indicator = view.findViewById(R.id.page_indicator);
			HeaderLayoutHelper.layoutHeader(getHostActivity(), headerLayout,
					indicator, getAdvertiseView());
		}
	}
}
