/*
 * Opens the track info dialog for an item without fetched details. run closes dialog 3, clears the
 * pending task and item, sets title and description from the item, blanks artist, album, year and
 * Shoutcast, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1603899384_d99a2f4435_ShowTrackInfoRunnable implements Runnable
{
	final Audioplayer_1603899384_d99a2f4435 activity;
	final AudioItem audioItem;

	Audioplayer_1603899384_d99a2f4435_ShowTrackInfoRunnable(
			Audioplayer_1603899384_d99a2f4435 activity,
			AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;

		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
