package com.mivorio.dev180329.app893586;

final class Audio467709$16 implements StreamInfoTask.DownloadListener2 {
      final Audio467709 this$0;
      final AudioItem item;

      Audio467709$16(Audio467709 audio467709, AudioItem audioitem) {
            super();
            this$0 = audio467709;
            item = audioitem;
      }

      @Override
      public final void onStreamInfo(StreamInfo trackresult) {
            this$0.showTrackInfo(item, trackresult);
      }

      @Override
      public final void onError(String html, int errorCode) {
            // Only error codes -3 and -1 keep the returned html in lastBadHtml. Every other
            // failure is ignored.
            if (errorCode == -3 || errorCode == -1) {
                  this$0.lastBadHtml = html;
            }
      }
}
