/*
 * Receives both outcomes of a stream info download started for one item. Results go on to the
 * activity's showTrackInfo, and errors can only overwrite the activity's lastBadHtml, never clear
 * it or show anything.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1616225128_96bbfc4cd0_StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audioplayer_1616225128_96bbfc4cd0 activity;

    /**
     * Fixed at construction, so a result is always paired with the item the download was started
     * for.
     */
    final AudioItem item;

    Audioplayer_1616225128_96bbfc4cd0_StreamInfoListener( Audioplayer_1616225128_96bbfc4cd0 activity, AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }

        /**
         * Only codes -3 and -1 keep the returned text in lastBadHtml. Other errors are ignored.
         */
        @Override
        public final void onError( String html, int code )
        {
            if( code == -3 || code == -1 )
            {
                activity.lastBadHtml = html;
            }
        }

        @Override
        public final void onStreamInfo( StreamInfo info )
        {
            // Shows the result for the item captured when this listener was created.
            activity.showTrackInfo( item, info );
        }
}
