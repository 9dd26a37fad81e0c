/*
 * Fills the Audio467020 track info fields from an AudioItem alone and shows dialog 2. The result
 * is the same as Audio467020TrackInfoLoadedCallback with a null TrackInfo.
 */
package com.mivorio.dev180329.app893586;

final class Audio467020ShowTrackInfoRunnable implements Runnable {
    final Audio467020 outer;
    final AudioItem item;

    Audio467020ShowTrackInfoRunnable(Audio467020 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // Empty strings, not null, so earlier artist, album, year and shoutcast values never carry
        // over.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
