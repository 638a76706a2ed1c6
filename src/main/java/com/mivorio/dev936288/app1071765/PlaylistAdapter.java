/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates the configured row layout
 * into a RowHolder, and onBindViewHolder fills the holder from the playlist's AudioItem and from
 * the entry for its uri in the shared audio cache map. The holder forwards taps and context-menu
 * requests to the two listeners, passing its adapter position. A null playlist gives an empty
 * list, and setPlaylist swaps the list and redraws every row. addRowActions is a static helper
 * that a context listener can call; it uses the same downloading test as the status text.
 */
package com.mivorio.dev936288.app1071765;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, one per track, from a screen's row layout: the track's title
 * (R.id.row_title), its description (R.id.row_description, hidden when empty), a marker on
 * the list's current track (R.id.row_marker) and its state in the audio cache (R.id.row_status).
 * A tap reports the row to the click listener; a long
 * press opens the row's context menu, which the context listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Implemented by the screen and called from RowHolder.onClick with the holder's adapter
     * position at the moment of the tap.
     */
    public interface PlaylistItemClickListener {
        /** position is RecyclerView.NO_POSITION (-1) for a row that is being removed. */
        void onPlaylistItemClick(int position);
    }

    /**
     * Called while the row's context menu is being built, so the entries it adds are the ones the
     * long press shows.
     */
    public interface PlaylistItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemContextListener contextListener;
    /**
     * Inflated for every row; it must contain the four ids that RowHolder looks up, or the casts
     * and setText calls fail.
     */
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; null means the adapter reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
            PlaylistItemContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another list (or none). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since positions in the old and new lists have nothing to do with
        // each other.
        notifyDataSetChanged();
    }

    /** The AudioItem of a row, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent still
        // supplies the layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // There is no null check because getItemCount returns 0 without a playlist, so the
        // RecyclerView binds no row then.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        // The text is cleared as well as hidden, so a recycled holder never keeps the previous
        // track's description.
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up whether or not
        // the row is the current one.
        holder.marker.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        // The map is looked up by name on every bind; when no map is registered under that name,
        // CacheItem.empty() is used instead.
        final AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        final CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        // The checks run in order: downloaded wins over any state, then queued or downloading,
        // then ERROR, else none. For example, a downloaded item whose state is still ERROR shows
        // cache_downloaded.
        holder.status.setText(cached.downloaded ? R.string.cache_downloaded
                : isDownloading(cached) ? R.string.cache_downloading
                : cached.state == CacheItem.CacheState.ERROR ? R.string.cache_download_failed : R.string.cache_none);
    }

    /**
     * True for QUEUED or DOWNLOADING only while no file is downloaded; addRowActions uses it too,
     * so the menu and the status text agree.
     */
    private static boolean isDownloading(CacheItem cached) {
        return !cached.downloaded
                && (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Adds to a row's context menu the cache and player actions that apply to it, with the row
     * as item id: for a track that can be downloaded, download (and play) it, cancel its download
     * or delete its file; play a row; and pause, stop or restart the current track.
     * currentState is the player's state when the row is the current track of the list it
     * plays, else null.
     */
    static void addRowActions(ContextMenu menu, int row, AudioItem item, CacheItem cached,
            AudioService.PlaybackState currentState) {
        // Cache entries are offered only for cacheable items that are not live streams; a live
        // stream gets player entries alone.
        if (item.isCacheable() && !item.type.isLiveStream()) {
            // Exactly one branch applies: cancel while downloading, delete once downloaded,
            // otherwise both download entries.
            if (isDownloading(cached)) {
                menu.add(13, row, 0, R.string.audio_context_menu_cancel_download);
            } else if (cached.downloaded) {
                menu.add(19, row, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, row, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, row, 0, R.string.audio_context_menu_download);
            }
        }
        // The group id tells the selection handler which action was picked, and the item id
        // carries the row. A row that isn't current (currentState null) gets group 14, play.
        if (currentState == null || currentState == AudioService.PlaybackState.Stopped) {
            menu.add(14, row, 0, R.string.audio_context_menu_play);
        } else if (currentState == AudioService.PlaybackState.Paused) {
            menu.add(15, row, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(16, row, 0, R.string.audio_context_menu_pause);
        }
        // Stop and restart appear only for the current track, and stop is left out once it is
        // stopped; a playing current row gets groups 16, 17 and 18.
        if (currentState != null) {
            if (currentState != AudioService.PlaybackState.Stopped) {
                menu.add(17, row, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, row, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * An inner class rather than a static one, so its callbacks can reach the adapter's two
     * listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View marker;
        final TextView status;

        RowHolder(View row) {
            super(row);
            // The views are found once per holder and kept, so binding a recycled row doesn't
            // search its layout again.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            marker = row.findViewById(R.id.row_marker);
            status = (TextView) row.findViewById(R.id.row_status);
            // The holder is both the row's click listener and its context-menu listener.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, so a row that has moved since it was bound
            // reports its current place.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
