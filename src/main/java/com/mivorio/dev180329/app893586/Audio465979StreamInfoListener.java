/*
 * Handles one StreamInfoTask download for a fixed item: a result goes with that item to the
 * activity's showTrackInfo, and an error can only touch lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

/**
 * Listener for a track-info download. Only response codes -3 and -1 keep the returned HTML in
 * lastBadHtml.
 */
final class Audio465979StreamInfoListener implements StreamInfoTask.DownloadListener2
{
    final Audioplayer_1635691395_c596a3664b audio;
    final AudioItem item;

  Audio465979StreamInfoListener(final Audioplayer_1635691395_c596a3664b activity, final AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(final StreamInfo result)
  {
    this.audio.showTrackInfo(this.item, result);
    return;
  }

  @Override
  public final void onError(final String htmlString, final int responseCode)
    {
    // Every other error code is dropped without any effect.
    if ((responseCode == -3) || (responseCode == -1))
      {
      // Example: code -1 replaces any earlier lastBadHtml with htmlString, while code 0 leaves the
      // stored value as it was.
      this.audio.lastBadHtml = htmlString;
      }
    return;
    }
}
