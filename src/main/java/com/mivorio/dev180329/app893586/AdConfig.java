/*
 * Names the ad placements AdManager accepts; CONTENT is the only one.
 */
package com.mivorio.dev180329.app893586;

/**
 * Where a page places an ad.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
