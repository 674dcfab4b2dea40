package com.soldelin.sdm.view;

import android.view.View;

import java.util.HashMap;

/**
 * Per-view cache of findViewById results, kept as a row tag or by a fragment for its bound view.
 */
public class ViewHolder {
    public final HashMap<String, View> views = new HashMap<>();
}
