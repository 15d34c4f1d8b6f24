/*
 * Android service that keeps the audio cache in memory, hands its bookkeeping to a CacheStore map,
 * and coordinates the background services that download, delete, save and load that cache.
 * Requests come in as onStartCommand actions or as direct calls from bound clients. Results come
 * back as broadcasts from FileDownloader, AudioCacheSaver and AudioCacheLoader, which the three
 * inner receivers turn into item status changes and AudioCache broadcasts of their own. The saving
 * and loading fields and their file names keep saves and loads in order, and a load of a file that
 * is still being saved waits in pendingFileName until the save ends. onDestroy unregisters the
 * receivers, starts a save of the last loaded file and then nulls the cache, so the delegating
 * methods fall back to neutral values.
 */
package com.norlano.khotab.jomo3a;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.norlano.khotab.jomo3a.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that holds the audio cache and handles downloading, deleting,
 * saving and loading of cached items.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Receives the saver's outcome broadcasts. It is created and registered in onCreate, and
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receives the loader's outcome broadcasts, with the same lifecycle as saverReceiver.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receives FileDownloader progress and outcome broadcasts, with the same lifecycle as
     * saverReceiver.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * True from startSave until a SAVED, CANCELLED or ERROR broadcast for savingFileName arrives.
     * startLoad reads it to defer loads of the file being written.
     */
    private boolean saving;

    private boolean loading;

    /**
     * Name of the save in progress, or "" when idle. startSave refuses a repeat of this name, and
     * the saver receiver ignores broadcasts for any other name.
     */
    private String savingFileName;

    /**
     * Name of the load in progress, or "" when idle. startLoad refuses a repeat of this name, and
     * the loader receiver ignores broadcasts for other names.
     */
    private String loadingFileName;

    /**
     * Cache file most recently loaded, which onDestroy saves back to. While it is "", the save in
     * onDestroy is skipped by the length check in startSave.
     */
    String loadedFileName = "";

    /**
     * Load request deferred because the same file was being saved when it arrived, or "" if none.
     * A later deferral overwrites an earlier one.
     */
    String pendingFileName = "";

    /**
     * Store that every CacheStore method here forwards to. The loader receiver replaces it with
     * the loaded map and onDestroy sets it to null, which is why each delegate checks for null.
     */
    CacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * External listener, told of each status change after the STATUS_CHANGE broadcast. It may be
     * null.
     */
    private CacheStore.Listener listener;

    /**
     * This and the other CacheStore delegates below return a neutral value (an empty item, "",
     * false or Status.NONE) or do nothing once onDestroy has nulled the cache, so late calls do
     * not throw.
     */
    @Override
    public final CacheItem getItem(final String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemPages(final String uri, final int totalParts) {
        if (cache != null) {
            cache.setItemPages(uri, totalParts);
        }
    }

    @Override
    public final void setItemPagesStatus(final String uri, final int part, final Status status) {
        if (cache != null) {
            cache.setItemPagesStatus(uri, part, status);
        }
    }

    @Override
    public final void setItemStatus(final String uri, final Status status) {
        if (cache != null) {
            cache.setItemStatus(uri, status);
        }
    }

    @Override
    public final void setItemPath(final String uri, final String path) {
        if (cache != null) {
            cache.setItemPath(uri, path);
        }
    }

    @Override
    public final void setItemFlag(final String uri, final boolean inCache) {
        if (cache != null) {
            cache.setItemFlag(uri, inCache);
        }
    }

    /**
     * Downloads a file by adding the resulting file to the cache if not present
     * already.
     * 
     * @param uri The URL to fetch the file from.
     * @param overwrite Whether to ignore an already cached file or not.
     * @param autoplay Whether to play the downloaded file automatically.
     * @return Whether the file is already cached or its download was started.
     */
    public final boolean downloadItem(final String uri, final boolean overwrite,
            final boolean autoplay) {
        boolean retVal = false;

        // A null or empty uri returns false with no side effects.
        if (cache != null && uri != null && uri.length() > 0) {
            String path;
            // With overwrite set, this shortcut is skipped and a fresh download is always
            // attempted.
            if (!overwrite && cache.isCached(uri)) {
                path = cache.getItemPath(uri);
                // The cached flag alone is not enough: the file must still be on disk, otherwise
                // control falls through to a new download.
                if (new File(path).exists()) {
                    cache.setItemStatus(uri, Status.READY);

                    // ALREADY_IN_CACHE carries the same extras as a finished DOWNLOADED broadcast,
                    // so receivers can handle both alike.
                    final Intent intent = new Intent();
                    intent.setAction("com.norlano.khotab.jomo3a.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.norlano.khotab.jomo3a.extra.FROM_URI", uri);
                    intent.putExtra("com.norlano.khotab.jomo3a.extra.TO_PATH", path);
                    intent.putExtra("com.norlano.khotab.jomo3a.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    retVal = true;
                }
            }

            // Reached when the item is not cached, overwrite was requested, or the cached file is
            // gone.
            if (!retVal) {
                // download the file
                if (Connectivity.isConnected()) {
                    cache.setItemStatus(uri, Status.QUEUED);

                    // generate a path for the downloaded file
                    new File(cache.getCachePath()).mkdirs();
                    // The temp path is stored on the item before the download starts, so the item
                    // already points at its destination while queued.
                    path = cache.createTempPath(uri);
                    cache.setItemPath(uri, path);

                    // Start the download
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.norlano.khotab.jomo3a.extra.FROM_URI", uri);
                    intent.putExtra("com.norlano.khotab.jomo3a.extra.TO_PATH", cache.getItemPath(uri));
                    intent.putExtra("com.norlano.khotab.jomo3a.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.norlano.khotab.jomo3a.extra.AUTOPLAY", autoplay);
                    // The downloader always gets OVERWRITE false. The overwrite argument only
                    // decides whether the cache shortcut above is skipped.
                    intent.putExtra("com.norlano.khotab.jomo3a.extra.OVERWRITE", false);

                    final ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.norlano.khotab.jomo3a.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableTypes);
                    startService(intent);
                    // True means the download was started, not that it succeeded. The outcome
                    // arrives through FileDownloaderReceiver.
                    retVal = true;
                }
            }
        }

        return retVal;
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no more specific message is
     * available.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.norlano.khotab.jomo3a.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlano.khotab.jomo3a.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so receivers can map it back with Status.valueOf.
     */
    final void broadcastStatusChange(final String uri, final Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.norlano.khotab.jomo3a.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlano.khotab.jomo3a.extra.STATUS", status.name());
        intent.putExtra("com.norlano.khotab.jomo3a.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(final String uri) {
        return cache != null ? cache.hasItem(uri) : false;
    }

    @Override
    public final boolean isCached(final String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final Status getStatus(final String uri) {
        return cache != null ? cache.getStatus(uri) : Status.NONE;
    }

    @Override
    public final String getItemPath(final String uri) {
        return cache != null ? cache.getItemPath(uri) : "";
    }

    @Override
    public final String getFileName(final String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String createTempPath(final String uri) {
        return cache != null ? cache.createTempPath(uri) : "";
    }

    /**
     * Saves this cache to a file to be loaded later.
     * 
     * @param fileName The file name to save as.
     */
    final void startSave(final String fileName) {
        // Ignored for an empty name, a null cache, or the name already being saved. A different
        // name starts another save and replaces savingFileName, so only the newer save's result is
        // honoured by the receiver.
        if (fileName != null && fileName.length() > 0 && cache != null
                && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map travels as a Parcelable extra, so the cache must be an AudioCacheMap. The
            // cast fails for any other CacheStore.
            intent.putExtra("com.norlano.khotab.jomo3a.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.norlano.khotab.jomo3a.extra.FILENAME", fileName);

            // The flags are set before startService, so a startLoad of the same file made before
            // the save ends is deferred.
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Loads a previously saved cache into memory.
     * 
     * @param fileName The file name to load.
     */
    final void startLoad(final String fileName) {
        // A repeated request for the load in progress is ignored. A load of the file being saved
        // waits as the pending load until the save ends. Once the loader is started, any pending
        // request for the same file is dropped.
        if (saving && fileName != null && fileName.equals(savingFileName)) {
            // Example: while "a.dat" is being saved, startLoad("a.dat") only records it here. When
            // the save's SAVED, CANCELLED or ERROR broadcast arrives, the saver receiver calls
            // startLoad("a.dat") again and the loader starts.
            pendingFileName = fileName;
        } else if (fileName != null && fileName.length() > 0 && cache != null
                && !fileName.equals(loadingFileName)) {
            // The loader gets only the file name. The loaded map comes back as an extra on its
            // LOADED broadcast.
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norlano.khotab.jomo3a.extra.FILENAME", fileName);

            loading = true;
            loadingFileName = fileName;
            startService(intent);

            // Clear the pending filename if equal to the file to be loaded.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Attempts to delete an item from the cache.
     * <p>
     * This method can be executed from the UI thread. The return value is only
     * true as far as the process has started and does not imply operation
     * success or failure. Broadcast intent should be used to receive feedback.
     * 
     * @param uri The URI of the item to delete.
     * @return Whether file deletion can be attempted or not.
     */
    public final boolean deleteItem(final String uri) {
        boolean retVal = false;

        // Deletion is refused when offline or when the item is not flagged as cached, and false is
        // returned.
        if (cache != null && uri != null && uri.length() > 0 && Connectivity.isConnected()
                && cache.isCached(uri)) {
            // True is set before the path checks, so an item with an empty path still returns true
            // while nothing is deleted.
            retVal = true;
            final String path = cache.getItemPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback runs after the delete finishes, perhaps after onDestroy has
                    // nulled the cache, so it goes through the methods that check for that.
                    new FileDeleter(new FileDeleter.Callback() {

                        @Override
                        public final void onResult(final boolean deleted) {
                            if (deleted) {
                                // On success the cached flag is cleared and the status reset to
                                // READY, so a later downloadItem starts a new download.
                                setItemFlag(uri, false);
                                setItemStatus(uri, Status.READY);

                                final Intent intent = new Intent();
                                intent.setAction("com.norlano.khotab.jomo3a.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.norlano.khotab.jomo3a.extra.FROM_URI", uri);
                                intent.putExtra("com.norlano.khotab.jomo3a.extra.TO_PATH", path);
                                AudioCacheService.this.sendBroadcast(intent);
                            } else {
                                // The error text comes from a string resource formatted with the
                                // file path.
                                final String errMessage = AudioCacheService.this.getString(
                                        R.string.unable_to_delete_file, path);

                                final Intent intent = new Intent();
                                intent.setAction("com.norlano.khotab.jomo3a.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.norlano.khotab.jomo3a.extra.ERROR_MESSAGE", errMessage);
                                intent.putExtra("com.norlano.khotab.jomo3a.extra.FILE", uri);
                                AudioCacheService.this.sendBroadcast(intent);
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so only the item state is reset. No DELETED
                    // broadcast is sent in this case.
                    cache.setItemFlag(uri, false);
                    cache.setItemStatus(uri, Status.READY);
                }
            }
        }

        return retVal;
    }

    /**
     * Shared by the saver and loader receivers. FILENAME is the cache file name, not an item uri.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.norlano.khotab.jomo3a.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlano.khotab.jomo3a.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Handles the saver's three outcomes for the current save. Each one relays a result broadcast,
     * clears the saving state and then runs any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.norlano.khotab.jomo3a.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // if the finished task was not the current task then ignore it
                final String fileName = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.norlano.khotab.jomo3a.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // savingFileName is read here, before it is cleared below.
                    savedIntent.putExtra("com.norlano.khotab.jomo3a.extra.FILENAME", savingFileName);
                    sendBroadcast(savedIntent);
                    // saving must be cleared before startLoad, otherwise startLoad would still see
                    // this file being saved and defer it again.
                    saving = false;
                    savingFileName = "";

                    // Test for pending load task to process
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        // Also cleared here because startLoad ignores a name equal to
                        // loadingFileName, which would otherwise leave the request pending.
                        pendingFileName = "";
                    }
                }
            } else if ("com.norlano.khotab.jomo3a.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // if the cancelled task was not the current task then ignore it
                final String fileName = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Same clean-up and deferred load as for SAVED, with a CANCELLED broadcast
                    // instead of SAVED.
                    broadcastCancelled(savingFileName);
                    saving = false;
                    savingFileName = "";

                    // Test for pending load task to process
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.norlano.khotab.jomo3a.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // if the error was not from the current task then ignore it
                final String fileName = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Same clean-up and deferred load as for SAVED, with a generic error broadcast
                    // instead.
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    // Test for pending load task to process
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcomes for the current load. Only LOADED changes the cache, while a
     * cancel or error keeps the previous map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.norlano.khotab.jomo3a.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // if the finished task was not the current task then ignore it
                final String fileName = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Recorded so that onDestroy saves the cache back to the file it came from.
                    loadedFileName = fileName;
                    // The whole store is swapped for the map carried by the broadcast. Delegating
                    // calls after this point act on the loaded map.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.norlano.khotab.jomo3a.extra.AUDIO_CACHE");
                    // Clear pending filename if equal to loaded filename.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new map gets the same forwarding listener that onCreate installs, so
                    // status changes keep producing STATUS_CHANGE broadcasts and reaching the
                    // external listener.
                    cache.setListener(new CacheStore.Listener() {

                        @Override
                        public final void onStatusChanged(final String uri, final Status status) {
                            broadcastStatusChange(uri, status);
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });

                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.norlano.khotab.jomo3a.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadingFileName is read here, before it is cleared below.
                    loadedIntent.putExtra("com.norlano.khotab.jomo3a.extra.FILENAME", loadingFileName);
                    sendBroadcast(loadedIntent);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.norlano.khotab.jomo3a.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // if the cancelled task was not the current task then ignore it
                final String fileName = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // loadedFileName and cache stay unchanged, so the map in use before the load
                    // remains active.
                    broadcastCancelled(loadingFileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.norlano.khotab.jomo3a.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // if the error was not from the current task then ignore it
                final String fileName = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients get a ServiceBinder built around this instance and call its public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // A null cache or the AudioCacheMap.EMPTY sentinel is replaced with a fresh map before the
        // listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Forwards each status change first as a STATUS_CHANGE broadcast and then to the external
        // listener if one is set.
        cache.setListener(new CacheStore.Listener() {

            @Override
            public final void onStatusChanged(final String uri, final Status status) {
                broadcastStatusChange(uri, status);
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        // register receivers
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.norlano.khotab.jomo3a.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norlano.khotab.jomo3a.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norlano.khotab.jomo3a.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norlano.khotab.jomo3a.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.norlano.khotab.jomo3a.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norlano.khotab.jomo3a.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norlano.khotab.jomo3a.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A freshly registered saver receiver starts with no save in progress.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.norlano.khotab.jomo3a.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norlano.khotab.jomo3a.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norlano.khotab.jomo3a.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // A freshly registered loader receiver starts with no load in progress.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From API 33 (TIRAMISU) the receivers are registered as not exported, so only broadcasts
        // from this app reach them. Older releases lack that flag and use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // unregister receivers
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Example: with loadedFileName "com.norlano.khotab.jomo3a_cache.dat" a save of that file
        // starts. With "", nothing is saved.
        startSave(loadedFileName);
        if (cache != null) {
            // The listener is detached so the map no longer calls back into this service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        // START only makes sure the service is running.
        if (action.equals("com.norlano.khotab.jomo3a.AudioCache.action.START")) {
            // nothing to do for this action
        } else {
            if (action.equals("com.norlano.khotab.jomo3a.AudioCache.action.SAVE_CACHE")) {
                String fileNameBase = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FILENAME");
                if (fileNameBase == null || fileNameBase.length() == 0) {
                    // When no name is given, the save falls back to the default cache file name.
                    fileNameBase = "com.norlano.khotab.jomo3a_cache.dat";
                }
                startSave(fileNameBase);
            } else if (action.equals("com.norlano.khotab.jomo3a.AudioCache.action.LOAD_CACHE")) {
                String fileNameBase = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FILENAME");
                if (fileNameBase == null || fileNameBase.length() == 0) {
                    // When no name is given, the load falls back to the same default file that
                    // SAVE_CACHE uses.
                    fileNameBase = "com.norlano.khotab.jomo3a_cache.dat";
                }
                startLoad(fileNameBase);
            } else {
                // SET_ITEM needs no work here.
                if (action.equals("com.norlano.khotab.jomo3a.AudioCache.action.SET_ITEM")) {
                    // nothing to do for this action
                } else if (action.equals("com.norlano.khotab.jomo3a.AudioCache.action.DOWNLOAD")) {
                    final String uri = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FROM_URI");
                    final boolean overwrite = intent.getBooleanExtra("com.norlano.khotab.jomo3a.extra.OVERWRITE", false);
                    final boolean autoplay = intent.getBooleanExtra("com.norlano.khotab.jomo3a.extra.AUTOPLAY", false);

                    downloadItem(uri, overwrite, autoplay);
                } else if (action.equals("com.norlano.khotab.jomo3a.AudioCache.action.DELETE")) {
                    final String uri = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FROM_URI");
                    deleteItem(uri);
                }
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when new clients bind after all have
        // unbound.
        return true;
    }

    /**
     * Turns FileDownloader broadcasts into item status changes and AudioCache broadcasts. Only
     * uris the cache already holds are handled, and others are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean autoplay;

            if ("com.norlano.khotab.jomo3a.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FROM_URI");
                // only update if the item exists in the cache
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    String path;

                    path = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.TO_PATH");

                    // update cache status
                    cache.setItemStatus(uri, Status.DOWNLOADING);

                    // notify listeners
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.norlano.khotab.jomo3a.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.norlano.khotab.jomo3a.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.norlano.khotab.jomo3a.extra.TO_PATH", path);
                    sendBroadcast(downloadingIntent);
                }
            }

            // A plain if rather than else-if, but since the action has a single value, at most one
            // branch runs.
            if ("com.norlano.khotab.jomo3a.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FROM_URI");
                // only update if the item exists in the cache
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    String path;

                    path = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.TO_PATH");

                    // The flag is set before the status, so anything reacting to the DOWNLOADED
                    // status change already finds the item cached.
                    cache.setItemFlag(url, true);
                    cache.setItemStatus(url, Status.DOWNLOADED);
                    autoplay = intent.getBooleanExtra("com.norlano.khotab.jomo3a.extra.AUTOPLAY", false);

                    final Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.norlano.khotab.jomo3a.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.norlano.khotab.jomo3a.extra.FROM_URI", url);
                    downloadedIntent.putExtra("com.norlano.khotab.jomo3a.extra.TO_PATH", path);
                    downloadedIntent.putExtra("com.norlano.khotab.jomo3a.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloadedIntent);
                }
            } else if ("com.norlano.khotab.jomo3a.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FROM_URI");
                // only update if the item exists in the cache
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    // A cancel only changes the status. Any AudioCache broadcast comes from the
                    // status listener.
                    cache.setItemStatus(url, Status.CANCELLED);
                }

            } else if ("com.norlano.khotab.jomo3a.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.FROM_URI");
                // only update if the item exists in the cache
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    cache.setItemStatus(uri, Status.ERROR);

                    final String errMsg = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.ERROR_MESSAGE");
                    // A downloader message is relayed with the item uri. Without one, the generic
                    // error with an empty FILE is sent instead.
                    if (errMsg != null && errMsg.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.norlano.khotab.jomo3a.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.norlano.khotab.jomo3a.extra.ERROR_MESSAGE", errMsg);
                        errorIntent.putExtra("com.norlano.khotab.jomo3a.extra.FILE", uri);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
}
