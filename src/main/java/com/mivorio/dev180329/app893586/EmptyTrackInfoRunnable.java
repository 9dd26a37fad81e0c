package com.mivorio.dev180329.app893586;

final class EmptyTrackInfoRunnable
        implements Runnable {
    final Audioplayer_1602258284_5f27240963 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audioplayer_1602258284_5f27240963 act, AudioItem ai) {
        owner = act;
        item = ai;
    }

    /**
     * Same result as a null TrackInfo, except notifyTrackChanged runs before the fields are set
     * and before trackReady is true.
     */
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1602258284_5f27240963.clearTrackState(owner);
        Audioplayer_1602258284_5f27240963.notifyTrackChanged(owner);
        owner.itemTitle = item.title;
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoExtra = "";
        owner.itemArtist = item.artist;
        Audioplayer_1602258284_5f27240963.refreshTrackDisplay(owner);
        owner.trackReady = true;
        owner.showDialog(2);
    }
}
