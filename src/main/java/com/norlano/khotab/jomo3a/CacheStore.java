package com.norlano.khotab.jomo3a;

/* Placeholder of the foundation, replaced by its issue. */
public interface CacheStore {
	interface Listener {
		void onStatusChanged(String uri, CacheItem.Status status);
	}

	CacheItem getItem(String uri);
	String getCachePath();
	void setListener(Listener listener);
	void setItemPages(String uri, int totalParts);
	void setItemPagesStatus(String uri, int part, CacheItem.Status status);
	void setItemStatus(String uri, CacheItem.Status status);
	void setItemPath(String uri, String path);
	void setItemFlag(String uri, boolean inCache);
	boolean hasItem(String uri);
	boolean isCached(String uri);
	CacheItem.Status getStatus(String uri);
	String getItemPath(String uri);
	String getFileName(String uri);
	String createTempPath(String uri);
}
