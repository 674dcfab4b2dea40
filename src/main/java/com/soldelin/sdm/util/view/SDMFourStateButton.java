package com.soldelin.sdm.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soldelin.sdm.R;

/**
 * Simple toggle button which one draws based on its state
 */
public class SDMFourStateButton extends ImageView {

    // drawable for 4 different states of button
    private Drawable passiveDrawable, offDrawable, busyDrawable, onDrawable;

    // current state of button
    private String state;

    // state before the button became busy
    private String preBusyState;

    public SDMFourStateButton(Context context, AttributeSet attrs){
        super(context, attrs);
        readAttributes(context, attrs);
    }
    public SDMFourStateButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * reads attributes and sets initial state
     */
    private void readAttributes(Context context, AttributeSet attrs){
        // Indices 0..3 are the passive, off, busy and on drawables; index 4 is the initial state.
        TypedArray srcs = context.obtainStyledAttributes(attrs, R.styleable.SDMFourStateButton);
        passiveDrawable = srcs.getDrawable(R.styleable.SDMFourStateButton_sdmPassiveSrc);
        offDrawable = srcs.getDrawable(R.styleable.SDMFourStateButton_sdmOffSrc);
        busyDrawable = srcs.getDrawable(R.styleable.SDMFourStateButton_sdmBusySrc);
        onDrawable = srcs.getDrawable(R.styleable.SDMFourStateButton_sdmOnSrc);
        String newState = srcs.getString(R.styleable.SDMFourStateButton_sdmButtonState);
        setState(newState);

        // Starts equal to the initial state, so getPreBusyState has a value before the button is
        // ever busy.
        preBusyState = getState();

        srcs.recycle();
    }

    /**
     * sets new state as state of button
     * @param newState new state
     */
    public void setState(String newState){

        // really got a new state?
        if(newState == null || (state != null && state.equals(newState)))
            return;
        // set drawable related
        switch (newState){
            case "passive":
                clearAnimation();
                setImageDrawable(passiveDrawable);
                break;
            case "off":
                clearAnimation();
                setImageDrawable(offDrawable);
                break;
            case "busy":
                FadeAnimator animator = new FadeAnimator();
                // Only busy runs an animation; every other state clears it.
                startAnimation(animator.busyAnimation());
                setImageDrawable(busyDrawable);
                // this method might get called more than once so we don't update anything if
                // we are moving from a busy to another busy
                if(!"busy".equals(getState()))
                    preBusyState = getState();
                break;
            case "on":
                clearAnimation();
                setImageDrawable(onDrawable);
                break;
        }
        // Unknown strings change no drawable but are still stored as the state. Null or an
        // unchanged state returns early above.
        state = newState;
    }

    /**
     * current state of button
     * @return state of button
     */
    public String getState(){
        return state;
    }

    /**
     * @return state before the last busy state
     */
    public String getPreBusyState(){
        return preBusyState;
    }
}
