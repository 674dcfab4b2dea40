/*
 * Stand-in for the chart library (MPAndroidChart 2.x), which no registry here serves; written from
 * its callers in the app, with only the members they use.
 */
package com.github.mikephil.charting.data;

/**
 * One value of a data set. The pie chart labels its slices with the x values in the order of the
 * entries, so the x index is not kept.
 */
public class Entry {

    private final float val;

    public Entry(float val, int xIndex) {
        this.val = val;
    }

    public float getVal() {
        return val;
    }
}
