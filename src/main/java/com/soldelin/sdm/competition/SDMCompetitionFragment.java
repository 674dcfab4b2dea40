/*
 * Fragment that shows a competition header (image, display name and country) and, once the
 * competition is full, a paged info section. The view is created with a check that the entity is
 * ready. The first updateView call on a view caches its child views in a ViewHolder, and every
 * call refills them and re-lays out the header around the advertise view. onViewBound resets both
 * the holder and the pager adapter, so a newly bound view gets fresh lookups and a fresh pager.
 */
package com.soldelin.sdm.competition;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.model.SDMCountry;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.EntityImageLoader;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.ViewHolder;

public class SDMCompetitionFragment extends SDMEntityFragment {

    /**
     * Views keyed by fixed string names; null means the lookups for the current view have not been
     * made yet.
     */
    private ViewHolder viewHolder = null;
    private SDMCompetitionPagerAdapter pagerAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.sdm_competition, new SDMEntityCheck() {
            @Override
            public Boolean compute(SDMEntity entity) {
                return entity.isReady();
            }
        });
    }

    @Override
    public boolean updateView(View view, SDMEntity entity) {
        // Returns false, meaning nothing was drawn, when there is no view or the competition is
        // not ready yet.
        if ((view == null) || (!entity.isReady()))
            return false;

        SDMCompetition competition = (SDMCompetition) entity;
        if (viewHolder == null) {

            viewHolder = new ViewHolder();
            viewHolder.views.put("compImage", view.findViewById(R.id.competition_image));
            viewHolder.views.put("compName", view.findViewById(R.id.competition_name));

            View container = view.findViewById(R.id.competition_country);
            // The name and image are looked up inside the competition_country container, so the
            // generic ids text and image resolve to that container's children.
            viewHolder.views.put("countryName", container.findViewById(R.id.text));
            viewHolder.views.put("countryImage", container.findViewById(R.id.image));

        }

        ImageView compImage = (ImageView) viewHolder.views.get("compImage");
        TextView compName = (TextView) viewHolder.views.get("compName");
        TextView countryName = (TextView) viewHolder.views.get("countryName");
        ImageView countryImage = (ImageView) viewHolder.views.get("countryImage");

        EntityImageLoader.loadImage(competition, compImage, true);
        compName.setText(competition.getDisplayName());
        SDMCountry country = competition.getCountry();
        // A country id of 0 counts as no country. The name falls back to the unknown string and
        // the image to the country's empty-image resource.
        if (country.getId() != 0) {
            countryName.setText(country.getName());
            EntityImageLoader.loadImage(country, countryImage, true);
        } else {
            countryName.setText(getActivity().getResources().getString(R.string.sdm_unknown));
            countryImage.setImageResource(country.getEmptyImage());
        }

        updateHeader();

        if (competition.isFull()) {
            // The pager and its indicator are set up once per bound view. Later full updates only
            // clear the loading status again.
            if (pagerAdapter == null) {
                pagerAdapter = new SDMCompetitionPagerAdapter(this);
                View indicator = view.findViewById(R.id.page_indicator);
                indicator.setVisibility(View.VISIBLE);
                pagerAdapter.attach((ViewPager) view.findViewById(R.id.info_pager), indicator);
            }
            clearLoadingStatus();
        }

        return true;
    }

    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        // Cached views and the pager belong to the previous view, so they are dropped and rebuilt
        // by the next updateView.
        viewHolder = null;
        pagerAdapter = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateHeader();
    }

    /**
     * Does nothing when the fragment has no view yet; otherwise it lays out the header together
     * with the page indicator and the advertise view.
     */
    private void updateHeader() {
        View view = getView();
        if (view != null) {
            View header = view.findViewById(R.id.competition_header);
            View indicator = view.findViewById(R.id.page_indicator);
            HeaderLayoutHelper.layoutHeader(getHostActivity(), header, indicator, getAdvertiseView());
        }
    }
}
