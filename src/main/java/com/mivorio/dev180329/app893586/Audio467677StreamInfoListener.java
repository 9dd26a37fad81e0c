/*
 * Receives the outcome of a StreamInfoTask download for one AudioItem. A result is handed,
 * together with that item, to the owner's showTrackInfo. An error never opens anything; at most
 * its data is stored.
 */
package com.mivorio.dev180329.app893586;

final class Audio467677StreamInfoListener
        implements StreamInfoTask.DownloadListener2 {

    final Audioplayer_1635691358_44c9b47cfa outer;

    final AudioItem item;

    Audio467677StreamInfoListener(
            Audioplayer_1635691358_44c9b47cfa audio,
            AudioItem item) {
        outer = audio;
        this.item = item;
    }


    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        outer.showTrackInfo(item, streamInfo);
    }


    @Override
    public final void onError(String data, int errorCode) {
        // Codes -3 and -1 both keep the returned data in lastBadHtml. Other codes are ignored.
        if (errorCode == -3) {
            outer.lastBadHtml = data;
        } else if (errorCode == -1) {
            outer.lastBadHtml = data;
        }
    }
}
