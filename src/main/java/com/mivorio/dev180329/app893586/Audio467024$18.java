package com.mivorio.dev180329.app893586;

final class Audio467024$18 implements Runnable
{
    final AudioItem val$item;
    final Audio467024 val$this;

    Audio467024$18(Audio467024 activity, AudioItem item) {
        super();
        this.val$this = activity;
        this.val$item = item;
    }

    @Override // java.lang.Runnable
    public final void run()
    {
        // Fallback for when no track info is available: only the item's title and description are
        // shown.
        this.val$this.removeDialog(3);
        this.val$this.trackInfoTask = null;
        this.val$this.trackInfoItem = null;
        this.val$this.trackInfoTitle = this.val$item.title;
        // Every other field is blanked so that nothing from the previous track shows.
        this.val$this.trackInfoArtist = "";
        this.val$this.trackInfoAlbum = "";
        this.val$this.trackInfoYear = "";
        this.val$this.trackInfoShoutcast = "";
        this.val$this.trackInfoDescription = this.val$item.description;
        this.val$this.trackInfoScrollY = 0;
        this.val$this.showingTrackInfo = true;
        this.val$this.showDialog(2);
    }
}
