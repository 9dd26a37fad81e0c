package com.mivorio.dev180329.app893586;

final
class Audio467688$16 implements StreamInfoTask.DownloadListener2 {
    final Audio467688 outer;

    final AudioItem item;

    Audio467688$16(final Audio467688 audio, AudioItem item) {
        super();

        outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        outer.doPostDownload(item, result);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // Only response codes -3 and -1 store the HTML in lastBadHtml; any other code leaves it
        // unchanged.
        if ((responseCode == -3)
                || (responseCode == -1)) {
            outer.lastBadHtml = html;
        }
    }
}
