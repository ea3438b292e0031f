/*
 * An EditText that applies a FontLoader typeface chosen by the CustomTypeface layout attribute and
 * also reports focus changes to a public listener field.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.dordavia.sling.StyleableIds;
import com.dordavia.sling.ui.utils.FontLoader;

public class EditText extends android.widget.EditText {

    /**
     * Called after the superclass has handled a focus change, alongside any listener set through
     * setOnFocusChangeListener; null means no extra callback.
     */
    public View.OnFocusChangeListener focusChangeListener;

    public EditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    /**
     * The superclass is built from context and attrs alone, so defStyle has no effect here.
     */
    public EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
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

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focusChangeListener != null)
            focusChangeListener.onFocusChange(this, focused);
    }
}
