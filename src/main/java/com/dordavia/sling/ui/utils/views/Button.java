/*
 * A Button that can take a custom font from layout XML. The constructor reads an integer from the
 * CustomTypeface attribute set, asks FontLoader for the matching Typeface and applies it only when
 * one is returned; otherwise the style's font stays.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.dordavia.sling.StyleableIds;
import com.dordavia.sling.ui.utils.FontLoader;

public class Button extends AppCompatButton {

    public Button(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout editor preview skips the asset lookup and keeps the default font.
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
