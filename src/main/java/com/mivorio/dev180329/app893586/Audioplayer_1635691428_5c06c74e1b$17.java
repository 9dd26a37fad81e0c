package com.mivorio.dev180329.app893586;

final class Audioplayer_1635691428_5c06c74e1b$17 implements TrackInfoCallback {
	
    final Audioplayer_1635691358_44c9b47cfa this$0;
    final AudioItem item;
    
    Audioplayer_1635691428_5c06c74e1b$17(
    		final Audioplayer_1635691358_44c9b47cfa activity, 
    		final AudioItem item) {
        super();
        this.this$0 = activity;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.gettingTrackItem = null;
		this.this$0.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year. Title and description always come from
		// the item, and Shoutcast is always cleared.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);		
	}
}
