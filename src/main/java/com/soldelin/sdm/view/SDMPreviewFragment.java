/*
 * Full-screen preview of one SDMImagable. A click listener from createPreviewListener creates the
 * fragment, hands it the item and adds it to the main activity. onCreateView inflates the layout,
 * and bindPreview loads the image, sizes it and makes a tap go back. The item is saved and
 * restored through the instance state, and a configuration change rebinds the existing view.
 */
package com.soldelin.sdm.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.model.SDMImagable;

import java.io.Serializable;

public class SDMPreviewFragment extends Fragment implements Serializable
{
		

	private static final long serialVersionUID = 2941988443361745135L;

	private SDMImagable imagable;
	
	
	/**
	 * Stops a second tap from calling onBackPressed twice; each bind resets it.
	 */
	private boolean backPressed = false;

    /**
     * Null until onCreateView runs, so onConfigurationChanged skips rebinding before then.
     */
    private View VIEW = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null)
			imagable = (SDMImagable) savedInstanceState.getSerializable("Imagable");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		VIEW = inflater.inflate(R.layout.sdm_preview,container,false);
		
		bindPreview(VIEW, false);
		return VIEW;
	}

    private boolean bindPreview(final View v, final boolean configurationChanged) {
        final ImageView view = (ImageView)v.findViewById(R.id.image);

        // Posted so the root view has been measured before its size is read.
        v.post(new Runnable() {

            @Override
            public void run() {
                // Rotation swaps the current params, for example WRAP_CONTENT width and
                // MATCH_PARENT height become the reverse.
                if (configurationChanged) {
                    // swap the image dimensions after rotation
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    int tmp = lp.width;

                    lp.width = lp.height;
                    lp.height = tmp;

                    view.requestLayout();
                } else if (v.getWidth() > v.getHeight())
                {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();

                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

                    view.requestLayout();
                }
            }
        });


        EntityImageLoader.loadImage(getImagable(), view, true);
        backPressed = false;
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!backPressed)
                {
                    getActivity().onBackPressed();
                    backPressed = true;
                }
            }
        });

        return true;
    }

	/**
	 * context must be an SDMMainActivity, since it is cast to one on click.
	 */
	synchronized public static View.OnClickListener createPreviewListener(final SDMImagable imagable, final Context context)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SDMPreviewFragment fragment = new SDMPreviewFragment();
				fragment.setImagable(imagable);
				((SDMMainActivity)context).addFragment(fragment, false);
			}
		};
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("Imagable", getImagable());
	}

	public void setImagable(SDMImagable imagable)
	{
		this.imagable = imagable;
	}

	public SDMImagable getImagable()
	{
		return imagable;
	}


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (VIEW != null) {
            bindPreview(VIEW, true);
        }
        Log.d("SDMPreviewFragment", "Configuration Changed");
    }
}
