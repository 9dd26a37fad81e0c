package com.mivorio.dev180329.app893586;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio467684ResetTrackInfoTask implements Runnable {
    Audio467684ResetTrackInfoTask(Audio467684 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    final Audio467684 owner;
    final AudioItem item;
    @Override
    public final void run() {
        // Same result as the listener with null track info.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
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
