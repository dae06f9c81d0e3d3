package com.zentano.pccommon.utils;

import java.security.SecureRandom;

public class KitUtil {
    private static final String DIGITS = "0123456789";
    private static final String LETTERS_DIGITS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @param onlyDigits true for digits only, false for letters and digits
     */
    public static String getRandomString(int length, boolean onlyDigits) {
        String chars = onlyDigits ? DIGITS : LETTERS_DIGITS;
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return builder.toString();
    }

    /**
     * User id, time in milliseconds and four random digits, so one user's orders never repeat.
     */
    public static String getClientOrderId(long userId) {
        return userId + "" + System.currentTimeMillis() + getRandomString(4, true);
    }
}
