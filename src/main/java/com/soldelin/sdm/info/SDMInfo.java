/*
 * Carries one item of information: a category and a description, plus either a drawable resource
 * id or the image addresses of another imagable, and an optional click listener.
 */
package com.soldelin.sdm.info;

import android.view.View;

import com.soldelin.sdm.model.SDMImagable;

/**
 * SDMInfo holds a single item of information to be shown.
 */
public class SDMInfo extends SDMImagable
{
    public String category = "";
    public String description = "";
    public int imageId = 0;
    public View.OnClickListener onClickListener = null;

    public SDMInfo(String category, String description)
    {
        this.category = category;
        this.description = description;
        setImageAddress("");
    }

    public SDMInfo(String category, String description, int iconId)
    {
        this.category = category;
        this.description = description;
        this.imageId = iconId;
        setImageAddress("");
    }

    public SDMInfo(String category, String description, SDMImagable imagable)
    {
        this.category = category;
        this.description = description;
        // Copies all three image settings from the given imagable; imageId stays 0 here.
        setImageAddress(imagable.getImageAddress());
        setAltImageAddress(imagable.getAltImageAddress());
        setEmptyImage(imagable.getEmptyImage());
    }
}
