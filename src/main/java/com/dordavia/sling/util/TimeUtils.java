package com.dordavia.sling.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations written as text, such as the running time at the end of a bot file id.
 */
public class TimeUtils {

    public enum TimeUnits {
        MILLISECONDS(1L), SECONDS(1000L), MINUTES(60000L), HOURS(3600000L), DAYS(86400000L);

        private final long millis;

        TimeUnits(long millis) {
            this.millis = millis;
        }
    }

    public static class Duration {
        private final double value;
        private final TimeUnits unit;

        public Duration(double value, TimeUnits unit) {
            this.value = value;
            this.unit = unit;
        }

        public Duration convertTo(TimeUnits target) {
            return new Duration(value * unit.millis / target.millis, target);
        }

        public double getValue() {
            return value;
        }
    }

    private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(ms|d|h|m|s)?");

    /**
     * Reads numbers each followed by a unit (ms, s, m, h or d) and adds them up: "90s", "1m30s"
     * and "90" give 90 seconds, since a number without a unit counts as seconds. Text without a
     * number gives 0.
     */
    public static Duration parse(String text) {
        double millis = 0;
        Matcher matcher = PART.matcher(text == null ? "" : text.trim().toLowerCase());
        while (matcher.find()) {
            double number = Double.parseDouble(matcher.group(1));
            String unit = matcher.group(2);
            if ("ms".equals(unit)) {
                millis += number;
            } else if ("m".equals(unit)) {
                millis += number * TimeUnits.MINUTES.millis;
            } else if ("h".equals(unit)) {
                millis += number * TimeUnits.HOURS.millis;
            } else if ("d".equals(unit)) {
                millis += number * TimeUnits.DAYS.millis;
            } else {
                millis += number * TimeUnits.SECONDS.millis;
            }
        }
        return new Duration(millis, TimeUnits.MILLISECONDS);
    }
}
