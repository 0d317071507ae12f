/*
 * Encodes on a single line with NO_WRAP, and decodes with DEFAULT, which accepts line breaks. A
 * decode failure is turned into the checked Base64DecoderException.
 */
package com.taltabex.common.utils;

/**
 * Standard Base64, without line breaks.
 */
public class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
