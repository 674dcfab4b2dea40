/*
 * Stand-in for the chart library (MPAndroidChart 2.x), which no registry here serves; written from
 * its callers in the app, with only the members they use.
 */
package com.github.mikephil.charting.components;

/**
 * The legend of a chart. The stand-in chart draws no legend, so turning it off changes nothing.
 */
public class Legend {

    public void setEnabled(boolean enabled) {
    }
}
