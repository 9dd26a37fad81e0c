/*
 * Fills the activity's track-info fields from a lookup result and shows dialog 2, first removing
 * dialog 3 and clearing the pending task and item.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	TrackInfoLoadCallback(Audioplayer_1635691395_c596a3664b audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, but the dialog still opens with the item's
		// title and description.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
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
	
	/** Audio activity. */
	private final Audioplayer_1635691395_c596a3664b audio;
	
	/** Audio item to show track info for. */
	private final AudioItem item;
}
