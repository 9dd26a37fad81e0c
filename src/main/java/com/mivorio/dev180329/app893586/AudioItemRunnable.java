/*
 * The order matters: dialog 3 is removed and the dialog timer stopped first, and the artist,
 * album, year and stream fields are cleared. useCachedTrackInfo is called after the fields are set
 * and before dialog 2 is shown.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog with only the audio item's own title and description.
 */
final class AudioItemRunnable implements Runnable {
	private final Audio467682 audio;
	private final AudioItem item;
	
	
	AudioItemRunnable(Audio467682 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopDialogTimer();
		audio.setAllowDualDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.useCachedTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	
}
