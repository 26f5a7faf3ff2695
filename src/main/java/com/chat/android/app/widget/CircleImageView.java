/*
 * Draws the view's image as a circle that fills the padded content area, center-cropped. Every way
 * of setting an image goes through initBitmap, which turns the drawable into a Bitmap, and
 * updateShader then maps that bitmap into the content area through a BitmapShader. onSizeChanged
 * runs updateShader again because the mapping depends on the view size. onDraw paints the optional
 * background circle, then a circle filled with the shader, both with the same center and radius.
 */
package com.chat.android.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

/**
 * ImageView that shows its picture center-cropped into a circle (BitmapShader), optionally over a
 * filled circle of setCircleBackgroundColor.
 */
public class CircleImageView extends AppCompatImageView {

    private static final String TAG = CircleImageView.class.getSimpleName();

    /**
     * Carries the BitmapShader; its shader is null while there is no bitmap.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every updateShader call; only its scale and translation are set.
     */
    private final Matrix shaderMatrix = new Matrix();
    private Bitmap bitmap;
    /**
     * TRANSPARENT means no background circle is drawn at all.
     */
    private int circleBackgroundColor = Color.TRANSPARENT;

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBitmap();
    }

    public void setCircleBackgroundColor(@ColorInt int color) {
        circleBackgroundColor = color;
        backgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        initBitmap();
    }

    // ImageView.setImageURI bypasses setImageDrawable.
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        initBitmap();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The shader's scale and offset depend on the content size, so they are worked out again
        // on each size change.
        updateShader();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: a 100x80 view with padding 10 on every side gives a 80x60 content area, radius
        // 30 and center (50, 40).
        float radius = Math.min(width, height) / 2f;
        // No room to draw, e.g. when the padding is as large as the view.
        if (radius <= 0) return;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // Drawn first so the image circle covers it.
        if (circleBackgroundColor != Color.TRANSPARENT) {
            canvas.drawCircle(cx, cy, radius, backgroundPaint);
        }
        if (bitmap != null) {
            canvas.drawCircle(cx, cy, radius, bitmapPaint);
        }
    }

    // Called from the super constructor too, before the fields exist; then it does nothing.
    private void initBitmap() {
        if (bitmapPaint == null) return;
        // A null drawable gives a null bitmap, which clears the shader and stops the image circle
        // from being drawn.
        bitmap = getBitmapFromDrawable(getDrawable());
        updateShader();
        invalidate();
    }

    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        try {
            boolean isColor = drawable instanceof ColorDrawable;
            // A ColorDrawable has no intrinsic size, so a 2x2 bitmap of its color is made; other
            // drawables without one get at least 1x1.
            int w = isColor ? 2 : Math.max(drawable.getIntrinsicWidth(), 1);
            int h = isColor ? 2 : Math.max(drawable.getIntrinsicHeight(), 1);
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getBitmapFromDrawable: ", e);
            return null;
        }
    }

    private void updateShader() {
        if (bitmap == null) {
            bitmapPaint.setShader(null);
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The circle's diameter; the bitmap is scaled so its shorter side covers it.
        float side = Math.min(width, height);
        // CLAMP repeats the edge pixels wherever the circle reaches past the scaled bitmap.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Before layout the size is 0, so the shader is left unscaled until onSizeChanged calls
        // this again.
        if (side > 0) {
            // Example: a 200x100 bitmap in the 80x60 area above gives side 60 and scale max(0.3,
            // 0.6) = 0.6, so the bitmap becomes 120x60.
            float scale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
            // Centers the scaled bitmap: dx = 10 + (80 - 120) / 2 = -10 and dy = 10 + (60 - 60) /
            // 2 = 10, so the circle from x 20 to 80 falls inside the bitmap's x range -10 to 110.
            float dx = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f;
            float dy = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f;
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(dx, dy);
            shader.setLocalMatrix(shaderMatrix);
        }
        bitmapPaint.setShader(shader);
    }
}
