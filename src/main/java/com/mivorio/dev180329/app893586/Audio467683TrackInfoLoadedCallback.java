/*
 * Turns a lookup result for the AudioItem given at construction into the owner's display fields
 * and opens dialog 2. It always closes dialog 3 and nulls trackInfoTask and pendingItem first,
 * whether or not a result arrived.
 */
package com.mivorio.dev180329.app893586;

final class Audio467683TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audioplayer_1635691395_c596a3664b outer;
    final AudioItem item;

	Audio467683TrackInfoLoadedCallback(Audioplayer_1635691395_c596a3664b activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
 			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
 			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast is always blank here, whatever the track info holds.
		outer.trackInfoShoutcast = "";
		// The description is the item's own text on both branches; TrackInfo is read only for
		// artist, album and year.
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// All fields are set before showDialog so the dialog reads the final values.
		outer.showDialog(2);
	}
}
