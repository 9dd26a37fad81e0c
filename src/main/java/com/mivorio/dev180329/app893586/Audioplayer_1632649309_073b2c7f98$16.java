package com.mivorio.dev180329.app893586;

final class Audioplayer_1632649309_073b2c7f98$16
        implements StreamInfoTask.DownloadListener2
{
    final Audioplayer_1635691395_c596a3664b this$0;
    final AudioItem val$a;

    @Override
    public final void onStreamInfo(StreamInfo trackresults)
    {
        this$0.showTrackInfo(val$a, trackresults);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the message text in lastBadHtml. Every other code is
        // ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Audioplayer_1632649309_073b2c7f98$16(Audioplayer_1635691395_c596a3664b audioplayer_1632649309_073b2c7f, AudioItem audioitem)
    {
        super();
        this$0 = audioplayer_1632649309_073b2c7f;
        val$a = audioitem;
    }
}
