package com.mivorio.dev180329.app893586;

final class Audio466024$16 implements StreamInfoTask.DownloadListener2 {
  final Audio466024 this$0;
  final AudioItem val$item;
  
  Audio466024$16(Audio466024 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo info) {
    this.this$0.showTrackInfo(this.val$item, info);
  }
  
  @Override
  public final void onError(String html, int resultCode) {
    // Only result codes -3 and -1 store the returned HTML in lastBadHtml. Other codes leave it
    // unchanged.
    if (resultCode == -3 || resultCode == -1) {
      this.this$0.lastBadHtml = html;
    }
  }
}
