/*
 * Steps the user through a list of views, highlighting one at a time with a description card and
 * icon via FocusLayout. Callers supply the views, texts and icons with setHelpItems, and the card
 * placement with the setFocus methods, before the view is created. The got-it button stays
 * disabled for 600 ms, then the first item is shown. Each click shows the next item, and the click
 * after the last removes the fragment from SDMMainActivity and fires onHelperVisited.
 */
package com.soldelin.sdm.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.util.BooleanCheck;
import com.soldelin.sdm.util.view.FocusLayout;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * SDMHelperFragment walks the user through using the app providing hints
 * on the top of each view.
 */
public class SDMHelperFragment extends Fragment implements Serializable
{
    private ArrayList<View> viewsToFocus;
    private ArrayList<String> descriptions;
    private ArrayList<Integer> descriptionIcons;
    private int nextIndexToFocus = 0;
    private CardView descriptionCardView;
    private TextView descriptionTextView;
    private ImageView descriptionImageView;
    private FocusLayout focusLayout;
    /**
     * Passed unchanged to FocusLayout.show; only setFocusParamsWithStyle changes it from 1.
     */
    private int positionStyle = 1;
    private int topOffsetDp;
    private double focusRatio;
    private BooleanCheck onHelperVisited = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        focusLayout = (FocusLayout) inflater.inflate(R.layout.sdm_helper, container, false);
        descriptionCardView = (CardView) focusLayout.findViewById(R.id.description_card);
        descriptionTextView = (TextView) descriptionCardView.findViewById(R.id.description_text);
        descriptionImageView = (ImageView) descriptionCardView.findViewById(R.id.description_icon);
        final Button gotItButton = (Button) focusLayout.findViewById(R.id.gotit_button);
        HeaderLayoutHelper.applyFont(gotItButton, 2, getContext());
        gotItButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Trace with three items: item 0 appears after the delay, clicks show items 1 and
                // 2, and the third click finds index 3 not below size 3 and closes the helper.
                if (nextIndexToFocus < viewsToFocus.size())
                {
                    focusView(nextIndexToFocus);
                    nextIndexToFocus++;
                }
                else
                {
                    ((SDMMainActivity) getActivity()).removeFragment(SDMHelperFragment.this);
                    if (onHelperVisited != null)
                        onHelperVisited.check();
                }
            }
        });
        // Disabled until the delayed runnable shows item 0, so a click cannot advance before the
        // first item appears.
        gotItButton.setEnabled(false);
        focusLayout.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                gotItButton.setEnabled(true);
                focusView(0);
            }
        }, 600);
        // Item 0 is shown by the delayed runnable, so the first click must show item 1.
        nextIndexToFocus = 1;
        return focusLayout;
    }

    private void focusView(int index)
    {
        // Without help items there is nothing to show, so the fragment removes itself.
        if (viewsToFocus == null)
        {
            ((SDMMainActivity) getActivity()).removeFragment(this);
            return;
        }
        // The three lists are read at the same index, so descriptions and icons need at least as
        // many entries as viewsToFocus.
        final View view = viewsToFocus.get(index);
        final int iconRes = descriptionIcons.get(index);
        final String description = descriptions.get(index);
        // Posting to the target view defers the card update to the UI thread's queue rather than
        // doing it inline.
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                descriptionTextView.setText(description);
                descriptionImageView.setImageResource(iconRes);
                focusLayout.show(view, descriptionCardView, positionStyle, topOffsetDp, focusRatio);
            }
        });
    }

    public void setHelpItems(ArrayList<View> viewsToFocus, ArrayList<String> descriptions,
                             ArrayList<Integer> descriptionIcons)
    {
        this.viewsToFocus = viewsToFocus;
        this.descriptions = descriptions;
        this.descriptionIcons = descriptionIcons;
    }

    public void setFocusParams(int descriptionOffsetDp, double focusRatio)
    {
        // Leaves positionStyle as it is.
        this.topOffsetDp = descriptionOffsetDp;
        this.focusRatio = focusRatio;
    }

    public void setFocusParamsWithStyle(int descriptionOffsetDp, double focusRatio, int positionStyle)
    {
        this.topOffsetDp = descriptionOffsetDp;
        this.focusRatio = focusRatio;
        this.positionStyle = positionStyle;
    }

    public void setOnHelperVisited(BooleanCheck helperVisitedListener)
    {
        this.onHelperVisited = helperVisitedListener;
    }
}
