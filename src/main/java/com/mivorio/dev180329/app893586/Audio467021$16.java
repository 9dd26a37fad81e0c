package com.mivorio.dev180329.app893586;

final class Audio467021$16 implements StreamInfoTask.DownloadListener2 {
    final Audio467021 owner;
    final AudioItem item;

    Audio467021$16(Audio467021 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        Audio467021.access$3300(owner, item, streamInfo);
    }

    @Override
    public final void onStatus(final String s, final int n) {
        // Only codes -3 and -1 update streamMessage; all other codes are ignored.
        if (n == -3 || n == -1) {
            owner.streamMessage = s;
        }
    }
}
