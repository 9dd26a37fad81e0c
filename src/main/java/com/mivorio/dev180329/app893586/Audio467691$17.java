package com.mivorio.dev180329.app893586;

final class Audio467691$17
		implements TrackInfoCallback {
	final Audio467691 this$0;
	final AudioItem val$item;

	Audio467691$17(Audio467691 paramAudio467691, AudioItem paramAudioItem) {
		this$0 = paramAudio467691;
		val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first, and the fields are filled before showDialog(2) so the dialog
		// shows this item.
		this$0.removeDialog(3);
		com.mivorio.dev180329.app893586.Audio467691.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		com.mivorio.dev180329.app893586.Audio467691.access$5100(this$0);
		this$0.showingTrackInfo = true;
		com.mivorio.dev180329.app893586.Audio467691.access$5500(this$0);
		this$0.showDialog(2);
	}

}
