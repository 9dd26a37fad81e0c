/*
 * Shows the Audioplayer_1635691358_44c9b47cfa track info dialog for an AudioItem without a lookup
 * result. It does the same as Audio467021TrackInfoLoadedCallback with a null TrackInfo.
 */
package com.mivorio.dev180329.app893586;

final class Audio467021ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1635691358_44c9b47cfa owner;
    final AudioItem item;

    Audio467021ShowTrackInfoRunnable(Audioplayer_1635691358_44c9b47cfa owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; artist, album, year and
        // shoutcast are empty.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // gettingTrackItem and trackInfoTask are cleared here too, so the owner holds neither
        // reference once the dialog is shown.
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
