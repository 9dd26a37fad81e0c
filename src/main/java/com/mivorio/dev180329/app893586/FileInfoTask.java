/*
 * Looks up the tags of one sound off the UI thread and hands the result, possibly null, to the
 * callback on the UI thread. doInBackground opens only the first source, reads it through the
 * shared readTags helper and always releases the retriever.
 */
package com.mivorio.dev180329.app893586;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a sound given by a file path or an http(s) URL; delivers null when it has none
 * or cannot be read.
 */
public class FileInfoTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... sources) {
        String source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An http or https prefix selects the overload with a header map, here empty, used for
            // network sources; any other string is opened as a local path.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
