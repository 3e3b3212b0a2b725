package com.ixlerel.dev14664.app724455;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per item from the row layout the screen passes, with the title in
 * row_title and the description in row_description. The current item's row is activated and its
 * title bold. A tap reports the row's position; a long press opens the row's context menu, whose
 * items the screen adds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int index);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * Shows another playlist, or none for null.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The item at the index, or null when there is none.
	 */
	public Object getItem(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return null;
		}
		return playlist.getItem(index);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.getTrackCount() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = (AudioItem)getItem(position);
		boolean current = playlist != null && position == playlist.getCurrentIndex();
		holder.itemView.setActivated(current);
		if (holder.titleView != null) {
			holder.titleView.setText(item != null ? item.title : null);
			holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (holder.descriptionView != null) {
			String description = item != null ? item.description : null;
			holder.descriptionView.setText(description);
			holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		RowHolder(View itemView) {
			super(itemView);
			titleView = (TextView)itemView.findViewById(R.id.row_title);
			descriptionView = (TextView)itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
