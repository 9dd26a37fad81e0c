package com.mivorio.dev180329.app893586;

final
class Audio467688$17 implements TrackInfoCallback {
    final Audio467688 outer;

    final AudioItem item;

    Audio467688$17(final Audio467688 audio, AudioItem item) {
        super();

        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);

        outer.setDuration();

        outer.trackTitle = item.title;
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        outer.onTrackPlaying();

        outer.showingTrackInfo = true;

        // Runs after every track field is set, so the views show the new values.
        outer.refreshViews();

        outer.showDialog(2);
    }
}
