/*
 * Shows a playlist's tracks in a RecyclerView, one padded TextView per track. Each row reads its
 * holder's current adapter position when it is clicked or long-pressed and passes it to the
 * listeners. Binding takes the title from the playlist and makes the playlist's current track
 * bold. setPlaylist swaps the data and redraws every row.
 */
package com.dorsalia.app.zrikaphone;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track with its title; the current track's title is bold. A tap plays the track and
 * a long press opens the track's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        TrackHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null; the adapter then shows no rows.
     */
    Playlist playlist;

    AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, which also moves the bold marking to the new current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        // 16 dp are turned into pixels and truncated by the cast; at density 2.0 that gives 32 px
        // on every side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        // The text size is in sp, so it follows the user's font-size setting.
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final TrackHolder holder = new TrackHolder(row);
        // The position is read at event time: -1 once the row is no longer bound.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners must accept -1 and ignore it.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        // Makes the row long-clickable; the menu goes up to the activity's window, whose
        // onContextItemSelected gets the chosen item.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An index with no item shows an empty row rather than failing.
        holder.titleView.setText((item != null) ? item.title : "");
        // Bold changes only when a row is bound, so the playlist's owner must refresh the adapter
        // when the current index changes.
        holder.titleView.setTypeface(playlist.isCurrentIndex(position) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }
}
