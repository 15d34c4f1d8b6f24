/*
 * Runs on the IntentService worker thread. It takes a file name and an AudioCacheMap from the
 * intent extras and serializes the map's items into the name plus .tmp in the app's files. It then
 * renames that file over the named file, which AudioCacheLoader reads. It ends by broadcasting the
 * outcome with the file name: SAVED, CANCELLED or ERROR.
 */
package com.norlano.khotab.jomo3a;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the audio cache it is given to a file in the app's files. The map goes to a temporary
 * file first, which replaces the named file only when the service was not stopped meanwhile.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set from onDestroy on the main thread and read on the worker thread once writing is done.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.norlano.khotab.jomo3a.extra.AUDIO_CACHE");
        // Stays ERROR on missing extras, a write failure or a failed rename.
        String action = "com.norlano.khotab.jomo3a.AudioCacheSaver.broadcast.ERROR";

        if (fileName != null && fileName.length() > 0 && cache != null) {
            final File file = getFileStreamPath(fileName);
            final File tempFile = getFileStreamPath(fileName + ".tmp");
            try {
                final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tempFile));
                try {
                    // AudioCacheMap's methods are synchronized on the instance, so this lock keeps
                    // them from changing the items while they are written.
                    synchronized (cache) {
                        out.writeObject(cache.items);
                    }
                } finally {
                    out.close();
                }
                if (cancelled) {
                    // A stopped service leaves the named file as it was and removes the new copy.
                    tempFile.delete();
                    action = "com.norlano.khotab.jomo3a.AudioCacheSaver.broadcast.CANCELLED";
                } else if (tempFile.renameTo(file)) {
                    action = "com.norlano.khotab.jomo3a.AudioCacheSaver.broadcast.SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                tempFile.delete();
            }
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.norlano.khotab.jomo3a.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
