package com.dordavia.sling;

import com.dordavia.sling.expert.R;

/**
 * The attribute arrays of the app's custom views (res/values/attrs.xml), read by index in the
 * order declared there.
 */
public class StyleableIds {

    public static class Styleables {
        public static final int[] CustomTypeface = R.styleable.CustomTypeface;
        public static final int[] CurveView = R.styleable.CurveView;
        public static final int[] ExpandableTextView = R.styleable.ExpandableTextView;
    }
}
