package com.mivorio.dev180329.app893586;

final class TrackInfoFallback implements Runnable {
	final Audioplayer_1616225431_111c83936c audioplayer;
	final AudioItem track;
	TrackInfoFallback(Audioplayer_1616225431_111c83936c audioplayer, AudioItem track) {
		this.audioplayer = audioplayer;
		this.track = track;
	}
	
	@Override
	public final void run() {
		// shows the track info with only the title and description filled in
    	audioplayer.removeDialog(3);
        audioplayer.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, whereas TrackInfoLoadListener
        // sets the fields first.
        audioplayer.prepareTrackInfoDialog();
        
        audioplayer.trackInfoTitle = track.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = track.description;
        
        audioplayer.updateTrackInfoLabels();
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
   }

}
