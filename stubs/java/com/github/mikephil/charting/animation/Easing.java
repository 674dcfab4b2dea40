/*
 * Stand-in for the chart library (MPAndroidChart 2.x), which no registry here serves; written from
 * its callers in the app, with only the members they use.
 */
package com.github.mikephil.charting.animation;

/**
 * Easing curves of the chart animations.
 */
public class Easing {

    public enum EasingOption {
        EaseOutQuad;

        /**
         * @return the eased share of the animation at share t of its time
         */
        public float getInterpolation(float t) {
            return -t * (t - 2f);
        }
    }
}
