/*
 * Receives the result of a track-info lookup for one item and shows it on an
 * Audioplayer_1635691358_44c9b47cfa activity. The pending task and gettingTrackItem are cleared,
 * the item and the result fill the track fields, and dialog 2 is opened with showingTrackInfo
 * raised.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1635691428_5c06c74e1b_TrackInfoLoadedCallback implements TrackInfoCallback {
	
    final Audioplayer_1635691358_44c9b47cfa activity;
    final AudioItem item;
    
    Audioplayer_1635691428_5c06c74e1b_TrackInfoLoadedCallback(
    		final Audioplayer_1635691358_44c9b47cfa activity, 
    		final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.activity.removeDialog(3);
		// Cleared so that the finished lookup no longer counts as pending.
		this.activity.trackInfoTask = null;
		this.activity.gettingTrackItem = null;
		this.activity.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year. Title and description always come from
		// the item, and Shoutcast is always cleared.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Each result opens scrolled to the top rather than where the previous one was left.
		this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);		
	}
}
