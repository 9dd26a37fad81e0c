/*
 * Delivers a StreamInfoTask result for the AudioItem given at construction to the Audio467709
 * owner's showTrackInfo; errors are only recorded, never shown.
 */
package com.mivorio.dev180329.app893586;

final
class Audio467688StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audio467709 outer;

    final AudioItem item;

    Audio467688StreamInfoListener(final Audio467709 audio, AudioItem item) {
        super();

        outer = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // The item comes from this listener, not from the owner's pendingItem.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 store the HTML in lastBadHtml; any other code leaves it
        // unchanged.
        if ((responseCode == -3)
                || (responseCode == -1)) {
            outer.lastBadHtml = html;
        }
    }
}
