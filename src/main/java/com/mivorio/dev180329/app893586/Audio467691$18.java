package com.mivorio.dev180329.app893586;

final class Audio467691$18
		implements Runnable {
	final Audioplayer_1635691395_c596a3664b this$0;
	final AudioItem val$item;

	Audio467691$18(Audioplayer_1635691395_c596a3664b paramAudio467691, AudioItem paramAudioItem) {
		this$0 = paramAudio467691;
		val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Same steps as the TrackInfoCallback path with no track info.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
