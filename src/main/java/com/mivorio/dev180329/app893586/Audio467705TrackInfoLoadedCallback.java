/*
 * Turns the result of a track-info lookup for one AudioItem into the state of Audio467705's track
 * info dialog. It clears the pending lookup fields, takes title and description from the item and
 * artist, album and year from the result, resets scroll and shoutcast, and then shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audio467705TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio467705 audio;
	final AudioItem item;

	Audio467705TrackInfoLoadedCallback(Audio467705 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog
		audio.removeDialog(3);

		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackTitle = item.title;
		// info may be null. Artist, album and year then become empty strings, so no values from a
		// previously shown track remain.
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = audio.trackAlbum = audio.trackYear = "";
		}
		// The fields are filled before showDialog(2) is called.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
