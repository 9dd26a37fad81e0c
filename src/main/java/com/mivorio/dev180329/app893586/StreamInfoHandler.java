/*
 * Listener given to a StreamInfoTask for one item. Info is handed to the player's showTrackInfo
 * together with the stored item; errors never show anything.
 */
package com.mivorio.dev180329.app893586;

/** Passes stream info results for an item on to the player. */
final class StreamInfoHandler implements StreamInfoTask.DownloadListener2
{
    final Audio467709 player;
    final AudioItem item;

    StreamInfoHandler(Audio467709 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        player.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int resultCode)
    {
        // Only result codes -1 and -3 record the error on the player; any other code is dropped.
        if (resultCode == -1 || resultCode == -3)
        {
            // A newer matching error replaces the one stored earlier.
            player.lastBadHtml = error;
        }
    }
}
