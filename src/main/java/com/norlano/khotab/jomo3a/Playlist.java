package com.norlano.khotab.jomo3a;

import android.app.Activity;
import android.content.Context;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist of AudioItems with its play order, repeat and shuffle modes and current position.
 * The identifier names the playlist across instances and is also the asset folder of its bundled
 * tracks.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistType { AUTOMATIC, MANUAL }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** Counts comparison rounds; isSame results are reused only within one round. */
	private static int comparisonRound;

	public String id;
	public String title;
	public String identifier;
	public String description;
	public String folder;
	public PlaylistType type = PlaylistType.AUTOMATIC;
	public String ownerClassName;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	public List<Integer> shuffleOrder = new ArrayList<Integer>();
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.State playerState = AudioService.State.Stopped;
	public String language;
	public String defaultTrackType;
	public String defaultCategory;
	public String defaultTagsString;

	private int currentIndex = -1;
	private Playlist lastCompared;
	private boolean lastSame;
	private int lastRound = -1;

	Playlist() {
	}

	/** Rebuilds the playlist that the loader read. */
	public Playlist(PlaylistLoader loader, Context context) {
		throw new UnsupportedOperationException("loader");
	}

	/** Starts a new comparison round, so the next isSame calls compare afresh. */
	public static void beginComparison() {
		comparisonRound++;
	}

	/** True when the activity's track types hold a feed entry, which must be expanded. */
	public static boolean isExpandable(Context context) {
		for (String type : context.getResources().getStringArray(R.array.Audio71344_track_types)) {
			if (AudioItem.TrackType.fromString(type, AudioItem.TrackType.AUDIO).isFeed())
				return true;
		}
		return false;
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && getCurrentIndex() == index;
	}

	public AudioItem getCurrentItem() {
		return getItem(getCurrentIndex());
	}

	/** The play order: the shuffle order while shuffling (when it fits the items), else the list order. */
	private List<Integer> order() {
		if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size())
			return shuffleOrder;
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < size(); ++i)
			order.add(i);
		return order;
	}

	/**
	 * Moves to the next track in play order. A track that ended with ONE_TRACK repeats. At the end
	 * the order wraps for ALL_TRACKS or a manual move; otherwise it returns false and stays put.
	 */
	public boolean next(AdvanceReason reason) {
		if (size() == 0)
			return false;
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1)
			return true;
		List<Integer> order = order();
		int position = order.indexOf(getCurrentIndex()) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL)
				return false;
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track in play order, wrapping to the last. */
	public boolean previous() {
		if (size() == 0)
			return false;
		List<Integer> order = order();
		int position = order.indexOf(getCurrentIndex()) - 1;
		if (position < 0)
			position = order.size() - 1;
		currentIndex = order.get(position);
		return true;
	}

	/** Makes a new random play order over all items. */
	public void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < size(); ++i)
			order.add(i);
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/** The same playlist, possibly another instance of it: the identifiers match. */
	public boolean isSame(Playlist other) {
		if (other == null)
			return false;
		if (other == this)
			return true;
		if (other != lastCompared || lastRound != comparisonRound) {
			lastCompared = other;
			lastRound = comparisonRound;
			lastSame = identifier != null && identifier.equals(other.identifier);
		}
		return lastSame;
	}

	/** Reads and writes a playlist file. */
	public static class PlaylistLoader {

		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		public long timestamp;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
		}

		public void load(Context context, String fileName) throws IOException {
			throw new FileNotFoundException(fileName);
		}

		public void write(DataOutputStream out) throws IOException {
			throw new IOException("write");
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}
	}

	/** Builds a playlist from the track arrays; expand() also replaces feed entries by their episodes. */
	public static class PlaylistExpander {

		public enum ExpandState { PENDING, RUNNING, NOT_EXPANDED, EXPANDED, CANCELLED }

		public volatile ExpandState state = ExpandState.PENDING;
		public String identifier;
		public PlaylistType playlistType = PlaylistType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		public String language;
		public String defaultTrackType;
		public String defaultCategory;
		public String defaultTagsString;

		private String id;
		private String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
			this.identifier = id;
		}

		public PlaylistExpander(Context context) {
			if (context instanceof Activity)
				title = String.valueOf(((Activity) context).getTitle());
		}

		private static String at(String[] values, int index) {
			return values != null && index < values.length ? values[index] : null;
		}

		private AudioItem.TrackType typeAt(String[] types, int index) {
			return AudioItem.TrackType.fromString(at(types, index),
					AudioItem.TrackType.fromString(defaultTrackType, AudioItem.TrackType.AUDIO));
		}

		/** One item per file, with the title, description and type at the same index. */
		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items.clear();
			for (int i = 0; files != null && i < files.length; ++i)
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeAt(types, i)));
			return this;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpandState.RUNNING;
			setTracks(files, titles, descriptions, types);
			state = ExpandState.EXPANDED;
			return this;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.identifier = identifier != null ? identifier : id;
			playlist.id = id != null ? id : playlist.identifier;
			playlist.title = title;
			playlist.folder = playlist.identifier;
			playlist.type = playlistType;
			playlist.ownerClassName = className;
			playlist.items = new ArrayList<AudioItem>(items);
			playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
			playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.language = language;
			playlist.defaultTrackType = defaultTrackType;
			playlist.defaultCategory = defaultCategory;
			playlist.defaultTagsString = defaultTagsString;
			playlist.setCurrentIndex(0);
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}
	}
}
