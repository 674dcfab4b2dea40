package com.soldelin.sdm.util.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Darkens the screen except a focused area and shows a description view
 */
public class FocusLayout extends RelativeLayout {

    /**
     * Offscreen ARGB bitmap. The CLEAR mode can punch a see-through hole in the overlay here,
     * which drawing straight on the view canvas could not.
     */
    private Bitmap buffer;
    private Canvas bufferCanvas;
    private Paint bitmapPaint, overlayPaint, clearPaint, ringPaint;
    private int radius, centerX, centerY;
    private double scale;
    // 1 = circle around the target, 2 = horizontal band
    private int shape;
    private int verticalOffset;
    View target;
    private float lastValue;
    View description;
    private ValueAnimator animator;

    private boolean canvasReady;

    /**
     * Alpha 0x99 is 153/255, so black at about 60% opacity.
     */
    private int overlayColor = 0x99000000;

    public FocusLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this the overlay is never drawn.
        setWillNotDraw(false);
        setCanvasInitialized(false);
        // A radius of -1 keeps onDraw from drawing anything until show is called.
        radius = centerX = centerY = -1;
    }

    public void show(final View target, final View description, int shape, int verticalOffset, double scale){
        this.target = target;
        this.description = description;
        this.shape = shape;
        this.verticalOffset = verticalOffset;
        this.scale = scale;
        setCanvasInitialized(false);

        int w = target.getMeasuredWidth();
        int h = target.getMeasuredHeight();
        int[] loc = new int[2], own = new int[2];
        target.getLocationInWindow(loc);
        // this layout may sit below the window's top: the hole is placed in its own coordinates
        getLocationInWindow(own);
        int verticalSh = HeaderLayoutHelper.dpToPx(verticalOffset, getContext());
        switch (shape) {
            case 2:
                centerX = -1;
                // Example: top 400 in this layout, height 100 and an offset worth 20 px give centerY 470.
                centerY = loc[1] - own[1] + h/2 + verticalSh;
                radius = h / 2;
                break;

            case 1:
                centerX = loc[0] - own[0] + w/2;
                centerY = loc[1] - own[1] + h/2 + verticalSh;
                // Half the diagonal times scale: 80x60 gives sqrt(40^2+30^2)=50, and scale 1.2
                // gives 60.
                radius = computeRadius(w, h, scale);
                break;
        }
        Log.d("FocusLayout", "focus is at (" + centerX + ", " + centerY + ", " + radius + ")");

        // hide it until the animation ends
        description.setVisibility(GONE);
        // The old end listener goes first, so cancelling cannot show the description early.
        if(animator != null) animator.removeAllListeners();
        if(animator != null) animator.cancel();
        animator = new ValueAnimator();
        animator.setDuration(250);
        // Grows the hole from nearly 0 to the final radius over 250 ms, redrawing on each frame.
        animator.setFloatValues(0.01f, radius);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });

        // Copies taken here, because a later show call overwrites the fields.
        final int finalY = centerY, finalRadius = radius;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                description.setVisibility(VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) description.getLayoutParams();
                // On a 1920 px screen, focus above 960 puts the description below the hole;
                // otherwise it is placed at 384.
                int screenHeight = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getHeight();
                int margin = finalRadius + HeaderLayoutHelper.dpToPx(30, getContext());
                if(finalY < screenHeight / 2) {
                    params.topMargin = margin + finalY;
                } else {
                    // draw it at a fifth of the screen from the top
                    params.topMargin = screenHeight/5;
                }
                description.setLayoutParams(params);
                Log.d("FocusLayout", "description margin (" + params.topMargin + ", " + params.bottomMargin + "), (screenH, finalY):(" + screenHeight + ", " + finalY + ")");
                // after done, let's fade in
                new FadeAnimator().fade(description, true, 100);
            }
        });

        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws only after show has set a positive radius and the canvas has a size.
        if(radius > 0 && canvas.getWidth() > 0 && canvas.getHeight() > 0) {
            if(!isCanvasReady()){
                initBuffers(canvas);
            }else if(bufferCanvas.getWidth() != canvas.getWidth()){
                // reset everything
                show(target, description, shape, verticalOffset, scale);
                initBuffers(canvas);
            }

            float value = (float) animator.getAnimatedValue();
            if(lastValue != value){
                // Skipped when the value is unchanged: the buffer keeps the last frame, whose
                // overlay would darken if it were drawn on it again.
                bufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                bufferCanvas.drawRect(0, 0, bufferCanvas.getWidth(), bufferCanvas.getHeight(), overlayPaint);
            }
            if(shape == 1){
                // draw on bitmap
                bufferCanvas.drawCircle(centerX, centerY, value, clearPaint);
                // draw ring to be more beautiful
                bufferCanvas.drawCircle(centerX, centerY, value, ringPaint);
            } else { // shape == 2
                // draw rect using value as y
                bufferCanvas.drawRect(-1, centerY - value, canvas.getWidth() + 1, centerY + value, clearPaint);
            }
            // now draw to view
            canvas.drawBitmap(buffer, 0, 0, bitmapPaint);
            lastValue = value;
        }
    }

    /**
     * inits buffers for Canvas to draw in and call it from onDraw
     */
    private void initBuffers(Canvas canvas){
        buffer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);

        bitmapPaint = new Paint(); // a paint to draw the bitmap into canvas
        overlayPaint = new Paint(); // overlaid over canvas to darken it
        overlayPaint.setColor(overlayColor);
        clearPaint = new Paint(); // paint to clean overlay for focused area
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);

        ringPaint = new Paint(); // focus ring
        int opacityStart = 0, opacityEnd = 0;
        int[] colors = new int[]{ opacityStart, opacityEnd, overlayColor };
        float[] positions = new float[]{ 0f, 0.75f, 1f };

        if(shape == 1) {
            // Transparent up to 75% of radius+5, then fading to the overlay colour. Only the
            // circle gets a ring.
            ringPaint.setShader(new RadialGradient(centerX, centerY, radius + 5, colors, positions, Shader.TileMode.MIRROR));
        }

        setCanvasInitialized(true);
    }

    private int computeRadius(int w, int h, double scale){
        return (int) Math.ceil(Math.sqrt(Math.pow(w / 2, 2) + Math.pow(h / 2, 2)) * scale);
    }
    private boolean isCanvasReady() {
        return canvasReady;
    }

    private void setCanvasInitialized(boolean canvasInitialized) {
        this.canvasReady = canvasInitialized;
    }
}
