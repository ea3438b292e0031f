/*
 * Draws a word in a given colour over the bg_translation_word drawable, reserving 10 pixels of
 * extra width that getSize and draw agree on.
 */
package com.dordavia.sling.ui.utils.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.expert.R;

public class TranslationWordSpan extends ReplacementSpan {

    int color;
    final int padding = 10;

    public TranslationWordSpan(int color) {
        this.color = color;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = UtterApp.appContext.getResources().getDrawable(R.drawable.bg_translation_word);
        // A new bitmap is made for each draw, as wide as the reserved width and as tall as bottom,
        // so it covers the line from 0 to bottom when drawn at y 0; for a 42.3-pixel word it is 52
        // pixels wide.
        Bitmap b = Bitmap.createBitmap((int) (measureWidth(paint, text, start, end) + padding), bottom, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        drawable.setBounds(0, top + 3, c.getWidth(), c.getHeight());
        drawable.draw(c);
        canvas.drawBitmap(b, x, 0, paint);

        // The shared paint keeps this colour after the call; the text starts 5 pixels in, half the
        // padding.
        paint.setColor(color);

        canvas.drawText(text, start, end, x + 5, y, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(measureWidth(paint, text, start, end) + padding);
    }

    private float measureWidth(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }
}
