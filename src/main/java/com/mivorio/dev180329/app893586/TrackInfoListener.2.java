/*
 * Copies track info for one item into the Audio467026 fields and swaps dialog 3 for dialog 2;
 * title and description always come from the item.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoListener implements TrackInfoCallback {

    final AudioItem item;

    TrackInfoListener(final Audio467026 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	final Audio467026 audio;
	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio467026.resetTrackInfo(audio);

		// Set fields
		audio.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with empty artist, album and year instead of
		// failing.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;

        } else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		Audio467026.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;

		Audio467026.prepareTrackInfo(audio);

        audio.showDialog(2);
	}
}
