/*
 * Success callback for a track info lookup on one item. Title and description come from the item
 * and artist, album and year from trackInfo. The shoutcast field is blanked, the scroll is reset,
 * and showingTrackInfo is set just before dialog 2 is requested.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1616225217_e33cf93d6f_TrackInfoReadyCallback implements TrackInfoCallback {
	private final Audioplayer_1616225217_e33cf93d6f outer;
	final AudioItem item;

	Audioplayer_1616225217_e33cf93d6f_TrackInfoReadyCallback(Audioplayer_1616225217_e33cf93d6f activity, final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Removes dialog 3 and clears the lookup before showing dialog 2. A null trackInfo leaves
		// artist, album and year empty, never null.
		outer.removeDialog(3);
		// trackInfoTask and pendingTrackItem are cleared together, before any track info field is
		// written.
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
