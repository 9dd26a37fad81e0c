/*
 * Opens the track-info dialog without a lookup result. run() closes dialog 3, clears trackInfoTask
 * and gettingTrackInfoItem, copies title and description from the captured track, blanks artist,
 * album, year and shoutcast, and shows dialog 2 at scroll offset 0. It writes the same values
 * TrackInfoLoadListener writes when it receives a null TrackInfo.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1616225431_111c83936c_TrackInfoFallback implements Runnable {
	final Audioplayer_1616225431_111c83936c audioplayer;
	final AudioItem track;
	Audioplayer_1616225431_111c83936c_TrackInfoFallback(Audioplayer_1616225431_111c83936c audioplayer, AudioItem track) {
		this.audioplayer = audioplayer;
		this.track = track;
	}
	
	@Override
	public final void run() {
		// shows the track info with only the title and description filled in
    	audioplayer.removeDialog(3);
        audioplayer.trackInfoTask = null;
        audioplayer.gettingTrackInfoItem = null;
        
        audioplayer.trackInfoTitle = track.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = track.description;
        
        audioplayer.trackInfoScrollY = 0;
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
   }

}
