package com.mivorio.dev180329.app893586;

final class Audio467450$17 implements TrackInfoCallback {
    final Audio467450 audio;
    final AudioItem item;

    Audio467450$17(Audio467450 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2 after filling the track fields. A null trackInfo blanks
     * artist, album and title rather than keeping earlier values, and trackExtra is always
     * cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio467450.access$5300(audio);
        audio.itemId = item.id;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackTitle = trackInfo.title;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackTitle = "";
        }
        audio.trackExtra = "";
        audio.itemType = item.type;
        Audio467450.access$5100(audio);
        audio.loaded = true;
        Audio467450.access$5500(audio);
        audio.showDialog(2);
    }
}
