/*
 * Runnable that drops any pending track-info lookup on Audio467056 by removing dialog 3 and
 * clearing its task and item. It then opens dialog 2 with only the item's title and description,
 * blanking artist, album, year and the shoutcast field and scrolling to the top.
 */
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
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
