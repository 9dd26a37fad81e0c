package com.mivorio.dev180329.app893586;

final class AudioItemRefreshTask implements Runnable {
    final Audio467056 audio;
    final AudioItem item;

    AudioItemRefreshTask(Audio467056 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        Audio467056.access$5300(this.audio);
        Audio467056.access$5500(this.audio);
        // Only the title and description come from the item, and the other fields are cleared.
        // showDialog(2) must stay last so it reads these values.
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio467056.access$5100(this.audio);
        this.audio.infoUpdated = true;
        this.audio.showDialog(2);
    }
}
