package com.mivorio.dev180329.app893586;

/**
 * Opens the details dialog with only title and file from the item, all else blank. Unlike
 * TrackInfoLoadedCallback, access$5500 runs before the fields are set.
 */
final class ShowTrackDialogTask implements Runnable {
	
	final Audioplayer_1603899587_44413f7eb9 outer;
	final AudioItem item;
	
	ShowTrackDialogTask(Audioplayer_1603899587_44413f7eb9 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audioplayer_1603899587_44413f7eb9.access$5300(this.outer);
		Audioplayer_1603899587_44413f7eb9.access$5500(this.outer);
		this.outer.detailTitle = this.item.title;
		this.outer.detailArtist = "";
		this.outer.detailAlbum = "";
		this.outer.detailGenre = "";
		this.outer.detailComment = "";
		this.outer.detailFile = this.item.file;
		Audioplayer_1603899587_44413f7eb9.access$5100(this.outer);
		this.outer.detailsAvailable = true;
		this.outer.showDialog(2);
	}
}
