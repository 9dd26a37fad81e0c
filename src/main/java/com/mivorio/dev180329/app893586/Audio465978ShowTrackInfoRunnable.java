/*
 * Fallback that builds dialog 2 from the item alone. Dialog 3 is removed, metadataTask and
 * pendingItem are cleared, title and description come from the item, and the other fields are
 * blanked.
 */
package com.mivorio.dev180329.app893586;

final class Audio465978ShowTrackInfoRunnable implements Runnable
{
    final Audio465978 audio;
    final AudioItem item;

    Audio465978ShowTrackInfoRunnable(final Audio465978 activity, final AudioItem item)
    {
      this.audio = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // Called after every field is set, since showDialog runs the activity's dialog creation
        // and preparation callbacks before it returns.
        this.audio.showDialog(2);
      }
}
