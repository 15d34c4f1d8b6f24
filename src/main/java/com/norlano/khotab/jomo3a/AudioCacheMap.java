/*
 * Holds cache items by URI behind the CacheStore interface. Write methods create a missing item
 * through editItem, while read methods fall back to defaults without creating one. A status change
 * is reported to the single listener that is set. The map crosses process boundaries as a Parcel,
 * and AudioCacheSaver locks the same instance while it serializes the items, so its writes cannot
 * interleave with the synchronized methods here.
 */
package com.norlano.khotab.jomo3a;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.norlano.khotab.jomo3a.CacheItem.Status;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: its items by URI. The main thread changes it while background tasks read it,
 * so every access is synchronized.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /** A shared empty cache. Nothing is ever written into it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so that AudioCacheLoader can fill it and AudioCacheSaver can serialize it
     * directly; the saver does so while holding this instance's lock.
     */
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the item for the URI, adding a new one when there is none, or null for EMPTY.
     */
    private CacheItem editItem(final String uri) {
        // EMPTY stays empty because every write goes through here and gets null for it.
        if (this == EMPTY) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(final String uri) {
        // An unknown URI gets a fresh empty item that is not stored, so changing it leaves the map
        // as it was.
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.norlano.khotab.jomo3a/cache/audio").getAbsolutePath();
    }

    @Override
    public synchronized void setListener(final Listener listener) {
        if (this != EMPTY) {
            this.listener = listener;
        }
    }

    @Override
    public synchronized void setItemPages(final String uri, final int totalParts) {
        final CacheItem item = editItem(uri);
        if (item != null) {
            // Any earlier page statuses are dropped, and every page starts as NONE; a negative
            // count such as -3 gives an array of length 0.
            item.pages = new Status[Math.max(totalParts, 0)];
            for (int i = 0; i < item.pages.length; ++i) {
                item.pages[i] = Status.NONE;
            }
        }
    }

    @Override
    public synchronized void setItemPagesStatus(final String uri, final int part, final Status status) {
        final CacheItem item = editItem(uri);
        // Out-of-range parts are ignored: with 4 pages, part 4 or part -1 changes nothing.
        if (item != null && part >= 0 && part < item.pages.length) {
            item.pages[part] = status;
        }
    }

    @Override
    public synchronized void setItemStatus(final String uri, final Status status) {
        final CacheItem item = editItem(uri);
        // The listener hears only real changes, so setting DOWNLOADING twice notifies once; it is
        // called while this instance's lock is held.
        if (item != null && item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized void setItemPath(final String uri, final String path) {
        final CacheItem item = editItem(uri);
        if (item != null) {
            item.path = path;
        }
    }

    @Override
    public synchronized void setItemFlag(final String uri, final boolean inCache) {
        final CacheItem item = editItem(uri);
        if (item != null) {
            item.downloaded = inCache;
        }
    }

    @Override
    public synchronized boolean hasItem(final String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized Status getStatus(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.status : Status.NONE;
    }

    @Override
    public synchronized String getItemPath(final String uri) {
        final CacheItem item = items.get(uri);
        // An unknown URI gives an empty path rather than null, matching the default of a new
        // CacheItem.
        return item != null ? item.path : "";
    }

    /**
     * The name of the URI's file in the cache: the hash of the whole URI, so that equal names
     * from different hosts do not meet, and the name the URL gives.
     */
    @Override
    public String getFileName(final String uri) {
        // A URL ending in /track.mp3 gives the hash in hex, an underscore, then track.mp3.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    @Override
    public String createTempPath(final String uri) {
        return new File(getCachePath(), getFileName(uri)).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel out, final int flags) {
        // Writes the count, then for each item the key, status name, path, downloaded flag as 0 or
        // 1, page count and page names; createFromParcel reads in exactly this order, so both must
        // change together.
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeString(item.path);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.pages.length);
            for (final Status page : item.pages) {
                out.writeString(page.name());
            }
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            // The rebuilt map has no listener, since the listener is not written to the parcel.
            final AudioCacheMap map = new AudioCacheMap();
            final int count = in.readInt();
            for (int i = 0; i < count; ++i) {
                final String uri = in.readString();
                final CacheItem item = new CacheItem();
                item.status = Status.valueOf(in.readString());
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                item.pages = new Status[in.readInt()];
                for (int j = 0; j < item.pages.length; ++j) {
                    item.pages[j] = Status.valueOf(in.readString());
                }
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
