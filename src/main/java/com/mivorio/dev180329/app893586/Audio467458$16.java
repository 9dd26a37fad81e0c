package com.mivorio.dev180329.app893586;

/**
 * Download listener tied to a single AudioItem. Completion is passed on together with that item
 */
final class Audio467458$16
implements Downloader.DownloadListener2 {
    final Audio467458 outer;
    final AudioItem item;

    Audio467458$16(Audio467458 audio467458, AudioItem audioItem) {
        this.outer = audio467458;
        this.item = audioItem;
    }

    @Override
    public final void onFinished(DownloadResult result) {
        Audio467458.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep their message in downloadError. Any other code is ignored
        if (code == -3 || code == -1) {
            this.outer.downloadError = message;
        }
    }
}
