/*
 * Shows a player's detail screen: photo, full name, a nationality card and a swipeable info pager,
 * with the header laid out by HeaderLayoutHelper. createView is given a check that accepts the
 * entity once it is ready and has a non-null country. updateView then fills the views, caching the
 * lookups in a ViewHolder and creating the pager adapter only once. onViewBound drops both caches
 * so the next update looks views up again in the new layout.
 */
package com.soldelin.sdm.player;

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
import com.soldelin.sdm.venue.InfoPagerAdapter;
import com.soldelin.sdm.view.EntityImageLoader;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.ViewHolder;

public class SDMPlayerFragment extends SDMEntityFragment {

    /**
     * Filled on the first successful update and reset in onViewBound, so the lookups always match
     * the current view.
     */
    private ViewHolder viewHolder = null;
    private InfoPagerAdapter pagerAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.sdm_player, new SDMEntityCheck() {
            @Override
            public Boolean compute(SDMEntity entity) {
                // The non-null country check matters because updateView calls getId on the country
                // without testing for null.
                return entity.isReady()
                        && ((SDMPlayer) entity).getCountry() != null;
            }
        });
    }

    @Override
    public boolean updateView(View view, SDMEntity entity) {
        // Returns true only when the view exists and the player is ready; on false the loading
        // status is not cleared.
        if (view != null) {
            if (entity.isReady()) {
                SDMPlayer player = (SDMPlayer) entity;
                if (viewHolder == null) {
                    viewHolder = new ViewHolder();
                    viewHolder.views.put("playerImage", view.findViewById(R.id.player_image));
                    viewHolder.views.put("playerName", view.findViewById(R.id.player_name));
                    View nationCard = view.findViewById(R.id.player_nationality);
                    viewHolder.views.put("nationName", nationCard.findViewById(R.id.text));
                    viewHolder.views.put("nationImage", nationCard.findViewById(R.id.image));
                }
                ImageView playerImage = (ImageView) viewHolder.views.get("playerImage");
                TextView playerName = (TextView) viewHolder.views.get("playerName");
                TextView nationName = (TextView) viewHolder.views.get("nationName");
                ImageView nationImage = (ImageView) viewHolder.views.get("nationImage");
                EntityImageLoader.loadImage(player, playerImage, true);
                playerName.setText(player.getDisplayFirstName() + " " + player.getDisplayLastName());
                SDMCountry nationality = player.getCountry();
                // A nationality id of 0 shows the unknown label and the country's empty image
                // instead of loading one.
                if (nationality.getId() != 0) {
                    nationName.setText(nationality.getName());
                    EntityImageLoader.loadImage(nationality, nationImage, true);
                } else {
                    nationName.setText(getActivity().getResources().getString(R.string.sdm_unknown));
                    nationImage.setImageResource(nationality.getEmptyImage());
                }

                clearLoadingStatus();
                updateHeader();

                // The adapter is attached once per view and reused on later updates, so the page
                // indicator is made visible only on that first attach.
                if (pagerAdapter == null) {
                    pagerAdapter = new InfoPagerAdapter(this);
                    View pageIndicator = view.findViewById(R.id.page_indicator);
                    pageIndicator.setVisibility(View.VISIBLE);
                    pagerAdapter.attach((ViewPager) view.findViewById(R.id.info_pager), pageIndicator);
                }

                return true;
            }
        }
        return false;
    }

    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        // Both caches refer to the previous view, so they are cleared and rebuilt on the next
        // update.
        viewHolder = null;
        pagerAdapter = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The header layout depends on the screen configuration, so it is recomputed when that
        // changes.
        updateHeader();
    }


    private void updateHeader() {
        View rootView = getView();
        // This does nothing while the fragment has no view, for example before it is created or
        // after it is destroyed.
        if (rootView != null) {
            View imageContainer = rootView.findViewById(R.id.player_header);
            View pageIndicator = rootView.findViewById(R.id.page_indicator);
            HeaderLayoutHelper.layoutHeader(getHostActivity(), imageContainer, pageIndicator, getAdvertiseView());
        }
    }

}
