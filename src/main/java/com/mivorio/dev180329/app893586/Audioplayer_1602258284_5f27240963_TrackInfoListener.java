/*
 * Completes a track info lookup for the item captured at construction. onTrackInfo closes dialog
 * 3, clears the owner's trackInfoTask and gettingTrackInfo, fills the trackInfo fields from the
 * item and the fetched info, then shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1602258284_5f27240963_TrackInfoListener
        implements TrackInfoCallback {
    final Audioplayer_1602258284_5f27240963 owner;
    final AudioItem item;

    Audioplayer_1602258284_5f27240963_TrackInfoListener(Audioplayer_1602258284_5f27240963 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        // A null result still completes the flow, with empty info fields instead of missing
        // values.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked and the description is taken from the item, not the TrackInfo, so
        // both values are the same whether or not info was null.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // showingTrackInfo is set after the scroll position is reset.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
