package com.mivorio.dev180329.app893586;

final class Audio467450$18 implements Runnable {
    final Audio467450 audio;
    final AudioItem item;

    Audio467450$18(Audio467450 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Has the same outcome as receiving no track info. Track fields are blanked, item id and type
     * are recorded, and dialog 2 replaces dialog 3.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio467450.access$5300(audio);
        Audio467450.access$5500(audio);
        audio.itemId = item.id;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackTitle = "";
        audio.trackExtra = "";
        audio.itemType = item.type;
        Audio467450.access$5100(audio);
        audio.loaded = true;
        audio.showDialog(2);
    }
}
