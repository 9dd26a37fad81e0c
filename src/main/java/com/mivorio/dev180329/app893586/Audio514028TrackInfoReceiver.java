/*
 * Turns a finished track-info lookup for one AudioItem into dialog 2 on an Audio514028 screen,
 * rewriting the shared trackInfo fields before the dialog is shown.
 */
package com.mivorio.dev180329.app893586;

final class Audio514028TrackInfoReceiver implements TrackInfoCallback
{
	final Audio514028 owner;
	final AudioItem item;

	Audio514028TrackInfoReceiver(Audio514028 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		// Removing dialog 3 and nulling trackInfoTask and pendingItem mark the lookup as finished.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;

		// Title and description always come from the item. Without a result, the other fields are
		// set empty, so no earlier track's values remain.
		owner.trackInfoTitle = item.title;
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before showDialog(2).
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
