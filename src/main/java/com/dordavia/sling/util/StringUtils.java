package com.dordavia.sling.util;

import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.communication.DeleteRequest;
import com.dordavia.sling.communication.GetRequest;
import com.dordavia.sling.communication.PostRequest;
import com.dordavia.sling.communication.PutRequest;
import com.dordavia.sling.communication.WebServiceRequest;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Helper class for common string utility
 */
public class StringUtils {
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNullOrBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return str != null && ! str.trim().isEmpty();
    }

    private static long lastTimestamp = -1L;

    /**
     * Generating unique id for an event
     */
    public static long generateId() {
        long ts;
        synchronized (StringUtils.class) {
            ts = System.currentTimeMillis();
            if (ts <= lastTimestamp) {
                ts = lastTimestamp + 1;
            }
            lastTimestamp = ts;
        }

        // Milliseconds since a custom epoch
        long timestamp = ts - 1288834974657L;

        long shardId = (-1 == ts) ? 1 : 0;

        long id = ((timestamp << 13) | 0xffc0000000000000L | shardId);

        return Math.abs(id);
    }

    private static long waitUntilTime(long ts){
        while(System.currentTimeMillis() <= ts);
        return System.currentTimeMillis();
    }

    public static String formatFileSize(long size){
        int unit = 1024;
        if(size < unit){
            return size + " B";
        }

        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = "" + ("KMGTPE").charAt(exp-1);
        double finalSize = size/(Math.pow(unit,exp));
        NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.ENGLISH);
        numberInstance.setMaximumFractionDigits(2);
        numberInstance.setGroupingUsed(false);

        return numberInstance.format(finalSize) + String.format(" %sB", pre);
    }

    public static String getFormattedDoubleStringWithNoDecimalValue(String data) {
        double doubleValue;

        try {
            doubleValue = Double.parseDouble(data);
            if(doubleValue == (int)doubleValue) {
                DecimalFormat decimalFormat = new java.text.DecimalFormat("#");
                String rawValue = decimalFormat.format(doubleValue);
                return String.valueOf(rawValue);
            }
        } catch (Exception e) {
            AppLogger.log(Log.INFO, "StringUtils", "getFormattedDoubleStringWithNoDecimalValue : could not parse : " + data + " | " + e.getMessage());
        }

        return data;
    }

    public static String formatNumberWithoutDecimals(double number) {
        String data = String.valueOf(number);
        return getFormattedDoubleStringWithNoDecimalValue(data);
    }

    /**
     * Replaces . # $ [ ] with _
     */
    public static String sanitizeKey(String key) {
        return key.replaceAll("[.#$\\[\\]]", "_");
    }

    public static boolean isAsciiLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    public static String getRequestLogPrefix(WebServiceRequest request, int requestCode) {
        String durationPrefix = "RES";
        if (request instanceof PostRequest)
            durationPrefix = durationPrefix + " POST";
        else if (request instanceof GetRequest)
            durationPrefix = durationPrefix + " GET";
        else if (request instanceof PutRequest)
            durationPrefix = durationPrefix + " PUT";
        else if (request instanceof DeleteRequest)
            durationPrefix = durationPrefix + " DELETE";

        return durationPrefix + "(" + requestCode + "): ";
    }

    public static String removeEmojis(String string) {
        if (StringUtils.isNotBlank(string)) {
            return string.replaceAll("[\\uD83C\\uDF00-\\uD83D\\uDDFF]|[\\uD83D\\uDE00-\\uD83D\\uDE4F]|[\\uD83D\\uDE80-\\uD83D\\uDEFF]|[\\u2600-\\u26FF]|[\\u2700-\\u27BF]", "");
        }
        return string;
    }

    public static String removeSpecialCharacters(String string) {
        if (StringUtils.isNotBlank(string)) {
            return string.replaceAll("[!@#$%^,.&*()_+=~`'<>/?:\\-\\[\\]{}\\\"\\\"-[\\u0008-\\u000f\\u200D\\uFE0F]]", "");
        }
        return string;
    }

    public static String substringBefore(String str, String pattern) {
        if(StringUtils.isNotBlank(str) && StringUtils.isNotBlank(pattern) && str.contains(pattern)) {
            return str.substring(0, str.indexOf(pattern));
        }

        return str;
    }

    public static String stripNumbers(String str) {
        if (StringUtils.isNotBlank(str)) {
            return str.replaceAll("[0-9]", "");
        }

        return str;
    }
}
