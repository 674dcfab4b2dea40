/*
 * Stand-in for the chart library (MPAndroidChart 2.x), which no registry here serves; written from
 * its callers in the app, with only the members they use.
 */
package com.github.mikephil.charting.highlight;

/**
 * A highlighted value of a chart. The app only clears highlights, so it carries nothing.
 */
public class Highlight {
}
