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
        // Dialog 3 is removed first. All info fields are filled before showDialog(2), so that
        // dialog shows current values.
        audio.removeDialog(3);
        Audio467056.access$5300(audio);
        audio.infoTitle = this.item.title;
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = this.item.description;
        Audio467056.access$5100(audio);
        audio.infoUpdated = true;
        Audio467056.access$5500(audio);
        audio.showDialog(2);
    }
}
