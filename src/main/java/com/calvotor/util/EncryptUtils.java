package com.calvotor.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reversible encoding of the keys and values SPUtil stores: Base64 of the UTF-8 bytes, no line
 * breaks. The same text always gives the same output, so encoded keys can be looked up.
 */
public class EncryptUtils {

    public static String encrypt(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException when text is not Base64.
     */
    public static String decrypt(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
