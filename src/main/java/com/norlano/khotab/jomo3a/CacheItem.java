package com.norlano.khotab.jomo3a;

import java.io.Serializable;

/**
 * One entry of the audio cache: its status, the path of its file, whether that file is in the
 * cache and the status of each of its pages.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public Status status = Status.NONE;

    public String path = "";

    /** Whether the item's file is in the cache. */
    public boolean downloaded;

    public Status[] pages = new Status[0];

    public static CacheItem empty() {
        return new CacheItem();
    }
}
