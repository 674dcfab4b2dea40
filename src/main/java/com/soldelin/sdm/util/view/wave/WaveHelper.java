/*
 * Takes over the target view's touch handling. A down event records the point, starts an animator
 * that grows a circle's radius, and schedules the long click. An up event cancels the pending long
 * click and, unless a long click was consumed, posts the click after the wave's duration. The
 * circle appears only when the host calls draw from its own drawing, because each animation frame
 * just invalidates the target. The touch handler, the long-click runnable and draw share the touch
 * point, the animator and the long-click flag.
 */
package com.soldelin.sdm.util.view.wave;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A wave that spreads from the touched point of the target view. A tap runs the click listener and
 * a held touch the long-click listener, each on the target.
 */
public class WaveHelper {

    private static final int WAVE_DURATION = 250;
    private final View target;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private ValueAnimator wave;
    private float x, y;
    /**
     * Set from the long-click listener's return value and reset on each down event; when it is
     * true, the following up event posts no click.
     */
    private boolean longClicked;

    private final Runnable longClick = new Runnable() {
        @Override
        public void run() {
            if (longClickListener != null) {
                // Only a listener that returns true suppresses the tap that follows.
                longClicked = longClickListener.onLongClick(target);
            }
        }
    };

    public WaveHelper(Context context, View target) {
        this.target = target;
        paint.setColor(0x33000000);
        // A LinearLayout skips onDraw otherwise.
        target.setWillNotDraw(false);
        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event is consumed, so the view's own click handling never runs. Moves are
                // not tracked, so an up event anywhere counts as a tap.
                return onTouchEvent(event);
            }
        });
    }

    private boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                longClicked = false;
                startWave();
                target.postDelayed(longClick, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
                // Removed first, so a release before the long-press timeout cancels the long
                // click.
                target.removeCallbacks(longClick);
                if (!longClicked && clickListener != null) {
                    // The click runs once the wave has spread.
                    target.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickListener.onClick(target);
                        }
                    }, WAVE_DURATION);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the pending long click and posts no click.
                target.removeCallbacks(longClick);
                break;
        }
        return true;
    }

    private void startWave() {
        // A new touch stops the running wave, so the circle restarts from zero at the new point.
        if (wave != null) {
            wave.cancel();
        }
        // The radius is the view's diagonal, so the circle covers the whole view from any point: a
        // 300×400 view gives 500.
        float radius = (float) Math.hypot(target.getWidth(), target.getHeight());
        wave = ValueAnimator.ofFloat(0f, radius);
        wave.setDuration(WAVE_DURATION);
        wave.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.invalidate();
            }
        });
        wave.start();
    }

    /**
     * Draws the wave while it spreads.
     */
    public void draw(Canvas canvas) {
        // Once the animator ends, isRunning is false and the circle is gone from the next draw.
        if (wave != null && wave.isRunning()) {
            canvas.drawCircle(x, y, (Float) wave.getAnimatedValue(), paint);
        }
    }

    public void setClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    public void setLongClickListener(View.OnLongClickListener l) {
        longClickListener = l;
    }
}
