/*
 * Sorts Uris by scheme and prepares link text for display; everything is static, and the app
 * scheme and the display limit are constants.
 */
package com.mivorio.dev180329.app893586;

import android.net.Uri;

/**
 * Tells the kinds of link that a web page meets apart, and shows them.
 */
public final class UrlUtils {

    /** The scheme of links that open a page of this app. */
    static final String APP_SCHEME = "mivorio";
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UrlUtils() {
    }

    public static boolean isAppLink(Uri uri) {
        // Compared case-sensitively; a null scheme, as in a relative Uri, gives false.
        return APP_SCHEME.equals(uri.getScheme());
    }

    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        // equalsIgnoreCase returns false for null, so a Uri without a scheme is not a web URL.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static String getDisplayString(Uri uri) {
        return uri.toString();
    }

    public static String shorten(String text) {
        // Cuts the text to 39 chars plus an ellipsis, which keeps the total at 40: a 50-char text
        // becomes 39 chars + 1.
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** @return the Uri with its scheme lower-cased, as the dialer expects it */
    public static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }
}
