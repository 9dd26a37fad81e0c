/*
 * Two pass-through Uri helpers: format returns its argument as it is, and fix lower-cases only the
 * scheme.
 */
package com.mivorio.dev180329.app893586;

import android.net.Uri;

/**
 * Prepares the Uri that a web page hands to another app.
 */
public final class UriFormatter {

    private UriFormatter() {
    }

    /** @return the Uri for the intent; the flags that the pages pass change nothing */
    public static Uri format(Uri uri, int flags) {
        return uri;
    }

    /** @return the Uri with its scheme in the form that intent filters match */
    public static Uri fix(Uri uri) {
        return uri.normalizeScheme();
    }
}
