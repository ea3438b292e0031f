package com.dordavia.sling.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {

    /**
     * Rounds half up to the given decimal places, so 7.777 to 2 places gives 7.78.
     */
    public static float round(float value, int places) {
        return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * The width of the line under a corrected message: as wide as the widest of the text, the
     * correction and the correction title.
     */
    public static int calculateCorrectedWidth(int textWidth, int correctionWidth, int titleWidth) {
        return Math.max(textWidth, Math.max(correctionWidth, titleWidth));
    }
}
