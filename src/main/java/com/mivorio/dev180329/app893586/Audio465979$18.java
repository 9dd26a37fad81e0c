package com.mivorio.dev180329.app893586;

final class Audio465979$18 implements Runnable
{
    final Audio465979 audio;
    final AudioItem item;

    Audio465979$18(final Audio465979 audio_arg, final AudioItem item)
    {
      this.audio = audio_arg;
      this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Audio465979.clearTrackInfo(this.audio);
        // Here the dialog is prepared before the fields are set. In the callback it is prepared
        // after.
        Audio465979.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio465979.refreshTrackInfoFields(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
      }
}
