/*
 * A TextView that cuts long text to a trim length plus a bold ellipsis and switches between the
 * short and full text on each click, logging every click as an analytics event. setText stores the
 * full text, derives the short copy and shows one of them. setTrimLength and clicks re-run the
 * same display step, and the expanded flag decides which copy is shown.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import com.dordavia.sling.StyleableIds;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.CustomTypefaceSpan;
import com.dordavia.sling.ui.utils.FontLoader;

public class ExpandableTextView extends android.widget.TextView {
    // Default length of text in characters before truncation
    private static final int DEFAULT_TRIM_LENGTH = 200;
    /**
     * Read once when the class loads, so UtterApp.appContext must already be set by then.
     */
    private static final String ellipsis = UtterApp.appContext.getResources().getString(R.string.str_expandable_tv_ellipsis);
    int spanOffset = 3;
    private CharSequence originalText;
    private CharSequence trimmedText;
    private BufferType bufferType;
    /**
     * While true the shortened text is displayed, so a newly set text first appears trimmed.
     */
    private boolean expanded = true;
    private int trimLength;
    private Context context;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, StyleableIds.Styleables.ExpandableTextView);
        trimLength = styledAttrs.getInt(0, DEFAULT_TRIM_LENGTH);
        styledAttrs.recycle();
        // Recomputes the shortened copy with the length taken from the layout attributes.
        setTrimLength(trimLength);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                ExpandableTextView.this.updateText();
                AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Home", "BTN_CLICKED",
                        ExpandableTextView.this.context.getString(R.string.anl_more_btn_clicked)).build());
            }
        });
    }

    private void updateText() {
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        return expanded ? trimmedText : originalText;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        trimmedText = applyEllipsis(originalText);
        bufferType = type;
        updateText();
    }

    private CharSequence applyEllipsis(CharSequence text) {
        // Works on the originalText field rather than the argument; each caller passes that same
        // field.
        if (originalText != null && originalText.length() > trimLength) {

            Typeface tf = FontLoader.getTypeface(getContext().getAssets(), "fonts/Roboto-Bold.ttf");
            CustomTypefaceSpan span = new CustomTypefaceSpan(ellipsis, tf);

            // Keeps trimLength + 1 characters: with trimLength 200 and a 250-character text,
            // characters 0 to 200 are kept and the ellipsis follows.
            SpannableStringBuilder appendedText = new SpannableStringBuilder(originalText, 0, trimLength + 1).append(ellipsis);
            // The bold span starts spanOffset characters into the ellipsis and runs to the end;
            // for the example above it begins at index 204.
            appendedText.setSpan(span, Math.abs(appendedText.length() - ellipsis.length() + spanOffset), appendedText.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            return appendedText;
        }
        return originalText;
    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        trimmedText = applyEllipsis(originalText);
        updateText();
    }

    public int getTrimLength() {
        return trimLength;
    }
}
