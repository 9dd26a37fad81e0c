/*
 * Shows track info for one item using only its title and description, clearing the other fields,
 * then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoDialogRunnable implements Runnable{

	final AudioItem item;

	TrackInfoDialogRunnable(final Audio467026 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio467026 audio;
	@Override
    public final void run() {
		audio.removeDialog(3);
		Audio467026.resetTrackInfo(audio);

		// Runs before the fields are set, whereas TrackInfoListener calls it after refreshing the
		// views.
		Audio467026.prepareTrackInfo(audio);

		// Set fields
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		Audio467026.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;

        audio.showDialog(2);
	}
}
