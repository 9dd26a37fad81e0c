package com.mivorio.dev180329.app893586;

/**
 * Fallback used when no details are available. It shows dialog 2 with only the item's title and
 * description and blanks the other fields.
 */
final class Audioplayer_1607097599_7d4fdbd6a1$18 implements Runnable {
    final Audio467697 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1607097599_7d4fdbd6a1$18(final Audio467697 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.infoTitle = this.val$audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        this.this$0.infoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
