package com.mivorio.dev180329.app893586;

final class Audio514026$17  implements TrackInfoCallback {
    final Audio514026 this$0;
    final AudioItem val$item;
    
    Audio514026$17(Audio514026 audio514026, AudioItem audioitem) {
        super();
        this.this$0= audio514026;
        this.val$item= audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        this.this$0.taskGetTrackInfo = null;
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if(trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // This is set before showDialog so the dialog sees the new state when it is built.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
