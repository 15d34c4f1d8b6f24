package com.norlano.khotab.jomo3a;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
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
		Playlist loaded = loader.playlist;
		id = loaded.id;
		title = loaded.title;
		identifier = loaded.identifier;
		description = loaded.description;
		folder = loaded.folder;
		type = loaded.type;
		ownerClassName = loaded.ownerClassName;
		items = loaded.items;
		shuffleOrder = loaded.shuffleOrder;
		repeatMode = loaded.repeatMode;
		shuffleMode = loaded.shuffleMode;
		playerState = loaded.playerState;
		language = loaded.language;
		defaultTrackType = loaded.defaultTrackType;
		defaultCategory = loaded.defaultCategory;
		defaultTagsString = loaded.defaultTagsString;
		currentIndex = loaded.currentIndex;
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

	/**
	 * Reads and writes a playlist file: the playlist as JSON (its fields, items, modes, current
	 * index and the time it was written).
	 */
	public static class PlaylistLoader {

		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		/** When the file was written, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file from the app's files; throws FileNotFoundException when there is none. */
		public void load(Context context, String fileName) throws IOException {
			state = LoadState.RUNNING;
			try {
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1 && !isCancelled())
						bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				if (isCancelled())
					return;
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				playlist = fromJson(json);
				timestamp = json.getLong("timestamp");
			} catch (IOException e) {
				end(LoadState.FAILED);
				throw e;
			} catch (JSONException | IllegalArgumentException e) {
				end(LoadState.FAILED);
				throw new IOException(fileName + ": " + e.getMessage(), e);
			}
			end(LoadState.DONE);
		}

		/** A cancelled load stays CANCELLED. */
		private void end(LoadState end) {
			if (!isCancelled())
				state = end;
		}

		/** Writes the playlist and the time now as JSON in UTF-8. */
		public void write(DataOutputStream out) throws IOException {
			try {
				timestamp = System.currentTimeMillis();
				JSONObject json = toJson(playlist);
				json.put("timestamp", timestamp);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("identifier", playlist.identifier);
			json.put("description", playlist.description);
			json.put("folder", playlist.folder);
			json.put("type", playlist.type);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("repeatMode", playlist.repeatMode);
			json.put("shuffleMode", playlist.shuffleMode);
			json.put("playerState", playlist.playerState);
			json.put("language", playlist.language);
			json.put("defaultTrackType", playlist.defaultTrackType);
			json.put("defaultCategory", playlist.defaultCategory);
			json.put("defaultTagsString", playlist.defaultTagsString);
			json.put("currentIndex", playlist.getCurrentIndex());
			JSONArray order = new JSONArray();
			for (Integer index : playlist.shuffleOrder)
				order.put(index);
			json.put("shuffleOrder", order);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("album", item.album);
				entry.put("artist", item.artist);
				entry.put("year", item.year);
				entry.put("description", item.description);
				entry.put("trackType", item.trackType);
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = text(json, "id");
			playlist.title = text(json, "title");
			playlist.identifier = text(json, "identifier");
			playlist.description = text(json, "description");
			playlist.folder = text(json, "folder");
			playlist.type = choice(json, "type", PlaylistType.class, PlaylistType.AUTOMATIC);
			playlist.ownerClassName = text(json, "ownerClassName");
			playlist.repeatMode = choice(json, "repeatMode", RepeatMode.class, RepeatMode.OFF);
			playlist.shuffleMode = choice(json, "shuffleMode", ShuffleMode.class, ShuffleMode.SEQUENTIAL);
			playlist.playerState = choice(json, "playerState", AudioService.State.class, AudioService.State.Stopped);
			playlist.language = text(json, "language");
			playlist.defaultTrackType = text(json, "defaultTrackType");
			playlist.defaultCategory = text(json, "defaultCategory");
			playlist.defaultTagsString = text(json, "defaultTagsString");
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); ++i) {
				JSONObject entry = items.getJSONObject(i);
				AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
						choice(entry, "trackType", AudioItem.TrackType.class, AudioItem.TrackType.AUDIO));
				item.album = text(entry, "album");
				item.artist = text(entry, "artist");
				item.year = text(entry, "year");
				playlist.items.add(item);
			}
			JSONArray order = json.optJSONArray("shuffleOrder");
			for (int i = 0; order != null && i < order.length(); ++i)
				playlist.shuffleOrder.add(order.getInt(i));
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}

		/** The string stored under the key, or null when there is none. */
		private static String text(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}

		private static <E extends Enum<E>> E choice(JSONObject json, String key, Class<E> type, E fallback)
				throws JSONException {
			return json.isNull(key) ? fallback : Enum.valueOf(type, json.getString(key));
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
		private volatile boolean cancelled;

		private static final int FEED_TIMEOUT_MS = 15000;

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

		/**
		 * Builds the items as setTracks does, except that a feed entry is fetched and replaced by
		 * the feed's episodes. A feed that can't be fetched or read is left out. cancel() stops it
		 * between entries.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			synchronized (this) {
				if (cancelled)
					return this;
				state = ExpandState.RUNNING;
			}
			items.clear();
			for (int i = 0; files != null && i < files.length && !cancelled; ++i) {
				AudioItem.TrackType type = typeAt(types, i);
				if (type.isFeed())
					items.addAll(readFeed(files[i]));
				else
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
			}
			synchronized (this) {
				if (!cancelled)
					state = ExpandState.EXPANDED;
			}
			return this;
		}

		public synchronized void cancel() {
			cancelled = true;
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * The episodes of the RSS 2.0 feed at the URL: each item's title, description and
		 * enclosure URL (an item without an enclosure is skipped). The channel's language and
		 * category go to the playlist where it has none. None when the feed can't be fetched or
		 * read.
		 */
		private List<AudioItem> readFeed(String url) {
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			String feedLanguage = null;
			String feedCategory = null;
			HttpURLConnection connection = null;
			try {
				connection = HttpUtils.openConnection(url, "application/rss+xml, application/xml, text/xml", null,
						FEED_TIMEOUT_MS, FEED_TIMEOUT_MS);
				if (connection.getResponseCode() / 100 != 2)
					return episodes;
				InputStream in = connection.getInputStream();
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					AudioItem episode = null;
					for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
						String name = parser.getName();
						if (event == XmlPullParser.START_TAG) {
							if ("item".equals(name))
								episode = new AudioItem(null, null, null, AudioItem.TrackType.AUDIO);
							else if (episode != null && "title".equals(name))
								episode.title = parser.nextText().trim();
							else if (episode != null && "description".equals(name))
								episode.description = parser.nextText().trim();
							else if (episode != null && "enclosure".equals(name))
								episode.uri = parser.getAttributeValue(null, "url");
							else if (episode == null && "language".equals(name) && feedLanguage == null)
								feedLanguage = parser.nextText().trim();
							else if (episode == null && "category".equals(name) && feedCategory == null)
								feedCategory = parser.nextText().trim();
						} else if (event == XmlPullParser.END_TAG && "item".equals(name) && episode != null) {
							if (!TextUtils.isEmpty(episode.uri))
								episodes.add(episode);
							episode = null;
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException | XmlPullParserException e) {
				return new ArrayList<AudioItem>();
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			if (TextUtils.isEmpty(language))
				language = feedLanguage;
			if (TextUtils.isEmpty(defaultCategory))
				defaultCategory = feedCategory;
			return episodes;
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
