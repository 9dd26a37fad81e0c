package com.mivorio.dev180329.app893586;

// Runnable that shows the track info dialog with only the item's title
// and description.
 final class Audio467686$18 implements Runnable {
	// Fields
	/* synthetic */ final Audio467686 this$0;
	final AudioItem audio;

	Audio467686$18(final Audio467686 audio467686, final AudioItem audio) {
		this$0 = audio467686;
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Artist, album, year and the stream field are blanked, so only the item's own title and
		// description appear.
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = audio.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = audio.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
