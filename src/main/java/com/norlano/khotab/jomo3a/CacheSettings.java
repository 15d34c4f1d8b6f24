package com.norlano.khotab.jomo3a;

import android.os.Environment;

/**
 * Settings of the audio cache.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Queued items are cached automatically while the storage that holds the cache can be
     * written.
     */
    public static boolean isAutoCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
