/*
 * Ties one AudioItem to a stream info download for Audioplayer_1635691358_44c9b47cfa. A StreamInfo
 * result goes to the owner's showTrackInfo with that item, and an error can at most set
 * lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

final class Audio467021StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audioplayer_1635691358_44c9b47cfa owner;
    final AudioItem item;

    Audio467021StreamInfoListener(Audioplayer_1635691358_44c9b47cfa owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // There is no filtering here, and whatever StreamInfo arrives is passed on unchanged.
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 update lastBadHtml; all other codes are ignored.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }
}
