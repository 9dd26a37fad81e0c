/*
 * Reads values for the app's views from the context's resources and theme. Booleans and dimensions
 * come straight from resources. Theme attributes resolve either to a resource id, which
 * getThemedContext can lay over a context, or to a colour read through a one-entry TypedArray that
 * is always recycled. Nothing is cached, so every call reflects the context passed in.
 */
package com.mivorio.dev180329.app893586;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Values the app's theme and resources give to its views.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static boolean useAdaptiveColumns(Context context) {
        // A resource boolean, so its value follows whatever configuration the context's resources
        // were built for.
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** @return width in pixels that the base span count of a grid divides into columns */
    public static int getBaseGridWidth(Context context) {
        // getDimensionPixelSize rounds the dimension to whole pixels.
        return context.getResources().getDimensionPixelSize(R.dimen.base_grid_width);
    }

    /**
     * @return the resource id the theme gives to a reference attribute, e.g. the style that
     *         R.attr.toolbar_theme names; 0 when the theme does not set it
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so a chain of attributes yields the id
        // at its end.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** @return the context with the theme overlay themeRes (e.g. from resolveResourceId) on top */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** @return the colour the context's theme gives to a colour attribute, e.g. R.attr.colorPrimary */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // 0 is the value when the theme lacks the attribute, and it is a fully transparent
            // colour.
            return a.getColor(0, 0);
        } finally {
            // Recycled in finally, so the array is released even if getColor throws.
            a.recycle();
        }
    }

    /** @return the primary text colour (android:textColorPrimary) of the context's theme */
    public static int getPrimaryColor(Context context) {
        return textColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * @return the secondary text colour (android:textColorSecondary) of the context's theme, or
     *         fallback when the theme has none
     */
    public static int getSecondaryColor(Context context, int fallback) {
        return textColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Both text colours go through this method; a colour state list in the theme gives its default
     * colour.
     */
    private static int textColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
