package com.mivorio.dev180329.app893586;

/**
 * Listens for results from the stream info task, including error messages.
 */
final class Audio467699$16 implements StreamInfoTask.DownloadListener2 {
    final Audio467699 owner;
    final AudioItem val$item;

    Audio467699$16(Audio467699 receiver, AudioItem audioItem) {
        this.owner = receiver;
        this.val$item = audioItem;
    }

    @Override
	public final void onStreamInfo(StreamInfo mInfo) {
        // Reports the stream info together with the item this listener was created for.
        Audio467699.access$3300(this.owner, this.val$item, mInfo);
    }

    @Override
	public final void onError(String errorMessage, int urlId) {
        // Keep the error message only for these error codes.
        if(urlId == -3 ||
                urlId == -1) {
            // Any other code leaves a previous streamInfoError in place.
            owner.streamInfoError = errorMessage;
        }
    }
}
