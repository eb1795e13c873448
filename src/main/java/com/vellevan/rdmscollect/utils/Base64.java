package com.vellevan.rdmscollect.utils;

import java.io.IOException;

/**
 * Base64 (RFC 4648 alphabet, '=' padding, no line breaks) for the values the web service exchanges
 * as text: report status bytes, report documents and templates.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Encodes the bytes as one line of Base64 text.
     */
    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 text; line breaks, white space and other characters outside the alphabet are
     * skipped.
     *
     * @throws IOException when the text cannot be decoded (a truncated group, misplaced padding)
     */
    public static byte[] decode(String s) throws IOException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid Base64 text", ex);
        }
    }
}
