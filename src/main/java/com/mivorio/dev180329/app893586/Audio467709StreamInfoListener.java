/*
 * Links a StreamInfoTask download to the AudioItem it was started for on Audio467709. A successful
 * StreamInfo is handed to showTrackInfo together with that item, and an error can only store html,
 * for the two codes checked below.
 */
package com.mivorio.dev180329.app893586;

final class Audio467709StreamInfoListener implements StreamInfoTask.DownloadListener2 {
      final Audio467709 activity;
      final AudioItem item;

      Audio467709StreamInfoListener(Audio467709 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
      }

      @Override
      public final void onStreamInfo(StreamInfo info) {
            activity.showTrackInfo(item, info);
      }

      @Override
      public final void onError(String html, int errorCode) {
            // Only error codes -3 and -1 keep the returned html in lastBadHtml. Every other
            // failure is ignored.
            if (errorCode == -3 || errorCode == -1) {
                  activity.lastBadHtml = html;
            }
      }
}
