package com.dordavia.sling.ui.utils;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.widget.TextView;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.ui.utils.views.TranslationWordSpan;

import java.util.ArrayList;

/**
 * Marks ranges of a TextView's text: corrections, struck-out old prices, the selected word and
 * a bold part. Each call keeps the spans already on the text.
 */
public class TextHighlighter {

    private final Activity activity;

    public TextHighlighter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Wrong words struck out in red, right words in green.
     */
    public void highlight(TextView textView, ArrayList<SelectedTextIndices> redIndices, ArrayList<SelectedTextIndices> greenIndices) {
        Spannable text = new SpannableString(textView.getText());
        markWrong(text, redIndices);
        setColor(text, greenIndices, activity.getResources().getColor(R.color.corrected_text_correct));
        textView.setText(text);
    }

    /**
     * Strikes the ranges out in the given colour, as for a price before its discount.
     */
    public void highlight(TextView textView, ArrayList<SelectedTextIndices> indices, int colorRes) {
        Spannable text = new SpannableString(textView.getText());
        setColor(text, indices, activity.getResources().getColor(colorRes));
        for (SelectedTextIndices range : indices) {
            setSpan(text, new StrikethroughSpan(), range);
        }
        textView.setText(text);
    }

    /**
     * Marks the selected word; a selection made before on the same text is cleared.
     */
    public void highlightSelection(TextView textView, int start, int end) {
        Spannable text = new SpannableString(textView.getText());
        for (TranslationWordSpan span : text.getSpans(0, text.length(), TranslationWordSpan.class)) {
            text.removeSpan(span);
        }
        setSpan(text, new TranslationWordSpan(textView.getCurrentTextColor()), new SelectedTextIndices(start, end));
        textView.setText(text);
    }

    /**
     * Puts a background of the given colour under the range, as for a translated word.
     */
    public void highlightSelection(TextView textView, int start, int end, int color) {
        Spannable text = new SpannableString(textView.getText());
        setSpan(text, new BackgroundColorSpan(color), new SelectedTextIndices(start, end));
        textView.setText(text);
    }

    /**
     * Wrong words struck out in red, corrected words in correctColor, translated words on the
     * translation background.
     */
    public void applyHighlights(TextView textView, ArrayList<SelectedTextIndices> incorrects, ArrayList<SelectedTextIndices> corrects,
                                ArrayList<SelectedTextIndices> translations, int correctColor) {
        Spannable text = new SpannableString(textView.getText());
        markWrong(text, incorrects);
        setColor(text, corrects, correctColor);
        int translationColor = activity.getResources().getColor(R.color.chat_translation_word_permanent_bg);
        for (SelectedTextIndices range : translations) {
            setSpan(text, new BackgroundColorSpan(translationColor), range);
        }
        textView.setText(text);
    }

    /**
     * Draws the range in the typeface of the asset file.
     */
    public void applyFont(TextView textView, int start, int end, String fontAsset) {
        Spannable text = new SpannableString(textView.getText());
        setSpan(text, new CustomTypefaceSpan(fontAsset,
                FontLoader.getTypeface(activity.getAssets(), fontAsset)), new SelectedTextIndices(start, end));
        textView.setText(text);
    }

    private void markWrong(Spannable text, ArrayList<SelectedTextIndices> indices) {
        setColor(text, indices, activity.getResources().getColor(R.color.corrected_text_incorrect));
        for (SelectedTextIndices range : indices) {
            setSpan(text, new StrikethroughSpan(), range);
        }
    }

    private void setColor(Spannable text, ArrayList<SelectedTextIndices> indices, int color) {
        for (SelectedTextIndices range : indices) {
            setSpan(text, new ForegroundColorSpan(color), range);
        }
    }

    /**
     * A missing range, or one that is empty or outside the text (such as an end of -1), is
     * skipped.
     */
    private void setSpan(Spannable text, Object span, SelectedTextIndices range) {
        if (range == null) {
            return;
        }
        int start = Math.max(0, range.getStartIndex());
        int end = Math.min(text.length(), range.getEndIndex());
        if (start < end) {
            text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
