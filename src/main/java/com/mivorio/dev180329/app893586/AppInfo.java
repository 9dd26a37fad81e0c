/*
 * Resolves the app's display name in two steps: getAppNameId reads the label resource id from the
 * application's manifest info, and getAppName turns that id into text with Context.getString.
 */
package com.mivorio.dev180329.app893586;

import android.content.Context;

/**
 * The app's name, which pages share when they have no text of their own.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** @return the string resource id of the app's name */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** @return the app's name, from the id that getAppNameId gave */
    public static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
