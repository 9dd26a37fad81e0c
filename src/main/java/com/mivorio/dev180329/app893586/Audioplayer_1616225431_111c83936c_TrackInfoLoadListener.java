/*
 * Success callback of a track-info lookup for the track captured at construction. It ends the
 * lookup by clearing trackInfoTask and gettingTrackInfoItem, loads the player's trackInfo fields
 * and opens dialog 2. The shoutcast text is blanked on every path, trackInfoScrollY is reset to 0,
 * and showingTrackInfo is set just before showDialog(2), after every field is written.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1616225431_111c83936c_TrackInfoLoadListener implements TrackInfoCallback {
	final Audioplayer_1616225431_111c83936c audioplayer;
	final AudioItem track;
	Audioplayer_1616225431_111c83936c_TrackInfoLoadListener(Audioplayer_1616225431_111c83936c audioplayer, AudioItem track) {
		this.audioplayer = audioplayer;
		this.track = track;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3 shows the progress, dialog 2 the track info
		audioplayer.removeDialog(3);
		audioplayer.trackInfoTask = null;
		audioplayer.gettingTrackInfoItem = null;
		audioplayer.trackInfoTitle = track.title;
		// A null trackInfo still opens the dialog with artist, album and year blanked. Title and
		// description always come from the track.
		if (trackInfo != null) { 
			audioplayer.trackInfoArtist = trackInfo.artist;
			audioplayer.trackInfoAlbum = trackInfo.album;
			audioplayer.trackInfoYear = trackInfo.year;
		} else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = track.description;
		audioplayer.trackInfoScrollY = 0;
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}
}
