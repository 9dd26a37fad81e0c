/*
 * Receives one StreamInfoTask download result for a fixed item, and passes a success to the
 * activity's showTrackInfo together with that item and the info.
 */
package com.mivorio.dev180329.app893586;

final class Audio465980StreamInfoListener implements StreamInfoTask.DownloadListener2
{
   final Audio465980 activity;
   final AudioItem item;

   Audio465980StreamInfoListener(Audio465980 audio, AudioItem audioItem)
   {
      activity = audio;
      item = audioItem;
   }

   @Override
   final public void onStreamInfo(StreamInfo streamInfo)
   {
      activity.showTrackInfo(item, streamInfo);
   }

   @Override
   final public void onError(String html, int code)
   {
      // Only codes -1 and -3 keep the returned HTML; other codes are ignored.
      if (code == -3 || code == -1)
      {
         // Example: code -3 overwrites lastBadHtml, while code -2 leaves it holding the last
         // stored value.
         activity.lastBadHtml = html;
      }
   }
}
