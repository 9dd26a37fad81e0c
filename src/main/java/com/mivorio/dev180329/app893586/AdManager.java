/*
 * Entry points that pages call to fill an ad container. loadContentAd forwards to loadAd with the
 * CONTENT placement, and loadAd and refresh both have empty bodies, so the container passed in is
 * left unchanged.
 */
package com.mivorio.dev180329.app893586;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad, so the pages' ad
 * containers stay empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdConfig.AdPlacement.CONTENT);
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
    }

    /** Called when a page comes back; there is no ad session to renew. */
    public static void refresh() {
    }
}
