/*
 * Fills the player's track info fields when a lookup finishes, then swaps progress dialog 3 for
 * track info dialog 2. Title and description always come from the captured item, and only artist,
 * album and year come from the lookup result.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1611994754_349d1e52c6_TrackInfoLoadedCallback implements TrackInfoCallback {
	Audioplayer_1611994754_349d1e52c6_TrackInfoLoadedCallback(Audioplayer_1611994754_349d1e52c6 player, AudioItem audioItem) {
		this.player = player;
		this.item = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: track info download progress dialog
		this.player.removeDialog(3);
		// Both references are cleared before the dialog opens, so no lookup stays recorded as
		// pending once its result has arrived.
		this.player.infoTask = null;
		this.player.pendingItem = null;

		this.player.trackInfoTitle = this.item.title;

		// A null trackInfo leaves artist, album and year blank, so the dialog still opens with the
		// item's title and description.
		if(trackInfo != null) {			
			this.player.trackInfoArtist = trackInfo.artist;
			this.player.trackInfoAlbum = trackInfo.album;
			this.player.trackInfoYear = trackInfo.year;
		}
		else {			
			this.player.trackInfoArtist = "";
			this.player.trackInfoAlbum = "";
			this.player.trackInfoYear = "";
		}

		// The Shoutcast field is always cleared for these items.
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.item.description; 

		// Reset to 0 so a scroll position kept from an earlier item is not reused.
		this.player.trackInfoScrollY = 0;
		this.player.showingTrackInfo = true;
		// 2: track info dialog
		this.player.showDialog(2);
	}


	private final AudioItem item;
	private final Audioplayer_1611994754_349d1e52c6 player;
}
