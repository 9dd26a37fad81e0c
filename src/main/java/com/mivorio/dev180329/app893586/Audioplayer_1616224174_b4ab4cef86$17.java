package com.mivorio.dev180329.app893586;

final class Audioplayer_1616224174_b4ab4cef86$17 implements TrackInfoCallback {

	final Audioplayer_1635691395_c596a3664b this$0;
	final AudioItem val$item;

	Audioplayer_1616224174_b4ab4cef86$17(Audioplayer_1635691395_c596a3664b this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	/**
	 * Fills the track-info fields from the lookup. Title and description always come from the
	 * item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		// A null trackInfo leaves artist, album and year blank instead of keeping earlier values.
		if (null != trackInfo) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		// Set before the dialog is shown.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
