/*
 * Forwards one audio item's downloaded stream info to the owning screen for display; on error it
 * stores the message on the owner only for codes -3 and -1.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoDownloadCallback
implements StreamInfoTask.DownloadListener2 {
    final AudioItem item;
    final Audioplayer_1635691358_44c9b47cfa owner;
    TrackInfoDownloadCallback(Audioplayer_1635691358_44c9b47cfa owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result){
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int errorCode){
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.owner.lastBadHtml = message;
    }
}
