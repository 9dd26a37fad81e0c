package com.mivorio.dev180329.app893586;

/** Passes stream info results for an item on to the player. */
final class StreamInfoHandler implements StreamInfoTask.ResultListener
{
    final Audioplayer_1609003986_94bf13f45d player;
    final AudioItem item;

    StreamInfoHandler(Audioplayer_1609003986_94bf13f45d player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(StreamInfo info)
    {
        player.handleStreamInfo(item, info);
    }

    @Override
    public final void onError(String error, int resultCode)
    {
        // Only result codes -1 and -3 record the error on the player; any other code is dropped.
        if (resultCode == -1 || resultCode == -3)
        {
            player.streamError = error;
        }
    }
}
