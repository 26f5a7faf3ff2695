/*
 * Loads the profile picture into a full-screen ImageView with Picasso and shows a stock image if
 * loading fails. Pinch zoom works by sending every touch on the view to a ScaleGestureDetector.
 * Its listener builds up zoom in a shared Matrix around the pinch focus, with the total kept
 * between 1x and 5x.
 */
package com.chat.android.app;

import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.chat.android.R;
import com.chat.android.core.CoreActivity;
import com.squareup.picasso.Picasso;

/**
 * Shows the user's profile picture full screen with pinch zoom. The extra "ProfilePath" is the
 * server-relative path kept in the session, so the server base is prepended here.
 */
public class ImageZoom extends CoreActivity {

    private static final String TAG = "ImageZoom";
    /**
     * Holds the transform across pinches, so each gesture continues from the previous zoom.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Total zoom over the fitted picture; onScale keeps it within 1 to 5.
     */
    private float scale = 1f;
    private ImageView ivZoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);
        ivZoom = (ImageView) findViewById(R.id.iv_zoom);
        String path = getIntent().getStringExtra("ProfilePath");
        Log.d(TAG, "onCreate: " + path);
        Picasso.with(this).load("https://server.example/".concat(path))
                .error(android.R.drawable.ic_menu_report_image)
                .into(ivZoom);

        final ScaleGestureDetector detector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        // The picture starts fitted; the first pinch continues from that matrix.
                        if (ivZoom.getScaleType() != ImageView.ScaleType.MATRIX) {
                            matrix.set(ivZoom.getImageMatrix());
                            ivZoom.setScaleType(ImageView.ScaleType.MATRIX);
                        }
                        // The factor is chosen so the total stays within 1 to 5: at scale 4 a
                        // pinch of 1.5 would give 6, which is clamped to 5, so factor = 5 / 4 =
                        // 1.25 and scale becomes 5; pinching below 1 gives factor 1 / scale, which
                        // returns to the fitted size.
                        float factor = Math.max(1f, Math.min(scale * d.getScaleFactor(), 5f)) / scale;
                        scale *= factor;
                        matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                        ivZoom.setImageMatrix(matrix);
                        return true;
                    }
                });
        ivZoom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns the detector's answer so the view keeps receiving the rest of the
                // gesture.
                return detector.onTouchEvent(event);
            }
        });
    }
}
