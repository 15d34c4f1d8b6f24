/*
 * Describes one playlist track and its metadata. Its tests sort the URI into bundled asset,
 * http(s) address or other, and decide whether the track may be cached or shared. Items cross
 * processes as Parcels. The same track is recognised by isSame, which compares normalized URIs,
 * rather than by equals, which also compares the metadata.
 */
package com.norlano.khotab.jomo3a;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A URI without a scheme names a bundled asset under the playlist's
 * folder; any other URI is fetched or streamed.
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		AUDIO, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** A feed entry stands for the episodes it lists and is expanded into them. */
		public boolean isFeed() {
			return this == PODCAST;
		}

		/**
		 * Matches names ignoring case and surrounding spaces, so " stream " gives STREAM; null or
		 * unknown text gives the fallback.
		 */
		public static TrackType fromString(String s, TrackType fallback) {
			if (s != null) {
				for (TrackType type : values()) {
					if (type.name().equalsIgnoreCase(s.trim()))
						return type;
				}
			}
			return fallback;
		}
	}

	/**
	 * Shared by empty(), so callers get the same instance each time.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO);

	public String uri;
	public String title;
	public String album;
	public String artist;
	public String year;
	public String description;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes AUDIO, so trackType is not null after construction.
		this.trackType = trackType != null ? trackType : TrackType.AUDIO;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
	}

	private boolean isHttp() {
		String u = normalizeUri(uri);
		return u != null && (u.startsWith("http://") || u.startsWith("https://"));
	}

	public boolean isCacheable() {
		return isHttp() && !trackType.isLiveStream();
	}

	public boolean hasShareableUri() {
		return isHttp();
	}

	/** Trims the URI and lower-cases its scheme, so the same address compares equal. */
	public static String normalizeUri(String uri) {
		if (uri == null)
			return null;
		String u = uri.trim();
		int colon = u.indexOf(':');
		if (colon > 0)
			u = u.substring(0, colon).toLowerCase() + u.substring(colon);
		return u;
	}

	/** Two items are the same track when both are null, or their URIs match ignoring case. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == null || b == null)
			return a == b;
		return a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
				&& ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(artist, other.artist)
				&& ObjectUtils.areEqual(year, other.year) && ObjectUtils.areEqual(description, other.description)
				&& trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		// Hashes only the URI, which keeps equal items with equal hashes because equals compares
		// the URI too.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(description);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so uri and title are read first, matching
			// the order in which writeToParcel writes them.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, TrackType.AUDIO);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
