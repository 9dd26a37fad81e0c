package com.mivorio.dev180329.app893586;

// onTrackInfo is called when we've got the information for a track.
 final class Audio467686$17 implements TrackInfoCallback {
	// Fields
	/* synthetic */ final Audio467686 this$0;
	final AudioItem audio;

	Audio467686$17(final Audio467686 audio467686, final AudioItem audio) {
		this$0 = audio467686;
		this.audio = audio;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The two dialogs are swapped: dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = audio.title;
		// A null result blanks artist, album and year instead of keeping values from an earlier
		// track.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		// The title and description always come from the audio item, whatever the lookup returned.
		this.this$0.trackInfoDescription = audio.description;
		this.this$0.trackInfoScrollY = 0;
		// The flag and the scroll offset are set before the dialog is shown.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
