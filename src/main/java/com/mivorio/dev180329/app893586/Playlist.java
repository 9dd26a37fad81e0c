package com.mivorio.dev180329.app893586;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracks of an audio page with a cursor (the current track), the repeat and shuffle modes and
 * the player state. Playlists are made by {@link PlaylistExpander} (from the page's four track
 * arrays) and by {@link PlaylistLoader} (from the saved JSON file).
 *
 * <p>Navigation walks the play order: the list order, or in SHUFFLE mode the order made by
 * {@link #shuffle()}. With no current track, next and previous both select the first track of
 * the play order. {@link #next(AdvanceReason)} at the end of the play order:
 * <ul>
 * <li>MANUAL (a user skip) always moves on and wraps to the first track, whatever the repeat
 * mode, also past ONE_TRACK;</li>
 * <li>AUTOMATIC (the track ended): ONE_TRACK stays on the current track, ALL_TRACKS wraps to the
 * first, OFF returns false and leaves the cursor on the last track, so playback stops.</li>
 * </ul>
 * {@link #previous()} always moves back and wraps from the first track to the last.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Why the cursor moves on: a user skip, or the end of the current track. */
    public enum AdvanceReason {
        MANUAL, AUTOMATIC
    }

    /** How a page's playlist is made; every page lets the app build it from its track arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    private static final Random RANDOM = new Random();
    /** The page class each playlist id was built by, for the copies its manager expands. */
    private static final Map<String, String> OWNERS = new ConcurrentHashMap<String, String>();

    /** Identity key, e.g. "Audio465976/playlist_9". */
    public String id;
    public String title;
    /** Asset folder of the asset tracks; null or "" is the asset root. */
    public String folder;
    /** Class name of the page that owns the playlist. */
    public String ownerClassName;
    public String author;
    public String description;
    public String imageUrl;
    public String category;
    public String link;
    public boolean isRandom;
    public int ttl;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Item positions in shuffled play order; null until shuffle() runs. */
    private int[] shuffledOrder;

    Playlist() {
    }

    /**
     * A no-op hook pages call before comparing their playlist with the service's one.
     */
    public static void prepare() {
    }

    /**
     * True when any track is not an asset (or has no valid type): such a list goes through the
     * page's playlist manager, which expands and saves it.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] files = res.getStringArray(filesRes);
        String[] types = res.getStringArray(typesRes);
        for (int i = 0; i < files.length; i++) {
            if (i >= types.length || AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** @return the item at i, or null when i is not a valid index */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** @return the uri of item i, or null when i is not a valid index */
    public String getUri(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** @return the current index, -1 when there is no current track */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the current track (-1). */
    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return currentIndex >= 0 && i == currentIndex;
    }

    /** @return the index of this very item, else of an item that is the same by value, else -1 */
    public int indexOf(AudioItem item) {
        if (item == null) {
            return -1;
        }
        int i = items.indexOf(item);
        if (i >= 0) {
            return i;
        }
        for (i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first item with this uri, or -1 */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order for SHUFFLE mode. The current track comes first, so one round
     * from it visits every track once.
     */
    public void shuffle() {
        int n = items.size();
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            swap(order, i, RANDOM.nextInt(i + 1));
        }
        if (currentIndex >= 0 && n > 0) {
            swap(order, 0, position(order, currentIndex));
        }
        shuffledOrder = order;
    }

    /**
     * Moves the cursor to the next track of the play order (see the class comment for the ends).
     *
     * @param reason MANUAL for a user skip, AUTOMATIC at the end of a track (null counts as MANUAL)
     * @return true when the cursor is on the track to play now; false when playback should stop
     *         (the list is empty, or AUTOMATIC with repeat OFF after the last track)
     */
    public boolean next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return false;
        }
        int[] order = playOrder();
        if (currentIndex < 0) {
            currentIndex = order[0];
            return true;
        }
        boolean automatic = reason == AdvanceReason.AUTOMATIC;
        if (automatic && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int pos = position(order, currentIndex);
        if (pos + 1 < n) {
            currentIndex = order[pos + 1];
            return true;
        }
        if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        currentIndex = order[0];
        return true;
    }

    /**
     * Moves the cursor to the previous track of the play order, wrapping from the first to the
     * last.
     *
     * @return false only when the list is empty
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return false;
        }
        int[] order = playOrder();
        if (currentIndex < 0) {
            currentIndex = order[0];
        } else {
            currentIndex = order[(position(order, currentIndex) + n - 1) % n];
        }
        return true;
    }

    /**
     * True for this very playlist or one with the same id and the same tracks in the same order,
     * whose indexes therefore mean the same tracks, at the same current track.
     */
    public boolean isEqualTo(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) o;
        return isSamePlaylist(p) && hasSameItems(p) && currentIndex == p.currentIndex;
    }

    /** Same playlist by id; false for null. */
    public boolean isSamePlaylist(Playlist p) {
        return p != null && id != null && id.equals(p.id);
    }

    /**
     * True when the other list is this one, or has the same tracks and the same shuffled order,
     * so shuffling it again is not needed.
     */
    public boolean hasSameOrder(Playlist p) {
        return p == this
                || (p != null && hasSameItems(p) && Arrays.equals(shuffledOrder, p.shuffledOrder));
    }

    private boolean hasSameItems(Playlist p) {
        if (p.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(p.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private int[] playOrder() {
        int n = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledOrder == null || shuffledOrder.length != n) {
                shuffle();
            }
            return shuffledOrder;
        }
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int position(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return 0;
    }

    private static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    /**
     * Builds a Playlist. Activity side: {@code new PlaylistExpander(activity)}, set key and modes,
     * then build() for the stub handed to the playlist manager, or fromResources(...).build() for
     * a list of asset tracks. Manager side (on its worker thread): {@code new
     * PlaylistExpander(base.id, base.title)}, copy the metadata fields, then
     * expand(...).build(). The key becomes the playlist's id and asset folder.
     *
     * <p>Each entry of the four parallel arrays (file or URL, title, description, track type)
     * becomes one item. An entry without a valid track type fails the expansion: build() then
     * returns null. cancel() may come from another thread; it is checked before each entry, and
     * a cancelled expander builds nothing.
     */
    public static class PlaylistExpander {

        private enum State {
            PENDING, RUNNING, DONE, FAILED
        }

        public String key;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String category;
        public String link;
        public boolean isRandom;
        public int ttl;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        /** Activity side; the owner class defaults to the given context's class. */
        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        /** Manager side; the owner class is the one that built the page's playlist of this id. */
        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
            this.ownerClassName = id == null ? null : OWNERS.get(id);
        }

        /** Adds the tracks of the four string arrays of the page's resources. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions,
                int types) {
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /**
         * Adds one track per entry of files; titles and descriptions may be shorter (missing ones
         * are null), types may not.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = State.RUNNING;
            boolean failed = files == null || types == null;
            for (int i = 0; !failed && i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = i < types.length ? AudioItem.TrackType.parse(types[i]) : null;
                if (type == null || files[i] == null) {
                    failed = true;
                } else {
                    items.add(new AudioItem(files[i].trim(), at(titles, i), at(descriptions, i), type));
                }
            }
            state = failed ? State.FAILED : State.DONE;
            return this;
        }

        /** @return the playlist, or null when the expansion failed or was cancelled */
        public Playlist build() {
            if (cancelled || state == State.FAILED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = key;
            p.folder = key;
            p.title = title;
            p.ownerClassName = ownerClassName;
            if (key != null && ownerClassName != null) {
                OWNERS.put(key, ownerClassName);
            }
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                p.shuffleMode = shuffleMode;
            }
            p.author = author;
            p.description = description;
            p.imageUrl = imageUrl;
            p.category = category;
            p.link = link;
            p.isRandom = isRandom;
            p.ttl = ttl;
            p.items.addAll(items);
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Expanding now. */
        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Made, expansion not started yet. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        private static String at(String[] a, int i) {
            return a != null && i < a.length ? a[i] : null;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files directory and reads it back. Reading has two
     * phases: open(...) reads the file and its save time ({@link #timestamp}), so the caller can
     * judge its age, then read(...) builds the Playlist. The public state may be set to CANCELLED
     * from another thread; open and read then stop and leave it so. Every failure throws
     * (FileNotFoundException when the file is absent) and leaves the state FAILED.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, OPENING, OPENED, READING, SAVING, DONE, FAILED, CANCELLED
        }

        private static final Charset UTF8 = Charset.forName("UTF-8");

        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time of the file in ms since the epoch (set by open and by save). */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** @param playlist the playlist that save() writes */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Phase 1: reads the file and its save time. */
        public void open(Context context, String filename) throws IOException {
            if (!advance(LoaderState.OPENING)) {
                return;
            }
            try {
                File file = new File(context.getFilesDir(), filename);
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                JSONObject o = new JSONObject(readText(file));
                timestamp = o.getLong("savedAt");
                json = o;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            advance(LoaderState.OPENED);
        }

        /**
         * Phase 2: builds the playlist of the opened file.
         *
         * @return the playlist, or null when cancelled
         */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                state = LoaderState.FAILED;
                throw new IOException("No playlist file opened");
            }
            if (!advance(LoaderState.READING)) {
                return null;
            }
            try {
                Playlist p = fromJson(json);
                advance(LoaderState.DONE);
                return p;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to save");
                }
                long now = System.currentTimeMillis();
                byte[] data = toJson(playlist, now).toString().getBytes(UTF8);
                File dir = context.getFilesDir();
                File tmp = new File(dir, filename + ".tmp");
                OutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                if (!tmp.renameTo(new File(dir, filename))) {
                    tmp.delete();
                    throw new IOException("Cannot write " + filename);
                }
                timestamp = now;
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot encode playlist", e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** Opening, reading or saving now. */
        public boolean isRunning() {
            LoaderState s = state;
            return s == LoaderState.OPENING || s == LoaderState.READING || s == LoaderState.SAVING;
        }

        /** Not started, or opened and waiting to be read. */
        public boolean isPending() {
            LoaderState s = state;
            return s == LoaderState.PENDING || s == LoaderState.OPENED;
        }

        /** Moves to the next state unless cancelled; returns false when cancelled. */
        private boolean advance(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static String readText(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), UTF8);
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist p, long savedAt) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("savedAt", savedAt);
            o.put("id", p.id);
            o.put("title", p.title);
            o.put("folder", p.folder);
            o.put("ownerClassName", p.ownerClassName);
            o.put("author", p.author);
            o.put("description", p.description);
            o.put("imageUrl", p.imageUrl);
            o.put("category", p.category);
            o.put("link", p.link);
            o.put("isRandom", p.isRandom);
            o.put("ttl", p.ttl);
            o.put("repeatMode", p.repeatMode.name());
            o.put("shuffleMode", p.shuffleMode.name());
            JSONArray a = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("type", item.type.key());
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                a.put(t);
            }
            o.put("items", a);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(o, "id");
            p.title = string(o, "title");
            p.folder = string(o, "folder");
            p.ownerClassName = string(o, "ownerClassName");
            p.author = string(o, "author");
            p.description = string(o, "description");
            p.imageUrl = string(o, "imageUrl");
            p.category = string(o, "category");
            p.link = string(o, "link");
            p.isRandom = o.optBoolean("isRandom");
            p.ttl = o.optInt("ttl");
            try {
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown mode: " + e.getMessage());
            }
            JSONArray a = o.getJSONArray("items");
            for (int i = 0; i < a.length(); i++) {
                JSONObject t = a.getJSONObject(i);
                AudioItem.TrackType type = AudioItem.TrackType.parse(string(t, "type"));
                if (type == null) {
                    throw new JSONException("Unknown track type in item " + i);
                }
                AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"),
                        string(t, "description"), type);
                item.artist = string(t, "artist");
                item.album = string(t, "album");
                item.year = string(t, "year");
                p.items.add(item);
            }
            return p;
        }

        private static String string(JSONObject o, String name) throws JSONException {
            return o.isNull(name) ? null : o.getString(name);
        }
    }
}
