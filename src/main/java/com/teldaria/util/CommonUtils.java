/*
 * Small text and locale helpers. getLanguage gives the device language code ("zh", "en", ...)
 * that requests send under "Lan". isValidUrl accepts an http or https address ending in "/",
 * because the app appends its paths directly to the server address. isValidPassword accepts 6 to
 * 16 letters or digits.
 */
package com.teldaria.util;

import android.content.Context;

import java.util.regex.Pattern;

public class CommonUtils {

    private static final Pattern URL = Pattern.compile("^https?://[A-Za-z0-9.\\-]+(:\\d{1,5})?(/[^\\s]*)?/$");

    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,16}$");

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isValidUrl(String url) {
        return url != null && URL.matcher(url).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }
}
