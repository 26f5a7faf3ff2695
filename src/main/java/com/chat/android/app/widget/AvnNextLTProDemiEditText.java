/*
 * Text input that, once built from its XML attributes, switches to the Demi asset font through the
 * shared, cached loader in AvnNextLTProDemiTextView, keeping the default font if that asset cannot
 * be loaded.
 */
package com.chat.android.app.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * EditText in the Avenir Next LT Pro Demi font (assets/fonts).
 */
public class AvnNextLTProDemiEditText extends AppCompatEditText {

    public AvnNextLTProDemiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        AvnNextLTProDemiTextView.setFont(this, AvnNextLTProDemiTextView.FONT_DEMI);
    }
}
