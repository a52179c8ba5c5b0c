/*
 * Binds a Playlist to RecyclerView rows and reads each downloadable track's cache state from the
 * map that AudioCacheService holds for audio_cache.dat. Row drawing and menus both combine two
 * sources: the playlist's current position and player state, and a CacheItem copy for the track's
 * URL. setPlaylist swaps the list and rebinds every row, and a null playlist gives zero rows.
 * RowHolder forwards taps and menu creation with getAdapterPosition, so positions follow the
 * adapter's current list.
 */
package com.mivorio.dev335074.app381999;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a radio screen's playlist. Each row shows the track's title and description, marks
 * the current track, and shows its play or download state. A tap goes to the ItemClickListener. A
 * long press builds the row's context menu: the play and download entries here, in groups 11 to
 * 19 with the list position as item id, then the screen's own entries through the
 * ContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // The context menu groups that the screens handle in onContextItemSelected.
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_FROM_START = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int STOP_AND_REWIND = 18;
    private static final int DELETE_DOWNLOAD = 19;

    // The cache file that both radio screens select in AudioCacheService.
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Must contain track_row_title, track_row_description and track_row_state, which RowHolder
     * looks up.
     */
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist and may be null; onBindViewHolder needs no check because a null list
     * yields zero rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so highlights and icons follow the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent without attaching, as RecyclerView adds the row itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        boolean current = playlist.isCurrent(position);
        // Zero is set explicitly because a recycled row may still carry the highlight of another
        // position.
        holder.itemView.setBackgroundColor(current
                ? ContextCompat.getColor(context, R.color.radio_row_current) : 0);

        CacheItem cached = getCacheItem(item);
        // Player state outranks cache state: a current track that is Playing or Preparing shows
        // play even while it downloads, and 0 means no icon.
        int icon = 0;
        if (current && (playlist.state == AudioService.PlayerState.Playing
                || playlist.state == AudioService.PlayerState.Preparing)) {
            icon = android.R.drawable.ic_media_play;
        } else if (current && playlist.state == AudioService.PlayerState.Paused) {
            icon = android.R.drawable.ic_media_pause;
        } else if (isDownloading(cached)) {
            icon = android.R.drawable.stat_sys_download;
        } else if (cached.hasFile) {
            icon = android.R.drawable.stat_sys_download_done;
        }
        if (icon != 0) {
            holder.state.setImageResource(icon);
        }
        holder.state.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
    }

    /** What the cache service knows of the item; an empty item when it knows nothing. */
    private static CacheItem getCacheItem(AudioItem item) {
        // Looked up on every bind; null while the service has no map registered under this name.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Assets and non-http URLs get an empty item without consulting the map, and getItem
        // returns a copy, so the row reads a snapshot.
        return cache != null && item.isDownloadable() ? cache.getItem(item.url) : CacheItem.empty();
    }

    private static boolean isDownloading(CacheItem cached) {
        // QUEUED counts as downloading, so a waiting track already offers Cancel instead of
        // Download.
        return cached.state == CacheItem.CacheState.QUEUED
                || cached.state == CacheItem.CacheState.DOWNLOADING;
    }

    private void createContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            CacheItem cached = getCacheItem(item);
            boolean current = playlist.isCurrent(position);
            // Only the current row has a player state, and every other row counts as Stopped, so
            // it offers Play from start.
            AudioService.PlayerState state = current ? playlist.state : AudioService.PlayerState.Stopped;

            // Live streams never get download entries even with an http URL, and a track whose
            // file is present gets neither Download nor Cancel.
            if (item.isDownloadable() && !item.type.isLive()) {
                if (isDownloading(cached)) {
                    menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cached.hasFile) {
                    menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
            // A stopped track starts from its beginning; a paused one goes on where it stopped.
            if (state == AudioService.PlayerState.Stopped) {
                menu.add(PLAY_FROM_START, position, 0, R.string.audio_context_menu_play_from_start);
            }
            if (state == AudioService.PlayerState.Paused) {
                menu.add(PLAY, position, 0, R.string.audio_context_menu_play);
            }
            // A Preparing track gets no Play or Pause entry, only the two stop entries.
            if (state == AudioService.PlayerState.Playing) {
                menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlayerState.Stopped) {
                menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // Also shown for a stopped track with saved progress: a stopped row with progress 42
            // gets Play from start and Stop and rewind, and no other playback entry.
            if (state != AudioService.PlayerState.Stopped || cached.progress > 0) {
                menu.add(STOP_AND_REWIND, position, 0, R.string.audio_context_menu_stop_and_rewind);
            }
            if (cached.hasFile) {
                menu.add(DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
        // Runs even when there is no item, after this adapter's entries, so the screen's entries
        // come last.
        if (menuListener != null) {
            menuListener.onCreateItemContextMenu(menu, position);
        }
    }

    /**
     * An inner class, so it reaches the adapter's listeners and createContextMenu.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            state = (ImageView) row.findViewById(R.id.track_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be NO_POSITION while the adapter updates, and it is
                // passed on as it is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            createContextMenu(menu, getAdapterPosition());
        }
    }
}
