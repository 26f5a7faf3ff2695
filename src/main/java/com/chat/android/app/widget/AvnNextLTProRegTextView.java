/*
 * Text view that applies the Regular asset font on construction, reusing the Typeface cached by
 * AvnNextLTProDemiTextView.setFont, or keeping the default font if loading fails.
 */
package com.chat.android.app.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView in the Avenir Next LT Pro Regular font (assets/fonts).
 */
public class AvnNextLTProRegTextView extends AppCompatTextView {

    public AvnNextLTProRegTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AvnNextLTProDemiTextView.setFont(this, AvnNextLTProDemiTextView.FONT_REGULAR);
    }
}
