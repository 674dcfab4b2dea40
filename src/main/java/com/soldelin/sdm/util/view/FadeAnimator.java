package com.soldelin.sdm.util.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * The fades and blinks of the app: loading pulse, busy blink, live indicator, goal highlight.
 */
public class FadeAnimator {

    /**
     * The loading pulse of the status image.
     */
    public Animation createAnimation() {
        return withDuration(700);
    }

    /**
     * The blink of a button that waits on a request.
     */
    public Animation busyAnimation() {
        return withDuration(400);
    }

    /**
     * A blink that repeats until cleared, ms per fade.
     */
    public Animation withDuration(int ms) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0.3f);
        animation.setDuration(ms);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    /**
     * Goal highlight: the background goes from yellow back to white.
     */
    public void start(final View v) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.rgb(255, 235, 59), Color.WHITE);
        animator.setDuration(2500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Fades the (visible) view in, or out and then GONE.
     */
    public void fade(final View v, final boolean in, int ms) {
        v.clearAnimation();
        if (!in && v.getWindowToken() == null) {
            // Not on screen: nothing would play the animation.
            v.setVisibility(View.GONE);
            return;
        }
        AlphaAnimation animation = in ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        animation.setDuration(ms);
        if (!in) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
        v.startAnimation(animation);
    }

    /**
     * Shows root's child id with a fade in.
     */
    public static void show(View root, int id) {
        View v = root == null ? null : root.findViewById(id);
        if (v != null && v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            new FadeAnimator().fade(v, true, 200);
        }
    }

    /**
     * Fades root's child id out; root may be null.
     */
    public static void hide(View root, int id) {
        View v = root == null ? null : root.findViewById(id);
        if (v != null && v.getVisibility() == View.VISIBLE) {
            new FadeAnimator().fade(v, false, 200);
        }
    }
}
