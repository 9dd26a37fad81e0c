package com.mivorio.dev180329.app893586;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audioplayer_1616225128_96bbfc4cd0 this$0;

    final AudioItem val$item;

    TrackInfoReadyCallback( Audioplayer_1616225128_96bbfc4cd0 audioplayer_1616225128_96bbfc4cd0, AudioItem audioitem )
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
            this$0.resetTrackInfo();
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
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            // All fields are set before this refresh and before the dialog is shown, so it
            // displays the new values.
            this$0.refreshTrackInfoFields();
            this$0.trackInfoShowing = true;
            this$0.prepareTrackInfoDialog();
            this$0.showDialog( 2 );
        }
}
