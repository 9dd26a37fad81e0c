/*
 * Receives the TrackInfo lookup result for one AudioItem, writes it into the track info fields of
 * Audioplayer_1635691358_44c9b47cfa and shows dialog 2. Every call resets all the fields, so
 * nothing from a previous item remains.
 */
package com.mivorio.dev180329.app893586;

final class Audio467021TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1635691358_44c9b47cfa owner;
    final AudioItem item;

    Audio467021TrackInfoLoadedCallback(Audioplayer_1635691358_44c9b47cfa owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 shows the new fields.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // The owner's task and item references are cleared before any field is written.
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo gives empty strings, not nulls; title and description always come
        // from the item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked on this path even when info is present.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog sees the filled fields.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
