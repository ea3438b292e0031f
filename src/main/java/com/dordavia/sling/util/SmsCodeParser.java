package com.dordavia.sling.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the verification code out of the text of an OTP message.
 */
public class SmsCodeParser {
    private static final Pattern CODE = Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)");

    /**
     * The first group of 4 to 8 digits, or null when the text has none.
     */
    public static String extractCode(String smsBody) {
        if (smsBody == null) {
            return null;
        }
        Matcher matcher = CODE.matcher(smsBody);
        return matcher.find() ? matcher.group(1) : null;
    }
}
