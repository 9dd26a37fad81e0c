package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog once the track info for an audio item has been retrieved.
 */
final class AudioInfoCallback implements TrackInfoCallback {
	private final Audio467689 audio;
	private final AudioItem item;
	
	
	AudioInfoCallback(Audio467689 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The pending dialog and its lookup are cleared before the info dialog is shown.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = 	item.title;
		
		// A null track info still shows the dialog, with blank artist, album and year and the
		// item's own title and description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	
}
