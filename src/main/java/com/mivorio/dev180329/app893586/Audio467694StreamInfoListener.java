/*
 * Sends a StreamInfoTask result for the AudioItem passed to the constructor on to the owner's
 * showTrackInfo; errors never show anything and at most set lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

// Expand track info
final class Audio467694StreamInfoListener implements StreamInfoTask.DownloadListener2
{
    final Audio467694 activity;
    final AudioItem item;

    Audio467694StreamInfoListener(Audio467694 outer, AudioItem item)
    {
        this.activity = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String errorMessage, int error) {
        // Only error codes -3 and -1 store the message on the outer object. Any other code is
        // ignored here.
        switch (error) {
            case -3:
            // Example: error -1 falls into this case just like -3; a code such as -2 matches no
            // case and leaves lastBadHtml unchanged.
            case -1:
                activity.lastBadHtml = errorMessage;
                break;
        }
    }
}
