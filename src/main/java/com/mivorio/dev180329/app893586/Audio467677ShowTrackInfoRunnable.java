/*
 * Shows dialog 2 for an AudioItem when no track info is at hand. It follows the same field
 * sequence as the loaded callback given a null result. The owner and item are captured at
 * construction, and run clears trackInfoTask and gettingTrackItem before filling the fields.
 */
package com.mivorio.dev180329.app893586;

final class Audio467677ShowTrackInfoRunnable
        implements Runnable {

    final Audioplayer_1635691358_44c9b47cfa outer;

    final AudioItem item;

    Audio467677ShowTrackInfoRunnable(
            Audioplayer_1635691358_44c9b47cfa audio,
            AudioItem item) {
        outer = audio;
        this.item = item;
    }


    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.gettingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // With no track info, only the item's title and description are shown.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset to 0 on every show, so an earlier offset is not carried over.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
