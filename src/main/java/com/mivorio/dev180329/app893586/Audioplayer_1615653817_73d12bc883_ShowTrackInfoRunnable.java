/*
 * Shows the track info dialog for an item when no lookup result is used. Dialog 3 goes, the
 * pending task and item are cleared, and the fields take the item's title and description with
 * every other field blank. It then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1615653817_73d12bc883_ShowTrackInfoRunnable implements Runnable
{
    final /* synthetic */ Audioplayer_1615653817_73d12bc883 activity;
    final /* synthetic */ AudioItem item;

    Audioplayer_1615653817_73d12bc883_ShowTrackInfoRunnable(final Audioplayer_1615653817_73d12bc883 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no lookup result is available. Only the item's own title and description fill
        // the fields.
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Empty strings rather than null, the same as the no-info case of the track info callback.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Reset to 0 so the dialog starts at its top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
