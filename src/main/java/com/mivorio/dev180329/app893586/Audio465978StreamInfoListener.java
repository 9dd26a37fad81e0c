/*
 * Callback for one StreamInfoTask download bound to a single item: a success hands the item and
 * result to the activity's showTrackInfo, and a failure can only change lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

/**
 * Listener for a track-info download. Only response codes -3 and -1 keep the returned HTML in
 * lastBadHtml.
 */
final class Audio465978StreamInfoListener implements StreamInfoTask.DownloadListener2
{
    final Audio465978 audio;
    final AudioItem item;

  Audio465978StreamInfoListener(final Audio465978 activity, final AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(final StreamInfo result)
  {
    // The result is passed on without a null check here.
    this.audio.showTrackInfo(this.item, result);
    return;
  }

  @Override
  public final void onError(final String htmlString, final int responseCode)
    {
    // Every other error code is dropped without any effect.
    if ((responseCode == -3) || (responseCode == -1))
      {
      this.audio.lastBadHtml = htmlString;
      }
    return;
    }
}
