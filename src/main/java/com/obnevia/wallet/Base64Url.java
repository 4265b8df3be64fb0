/*
 * Converts bytes to and from URL-safe Base64 text, encoding without '=' padding and decoding with
 * the JDK URL decoder.
 */
package com.obnevia.wallet;

import java.util.Base64;

public final class Base64Url {

    private Base64Url() {}

    public static String encode(byte[] binValue) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(binValue);
    }

    public static byte[] decode(String strValue) {
        return Base64.getUrlDecoder().decode(strValue);
    }
}
