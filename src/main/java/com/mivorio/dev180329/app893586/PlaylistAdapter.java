/*
 * Turns a Playlist into rows through getItem, which yields null while no playlist is set, so a
 * missing playlist counts as empty. Every bind reads the playlist's current index, its player
 * state and the cache map afresh, so a row changes only after setPlaylist or another notify call
 * rebinds it. A long press first lets the page's listener add its entries and then adds the
 * adapter's own. Each adapter entry is added under the group of its action, with the row position
 * as item id, so one selection handler can tell the actions apart.
 */
package com.mivorio.dev180329.app893586;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of an audio page's playlist: title (a placeholder when empty), description, a playing or
 * paused marker on the playlist's current track, and the offline-cache state of URL tracks, read
 * from the pages' cache map in AudioCacheService. A click goes to the page; a long press lets the
 * page fill the context menu and then adds the cache and playback entries (groups 11 to 19, item
 * id = position) that fit the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Menu group ids of the adapter's entries. The group names the action, and every entry of one
     * menu carries the row position as its item id.
     */
    static final int DOWNLOAD_AND_PLAY = 11;
    static final int DOWNLOAD = 12;
    static final int CANCEL_DOWNLOAD = 13;
    static final int PLAY = 14;
    static final int PLAY_FROM_CACHE = 15;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int RESET_POSITION = 18;
    static final int DELETE_FROM_CACHE = 19;

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null until a playlist is given; getItem and getItemCount both guard against it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in length and order from the old one.
        notifyDataSetChanged();
    }

    /** @return the item at this position, or null */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached to the parent here, because RecyclerView adds it itself; passing
        // the parent still gives the row its layout parameters.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder row, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        row.title.setText(item.title == null || item.title.length() == 0
                ? context.getString(R.string.playlist_row_untitled) : item.title);
        row.description.setText(item.description);
        // An empty description is hidden rather than left blank, so the row does not keep its
        // space.
        row.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playerState;
        boolean paused = state == AudioService.PlaybackState.Paused;
        // The marker shows on the current track in every state but Stopped. Paused shows the pause
        // icon; any other state, Preparing included, shows the play icon.
        boolean marked = current && state != AudioService.PlaybackState.Stopped;
        // Activated follows the current track even when it is stopped, so the layout's activated
        // state marks the row while the marker is hidden.
        row.itemView.setActivated(current);
        row.marker.setVisibility(marked ? View.VISIBLE : View.GONE);
        row.marker.setImageResource(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        row.marker.setContentDescription(context.getString(paused ? R.string.playlist_row_paused : R.string.playlist_row_playing));
        int cache = cacheText(item);
        row.cacheState.setVisibility(cache == 0 ? View.GONE : View.VISIBLE);
        // The text is also cleared when hidden, so a recycled row carries no old label.
        row.cacheState.setText(cache == 0 ? "" : context.getString(cache));
    }

    /** @return the cache state of a URL track as a string resource, 0 for none */
    private static int cacheText(AudioItem item) {
        // There is no label without a cache map or for an item that is not downloadable. A
        // finished download wins over any status, and statuses other than the three below also
        // give no label.
        AudioCacheMap map = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        if (map == null || !item.isDownloadable()) {
            return 0;
        }
        if (map.isDownloaded(item.uri)) {
            return R.string.playlist_row_cached;
        }
        switch (map.getStatus(item.uri)) {
            case QUEUED:
                return R.string.playlist_row_queued;
            case DOWNLOADING:
                return R.string.playlist_row_downloading;
            case ERROR:
                return R.string.playlist_row_download_failed;
            default:
                return 0;
        }
    }

    /** Adds the playback and cache entries that fit the row's play and cache state. */
    private void addEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioService.PlaybackState state = playlist.playerState;
        boolean current = playlist.isCurrentIndex(position);
        // Active means the current track is playing or preparing; loaded also covers the paused
        // case. For example, a paused current track that is cached gets Play from cache, Stop,
        // Reset position and Delete from cache.
        boolean active = current && (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Preparing);
        boolean loaded = active || (current && state == AudioService.PlaybackState.Paused);
        AudioCacheMap map = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        // Live streams never count as downloadable here, so they get no cache entries.
        boolean downloadable = item.isDownloadable() && !item.type.isLiveStream();
        boolean cached = downloadable && map != null && map.isDownloaded(item.uri);
        if (active) {
            menu.add(PAUSE, position, 0, R.string.playlist_menu_pause);
        } else if (cached) {
            menu.add(PLAY_FROM_CACHE, position, 0, R.string.playlist_menu_play_from_cache);
        } else {
            menu.add(PLAY, position, 0, R.string.playlist_menu_play);
        }
        if (loaded) {
            menu.add(STOP, position, 0, R.string.playlist_menu_stop);
        }
        if (loaded || cached) {
            menu.add(RESET_POSITION, position, 0, R.string.playlist_menu_reset_position);
        }
        if (cached) {
            menu.add(DELETE_FROM_CACHE, position, 0, R.string.playlist_menu_delete_from_cache);
        } else if (downloadable && map != null && (map.getStatus(item.uri) == CacheItem.CacheState.QUEUED
                || map.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)) {
            menu.add(CANCEL_DOWNLOAD, position, 0, R.string.playlist_menu_cancel_download);
        } else if (downloadable) {
            menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.playlist_menu_download_and_play);
            menu.add(DOWNLOAD, position, 0, R.string.playlist_menu_download);
        }
    }

    /** One row; its ids are the same in every page's row layout. */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView marker;
        final TextView cacheState;

        RowHolder(View view) {
            super(view);
            // Views are looked up once per holder and reused on every bind.
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            marker = (ImageView) view.findViewById(R.id.row_marker);
            cacheState = (TextView) view.findViewById(R.id.row_cache_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            // RecyclerView.NO_POSITION means the row no longer maps to an item, as during a
            // pending removal, so no menu entries are added.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The page's entries go in first, so they come before the adapter's entries added with
            // the same order value.
            if (menuListener != null) {
                menuListener.onCreateContextMenu(menu, position);
            }
            addEntries(menu, position);
        }
    }
}
