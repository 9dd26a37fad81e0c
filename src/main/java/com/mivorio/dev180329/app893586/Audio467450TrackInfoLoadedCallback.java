/*
 * Turns one TrackInfo lookup result into the Audio467450 track fields, pairing it with the
 * AudioItem fixed at construction, and then shows dialog 2. A null result ends the same way as
 * Audio467450ShowTrackInfoRunnable.
 */
package com.mivorio.dev180329.app893586;

final class Audio467450TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio467450 audio;
    final AudioItem item;

    Audio467450TrackInfoLoadedCallback(Audio467450 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2 after filling the track fields. A null trackInfo blanks
     * artist, album and year rather than keeping earlier values, and trackInfoShoutcast is always
     * cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // trackInfoTask and pendingItem are cleared before any field is written.
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        // The title and description always come from item, whatever trackInfo holds.
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
