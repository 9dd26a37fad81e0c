/*
 * Fallback that shows dialog 2 from the item alone on an Audioplayer_1635691395_c596a3664b
 * activity. Dialog 3 is removed, trackInfoTask and pendingItem are cleared, and every field but
 * title and description is blanked.
 */
package com.mivorio.dev180329.app893586;

final class Audio465979ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1635691395_c596a3664b audio;
    final AudioItem item;

    Audio465979ShowTrackInfoRunnable(final Audioplayer_1635691395_c596a3664b activity, final AudioItem item)
    {
      this.audio = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // Called only after all fields are set, because showDialog runs the activity's dialog
        // callbacks before returning.
        this.audio.showDialog(2);
      }
}
