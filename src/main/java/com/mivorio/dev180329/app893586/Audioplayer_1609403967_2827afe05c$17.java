package com.mivorio.dev180329.app893586;

/**
 * Fills the track info fields for the captured item from fetched metadata, then shows dialog 2.
 */
final class Audioplayer_1609403967_2827afe05c$17 implements TrackInfoCallback {
	final Audioplayer_1609403967_2827afe05c this$0;
	final AudioItem val$item;

	Audioplayer_1609403967_2827afe05c$17(Audioplayer_1609403967_2827afe05c paramAudioplayer_1609403967_2827afe05c, AudioItem paramAudioItem) {
		super();
		this$0 = paramAudioplayer_1609403967_2827afe05c;
		val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackMetadata) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		// Null metadata blanks artist, album and year, but title and description always come from
		// the item.
		if (paramTrackMetadata != null) {
			this$0.trackInfoArtist = paramTrackMetadata.artist;
			this$0.trackInfoAlbum = paramTrackMetadata.album;
			this$0.trackInfoYear = paramTrackMetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// The dialog opens scrolled to the top with the new values.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
