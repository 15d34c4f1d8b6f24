package com.norlano.khotab.jomo3a;

/* Placeholder of the foundation, replaced by its issue. */
public class StreamStats {
	private static final StreamStats EMPTY = new StreamStats();
	public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

	public static StreamStats empty() { return EMPTY; }
	public String getSongTitle() { throw new UnsupportedOperationException(); }
}
