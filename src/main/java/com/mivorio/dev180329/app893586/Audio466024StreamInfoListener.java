/*
 * Handles one StreamInfoTask download for a fixed item: a success goes with that item to the
 * activity's showTrackInfo, and an error can only change lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

final class Audio466024StreamInfoListener implements StreamInfoTask.DownloadListener2 {
  final Audio466024 activity;
  final AudioItem item;
  
  Audio466024StreamInfoListener(Audio466024 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo info) {
    // The info is passed on without a null check here.
    this.activity.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String html, int resultCode) {
    // Only result codes -3 and -1 store the returned HTML in lastBadHtml. Other codes leave it
    // unchanged.
    if (resultCode == -3 || resultCode == -1) {
      this.activity.lastBadHtml = html;
    }
  }
}
