/*
 * Shows dialog 2 on an Audio514028 screen without looked-up tags, after dropping dialog 3; it
 * writes the owner's shared trackInfo fields, which the dialog then reads.
 */
package com.mivorio.dev180329.app893586;

final class Audio514028TrackInfoFallback implements Runnable
{
	final Audio514028 owner;
	final AudioItem item;

	Audio514028TrackInfoFallback(Audio514028 owner, AudioItem item)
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
		owner.trackInfoTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The new dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
