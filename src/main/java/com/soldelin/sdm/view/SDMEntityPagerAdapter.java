package com.soldelin.sdm.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.SDMFunction;

/**
 * Pages of entity fragments inside a host fragment. The page titles go into the page indicator, and
 * a page is handed to a function (usually "load once") when it is shown.
 */
public abstract class SDMEntityPagerAdapter extends FragmentStatePagerAdapter {

    private transient Fragment hostFragment;
    private transient SparseArray<Fragment> pages = new SparseArray<>();

    public SDMEntityPagerAdapter(Fragment hostFragment) {
        super(hostFragment.getChildFragmentManager());
        this.hostFragment = hostFragment;
    }

    /**
     * @return the host fragment
     */
    public Fragment getFragment() {
        return hostFragment;
    }

    /**
     * @return the page fragment at position, or null when it is not instantiated
     */
    public Fragment getFragment(int position) {
        return pages.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object page = super.instantiateItem(container, position);
        pages.put(position, (Fragment) page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pages.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Sets this adapter on the pager at defaultPage, fills the indicator with the page titles, and
     * applies onPageShown to each page when it is shown (the first page once the pager is laid out).
     */
    public void applyToFragments(final SDMFunction<SDMEntityFragment, Void> onPageShown,
                                 final ViewPager pager, final View indicator, int defaultPage) {
        pager.setAdapter(this);
        pager.setCurrentItem(defaultPage, false);
        fillIndicator(pager, indicator);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                highlightTitle(indicator, position);
                onPageShown.compute((SDMEntityFragment) getFragment(position));
            }
        });
        // onPageSelected does not fire for the first page.
        pager.post(new Runnable() {
            @Override
            public void run() {
                onPageShown.compute((SDMEntityFragment) getFragment(pager.getCurrentItem()));
            }
        });
    }

    /**
     * applyToFragments with "load once" for pages whose entity has a loader, at getDefaultPage().
     */
    public void attach(ViewPager pager, View indicator) {
        applyToFragments(new SDMFunction<SDMEntityFragment, Void>() {
            @Override
            public Void compute(SDMEntityFragment fragment) {
                if (fragment != null && !fragment.isLoadingExperienced()
                        && hasLoader(fragment.getEntity())) {
                    fragment.loadEntity(fragment.getEntity());
                }
                return null;
            }
        }, pager, indicator, getDefaultPage());
    }

    /**
     * The page attach shows first.
     */
    protected int getDefaultPage() {
        return 0;
    }

    private static boolean hasLoader(SDMEntity entity) {
        try {
            return entity != null && entity.getClass().getMethod("createLoader", SDMEntity.class)
                    .getDeclaringClass() != SDMEntity.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * One clickable title per page in a ViewGroup indicator; a PagerTitleStrip draws its own. In a
     * HorizontalScrollView the titles keep their width on one line.
     */
    private void fillIndicator(final ViewPager pager, View indicator) {
        if (!(indicator instanceof ViewGroup) || indicator instanceof PagerTitleStrip) {
            return;
        }
        ViewGroup titles = (ViewGroup) indicator;
        titles.removeAllViews();
        boolean scrolls = indicator.getParent() instanceof HorizontalScrollView;
        for (int i = 0; i < getCount(); i++) {
            TextView title = new TextView(indicator.getContext());
            title.setText(getPageTitle(i));
            title.setGravity(Gravity.CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, indicator.getResources().getDimension(R.dimen.small));
            title.setPadding(scrolls ? 24 : 2, 12, scrolls ? 24 : 2, 12);
            final int position = i;
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            titles.addView(title, new LinearLayout.LayoutParams(scrolls ? ViewGroup.LayoutParams.WRAP_CONTENT : 0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        highlightTitle(indicator, pager.getCurrentItem());
    }

    private void highlightTitle(View indicator, int position) {
        if (!(indicator instanceof ViewGroup) || indicator instanceof PagerTitleStrip) {
            return;
        }
        ViewGroup titles = (ViewGroup) indicator;
        for (int i = 0; i < titles.getChildCount(); i++) {
            TextView title = (TextView) titles.getChildAt(i);
            title.setTextColor(indicator.getResources().getColor(i == position
                    ? R.color.sdm_page_title_selected : R.color.sdm_page_title));
            title.setSelected(i == position);
        }
        if (indicator.getParent() instanceof HorizontalScrollView && position < titles.getChildCount()) {
            final HorizontalScrollView bar = (HorizontalScrollView) indicator.getParent();
            final View selected = titles.getChildAt(position);
            // after the layout, so that the title has its place
            bar.post(new Runnable() {
                @Override
                public void run() {
                    bar.scrollTo(selected.getLeft() - (bar.getWidth() - selected.getWidth()) / 2, 0);
                }
            });
        }
    }
}
