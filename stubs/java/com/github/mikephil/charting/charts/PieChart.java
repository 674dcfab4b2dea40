/*
 * Stand-in for the chart library (MPAndroidChart 2.x), which no registry here serves; written from
 * its callers in the app, with only the members they use.
 */
package com.github.mikephil.charting.charts;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;
import java.util.Locale;

/**
 * A pie chart: one slice per entry of its data set, in the set's colours, starting at the
 * rotation angle (degrees, clockwise from 3 o'clock) and separated by the slice space. With the
 * hole on, a translucent ring and a white hole are drawn over the middle, and the centre text is
 * set inside the hole. Each slice carries its value label (a percentage of the total with percent
 * values on) and, with slice text on, its x label under it. Sizes given to the setters are in dp.
 */
public class PieChart extends View {

    private PieData data;
    private final Legend legend = new Legend();
    private String description = "Description";

    private float rotationAngle = 270f;
    private boolean usePercentValues = false;
    private boolean drawSliceText = true;
    private boolean drawHole = true;
    private float holeRadiusPercent = 50f;
    private float transparentCircleRadiusPercent = 55f;
    private CharSequence centerText = "";
    private float centerTextRadiusPercent = 100f;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint transparentCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint centerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBox = new RectF();

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        slicePaint.setStyle(Paint.Style.FILL);
        holePaint.setColor(Color.WHITE);
        transparentCirclePaint.setColor(Color.WHITE);
        transparentCirclePaint.setAlpha(105);
        centerTextPaint.setColor(Color.BLACK);
        centerTextPaint.setTextSize(dp(12f));
        valuePaint.setTextAlign(Paint.Align.CENTER);
        descriptionPaint.setTextAlign(Paint.Align.RIGHT);
        descriptionPaint.setTextSize(dp(9f));
        descriptionPaint.setColor(Color.BLACK);
    }

    // <editor-fold desc="Setters the app calls">

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setCenterText(CharSequence text) {
        centerText = text != null ? text : "";
        invalidate();
    }

    public void setCenterTextSize(float sizeDp) {
        centerTextPaint.setTextSize(dp(sizeDp));
    }

    /**
     * @param percent the share of the hole's width the centre text may take
     */
    public void setCenterTextRadiusPercent(float percent) {
        centerTextRadiusPercent = percent;
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextPaint.setTypeface(typeface);
    }

    public void setCenterTextColor(int color) {
        centerTextPaint.setColor(color);
    }

    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /**
     * @param percent the hole's radius as a share of the pie's
     */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    /**
     * @param percent the translucent ring's radius as a share of the pie's
     */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadiusPercent = percent;
    }

    /**
     * @param description drawn in the bottom right corner; "" draws none
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Highlights the given values. The app only clears the highlights (null), so no slice is ever
     * drawn highlighted.
     */
    public void highlightValues(Highlight[] highs) {
        invalidate();
    }

    /**
     * Turns the chart from one rotation angle to another over the duration, with the easing.
     */
    public void spin(int durationMillis, float fromAngle, float toAngle, final Easing.EasingOption easing) {
        rotationAngle = fromAngle;
        ValueAnimator animator = ValueAnimator.ofFloat(fromAngle, toAngle);
        animator.setDuration(durationMillis);
        animator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                return easing.getInterpolation(input);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotationAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    // </editor-fold>

    // <editor-fold desc="Drawing">

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet() == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Room is kept around the pie for a highlighted slice, as the library does.
        float radius = Math.min(width, height) / 2f - dp(set.getSelectionShift());
        if (radius <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        circleBox.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        int count = set.getYVals().size();
        float total = 0f;
        for (int i = 0; i < count; i++) {
            total += Math.abs(set.getYVals().get(i).getVal());
        }
        float[] sweeps = new float[count];
        for (int i = 0; i < count; i++) {
            sweeps[i] = total > 0 ? Math.abs(set.getYVals().get(i).getVal()) / total * 360f : 0f;
        }

        float angle = rotationAngle;
        float space = set.getSliceSpace();
        for (int i = 0; i < count; i++) {
            if (sweeps[i] > 0.000005f) {
                slicePaint.setColor(set.getColor(i));
                canvas.drawArc(circleBox, angle + space / 2f, sweeps[i] - space / 2f, true, slicePaint);
            }
            angle += sweeps[i];
        }

        if (drawHole) {
            canvas.drawCircle(centerX, centerY, radius * transparentCircleRadiusPercent / 100f, transparentCirclePaint);
            canvas.drawCircle(centerX, centerY, radius * holeRadiusPercent / 100f, holePaint);
        }

        drawValues(canvas, set, sweeps, total, centerX, centerY, radius);
        drawCenterText(canvas, centerX, centerY, radius);

        if (description != null && description.length() > 0) {
            canvas.drawText(description, getWidth() - getPaddingRight() - dp(10f),
                    getHeight() - getPaddingBottom() - dp(10f), descriptionPaint);
        }
    }

    private void drawValues(Canvas canvas, PieDataSet set, float[] sweeps, float total,
                            float centerX, float centerY, float radius) {
        // Labels sit halfway across the ring when there is a hole, else at 64% of the radius.
        float labelRadius = drawHole ? radius - (radius - radius * holeRadiusPercent / 100f) / 2f
                : radius - radius / 10f * 3.6f;
        valuePaint.setColor(set.getValueTextColor());
        valuePaint.setTextSize(dp(set.getValueTextSize()));
        valuePaint.setTypeface(set.getValueTypeface());
        Paint.FontMetrics metrics = valuePaint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent + dp(4f);
        List<String> xVals = data.getXVals();
        ValueFormatter formatter = set.getValueFormatter();

        float angle = rotationAngle;
        for (int i = 0; i < sweeps.length; i++) {
            double middle = Math.toRadians(angle + sweeps[i] / 2f);
            angle += sweeps[i];
            if (sweeps[i] <= 0.000005f) {
                continue;
            }
            float x = (float) (centerX + labelRadius * Math.cos(middle));
            float y = (float) (centerY + labelRadius * Math.sin(middle));
            float value = set.getYVals().get(i).getVal();
            if (usePercentValues) {
                value = value / total * 100f;
            }
            String text = formatter != null ? formatter.getFormattedValue(value)
                    : String.format(Locale.US, "%.1f", value);
            canvas.drawText(text, x, y, valuePaint);
            if (drawSliceText && i < xVals.size()) {
                canvas.drawText(xVals.get(i), x, y + lineHeight, valuePaint);
            }
        }
    }

    private void drawCenterText(Canvas canvas, float centerX, float centerY, float radius) {
        if (centerText.length() == 0) {
            return;
        }
        float inner = drawHole ? radius * holeRadiusPercent / 100f : radius;
        int textWidth = Math.max(1, (int) Math.ceil(2f * inner * centerTextRadiusPercent / 100f));
        StaticLayout layout = new StaticLayout(centerText, centerTextPaint, textWidth,
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        canvas.save();
        canvas.translate(centerX - textWidth / 2f, centerY - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    // </editor-fold>
}
