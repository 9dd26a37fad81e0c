/*
 * Swaps dialog 3 for dialog 2 using only the item, clearing trackInfoTask and gettingTrackInfoItem
 * first. The fields match what Audio466033TrackInfoLoadedCallback sets for a null TrackInfo, so
 * both ways of ending the lookup leave the same state.
 */
package com.mivorio.dev180329.app893586;

/**
 * Fallback that shows the item's own title and description with no extra track info.
 */
final class Audio466033ShowTrackInfoRunnable implements Runnable {

	final Audio466033 audio;
	final AudioItem item;

	Audio466033ShowTrackInfoRunnable(final Audio466033 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    //--------------------------------------------------------------------------
    @Override
	public final void run() {
		// Close the status dialog
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;

		// Show a dialog with the track information in it.
		audio.trackInfoTitle = item.title;
		// Blanked so details from a previously shown item do not carry over.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum =  "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Reset so a scroll offset left from an earlier item is not reused.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
