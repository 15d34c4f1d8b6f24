package com.norlano.khotab.jomo3a;

import android.os.Parcel;
import android.os.Parcelable;

/* Placeholder of the foundation, replaced by its issue. */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public CacheItem getItem(String uri) { throw new UnsupportedOperationException(); }
	public String getCachePath() { throw new UnsupportedOperationException(); }
	public void setListener(Listener listener) { throw new UnsupportedOperationException(); }
	public void setItemPages(String uri, int totalParts) { throw new UnsupportedOperationException(); }
	public void setItemPagesStatus(String uri, int part, CacheItem.Status status) { throw new UnsupportedOperationException(); }
	public void setItemStatus(String uri, CacheItem.Status status) { throw new UnsupportedOperationException(); }
	public void setItemPath(String uri, String path) { throw new UnsupportedOperationException(); }
	public void setItemFlag(String uri, boolean inCache) { throw new UnsupportedOperationException(); }
	public boolean hasItem(String uri) { throw new UnsupportedOperationException(); }
	public boolean isCached(String uri) { throw new UnsupportedOperationException(); }
	public CacheItem.Status getStatus(String uri) { throw new UnsupportedOperationException(); }
	public String getItemPath(String uri) { throw new UnsupportedOperationException(); }
	public String getFileName(String uri) { throw new UnsupportedOperationException(); }
	public String createTempPath(String uri) { throw new UnsupportedOperationException(); }
	public int describeContents() { return 0; }
	public void writeToParcel(Parcel out, int flags) { throw new UnsupportedOperationException(); }
}
