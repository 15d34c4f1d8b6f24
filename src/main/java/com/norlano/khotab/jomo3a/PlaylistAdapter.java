/*
 * Shows one row per item of the playlist it holds: the title, or the URI when the title is empty,
 * and a description line hidden when empty, with the current item's row bold and activated. A
 * click on a row and the creation of its context menu go to the two listeners, with the row's
 * adapter position. setPlaylist swaps the playlist and redraws every row, and a null playlist
 * shows no rows.
 */
package com.norlano.khotab.jomo3a;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A row per playlist item; the current item's title is bold. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemSelectedListener {
		void onPlaylistItemSelected(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the row is pending a
			// layout update or being removed, so the listener must accept -1.
			selectedListener.onPlaylistItemSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final OnItemSelectedListener selectedListener;
	private final OnItemContextMenuListener contextMenuListener;
	/**
	 * Assigning this field directly redraws nothing; setPlaylist also calls
	 * notifyDataSetChanged().
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, OnItemSelectedListener selectedListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Not null, because the RecyclerView only binds positions below getItemCount(), which is
		// playlist.size().
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		// Bold and activated are only set here, so a change of the current index shows only once
		// the rows involved are bound again.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
