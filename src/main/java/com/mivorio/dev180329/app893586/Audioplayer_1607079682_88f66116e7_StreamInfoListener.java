/*
 * Receives the outcome of a StreamInfoTask for one item. Success goes with that item to the
 * owner's showTrackInfo, and an error with code -3 or -1 overwrites the owner's lastBadHtml, while
 * any other code changes nothing.
 */
package com.mivorio.dev180329.app893586;

/**
 * Listener for the StreamInfoTask of an audio item.
 */
final class Audioplayer_1607079682_88f66116e7_StreamInfoListener implements StreamInfoTask.DownloadListener2 {

    final Audioplayer_1607079682_88f66116e7 owner;
    final AudioItem item;

    /**
     * Constructor.
     * @param owner The GUI instance.
     */
    Audioplayer_1607079682_88f66116e7_StreamInfoListener(Audioplayer_1607079682_88f66116e7 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result)
    {
        // Forwards the result together with the item this listener was created for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Keep the returned text for error codes -3 and -1.
        if ((errorCode == -3)
                || (errorCode == -1)
                ) {
            // A later -3 or -1 error replaces text kept from an earlier one.
            owner.lastBadHtml = html;
        }
    }
}
