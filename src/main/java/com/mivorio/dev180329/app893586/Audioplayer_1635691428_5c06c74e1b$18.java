package com.mivorio.dev180329.app893586;

/**
 * Shows track details from the item alone, with artist, album, year and Shoutcast left blank.
 */
final class Audioplayer_1635691428_5c06c74e1b$18 implements Runnable {
    
    final Audioplayer_1635691428_5c06c74e1b this$0;
    final AudioItem item;

    Audioplayer_1635691428_5c06c74e1b$18(final Audioplayer_1635691428_5c06c74e1b activity, final AudioItem audioItem) {
        super();
        this.this$0 = activity;
        this.item = audioItem;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1635691428_5c06c74e1b.access$5300(this.this$0);
        // Unlike the TrackInfoCallback path, access$5500 runs here before the fields are filled.
        Audioplayer_1635691428_5c06c74e1b.access$5500(this.this$0);
        this.this$0.trackInfoTitle = item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audioplayer_1635691428_5c06c74e1b.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
