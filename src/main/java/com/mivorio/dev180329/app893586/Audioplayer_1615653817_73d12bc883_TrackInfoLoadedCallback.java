/*
 * Completes a track info lookup for one captured item. It drops dialog 3, clears the activity's
 * pending task and item, and takes the title and description from the item and artist, album and
 * year from the result. It then blanks the shoutcast field, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1615653817_73d12bc883_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final /* synthetic */ Audioplayer_1615653817_73d12bc883 activity;
    final /* synthetic */ AudioItem item;

    Audioplayer_1615653817_73d12bc883_TrackInfoLoadedCallback(final Audioplayer_1615653817_73d12bc883 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // The finished lookup is cleared first.
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        // The title comes from the item even when the lookup returned a TrackInfo.
        this.activity.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Cleared on both branches, so a shoutcast value from an earlier dialog never shows here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Reset so the dialog opens at its top rather than at a scroll position kept for an
        // earlier item.
        this.activity.trackInfoScrollY = 0;
        // The flag is set before the dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
