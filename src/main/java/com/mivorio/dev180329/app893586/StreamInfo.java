/*
 * An immutable value that StreamInfoTask builds from the status line. All figures are public final
 * ints, and the song title sits behind a getter.
 */
package com.mivorio.dev180329.app893586;

/**
 * Listener figures of a live stream, as its server's status page reports them. {@link #empty()}
 * is the one shared "no figures" value; callers compare with it by identity.
 */
public class StreamInfo {
    /**
     * All zeros and an empty title. Since a real reply could carry the same values, only identity
     * tells "no figures" apart.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream is on air. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** What the stream plays now; empty when the server names nothing. */
    public String getSongTitle() {
        return songTitle;
    }
}
