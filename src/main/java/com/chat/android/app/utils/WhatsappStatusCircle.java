/*
 * A custom view drawn entirely in onDraw from two counts. setTotal and setViewed clamp negatives
 * to 0 and redraw, and the arcs run clockwise from the top.
 */
package com.chat.android.app.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring around a status avatar, split into one arc per status with small gaps. The first "viewed"
 * arcs are grey, the others green. Nothing is drawn when the total is 0.
 */
public class WhatsappStatusCircle extends View {

    private static final int COLOR_VIEWED = 0xFFBDBDBD;
    private static final int COLOR_UNVIEWED = 0xFF25D366;
    private static final float GAP_DEGREES = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int total, viewed;

    public WhatsappStatusCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhatsappStatusCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * getResources().getDisplayMetrics().density);
    }

    public void setTotal(int total) {
        this.total = Math.max(0, total);
        invalidate();
    }

    public void setViewed(int viewed) {
        this.viewed = Math.max(0, viewed);
        invalidate();
    }

    public int getTotal() {
        return total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (total <= 0) return;
        // Half the stroke width is inset on every side so the ring's stroke stays inside the view.
        float half = paint.getStrokeWidth() / 2f;
        // The largest centred square inside the padding; a view too small to hold it draws
        // nothing.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + half, top + half, left + size - half, top + size - half);
        float gap = total > 1 ? GAP_DEGREES : 0f;
        // Example: total 3 gives a sweep of 360/3 - 6 = 114 degrees, with arcs starting at -87, 33
        // and 153. Total 1 has no gap and draws one full circle starting at -90.
        float sweep = 360f / total - gap;
        for (int i = 0; i < total; i++) {
            // The index counts from the first arc, so the viewed arcs come first going clockwise.
            // A viewed count above total gives every arc the viewed colour.
            paint.setColor(i < viewed ? COLOR_VIEWED : COLOR_UNVIEWED);
            canvas.drawArc(bounds, -90f + i * (sweep + gap) + gap / 2f, sweep, false, paint);
        }
    }
}
