/*
 * Runs on an Audioplayer_1616225128_96bbfc4cd0 activity. It removes dialog 3, clears
 * pendingTrackTask and pendingTrackItem, writes the item's title and description into the
 * trackInfo fields with the rest blank, and opens dialog 2 with trackInfoShowing raised.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoDefaultRunnable implements Runnable {
    final Audioplayer_1616225128_96bbfc4cd0 activity;

    final AudioItem item;

    TrackInfoDefaultRunnable( Audioplayer_1616225128_96bbfc4cd0 activity, AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }

        /**
         * Fills the track info with only the item's title and description, leaving the looked-up
         * fields empty.
         */
        @Override
        public final void run()
        {
            activity.removeDialog( 3 );
            // Cleared so that no lookup remains pending once the dialog is shown.
            activity.pendingTrackTask = null;
            activity.pendingTrackItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // The dialog opens scrolled to the top with the new values.
            activity.trackInfoScrollY = 0;
            activity.trackInfoShowing = true;
            activity.showDialog( 2 );
        }
}
