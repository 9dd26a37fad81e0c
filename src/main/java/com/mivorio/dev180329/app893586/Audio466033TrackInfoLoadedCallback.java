/*
 * Success path of a track-info lookup for one item. trackInfoTask and gettingTrackInfoItem are
 * cleared, the fields are rebuilt from the item and the optional TrackInfo, and dialog 2 is shown.
 * With a null TrackInfo it matches Audio466033ShowTrackInfoRunnable exactly.
 */
package com.mivorio.dev180329.app893586;

final class Audio466033TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio466033 audio;
	final AudioItem item;

	Audio466033TrackInfoLoadedCallback( final Audio466033 audio, final AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

    //--------------------------------------------------------------------------
    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Close the status dialog
		audio.removeDialog(3);
		// Cleared the same way in the fallback runnable, so either path leaves both fields null.
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from an earlier item are not
		// shown.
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
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
