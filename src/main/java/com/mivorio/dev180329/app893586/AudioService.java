package com.mivorio.dev180329.app893586;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the audio pages' playlists. The playlist managers register the playlists they load in a
 * static registry keyed by playlist id, so the service can find a playlist by the id an intent
 * names.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final Map<String, Playlist> PLAYLISTS = new ConcurrentHashMap<String, Playlist>();

    /**
     * Registers a playlist a manager has loaded, replacing one with the same id. Called from the
     * managers' worker threads; playlists without id are ignored.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            PLAYLISTS.put(playlist.id, playlist);
        }
    }

    /**
     * A manager has expanded the playlist with this (pre-expansion) playlist's id: the registered
     * one with that id is outdated and is dropped, so the next lookup loads the new one.
     */
    static void onPlaylistExpanded(Playlist base) {
        if (base != null && base.id != null) {
            PLAYLISTS.remove(base.id);
        }
    }

    /**
     * @return the registered playlist with this id, or null
     */
    static Playlist getRegisteredPlaylist(String id) {
        return id == null ? null : PLAYLISTS.get(id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
