/*
 * Turns a string into a printable form for storage by XOR-masking its UTF-8 bytes and
 * Base64-encoding the result; only the encoding direction is here.
 */
package com.jalvono.anchoralarm.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Light obfuscation of short strings before they are stored.
 */
public class TextUtil {
    private static final int XOR_KEY = 0x5A;

    /**
     * XORs every UTF-8 byte of text with 0x5A and returns the result as Base64 without line
     * breaks. Null gives null.
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // XOR with the same key is its own inverse, so running this loop again over the
            // Base64-decoded bytes gives back the UTF-8. Bytes change one by one and the length
            // stays the same, so 3 bytes become 4 Base64 characters.
            bytes[i] = (byte) (bytes[i] ^ XOR_KEY);
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
