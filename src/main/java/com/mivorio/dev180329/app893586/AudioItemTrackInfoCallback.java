/*
 * Receives the TrackInfo result for one AudioItem, ends the pending lookup on Audio467056 by
 * removing dialog 3 and clearing its task and item, and opens dialog 2 with the item's title and
 * description.
 */
package com.mivorio.dev180329.app893586;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio467056 audio;

    AudioItemTrackInfoCallback(Audio467056 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = this.item.title;
        // The artist, album and year come from the result, and a null result still opens the
        // dialog with those three fields left blank.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
