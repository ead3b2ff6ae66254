/*
 * Binds a Playlist's tracks to RecyclerView rows and turns row taps and long presses into calls on
 * the two listeners given to the constructor. Each bind reads the track's title (or its uri), the
 * player state the playlist records for its current index, and the cache record the optional
 * AudioCacheService holds for the track's uri. The playlist and the cache service can be replaced
 * later; either setter redraws every row. The long-press menu is built by the listener first, then
 * extended here with cache and playback entries whose group numbers the activity decodes.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist track. A tap selects the track; a long press opens the track's context
 * menu (group = action, item id = track index), handled by the activity's onContextItemSelected.
 * A remote file's row and menu follow its item in the screen's bound cache service.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onTrackSelected(int trackIndex);
	}

	public interface OnContextMenuCreateListener
	{
		void buildTrackContextMenu(ContextMenu menu, int trackIndex);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnContextMenuCreateListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;
	/**
	 * Null until setCacheService; while null every track reads as neither saved nor downloading,
	 * so a remote file's menu still offers the two download entries.
	 */
	private AudioCacheService cacheService;

	public AudioListAdapter(Context context, OnItemClickListener clickListener,
			OnContextMenuCreateListener menuListener, Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Count and positions may both change, so every row is redrawn.
		notifyDataSetChanged();
	}

	public void setCacheService(AudioCacheService cacheService)
	{
		this.cacheService = cacheService;
		notifyDataSetChanged();
	}

	/** The track at this index, or null for a bad index or no playlist. */
	public AudioItem getItem(int position)
	{
		return (playlist != null ? playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		// TextUtils.isEmpty covers null as well as "", so a track without a title shows its uri.
		holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		holder.description.setText(item.description);
		AudioService.State state = getTrackState(position);
		boolean saved = isSaved(item), downloading = isDownloading(item);
		// Play state wins over cache state: a saved track that is current and Playing shows the
		// pause glyph, not the download-done one.
		if (state == AudioService.State.Playing)
			holder.state.setImageResource(android.R.drawable.ic_media_pause);
		else if (state == AudioService.State.Paused)
			holder.state.setImageResource(android.R.drawable.ic_media_play);
		else if (saved)
			holder.state.setImageResource(android.R.drawable.stat_sys_download_done);
		else if (downloading)
			holder.state.setImageResource(android.R.drawable.stat_sys_download);
		// With no state to show the view is hidden, so an image left from a recycled row never
		// appears.
		holder.state.setVisibility(state != null || saved || downloading ? View.VISIBLE : View.GONE);
	}

	/** The file is kept in the cache. */
	private boolean isSaved(AudioItem item)
	{
		// Only the pinned flag counts here, so a file that was downloaded but not pinned is not
		// shown as saved.
		return cacheService != null && cacheService.getCacheItem(item.uri).cached;
	}

	/** Queued or downloading into the cache. */
	private boolean isDownloading(AudioItem item)
	{
		CacheItem.CacheStatus status = (cacheService != null ? cacheService.getCacheItem(item.uri).status : null);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/** Playing or Paused when this is the current track in that state, else null. */
	private AudioService.State getTrackState(int position)
	{
		// Both callers reach this only after getItem returned a track, so the playlist is non-null
		// here.
		if (!playlist.isCurrentIndex(position))
			return null;
		AudioService.State state = playlist.playerState;
		// Preparing and Stopped map to null, so a track that is still preparing shows no play icon
		// and its menu offers Play.
		return (state == AudioService.State.Playing || state == AudioService.State.Paused ? state : null);
	}

	public class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.row_title);
			description = itemView.findViewById(R.id.row_description);
			state = itemView.findViewById(R.id.row_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The position is read at click time, so a row moved by a data change reports its
			// current index.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			int index = getAdapterPosition();
			// Runs even when the index has no track; the listener's entries come before any added
			// below.
			menuListener.buildTrackContextMenu(menu, index);
			AudioItem item = getItem(index);
			if (item == null)
				return;
			if (item.isCacheable() && !item.type.isLiveStream())
			{
				boolean saved = isSaved(item), downloading = isDownloading(item);
				// Both flags can be true at once; then neither download entry is added, but Cancel
				// (13) and Delete (19) both are.
				if (!saved && !downloading)
				{
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_add_to_cache);
				}
				if (downloading)
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				if (saved)
					menu.add(19, index, 0, R.string.audio_context_menu_delete_cached_file);
			}
			AudioService.State state = getTrackState(index);
			// A track that is not the current one, or is current but not Playing or Paused, gets
			// only Play (14).
			if (state == null)
			{
				menu.add(14, index, 0, R.string.audio_context_menu_play);
				return;
			}
			if (state == AudioService.State.Playing)
				menu.add(16, index, 0, R.string.audio_context_menu_pause);
			else
				menu.add(15, index, 0, R.string.audio_context_menu_resume);
			// Stop (17) and back-to-start (18) follow both Pause (16) and Resume (15).
			menu.add(17, index, 0, R.string.audio_context_menu_stop);
			menu.add(18, index, 0, R.string.audio_context_menu_back_to_start);
		}
	}
}
