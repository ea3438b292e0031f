// Stand-in for ExpandableLayout's Utils (not served here): makes the interpolator that an int constant names.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

public class Utils {

    public static final int LINEAR_INTERPOLATOR = 8;

    /** Only the type the app asks for is known here. */
    public static TimeInterpolator createInterpolator(int interpolatorType) {
        if (interpolatorType == LINEAR_INTERPOLATOR) return new LinearInterpolator();
        throw new IllegalArgumentException("unknown interpolator " + interpolatorType);
    }
}
