/*
 * Success handler for a track info lookup on one item. onTrackInfo closes dialog 3, clears
 * infoTask and pendingTrackItem, and fills the owner's trackInfo fields from the item and the
 * fetched TrackInfo. It then resets the scroll and shows dialog 2, so the dialog is created with
 * the new values.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog once the track info has been retrieved.
 */
final class Audioplayer_1607079682_88f66116e7_TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audioplayer_1607079682_88f66116e7 owner;
    final AudioItem item;

    /**
     * Constructor.
     * @param owner The GUI instance.
     */
    Audioplayer_1607079682_88f66116e7_TrackInfoLoadedCallback(Audioplayer_1607079682_88f66116e7 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);

        // Both are cleared before showDialog, so the owner no longer records a lookup in progress
        // when dialog 2 opens.
        owner.infoTask = null;
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year as empty strings
        // rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The shoutcast field is always empty here, and the description comes from the item, not
        // the TrackInfo.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Reset so the details open at the top instead of at an earlier track's offset.
        owner.trackInfoScrollY = 0;

        // Set before showDialog(2), so the flag is already true when the dialog is created.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
