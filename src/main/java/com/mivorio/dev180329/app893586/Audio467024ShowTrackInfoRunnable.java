/*
 * Shows the Audio467024 track info dialog for an AudioItem when there is no lookup result. The
 * fields end up exactly as Audio467024TrackInfoLoadedCallback leaves them for a null TrackInfo.
 */
package com.mivorio.dev180329.app893586;

final class Audio467024ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio467024 activity;

    Audio467024ShowTrackInfoRunnable(Audio467024 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run()
    {
        // Fallback for when no track info is available: only the item's title and description are
        // shown.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // Both the task and item references on the activity are released before the dialog is
        // opened.
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Every other field is blanked so that nothing from the previous track shows.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // trackInfoScrollY is reset to 0 on every call, so each showing starts from the same
        // offset.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
