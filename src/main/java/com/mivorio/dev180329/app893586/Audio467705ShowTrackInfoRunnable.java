/*
 * Shows dialog 2 on an Audio467705 owner with only the AudioItem's title and description, after
 * clearing trackInfoTask and pendingItem and resetting the scroll offset.
 */
package com.mivorio.dev180329.app893586;

final class Audio467705ShowTrackInfoRunnable implements Runnable {
	final Audio467705 audio;
	final AudioItem item;

	Audio467705ShowTrackInfoRunnable(Audio467705 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog
		audio.removeDialog(3);
		// Unlike the callback path, no track details are available here. Artist, album, year and
		// shoutcast info are all blanked, and only the item's own title and description are shown.
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackTitle = item.title;
		// The chained assignment sets all three fields to the same empty string.
		audio.trackArtist = audio.trackAlbum = audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		// showingTrackInfo is set just before showDialog(2).
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
