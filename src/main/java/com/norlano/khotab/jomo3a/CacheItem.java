package com.norlano.khotab.jomo3a;

/* Placeholder of the foundation, replaced by its issue. */
public class CacheItem {
	public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public boolean downloaded;
	public Status status = Status.NONE;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
