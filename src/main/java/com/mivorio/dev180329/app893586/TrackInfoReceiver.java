/*
 * Receives track information for one audio item and copies it into the activity's track-info
 * fields, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoReceiver implements TrackInfoCallback {
	private final Audio467678 activity;
	private final AudioItem item;

	TrackInfoReceiver(final Audio467678 activity, final AudioItem item) {
	      this.activity = activity;
	      this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo){
	      // The pending request is cleared first, so the activity no longer treats a lookup as in
	      // progress.
	      this.activity.removeDialog(3);
	      this.activity.infoTask = null;
	      this.activity.pendingInfoItem = null;
	      this.activity.trackInfoTitle = this.item.title;
	      // A null result leaves artist, album and year as empty strings; title and description
	      // come from the item either way.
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
	      // Scroll position is reset so each newly shown dialog starts at the top.
	      this.activity.trackInfoScrollY = 0;
	      this.activity.showingTrackInfo = true;
	      this.activity.showDialog(2);
	}
}
