package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog with just the item's title and description. The artist, album, year
 * and shoutcast fields are cleared, not looked up.
 */
final class ShowTrackInfoRunnable implements Runnable {

	/**
	 * Creates Runnable.
	 * 
	 * @param audio
	 *            Activity.
	 * @param item
	 *            Audio item to get information about.
	 */
	ShowTrackInfoRunnable(Audio467685 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.prepareTrackInfoDialog();
		audio.updateTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showAddListButton();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	/** Audio activity. */
	private final Audio467685 audio;
	
	/** Audio item to get track info for. */
	private final AudioItem item;
}
