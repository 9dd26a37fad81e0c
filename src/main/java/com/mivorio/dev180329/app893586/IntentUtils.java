/*
 * Turns a URI or URL coming from a web page into an Android intent and starts it. App links
 * resolve to an activity of this package by class name, with the URI path passed as an extra;
 * other URLs go to whichever app handles a view intent.
 */
package com.mivorio.dev180329.app893586;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents with which a web page leaves the WebView.
 */
public final class IntentUtils {

    /** The extra with which a web page is told which of its asset pages to show. */
    static final String NAVIGATION_PAGE = "com.mivorio.dev180329.app893586.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /**
     * Opens an app link, mivorio://&lt;Page&gt;/&lt;path&gt;: the page of this app named by the
     * host, showing the path.
     *
     * @return false when no such page exists
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        try {
            // The link's host is taken as a simple class name in the app's package: a host of
            // Audio1 loads the class <package>.Audio1, and a host naming no class gives false.
            Class<?> page = Class.forName(activity.getPackageName() + "." + uri.getHost());
            Intent intent = new Intent(activity, page);
            String path = uri.getPath();
            // A link with only a host has an empty path, so the page is started with no
            // NAVIGATION_PAGE extra.
            if (path != null && !path.isEmpty()) {
                intent.putExtra(NAVIGATION_PAGE, path);
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    public static Intent createSmsIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /** @throws ActivityNotFoundException when no app opens the URL */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity start the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
