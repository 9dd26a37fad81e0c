package com.mivorio.dev180329.app893586;

final class Audio467691$18
		implements Runnable {
	final Audio467691 this$0;
	final AudioItem val$item;

	Audio467691$18(Audio467691 paramAudio467691, AudioItem paramAudioItem) {
		this$0 = paramAudio467691;
		val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Same steps as the TrackInfoCallback path with no track info, except that access$5500
		// runs before the fields are filled.
		this$0.removeDialog(3);
		Audio467691.access$5300(this$0);
		Audio467691.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio467691.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
