package com.mivorio.dev180329.app893586;

import android.content.Context;

/**
 * Values the app's theme and resources give to its views.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** @return width in pixels that the base span count of a grid divides into columns */
    public static int getBaseGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.base_grid_width);
    }
}
