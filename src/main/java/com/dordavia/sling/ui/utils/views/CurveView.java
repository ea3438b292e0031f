/*
 * Draws a filled shape across the top of the view whose lower edge is a downward curve, on a
 * transparent background. init reads four style values and a colour from the CurveView attributes.
 * onSizeChanged rebuilds both paths from the new width and height. onDraw paints the fill and,
 * when showStroke is set, small circles that mark the shape's key points.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dordavia.sling.StyleableIds;
import com.dordavia.sling.expert.R;

public class CurveView extends LinearLayout {

    Paint fillPaint;
    Paint strokePaint;
    Path fillPath;
    Path strokePath;

    boolean showStroke = false;
    int fillColor = R.color.primary;

    float rightDivisor = 2f;
    float bottomDivisor = 2.5f;
    float centerDivisor = 1.8f;

    public CurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.Styleables.CurveView, 0, 0);
        try {
            // Index 1 holds a colour resource id, resolved below with getColor; indices 0, 2, 3
            // and 4 are the center, bottom and right divisors and the stroke flag.
            fillColor = array.getResourceId(1, fillColor);
            rightDivisor = array.getFloat(3, rightDivisor);
            bottomDivisor = array.getFloat(2, bottomDivisor);
            centerDivisor = array.getFloat(0, centerDivisor);
            showStroke = array.getBoolean(4, false);
        } finally {
            array.recycle();
        }

        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(fillColor));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(getResources().getColor(R.color.black));
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5f);

        fillPath = new Path();
        fillPath.setFillType(Path.FillType.EVEN_ODD);

        strokePath = new Path();
        strokePath.setFillType(Path.FillType.EVEN_ODD);

        // Giving the layout a background, even a transparent one, lets this ViewGroup run onDraw
        // at all.
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Each divisor scales one side: with w = 400, h = 500 and the defaults, bottom = 200,
        // center ≈ 277.8 and right = 200, so the control point sits below the side edges and the
        // curve bows downward.
        float bottom = h / bottomDivisor;
        float center = h / centerDivisor;
        float right = w / rightDivisor;

        strokePath.reset();
        fillPath.reset();

        strokePath.moveTo(0, 0); //Top Left
        fillPath.moveTo(0, 0); //Top Left

        strokePath.addCircle(0, 0, 50, Path.Direction.CW);

        fillPath.lineTo(w, 0); //top right

        strokePath.addCircle(w, 0, 50, Path.Direction.CW);

        fillPath.lineTo(w, bottom); //bottom right

        strokePath.addCircle(w, bottom, 50, Path.Direction.CW);

        fillPath.moveTo(w, bottom);
        fillPath.quadTo(right, center, 0, bottom); // curve to bottom

        // This is the quadratic curve's point at t = 0.5, that is 0.25 × start + 0.5 × control +
        // 0.25 × end; with the example above it is (200, ≈238.9).
        float strokeCenterX = (float) (w * 0.25 + right * 0.5);
        float strokeCenterY = (float) (center * 0.5 + bottom * 0.25 + bottom * 0.25);
        strokePath.addCircle(strokeCenterX, strokeCenterY, 50, Path.Direction.CW);
        strokePath.addCircle(right, center, 50, Path.Direction.CW);
        strokePath.addCircle(0, bottom, 50, Path.Direction.CW);

        fillPath.lineTo(0, bottom); //bottom left
        fillPath.lineTo(0, 0); //top left

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(fillPath, fillPaint);

        if (showStroke)
            canvas.drawPath(strokePath, strokePaint);
    }
}
