/*
 * Fallback for the track info dialog on the player. run closes dialog 3, clears infoTask and
 * pendingItem, copies the item's title and description, blanks the remaining fields, resets the
 * scroll and shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

/**
 * Opens the track info dialog with only the item's title and description. Artist, album, year and
 * Shoutcast are blanked.
 */
final class Audioplayer_1611994754_349d1e52c6_ShowTrackInfoRunnable implements Runnable {
	Audioplayer_1611994754_349d1e52c6_ShowTrackInfoRunnable(Audioplayer_1611994754_349d1e52c6 player, AudioItem audioItem) {
		this.player = player;
		this.item = audioItem;
	}


	@Override
	public final void run() {
		// 3: track info download progress dialog
		this.player.removeDialog(3);
		// Both are cleared before the dialog opens, so the player no longer holds the pending
		// lookup.
		this.player.infoTask = null;
		this.player.pendingItem = null;

		this.player.trackInfoTitle = this.item.title;

		this.player.trackInfoArtist = "";
		this.player.trackInfoAlbum = "";
		this.player.trackInfoYear = "";
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.item.description; 

		this.player.trackInfoScrollY = 0;		
		this.player.showingTrackInfo = true;
		// 2: track info dialog
		this.player.showDialog(2);	
	}

	private final AudioItem item;
	private final Audioplayer_1611994754_349d1e52c6 player;
}
