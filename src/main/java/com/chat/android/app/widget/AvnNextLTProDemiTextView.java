/*
 * Loads asset fonts for the custom text widgets and keeps one Typeface per asset path in a static
 * map shared by this view and the other widgets that call setFont. Each widget's constructor calls
 * setFont with its path, so the first view for a path loads the asset and every later view reuses
 * the cached Typeface. A font that fails to load leaves the view's default typeface in place.
 */
package com.chat.android.app.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView in the Avenir Next LT Pro Demi font (assets/fonts). Also holds the font cache of the
 * other Avenir widgets.
 */
public class AvnNextLTProDemiTextView extends AppCompatTextView {

    static final String FONT_DEMI = "fonts/AvenirNextLTPro-Demi.ttf";
    static final String FONT_REGULAR = "fonts/AvenirNextLTPro-Regular.ttf";
    /**
     * Keyed by asset path and locked on itself, so two threads never load the same path at once;
     * it gains one entry per distinct path that loads.
     */
    private static final Map<String, Typeface> FONTS = new HashMap<>();

    public AvnNextLTProDemiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(this, FONT_DEMI);
    }

    /**
     * Sets the asset font on the view; keeps the default font when the asset cannot be loaded.
     */
    static void setFont(TextView view, String assetPath) {
        Typeface typeface;
        synchronized (FONTS) {
            typeface = FONTS.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(view.getContext().getAssets(), assetPath);
                    FONTS.put(assetPath, typeface);
                } catch (Exception e) {
                    // A failed load is not stored, so the next view with this path tries again.
                    return;
                }
            }
        }
        view.setTypeface(typeface);
    }
}
