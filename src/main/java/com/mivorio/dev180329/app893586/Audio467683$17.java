package com.mivorio.dev180329.app893586;

final class Audio467683$17 implements TrackInfoCallback
{
	final Audio467683 outer;
    final AudioItem item;

	Audio467683$17(Audio467683 audio467683, AudioItem a1)
	{
		outer = audio467683;
		item = a1;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio467683.access$5300(outer);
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
		// Genre is always blank here, whatever the track info holds.
		outer.trackInfoGenre = "";
		outer.trackInfoDescription = item.description;
		Audio467683.access$5100(outer);
		outer.trackInfoShown = true;
		Audio467683.access$5500(outer);
		// All fields are set before showDialog so the dialog reads the final values.
		outer.showDialog(2);
	}
}
