/*
 * Forwards the outcome of a stream info download for one item to the activity. onStreamInfo calls
 * showTrackInfo with the captured item, and onError writes the text to lastBadHtml only for codes
 * -3 and -1.
 */
package com.mivorio.dev180329.app893586;

/**
 * This download listener is tied to one AudioItem. Stream info is passed to the activity for that
 * item, and other status codes are ignored.
 */
final class Audioplayer_1625847743_e06d360486_StreamInfoListener
  implements StreamInfoTask.DownloadListener2
{
  final Audioplayer_1625847743_e06d360486 activity;
  final AudioItem item;

  Audioplayer_1625847743_e06d360486_StreamInfoListener(Audioplayer_1625847743_e06d360486 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Keep the received text for these status codes.
    if ((code == -3) || (code == -1)) {
      this.activity.lastBadHtml = html;
    }
  }
}
