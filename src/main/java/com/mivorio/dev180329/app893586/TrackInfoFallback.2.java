package com.mivorio.dev180329.app893586;

final class TrackInfoFallback implements Runnable
{
	final Audio514028 owner;
	final AudioItem item;

	TrackInfoFallback(Audio514028 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fills the dialog from the item alone, with artist, album and year empty. The pending
		// request is cancelled before the dialog is shown.
		owner.removeDialog(3);
		owner.removeProgressHandler();
		owner.cancelTrackInfoRequest();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDialog();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
