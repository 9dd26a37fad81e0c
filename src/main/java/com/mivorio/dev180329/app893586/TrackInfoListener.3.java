package com.mivorio.dev180329.app893586;

final class TrackInfoListener
        implements TrackInfoCallback {
    final Audioplayer_1602258284_5f27240963 owner;
    final AudioItem item;

    TrackInfoListener(Audioplayer_1602258284_5f27240963 act, AudioItem ai) {
        owner = act;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        Audioplayer_1602258284_5f27240963.clearTrackState(owner);
        owner.itemTitle = item.title;
        // A null result still completes the flow, with empty info fields instead of missing
        // values.
        if (ti != null) {
            owner.infoTitle = ti.title;
            owner.infoArtist = ti.artist;
            owner.infoAlbum = ti.album;
        } else {
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }
        owner.infoExtra = "";
        owner.itemArtist = item.artist;
        Audioplayer_1602258284_5f27240963.refreshTrackDisplay(owner);
        // trackReady is set after the display refresh and before notifyTrackChanged.
        owner.trackReady = true;
        Audioplayer_1602258284_5f27240963.notifyTrackChanged(owner);
        owner.showDialog(2);
    }
}
