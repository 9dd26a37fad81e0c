/*
 * Success callback of a track info lookup for one item. It closes dialog 3, clears
 * pendingTrackTask and pendingTrackItem, fills the track info fields, sets trackInfoShowing and
 * opens dialog 2. Every field is written before the dialog is requested.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1616225128_96bbfc4cd0_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audioplayer_1616225128_96bbfc4cd0 activity;

    final AudioItem item;

    Audioplayer_1616225128_96bbfc4cd0_TrackInfoReadyCallback( Audioplayer_1616225128_96bbfc4cd0 activity, AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }

        /**
         * Title and description always come from the item. Artist, album and year come from the
         * lookup, or are empty when it returned null.
         */
        @Override
        public final void onTrackInfo( TrackInfo info )
        {
            activity.removeDialog( 3 );
            // Both pending references are cleared together, before any field is written.
            activity.pendingTrackTask = null;
            activity.pendingTrackItem = null;
            activity.trackInfoTitle = item.title;
            if( info != null )
            {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Cleared on both branches; nothing from info is copied into this field, so an earlier
            // value never shows.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // The dialog opens scrolled to the top with the new values.
            activity.trackInfoScrollY = 0;
            activity.trackInfoShowing = true;
            activity.showDialog( 2 );
        }
}
