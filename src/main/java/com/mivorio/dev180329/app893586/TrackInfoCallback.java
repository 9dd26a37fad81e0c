package com.mivorio.dev180329.app893586;

/**
 * Receives the tags read by an {@link AssetInfoTask} or {@link FileInfoTask} on the UI thread;
 * null means the sound has no readable tags.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
