package com.norlano.khotab.jomo3a;

/**
 * The figures of a stream server's 7.html status line. empty() is one shared instance that stands
 * for "no statistics", and callers compare it by identity.
 */
public class StreamStats {

	private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	StreamStats(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static StreamStats empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
