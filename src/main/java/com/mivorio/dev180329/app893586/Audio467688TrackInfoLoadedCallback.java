/*
 * Merges a TrackInfo result with the AudioItem captured at construction into the Audio467709
 * owner's track fields, then opens dialog 2. infoTask and pendingItem are always nulled after
 * dialog 3 is removed.
 */
package com.mivorio.dev180329.app893586;

final
class Audio467688TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio467709 outer;

    final AudioItem item;

    Audio467688TrackInfoLoadedCallback(final Audio467709 audio, AudioItem item) {
        super();

        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);

        outer.infoTask = null;
        outer.pendingItem = null;

        outer.trackTitle = item.title;
        // With a null info, artist, album and year become empty strings; shoutcast is empty either
        // way.
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
