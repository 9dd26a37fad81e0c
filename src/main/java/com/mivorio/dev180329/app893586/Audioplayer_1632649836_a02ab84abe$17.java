package com.mivorio.dev180329.app893586;

final class Audioplayer_1632649836_a02ab84abe$17 implements TrackInfoCallback {
final Audioplayer_1632649836_a02ab84abe activity;
final AudioItem item;

   Audioplayer_1632649836_a02ab84abe$17(final Audioplayer_1632649836_a02ab84abe Audioplayer_this, final AudioItem audioItem)
   {
      activity = Audioplayer_this;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      // The previous track's album, artist and genre are always overwritten, with empty strings
      // when trackInfo is null. The comment is always cleared, and the title and url come from the
      // item.
      activity.removeDialog(3);
      Audioplayer_1632649836_a02ab84abe.access$5300(activity);
      activity.trackTitle = item.title;
      if (trackInfo != null)
      {
         activity.trackAlbum = trackInfo.album;
         activity.trackArtist = trackInfo.artist;
         activity.trackGenre = trackInfo.genre;
      }
      else
      {
         activity.trackAlbum = "";
         activity.trackArtist = "";
         activity.trackGenre = "";
      }
      activity.trackComment = "";
      activity.trackUrl = item.url;
      Audioplayer_1632649836_a02ab84abe.access$5100(activity);
      activity.trackInfoShown = true;
      Audioplayer_1632649836_a02ab84abe.access$5500(activity);
      activity.showDialog(2);
   }
}
