/*
 * Binds a Playlist to a RecyclerView. Each track gets a row inflated from the given layout, with
 * the track's title as its text, and the row at the playlist's current index is tinted. Taps and
 * context-menu creation are forwarded to the listeners with the row's adapter position. Swapping
 * the playlist redraws all rows.
 */
package com.vellelor.westlifefullalbum;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, showing its title; the current track's row is highlighted. A tap and a long
 * press go to the screen with the row's track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onTrackClicked(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Opaque ARGB colour behind the current track's row; other rows are transparent.
     */
    private static final int CURRENT_ROW_COLOR = 0xFFCFD8DC;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, and then the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is refreshed because the new list may differ in length and in current index.
        notifyDataSetChanged();
    }

    /** Null outside the list. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row layout's root view must be a TextView, or this cast fails.
        TextView row = (TextView) holder.itemView;
        row.setText(getItem(position).title);
        // The highlight follows the current index at bind time, so a change of the current track
        // shows only after a rebind.
        row.setBackgroundColor(playlist.isCurrentIndex(position) ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        ViewHolder(View row) {
            super(row);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION (-1) while the row is being removed; the listener
            // receives that value as is.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
