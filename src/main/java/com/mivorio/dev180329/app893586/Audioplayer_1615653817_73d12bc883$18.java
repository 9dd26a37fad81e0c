package com.mivorio.dev180329.app893586;

final class Audioplayer_1615653817_73d12bc883$18 implements Runnable
{
    final /* synthetic */ Audioplayer_1615653817_73d12bc883 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1615653817_73d12bc883$18(final Audioplayer_1615653817_73d12bc883 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Used when no lookup result is available. Only the item's own title and description fill
        // the fields.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Empty strings rather than null, the same as the no-info case of the track info callback.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
