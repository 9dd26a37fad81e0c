package com.mivorio.dev180329.app893586;

final class Audioplayer_1603899384_d99a2f4435$17 implements TrackInfoCallback
{
	final Audioplayer_1603899384_d99a2f4435 this$0;
	final AudioItem audioItem;

	Audioplayer_1603899384_d99a2f4435$17(
			Audioplayer_1603899384_d99a2f4435 activity,
			AudioItem audioItem)
	{
		this$0 = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;

		this$0.trackInfoTitle = audioItem.title;
		if(trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum  = trackInfo.album;
			this$0.trackInfoYear   = trackInfo.year;

		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum  = "";
			this$0.trackInfoYear   = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		this$0.trackInfoScrollY = 0;
		// Set before showDialog(2), which runs next; dialog 3 was already removed above.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
