/*
 * Binds a Playlist to RecyclerView rows by reading everything from the playlist at bind time: the
 * item count, each row's text, which row is current and its player state. The adapter keeps no
 * copy of the items. setPlaylist swaps or refreshes the source and rebinds every row. Each
 * RowHolder passes its row's click and context-menu creation to the two listeners, using the
 * adapter position the row holds at that moment.
 */
package com.telbevik.lovelyzsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title, and on the current item a marker of the playlist's
 * player state. A click reports the row's position, a long press builds the row's context menu
 * through the listener (the screens never call registerForContextMenu).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Layout inflated for each row; it must contain views with the ids row_title and row_state.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist (or the same one after changes).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, so a changed current index or player state shows without item-level
        // notifications.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem of a row, or null.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list. onBindViewHolder runs only for positions below this
        // count, so it never reads a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        String title = item.title;
        // An item with a null or empty title is shown by its uri instead.
        if (title == null || title.length() == 0)
            title = item.uri;
        holder.titleView.setText(title);

        boolean current = position == playlist.getCurrentIndex();
        // The typeface and the marker are both set on every bind because holders are recycled;
        // otherwise a row once bound as current would keep its bold title and marker.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.stateView.setText(current ? stateMarker(playlist.playerState) : "");
    }

    private static String stateMarker(AudioService.PlaybackState state) {
        // Playing, Paused and Preparing each get their own marker; every other state falls to the
        // default one.
        switch (state) {
            case Playing:
                return "\u25B6";
            case Paused:
                return "\u2016";
            case Preparing:
                return "\u2026";
            default:
                return "\u25A0";
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView stateView;

        RowHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.row_title);
            stateView = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes back while the row is being removed or before a layout pass
            // follows a data change; such clicks are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position check as onClick; with no position the listener is not asked
            // to add items.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                contextMenuListener.onItemContextMenu(menu, position);
        }
    }
}
