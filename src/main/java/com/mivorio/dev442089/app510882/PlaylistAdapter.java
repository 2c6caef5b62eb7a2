/*
 * Adapts a Playlist to a RecyclerView. Each row binding reads the title and the current index from
 * the playlist, so bold type and the selected state follow whatever the playlist reports then. Row
 * taps and context-menu creation go to the two listeners given at construction, together with the
 * row's adapter position. A null playlist gives zero rows and a null item.
 */
package com.mivorio.dev442089.app510882;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, showing its title, with the current track marked. A tap
 * selects the track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            // The layout root must itself be a TextView, or this cast throws when a holder is
            // created.
            titleView = (TextView) itemView;
        }
    }

    private final LayoutInflater inflater;
    private final ItemSelectedListener selectedListener;
    private final ContextMenuListener contextMenuListener;
    private final int layoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemSelectedListener selectedListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since both the tracks and the current index may differ in the new
        // playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Out-of-range positions give null, e.g. position 5 in a three-track playlist.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(layoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than captured here because holders are
                // reused for other rows; it can be NO_POSITION (-1) while an update is pending,
                // and the listener gets it unchanged.
                selectedListener.onItemSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding only happens while getItemCount is above zero, which needs a non-null playlist.
        AudioItem item = playlist.getItem(position);
        boolean current = position == playlist.currentIndex();
        holder.titleView.setText(item != null ? item.title : "");
        // Both styles are set on every bind, so a reused holder never keeps bold from an earlier
        // row.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setSelected(current);
    }
}
