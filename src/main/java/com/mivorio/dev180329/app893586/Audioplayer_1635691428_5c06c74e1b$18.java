package com.mivorio.dev180329.app893586;

/**
 * Shows track details from the item alone, with artist, album, year and Shoutcast left blank.
 */
final class Audioplayer_1635691428_5c06c74e1b$18 implements Runnable {
    
    final Audioplayer_1635691358_44c9b47cfa this$0;
    final AudioItem item;

    Audioplayer_1635691428_5c06c74e1b$18(final Audioplayer_1635691358_44c9b47cfa activity, final AudioItem audioItem) {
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
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackItem = null;
        this.this$0.trackInfoTitle = item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
