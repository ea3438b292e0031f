package com.dordavia.sling.util;

import java.util.Arrays;

/** Fits bytes to a block length: shorter input is padded with zero bytes, longer input is cut. */
public class Padding {
    public static byte[] pad(byte[] bytes, int length) {
        return Arrays.copyOf(bytes, length);
    }
}
