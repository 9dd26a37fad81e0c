package com.mivorio.dev180329.app893586;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audioplayer_1603899587_44413f7eb9 outer;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audioplayer_1603899587_44413f7eb9 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audioplayer_1603899587_44413f7eb9.access$5300(this.outer);
		this.outer.detailTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and genre blank. The comment is
		// always cleared, and the title and file always come from the item.
		if (trackInfo != null) {
			this.outer.detailArtist = trackInfo.artist;
			this.outer.detailAlbum = trackInfo.album;
			this.outer.detailGenre = trackInfo.genre;
		} else {
			this.outer.detailArtist = "";
			this.outer.detailAlbum = "";
			this.outer.detailGenre = "";
		}
		this.outer.detailComment = "";
		this.outer.detailFile = this.item.file;
		Audioplayer_1603899587_44413f7eb9.access$5100(this.outer);
		// Set only after every detail field is filled.
		this.outer.detailsAvailable = true;
		Audioplayer_1603899587_44413f7eb9.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
