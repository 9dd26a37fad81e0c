package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog using only the item's title and description; every other field is
 * blank.
 */
final class Audioplayer_1609403967_2827afe05c$18 implements Runnable {
	final Audioplayer_1609403967_2827afe05c this$0;
	final AudioItem val$item;

	Audioplayer_1609403967_2827afe05c$18(Audioplayer_1609403967_2827afe05c paramAudioplayer_1609403967_2827afe05c, AudioItem paramAudioItem) {
		super();
		this$0 = paramAudioplayer_1609403967_2827afe05c;
		val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, as in the metadata listener.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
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
