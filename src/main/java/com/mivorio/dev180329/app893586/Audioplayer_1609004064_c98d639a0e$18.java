package com.mivorio.dev180329.app893586;

final class Audioplayer_1609004064_c98d639a0e$18 implements Runnable {
    final com.mivorio.dev180329.app893586.Audioplayer_1609004064_c98d639a0e outer;
    final com.mivorio.dev180329.app893586.AudioItem item;

    Audioplayer_1609004064_c98d639a0e$18(final Audioplayer_1609004064_c98d639a0e audioplayer_1609004064_c98d639a0e, final AudioItem val$item) {
        outer = audioplayer_1609004064_c98d639a0e;
        item = val$item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
