/*
 * Tracks state, progress, pin flag and file name per track URL, bounded by least-recent use. Items
 * come into being through itemFor, and each insert may push out the eldest item, at which point
 * dropped deletes its file if it is pinned. writeFile and readFile round-trip the map through a
 * JSON object keyed by URL.
 */
package com.mivorio.dev180329.app893586;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URL. It holds at most its capacity of items:
 * the least recently used one is dropped beyond that, and its cached copy is deleted. Status
 * changes go to the status listener, deletions to the deletion listener. Saved as a JSON file.
 */
public class AudioCacheMap {

    /** Told when the map deletes the cached copy of an item it drops. */
    public interface FileDeletionListener {
        void onFileDeleted(String displayName, String path, boolean succeeded);
    }

    /** A placeholder that never holds an item. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public FileDeletionListener deletionListener;
    public TrackInfoLoader.StatusListener statusListener;
    /**
     * Access-ordered, so get and put move a key to the newest end, while containsKey and iteration
     * leave the order alone; guarded by this.
     */
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * A capacity of 0, as EMPTY uses, evicts each item right after it is inserted. With capacity
     * 2, inserting a and b, then reading a and inserting c, evicts b, because reading a made it
     * newer.
     */
    public AudioCacheMap(final int capacity, FileDeletionListener deletionListener) {
        this.deletionListener = deletionListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                // Runs inside the put that overflowed, before the entry is removed, so it runs
                // under whatever lock the caller holds.
                dropped(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Only pinned items with a nonempty file name lose their file; for any other item nothing is
     * deleted and no listener is told.
     */
    private void dropped(String key, CacheItem item) {
        if (item.pinned && (item.fileName.length() > 0)) {
            File file = new File(getCachePath(), item.fileName);
            boolean succeeded = !file.exists() || file.delete();
            if (deletionListener != null) {
                deletionListener.onFileDeleted(getLabel(key), file.getPath(), succeeded);
            }
        }
    }

    /**
     * A miss inserts a blank item, and that insert can evict the eldest one.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Copies every item of the other map into this one, replacing items with the same key. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // putAll inserts the other map's CacheItem objects themselves, so both maps then share
            // those items. Inserts beyond this map's capacity evict items and can delete files.
            items.putAll(other.items);
        }
    }

    public String getCachePath() {
        return FileDownloadSettings.cacheDirectory();
    }

    public synchronized void setProgress(String key, int position) {
        itemFor(key).progress = position;
    }

    /**
     * Progress and state are set under two separate locks, then the status listener is told.
     */
    public void setProgress(String key, int position, CacheItem.CacheState state) {
        setProgress(key, position);
        setStatus(key, state);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item == null) ? CacheItem.CacheState.NONE : item.state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(key).state = state;
        }
        // The listener runs after the lock is released; the field is read once, so a concurrent
        // change cannot swap it between the null check and the call.
        TrackInfoLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** The item, or an empty one that is not in the map. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item == null) ? CacheItem.empty() : item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).pinned = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.pinned;
    }

    /**
     * The path of a cached copy in the cache folder, named by its item's key or by the file name an
     * item holds; "" for a key without one.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An item with fileName x.mp3 gives the cache folder plus x.mp3, and a stored item with an
        // empty fileName gives "". An unknown key a.mp3 is used as the name itself, while an
        // unknown key containing '/' gives "".
        String name = (item != null) ? item.fileName : (key.indexOf('/') < 0 ? key : "");
        return name.isEmpty() ? "" : new File(getCachePath(), name).getPath();
    }

    /** Files the cached copy of the key's item under the name of the path, which is in the cache folder. */
    public synchronized void setPath(String key, String path) {
        // Only the last name element is kept, so /d/e/5f_a.mp3 is stored as 5f_a.mp3, and getPath
        // later rebuilds the full path from the cache folder.
        itemFor(key).fileName = new File(path).getName();
    }

    /** A path in the cache folder: the URL's hash (tracks of many pages share a file name) and its file name. */
    public String buildPath(String key) {
        // A key whose hashCode is 255 and whose label is song.mp3 gives the cache folder plus
        // ff_song.mp3. A negative hash gives eight hex digits, so -1 gives ffffffff.
        return new File(getCachePath(), Integer.toHexString(key.hashCode()) + "_" + getLabel(key)).getPath();
    }

    /** The file name part of the URL, without a query. */
    public String getLabel(String key) {
        String name = AudioCacheService.baseName(key);
        int query = name.indexOf('?');
        // The name is cut at the first '?', so song.mp3?x=1 becomes song.mp3.
        return (query < 0) ? name : name.substring(0, query);
    }

    /** Writes the map to a new file that then replaces the old one. */
    public void writeFile(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    json.put(e.getKey(), new JSONObject().put("state", item.state.name())
                            .put("fileName", item.fileName).put("pinned", item.pinned).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Writing to a sibling .tmp file first means a failed write leaves the old file intact.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("cannot replace " + file);
        }
    }

    /** Reads a map written by writeFile. */
    public static AudioCacheMap readFile(File file, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // There is no deletion listener, so entries beyond capacity are evicted while reading; a
        // pinned one still has its file deleted, with no notice.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = map.itemFor(key);
                // An unknown state name makes valueOf throw IllegalArgumentException, and a
                // missing field makes the getters throw JSONException. Both become an IOException,
                // so a bad file yields no partial map.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.fileName = o.getString("fileName");
                item.pinned = o.getBoolean("pinned");
                item.progress = o.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
