/*
 * Declares how cache items are read and changed by URI, how cache file names and paths are made,
 * and how a listener is told of status changes. AudioCacheMap implements it, keeping one listener
 * and reporting changes made through setItemStatus.
 */
package com.norlano.khotab.jomo3a;

import com.norlano.khotab.jomo3a.CacheItem.Status;

/**
 * A store of cache items keyed by URI.
 */
public interface CacheStore {

    interface Listener {
        void onStatusChanged(String uri, Status status);
    }

    CacheItem getItem(String uri);

    String getCachePath();

    void setListener(Listener listener);

    void setItemPages(String uri, int totalParts);

    void setItemPagesStatus(String uri, int part, Status status);

    void setItemStatus(String uri, Status status);

    void setItemPath(String uri, String path);

    void setItemFlag(String uri, boolean inCache);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    Status getStatus(String uri);

    String getItemPath(String uri);

    String getFileName(String uri);

    String createTempPath(String uri);
}
