/*
 * Swaps dialog 3 for dialog 2 using the item alone, clearing metadataTask and pendingItem. The
 * result equals what Audio467014TrackInfoLoadedCallback sets when given a null TrackInfo.
 */
package com.mivorio.dev180329.app893586;

/**
 * Fallback that shows dialog 2 with only the title and description filled in.
 */
final class Audio467014ShowTrackInfoRunnable implements Runnable {
    final Audio467014 activity;
    final AudioItem item;

    Audio467014ShowTrackInfoRunnable(Audio467014 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset so a scroll offset left from an earlier item is not reused.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Called last, since showDialog runs the activity's dialog callbacks before returning.
        activity.showDialog(2);
    }
}
