/*
 * Shared base for track-info lookups, with static helpers that read tags from a
 * MediaMetadataRetriever and release it. readTags gathers five tags, each trimmed and turned into
 * "" when absent, so they can be tested and joined without null checks. Subclasses call it in
 * their background step and release the retriever afterwards.
 */
package com.mivorio.dev180329.app893586;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup running off the UI thread. Pages keep the running lookup in a field of this
 * type and only cancel it; a cancelled lookup delivers nothing.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /** The tags of the retriever's source, or null when it has none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // tag() never returns null, so isEmpty is safe here; a blank year falls back to the date
        // tag.
        if (info.year.isEmpty()) {
            // Vorbis comments carry the year as DATE.
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        // The joined string is empty only when every tag is empty, so a single non-blank tag, for
        // example only a year, is enough to return the info.
        boolean none = (info.title + info.artist + info.album + info.year + info.genre).isEmpty();
        return none ? null : info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Swallowing exceptions keeps a caller's finally block from replacing the lookup's
            // result with an exception.
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value.trim();
    }
}
