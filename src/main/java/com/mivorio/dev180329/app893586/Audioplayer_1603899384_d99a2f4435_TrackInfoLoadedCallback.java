/*
 * Finishes a track info request for one audio item. onTrackInfo closes dialog 3, clears
 * trackInfoTask and pendingTrackInfoItem, copies the item's title and description and the fetched
 * artist, album and year into the activity, then shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1603899384_d99a2f4435_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audioplayer_1603899384_d99a2f4435 activity;
	final AudioItem audioItem;

	Audioplayer_1603899384_d99a2f4435_TrackInfoLoadedCallback(
			Audioplayer_1603899384_d99a2f4435 activity,
			AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;

		activity.trackInfoTitle = audioItem.title;
		// A null trackInfo gives empty strings, so artist, album and year from an earlier track
		// are replaced rather than kept.
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum  = trackInfo.album;
			activity.trackInfoYear   = trackInfo.year;

		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum  = "";
			activity.trackInfoYear   = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		// Set before showDialog(2), which runs next; dialog 3 was already removed above.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
