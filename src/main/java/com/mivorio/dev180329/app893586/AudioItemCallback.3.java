package com.mivorio.dev180329.app893586;

final class AudioItemCallback implements TrackInfoCallback {
	
	final Audio467702 owner;
	final AudioItem item;
	
	AudioItemCallback(Audio467702 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}	// AudioItemCallback.<init>
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first. When trackInfo is null, artist, album and year are set to
		// empty so values from an earlier track are not shown.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		// The flag is set before refreshing so the refresh sees the dialog as showing.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}	// AudioItemCallback.onTrackInfo
	
}	// AudioItemCallback
