/*
 * Holds one playlist track and passes it between components as a Parcelable. TrackType maps the
 * page's strings to kinds, and the is* helpers derive behaviour from the kind alone. Identity is
 * by value through isSameAs, with a shared EMPTY placeholder that matches only itself.
 * writeToParcel and CREATOR store the fields in one fixed order that both must keep, with the type
 * written by enum name.
 */
package com.mivorio.dev180329.app893586;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a sound file on the web or a live stream. Items are made
 * by the playlist expander and loader only; pages get them from a Playlist, from AudioService or
 * from saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, parsed from the page's track-type strings "asset", "url" and "stream".
     */
    public enum TrackType {
        /** A file name under the playlist's asset folder. */
        ASSET("asset"),
        /** An http URL of a sound file, which can be downloaded into the cache. */
        URL("url"),
        /** An http URL of a live stream: no file, no caching, no ringtone. */
        STREAM("stream");

        /**
         * This lower-case string is what parse matches and key() returns; it differs from name(),
         * which the parcel uses.
         */
        private final String key;

        TrackType(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The string this type has in the track-type arrays and in saved playlists. */
        String key() {
            return key;
        }

        /**
         * @return the type named by a track-type string (case and surrounding blanks ignored), or
         *         null when the string names no type
         */
        static TrackType parse(String s) {
            if (s != null) {
                // For example, " URL " trims to "URL", which matches the key "url" when case is
                // ignored, giving URL.
                String k = s.trim();
                for (TrackType t : values()) {
                    if (t.key.equalsIgnoreCase(k)) {
                        return t;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Its fields are empty strings, but isSameAs tests it by reference, so a real item with empty
     * fields still never matches it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /** Asset file name (relative to Playlist.folder) or http URL; also the cache key. */
    public String uri;
    /**
     * The constructor sets uri, title, description and type; artist, album and year start as null
     * and may be filled in later.
     */
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared placeholder that stands for "no track": it is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: false when either item is null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // The null check is on a only, so areSame(null, null) is false even though both are
        // absent.
        return a != null && a.isSameAs(b);
    }

    /**
     * Same track by value: same type, uri, title and description. Track metadata (artist, album,
     * year) is left out, as it may be filled in later on one copy only. The placeholder of
     * {@link #empty()} is the same only as itself.
     */
    public boolean isSameAs(AudioItem other) {
        if (other == this) {
            return true;
        }
        // This comes after the identity check, so EMPTY equals itself but no other item, even one
        // whose fields are the same empty strings.
        if (other == null || this == EMPTY || other == EMPTY) {
            return false;
        }
        return type == other.type && equal(uri, other.uri) && equal(title, other.title)
                && equal(description, other.description);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A sound file on the web, which may be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** The uri is a web link (sound file or live stream). */
    public boolean isRemote() {
        // ASSET is the only kind that is not remote; a null type counts as neither remote nor
        // asset.
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by enum name rather than key(), so the reader can use valueOf; a
        // null type comes back as null.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads get uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws on a name that is not in the enum, so writer and reader must share
            // the same TrackType constants.
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
