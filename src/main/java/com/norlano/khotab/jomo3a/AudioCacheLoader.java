/*
 * Runs on the IntentService worker thread. It takes the file name from the FILENAME extra and
 * reads back the serialized map of cache items that AudioCacheSaver writes, then wraps it in a new
 * AudioCacheMap. It broadcasts LOADED with that map, CANCELLED when the service was destroyed
 * meanwhile, or ERROR.
 */
package com.norlano.khotab.jomo3a;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads an audio cache from a file in the app's files and broadcasts it. A missing or unreadable
 * file is an error.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FILENAME");
        // The result starts as ERROR and only a complete read changes its action, so a missing
        // name, a missing file or an unreadable object all end as ERROR.
        final Intent result = new Intent("com.norlano.khotab.jomo3a.AudioCacheLoader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.norlano.khotab.jomo3a.extra.FILENAME", fileName);

        if (fileName != null && fileName.length() > 0) {
            try {
                final ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
                final AudioCacheMap cache = new AudioCacheMap();
                try {
                    @SuppressWarnings("unchecked")
                    final Map<String, CacheItem> items = (Map<String, CacheItem>) in.readObject();
                    cache.items.putAll(items);
                } finally {
                    in.close();
                }
                if (cancelled) {
                    result.setAction("com.norlano.khotab.jomo3a.AudioCacheLoader.broadcast.CANCELLED");
                } else {
                    result.setAction("com.norlano.khotab.jomo3a.AudioCacheLoader.broadcast.LOADED");
                    result.putExtra("com.norlano.khotab.jomo3a.extra.AUDIO_CACHE", cache);
                }
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
            }
        }

        sendBroadcast(result);
    }
}
