package com.mivorio.dev180329.app893586;

final class TrackInfoDialogRunnable implements Runnable {
	final Audio467711 activity;
	final AudioItem item;

	TrackInfoDialogRunnable(final Audio467711 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio467711.clearTrackInfoState(activity);
		// Unlike TrackInfoLoadedCallback, this prepares the dialog before setting the fields.
		// Artist, album and year are always empty here.
		Audio467711.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio467711.refreshTrackInfoState(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
