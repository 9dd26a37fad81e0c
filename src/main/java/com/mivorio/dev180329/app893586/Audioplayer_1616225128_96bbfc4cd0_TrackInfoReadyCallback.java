/*
 * Completes a track-info lookup for the AudioItem captured at construction. onTrackInfo closes
 * dialog 3, clears pendingTrackTask and pendingTrackItem, fills the player's trackInfo fields,
 * then sets trackInfoShowing and opens dialog 2. Every field is written before showDialog(2) is
 * called, so dialog 2 opens on the complete set of new values.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1616225128_96bbfc4cd0_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audioplayer_1616225128_96bbfc4cd0 this$0;

    final AudioItem val$item;

    Audioplayer_1616225128_96bbfc4cd0_TrackInfoReadyCallback( Audioplayer_1616225128_96bbfc4cd0 audioplayer_1616225128_96bbfc4cd0, AudioItem audioitem )
    {
        this$0 = audioplayer_1616225128_96bbfc4cd0;
        val$item = audioitem;
    }

        /**
         * Title and description always come from the item. Artist, album and year come from the
         * lookup, or are empty when it returned null.
         */
        @Override
        public final void onTrackInfo( TrackInfo trackinfo )
        {
            this$0.removeDialog( 3 );
            // Both are cleared before the dialog opens, so a finished lookup no longer shows up in
            // pendingTrackTask or pendingTrackItem.
            this$0.pendingTrackTask = null;
            this$0.pendingTrackItem = null;
            this$0.trackInfoTitle = val$item.title;
            if( trackinfo != null )
            {
                this$0.trackInfoArtist = trackinfo.artist;
                this$0.trackInfoAlbum = trackinfo.album;
                this$0.trackInfoYear = trackinfo.year;
            } else
            {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            // The shoutcast text is blanked on both branches, so nothing from an earlier display
            // carries over.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            // The dialog opens scrolled to the top with the new values.
            this$0.trackInfoScrollY = 0;
            this$0.trackInfoShowing = true;
            this$0.showDialog( 2 );
        }
}
