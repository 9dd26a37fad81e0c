/*
 * Success callback of a track-info lookup started for one AudioItem. onTrackInfo clears
 * metadataTask and pendingItem so the player holds no pending lookup, fills the trackInfo fields
 * from the captured item and the returned TrackInfo, resets trackInfoScrollY to 0, then opens
 * dialog 2 to display them.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1603899587_44413f7eb9_TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audioplayer_1603899587_44413f7eb9 outer;
	final AudioItem item;
	
	Audioplayer_1603899587_44413f7eb9_TrackInfoLoadedCallback(Audioplayer_1603899587_44413f7eb9 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 goes first, so it is gone before dialog 2 opens at the end.
		this.outer.removeDialog(3);
		this.outer.metadataTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year blank. The shoutcast
		// text is always cleared, and the title and description always come from the item.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		// Set only after every detail field is filled.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
