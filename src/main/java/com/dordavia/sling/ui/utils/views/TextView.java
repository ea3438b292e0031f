/*
 * A TextView that takes its font from the CustomTypeface layout attribute, looked up through
 * FontLoader; BulletTextView and CarouselButton in this package use it as their text view.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.dordavia.sling.StyleableIds;
import com.dordavia.sling.ui.utils.FontLoader;

public class TextView extends android.widget.TextView {

    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // Skipped in the layout editor preview; outside it the default font stays when FontLoader
        // returns null.
        if (isInEditMode())
            return;

        TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, StyleableIds.Styleables.CustomTypeface);
        int typefaceAsset = styledAttrs.getInt(0, -1);
        styledAttrs.recycle();

        Typeface typeface = FontLoader.getTypeface(context.getAssets(),
                typefaceAsset);
        if (typeface != null)
            setTypeface(typeface);
    }
}
