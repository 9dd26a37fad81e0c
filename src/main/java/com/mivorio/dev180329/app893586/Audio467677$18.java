package com.mivorio.dev180329.app893586;

final class Audio467677$18
        implements Runnable {

    final Audio467677 outer;

    final AudioItem item;

    Audio467677$18(
            Audio467677 audio,
            AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }


    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideProgressDialog();
        // The state is reset before the fields are filled, unlike the callback that has track
        // info.
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        // With no track info, only the item's title and description are shown.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoLabels();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
