package com.mivorio.dev180329.app893586;

final class TrackInfoDefaultRunnable implements Runnable {
    final Audioplayer_1616225128_96bbfc4cd0 this$0;

    final AudioItem val$item;

    TrackInfoDefaultRunnable( Audioplayer_1616225128_96bbfc4cd0 audioplayer_1616225128_96bbfc4cd0, AudioItem audioitem )
    {
        this$0 = audioplayer_1616225128_96bbfc4cd0;
        val$item = audioitem;
    }

        /**
         * Fills the track info with only the item's title and description, leaving the looked-up
         * fields empty.
         */
        @Override
        public final void run()
        {
            this$0.removeDialog( 3 );
            this$0.pendingTrackTask = null;
            this$0.pendingTrackItem = null;
            this$0.trackInfoTitle = val$item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            // The dialog opens scrolled to the top with the new values.
            this$0.trackInfoScrollY = 0;
            this$0.trackInfoShowing = true;
            this$0.showDialog( 2 );
        }
}
