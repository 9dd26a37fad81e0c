/*
 * Shows the Audio467450 track info dialog for one AudioItem when no lookup result is used. It
 * writes every track field and the showing flag before opening dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audio467450ShowTrackInfoRunnable implements Runnable {
    final Audio467450 audio;
    final AudioItem item;

    Audio467450ShowTrackInfoRunnable(Audio467450 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Has the same outcome as receiving no track info. Track fields are blanked, item title and
     * description are recorded, and dialog 2 replaces dialog 3.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // The task and pendingItem references are cleared before the fields change.
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 on each call.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
