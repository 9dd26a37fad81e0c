/*
 * Holds an Audio467689 owner and an AudioItem. run closes dialog 3, nulls the owner's infoTask and
 * pendingItem, writes the display fields and resets the scroll offset to 0 before showing dialog
 * 2.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows dialog 2 using only the item's title and description; every other track info field is
 * blanked.
 */
final class Audio467689ShowTrackInfoRunnable
	implements Runnable
{

	Audio467689ShowTrackInfoRunnable(Audio467689 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio467689 activity;
	final AudioItem item;
}
