/*
 * Runs an Android service that keeps an in-memory AudioCacheMap of audio files keyed by source
 * URI, and hands the slow work to other services: FileDownloader fetches files, AudioCacheLoader
 * and AudioCacheSaver read and write a named cache file, and AudioCacheUpdater is asked to mark
 * downloads that finished for a cache file other than the current one. Requests arrive as
 * start-command actions or as direct calls from bound clients. Results come back as local
 * broadcasts to the four inner receivers registered in onCreate, which update the map and send
 * AUDIO_CACHE broadcasts of their own. Maps are published in a static name-keyed registry
 * reachable through getMap, since the loader and saver intents carry only a file name. The fields
 * currentFile, loadingFile and savingFile keep one load and one save per name in flight. Each
 * started download raises a foreground count that download results lower; at zero the cache is
 * saved if changed and the notification is removed.
 */
package com.mivorio.dev936288.app1071765;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheConnection so bound clients, reaching this instance through onBind, can call
 * download, getItem and the other interface methods at the end directly on the same object that
 * handles start commands and receiver results.
 */
public class AudioCacheService extends Service implements CacheConnection {

    /**
     * Turns the map's per-entry delete outcomes into a DELETED broadcast or an error broadcast
     * carrying the formatted unable-to-delete message. It is handed to every map this service
     * adopts, so deletions the map performs itself are reported the same way as those from
     * deleteCachedFile.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(String key, String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Stamps lastChangeTime on each state change, which makes hasChanged true so a later
     * saveIfChanged writes the cache. It then broadcasts STATUS_CHANGE with the state's enum name
     * and the file, and forwards to statusListener when one is set. onDestroy detaches it from the
     * map.
     */
    private CacheConnection.StatusCallback statusCallback = new StatusCallback() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            // Every AUDIO_CACHE broadcast here is built the same way: an action, CATEGORY_DEFAULT,
            // then extras, sent only inside the app through LocalBroadcastManager, where the
            // receivers registered in onCreate also listen with CATEGORY_DEFAULT.
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev936288.app1071765.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev936288.app1071765.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev936288.app1071765.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, state);
            }
        }
    };


    /**
     * Capacity passed to each AudioCacheMap this service builds in onCreate and switchCurrentFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Counts each startForeground call; the receivers lower foregroundCount per finished,
     * cancelled or failed pending download and leave the foreground state only at zero. Reusing
     * one notification id means repeated calls replace the same notification instead of adding
     * another. Example: two downloads started give a count of 2, and the first completion leaves
     * 1, so the notification stays.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Publishes or withdraws a map under a cache file name in the static registry; a null map
     * removes the entry, and a null or empty name is ignored. The registry is created on first
     * use, so getMap before any registration returns null.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns the map registered under fileName, or null when the name is empty, the registry does
     * not exist yet, or nothing is registered under that name.
     */
    public static AudioCacheMap getMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(fileName);
            }
        }
        return result;
    }

    /**
     * Records in the private "AudioCacheService" preferences that fileName needs no further
     * merge-and-delete load. The flag key is "notfound_" plus the name, written with apply, which
     * persists in the background. mergeAndDelete consults it through isNotFound.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; false for a null or empty name or when the flag was
     * never set. Example: once markNotFound(ctx, "a.cache") has run, isNotFound(ctx, "a.cache")
     * returns true, and mergeAndDelete skips that file.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    // member data

    /**
     * Local broadcast manager.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Handles file downloader messages.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handle saver messages
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handle loader messages
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handle updater messages
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Download notification manager.
     */
    private NotificationManager notificationManager;

    /**
     * Download notification builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keeps track of files to download.
     */
    private Set<String> pendingDownloads;

    /**
     * Current audio cache.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, deleteListener);

    /**
     * Name of the cache file the live map belongs to; empty until setCurrentFile picks one.
     * Downloads carry it in AUDIO_CACHE_FILENAME, and the download receiver compares that extra
     * against this field when the result arrives.
     */
    private String currentFile = "";

    /**
     * A load to start once the running save ends; the saver receiver starts and clears it, and
     * startLoader clears it when that same name is started directly.
     */
    private String pendingLoadFile = "";

    /**
     * Name of the load in flight; startLoader skips a second start for the same name, and the
     * loader receiver clears it on a result for that name. onCreate and onDestroy reset it to
     * empty.
     */
    private String loadingFile;

    /**
     * Name of the save in flight; startSaver refuses a second save for it until the saver receiver
     * reports SAVED, CANCELLED or ERROR for that name.
     */
    private String savingFile;

    /**
     * Static registry from cache file name to map, shared by every instance of the service and
     * kept after onDestroy; created lazily by registerMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Extra listener that statusCallback forwards each state change to after broadcasting it, when
     * it is set.
     */
    private StatusCallback statusListener;

    /**
     * Time of the last SAVED result matching savingFile; hasChanged compares lastChangeTime with
     * it.
     */
    private long lastSaveTime;

    /**
     * Stamped by statusCallback and when a load or a merge completes.
     */
    private long lastChangeTime;

    /**
     * Number of startForeground calls not yet matched by a released pending download; the
     * receivers clamp it at zero.
     */
    private int foregroundCount;



    /**
     * Returns true if a cache has been modified since it was last saved.
     * @return True if changed.
     */
    private boolean hasChanged() {
        // Example: a status change at 5000 ms after a save at 4000 ms gives true; a SAVED result
        // at 6000 ms makes it false until the next change. Both fields start at 0, so a new
        // service reports no change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Starts the audio cache saver.
     * @param fileName Cache file name.
     */
    private void saveCache(String fileName) {
        // Saves the live map under the given name, whatever name the map is registered as;
        // SAVE_CACHE uses this to write the current cache to an explicitly named file.
        startSaver(fileName, cache);
    }

    /**
     * Writes the live map to currentFile only when a state change is newer than the last confirmed
     * save; called when the foreground count reaches zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Starts AudioCacheSaver with only the file name in the intent, so the map is first registered
     * under that name where getMap can reach it. A null or empty name, a null map, or a save
     * already running for the same name makes this a no-op; savingFile is set before the start so
     * a repeated request in the meantime is dropped.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(savingFile)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    registerMap(fileName, cache);
                    saveIntent.putExtra("com.mivorio.dev936288.app1071765.extra.FILENAME", fileName);
                    savingFile = fileName;
                    // ContextCompat uses startForegroundService on Android O and later and
                    // startService before that.
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    /**
     * Publishes the live map under currentFile and saves it; setCurrentFile calls this before
     * replacing the map, so the outgoing file's entries are written out.
     */
    private void saveCurrent() {
        registerMap(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * Starts the audio cache loader.
     */
    final void startLoader(String fileName) {
        // A null or empty name is ignored, and a load for the name already in loadingFile is not
        // started twice; loadingFile is set before startService and cleared by the loader
        // receiver. Unlike the saver, the loader is started with plain startService.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev936288.app1071765.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(loadIntent);
                // A direct start covers any deferred load of the same name, so the saver receiver
                // will not start it again.
                if (fileName.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Tells local listeners that a cache file's entries are now in the live map, after either a
     * normal load or a merge-and-delete.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1071765.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations; the FILENAME extra names the file, not which of
     * the two operations ended.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1071765.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }



    /**
     * Builds one ongoing, alert-once builder on first use and reuses it, so the foreground
     * notification from startDownload and the progress updates from the download receiver edit the
     * same content. Its "audio_cache" channel is created in onCreate on Android O and later.
     * Values set on it, such as content text and progress, carry into later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adds a key to the pending list.
     *
     * @param key Key to add.
     */
    private void addPending(String key) {
        // pendingDownloads is null whenever nothing is pending, because the receivers drop the set
        // once it empties, so it is recreated here. Adding a key that is already present leaves
        // the set unchanged.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Checks if a key is pending.
     *
     * @param key Key to check.
     * @return True if pending.
     */
    final boolean isPending(String key) {
        // False for a null key or when no set exists, so callers need check neither.
        boolean pending = false;
        if (pendingDownloads != null) {
            if (key != null) {
                pending = pendingDownloads.contains(key);
            }
        }
        return pending;
    }

    /**
     * Dispatches on the intent action: DELETE and DOWNLOAD take the key from FROM_URI, LOAD_CACHE
     * and SAVE_CACHE take a file name, and START and SET_ITEM only bring the service up.
     * START_NOT_STICKY means the system does not restart the service on its own after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev936288.app1071765.AudioCache.action.START")) {
            // Nothing to do on start.
        } else if (action.equals("com.mivorio.dev936288.app1071765.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI");
            deleteCachedFile(key);
        } else if (action.equals("com.mivorio.dev936288.app1071765.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FILENAME");
            // With no name given the current file is used; if both are empty, startLoader ignores
            // the empty name.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            startLoader(fileName);
        } else if (action.equals("com.mivorio.dev936288.app1071765.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.mivorio.dev936288.app1071765.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves while a
            // flagged one defers to hasChanged. Example: flag set, last change at 100 ms, last
            // save at 200 ms, and nothing is saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev936288.app1071765.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev936288.app1071765.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev936288.app1071765.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY_INTENT");
            // The autoplay PendingIntent is forwarded to the downloader; the download receiver
            // later sends whatever AUTOPLAY_INTENT the DOWNLOADED broadcast carries.
            startDownload(key, overwrite, autoplay, autoplayIntent);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Starts the file download for a key.
     *
     * @param key File key.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true when the key is already pending, already cached with its file on disk, or
        // handed to FileDownloader. Returns false for a null map, a null or empty key, or
        // unavailable storage. A pending key is never queued twice, so repeated requests return
        // true without touching the map.
        boolean success = false;
        if (!isPending(key)) {
            if (cache != null && key != null && key.length() > 0) {
                if (!overwrite && cache.hasFile(key)) {
                    // Already cached; download again only if the file is gone.
                    String path = cache.getPath(key);
                    // With overwrite set this check is skipped entirely; an entry whose file has
                    // vanished falls through to a fresh download.
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setState(key, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }
                // Without storage nothing is queued and false is returned, with the entry's state
                // left as it was.
                if (CacheSettings.isStorageAvailable()) {
                    // The state becomes QUEUED first, and setFileName runs before getPath so
                    // TO_PATH is read after the new name is set; mkdirs makes sure the cache
                    // directory exists for the downloader to write into.
                    cache.setState(key, CacheItem.CacheState.QUEUED);
                    new File(cache.getDirectory()).mkdirs();
                    String newFileName = cache.makeFileName(key);
                    cache.setFileName(key, newFileName);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.mivorio.dev936288.app1071765.extra.TO_PATH", cache.getPath(key));
                    downloadIntent.putExtra("com.mivorio.dev936288.app1071765.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY", autoplay);
                    // The current file name is stamped on the request; the receiver compares it
                    // with currentFile when the result arrives and forwards results for another
                    // file to AudioCacheUpdater.
                    downloadIntent.putExtra("com.mivorio.dev936288.app1071765.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.mivorio.dev936288.app1071765.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite, whatever this method's
                    // overwrite flag was; that flag only decides whether the cached-file check
                    // above runs.
                    downloadIntent.putExtra("com.mivorio.dev936288.app1071765.extra.OVERWRITE", false);
                    ArrayList<String> badTypes = new ArrayList<String>();
                    badTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev936288.app1071765.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                    // Taken only here, where a result that releases it will follow.
                    showForeground(getNotificationBuilder().setContentText("").build());
                    startService(downloadIntent);
                    // The key is marked pending after the service start; a DOWNLOADING broadcast
                    // adds it again, which leaves the set unchanged.
                    addPending(key);
                    success = true;
                }
            }
        } else {
            // Already pending
            success = true;
        }
        return success;
    }


    /**
     * Reports a request that needed no download, with the existing file path; the entry's state
     * was set to READY just before.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1071765.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads into the live map and, through the updater receiver, for downloads
     * recorded into another cache file.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1071765.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by deleteListener and by deleteCachedFile's completion callback.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1071765.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in the FILE extra, the same extra STATUS_CHANGE uses for its file name.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1071765.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message; used when the downloader sent no text and for failed
     * saves and loads.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1071765.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancels a download if already queued or downloading.
     *
     * @param key File key.
     */
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING entries get a CANCEL request; the state is not changed here
        // but when the downloader answers with CANCELLED, which the download receiver turns into
        // the CANCELLED state and a lower foreground count. Other states and null or empty keys
        // are ignored.
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev936288.app1071765.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev936288.app1071765.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev936288.app1071765.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the map has a file for the key, even if the path is empty and nothing
     * is deleted; false for a missing map, an empty key, unavailable storage or a key without a
     * file. The disk delete runs on FileDeleteTask and the map is updated only in its callback, so
     * true does not mean the file is gone yet.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean started = false;
        if (cache != null && key != null && key.length() > 0 && CacheSettings.isStorageAvailable()) {
            if (cache.hasFile(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onFinished(boolean success) {
                                if (success) {
                                    // On success the entry is not removed: its downloaded flag is
                                    // cleared and its state returns to READY.
                                    cache.setDownloaded(key, false);
                                    cache.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A file already missing from disk needs no task: the entry is reset at
                        // once, and no DELETED broadcast is sent.
                        cache.setDownloaded(key, false);
                        cache.setState(key, CacheItem.CacheState.READY);
                    }
                }
                started = true;
            }
        }
        return started;
    }

    /**
     * Download BroadcastReceiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each branch acts on results for the current file, or for any key the live map still
         * tracks even if it was requested for another file; anything else is dropped, except that
         * a DOWNLOADED for another file is still forwarded to AudioCacheUpdater. The action checks
         * are separate ifs, but an intent has one action, so at most one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME makes the result non-current. Example: a download
            // requested while currentFile was "a" that finishes after a switch to "b" arrives with
            // isCurrent false.
            boolean isCurrent = false;
            if (fileName != null && fileName.equals(currentFile)) {
                isCurrent = true;
            }
            if ("com.mivorio.dev936288.app1071765.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.TO_PATH");
                        cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // The key is marked pending so isPending reports it while the transfer
                        // runs.
                        addPending(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if ("com.mivorio.dev936288.app1071765.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY", false);
                        // Autoplay fires only when both the flag and the PendingIntent come back
                        // on the result; a cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Pending status is read before the key is removed below; read afterwards
                        // it would be false, and the foreground count would not drop for a
                        // non-current download.
                        boolean updateForeground = isCurrent || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (updateForeground) {
                            // Example: with two downloads running the count goes from 2 to 1 and
                            // the notification stays; the last one brings it to 0, saves the cache
                            // if changed and removes the notification through
                            // stopForeground(true).
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // Downloaded for another cache file: let the updater record it.
                        final String path = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.TO_PATH");
                        // File name, key and path must all be non-empty. The updater gets the
                        // original extras, autoplay ones included, plus the file name, key and
                        // path under its own extra names, and answers with the broadcasts handled
                        // by AudioCacheUpdaterReceiver.
                        if (fileName != null && fileName.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.mivorio.dev936288.app1071765.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev936288.app1071765.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.mivorio.dev936288.app1071765.extra.KEY", key);
                            updateIntent.putExtra("com.mivorio.dev936288.app1071765.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev936288.app1071765.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key)) {
                        long progress = intent.getLongExtra("com.mivorio.dev936288.app1071765.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.mivorio.dev936288.app1071765.extra.TOTAL_BYTES", 0);
                        String displayName = "";
                        String path = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.TO_PATH");
                        if (path != null) {
                            // The display name is the text after the last '/', or failing that
                            // after the last '\\'; a path with neither is shown whole. Example:
                            // "/files/audio/track7.mp3" gives "track7.mp3".
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                displayName = path.substring(slash + 1);
                            } else {
                                displayName = path;
                            }
                        }
                        // The same builder and id as the foreground notification are used, so this
                        // replaces its text and progress bar in place. The byte counts are
                        // narrowed to int, so counts above Integer.MAX_VALUE keep only their low
                        // 32 bits.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(displayName)
                                        .setProgress((int) size, (int) progress, false)
                                        .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev936288.app1071765.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key)) {
                        // Cancellation mirrors the DOWNLOADED bookkeeping: the state is set for
                        // any tracked key, but the pending set and foreground count are touched
                        // only for the current file or a pending key.
                        cache.setState(key, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev936288.app1071765.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key)) {
                        cache.setState(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on with the key; otherwise a
                        // bare error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results naming savingFile, so a result for any other name is ignored. Each of
     * the three outcomes clears savingFile, which lets startSaver accept that name again, and then
     * starts any load deferred in pendingLoadFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // Handle broadcasts from the cache saver.

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev936288.app1071765.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a SAVED result moves lastSaveTime, so after CANCELLED or ERROR
                    // hasChanged keeps its earlier answer and a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFile = "";
                    // The deferred load starts only once the save has ended, so on this path a
                    // load and a save do not run side by side.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev936288.app1071765.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev936288.app1071765.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED results are of two kinds: with MERGE_AND_DELETE they come from mergeAndDelete and
     * fold another file into the live map; without it they matter only when they name currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // Handle broadcasts from the cache loader.

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev936288.app1071765.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev936288.app1071765.extra.MERGE_AND_DELETE", false)) {
                        // Merge cache
                        boolean merged = false;
                        // Merging the current file into itself is skipped; with no map registered
                        // under the name, nothing is merged and no LOADED is broadcast.
                        if (!fileName.equals(currentFile)) {
                            AudioCacheMap mapCache = getMap(fileName);
                            if (mapCache != null) {
                                // The loaded map adopts this service's listeners and absorbs the
                                // live entries, then replaces the live map and is registered under
                                // currentFile, so a later save writes the merged result under the
                                // current name.
                                mapCache.deleteListener = deleteListener;
                                mapCache.statusCallback = statusCallback;
                                if (mapCache != cache) {
                                    if (cache != null) {
                                        mapCache.merge(cache);
                                    }
                                }
                                cache = mapCache;
                                registerMap(currentFile, cache);
                                // The merged-in file is looked up in the app's private files
                                // directory and deleted in the background with the outcome
                                // ignored. It is then marked not found and dropped from the
                                // registry, so mergeAndDelete will not load it again.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // A normal load of the current file re-runs switchCurrentFile with merge
                        // on, which takes the map registered for the name and, when it is a
                        // different object, merges into it whatever the live map gathered while
                        // loading.
                        switchCurrentFile(fileName, true);
                        if (fileName.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev936288.app1071765.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev936288.app1071765.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FILENAME");
                // For a merge-and-delete load a missing file is only recorded, so it is not
                // requested again; for a normal load it becomes an error broadcast only if it is
                // the load in flight.
                if (intent.getBooleanExtra("com.mivorio.dev936288.app1071765.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev936288.app1071765.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FILENAME");
                // Errors of merge-and-delete loads are dropped without a broadcast; the file stays
                // unmarked, so mergeAndDelete may try it again.
                if (!intent.getBooleanExtra("com.mivorio.dev936288.app1071765.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of the AudioCacheUpdater work the download receiver starts for
     * non-current files. SAVED does for that file what DOWNLOADED does for the live map: autoplay,
     * a DOWNLOADED broadcast and foreground bookkeeping. CANCELLED and ERROR only release the
     * pending key and the foreground slot, without any broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev936288.app1071765.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Only a key still pending lowers the count, so a key the download receiver
                    // already released, because the live map also tracked it, is not counted
                    // twice.
                    boolean updateForeground = isPending(key);
                    if (updateForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (updateForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev936288.app1071765.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev936288.app1071765.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcasts that a download has started.
     *
     * @param key File key.
     */
    void broadcastDownloading(String key, String path) {
        // Sent by the download receiver when the downloader reports a transfer under way, with its
        // destination path.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1071765.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for a SAVED result that matches savingFile.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1071765.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1071765.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Service methods

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a ServiceBinder holding this instance and call the CacheConnection
        // methods on it directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Prepares what the receivers and notifications need before any work reports back: the
     * notification channel, the live map with its status callback, and the four local receivers.
     * Each receiver is registered once, guarded by its field, and the in-flight save and load
     * names are reset alongside the saver and loader receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; this one has low importance, is hidden on the lock
        // screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY map is replaced with a fresh one of the default size.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The status callback must be attached before any download changes state; otherwise
        // changes would not stamp lastChangeTime and saveIfChanged would skip them.
        cache.statusCallback = statusCallback;

        // Add download Callback
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1071765.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev936288.app1071765.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev936288.app1071765.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev936288.app1071765.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev936288.app1071765.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }


        // Add saver callback
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1071765.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev936288.app1071765.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev936288.app1071765.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }


        // Add loader callback
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1071765.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev936288.app1071765.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev936288.app1071765.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev936288.app1071765.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }


        // Add updater callback
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1071765.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev936288.app1071765.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev936288.app1071765.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so the save started by saveIfChanged reports to no receiver of
     * this instance. The live map's callbacks are then cleared because the map can stay reachable
     * through the static registry after the service is gone, and cache is nulled so the interface
     * methods fall back to empty results.
     */
    @Override
    public void onDestroy() {
        // Remove download listener.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        // Remove loader listener.
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // Remove updater listener.
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        // Nothing is released here; the live map is kept as it is.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task leaves downloads, loads and saves running as before.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * An empty name is ignored and the current name does nothing. Choosing the first file merges
     * entries gathered before any file was chosen into that file's map; switching from another
     * file saves the old one first and switches without merging. Example: currentFile "a", then
     * setCurrentFile("b") saves "a" and makes "b" current. With no live map the switch happens
     * without a save.
     */
    public final void setCurrentFile(String name) {
        if (name.length() > 0) {
            if (cache != null) {
                if (name.equals(currentFile)) {
                    return;
                } else if (currentFile == null || currentFile.length() <= 0) {
                    switchCurrentFile(name, true);
                    return;
                } else {
                    saveCurrent();
                }
            }
            switchCurrentFile(name, false);
        }
    }

    /**
     * With no map registered under the name, a fresh empty map becomes live at once and is
     * registered, and a load is started to fill the file's entries in later; its LOADED result
     * re-enters here with merge on. With a registered map, that map adopts the service's listeners
     * and, when merge is set and it is a different object, absorbs the live entries before
     * replacing them. currentFile is set last in both cases.
     */
    private void switchCurrentFile(String name, boolean merge) {
        AudioCacheMap mapCache = getMap(name);
        if (mapCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusCallback = statusCallback;
            registerMap(name, cache);
            startLoader(name);
        } else {
            mapCache.deleteListener = deleteListener;
            mapCache.statusCallback = statusCallback;
            if (merge && cache != null) {
                if (mapCache != cache) {
                    mapCache.merge(cache);
                }
            }
            cache = mapCache;
        }
        currentFile = name;
    }

    // interface methods

    public final boolean download(String key) {
        // Plain request: no overwrite, no autoplay, no autoplay intent.
        return startDownload(key, false, false, null);
    }

    public final CacheItem getItem(String key) {
        // Without a map, as after onDestroy, CacheItem.empty() is returned instead of null.
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * isTracked asks whether the map knows the key at all, isReady whether it has a file for it;
     * both are false without a map.
     */
    public final boolean isTracked(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.contains(key);
        }
        return result;
    }

    public final boolean isReady(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasFile(key);
        }
        return result;
    }

    public final String getFilePath(String key) {
        // Returns an empty string, not null, when no map exists; getTempPath and getCacheDirPath
        // behave the same way.
        String path = "";
        if (cache != null) {
            path = cache.getPath(key);
        }
        return path;
    }

    public final String getTempPath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getTemporaryPath(key);
        }
        return path;
    }

    /**
     * Pinning is stored as the entry's downloaded flag, the same flag DOWNLOADED results set and
     * deletion clears.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setDownloaded(key, pinned);
        }
    }

    public final void setProgress(String key, int percent) {
        // This and the two setters below write straight to the live map and are dropped when there
        // is none.
        if (cache != null) {
            cache.setProgress(key, percent);
        }
    }

    public final void setItemProgress(String key, int percent, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndState(key, percent, state);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final String getCacheDirPath() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; the loader receiver
     * then folds it into the live map and deletes it. An empty name, a file marked not found, and
     * the current file are skipped. Unlike startLoader, this neither checks nor sets loadingFile.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            if (!isNotFound(this, fileName)) {
                if (!fileName.equals(currentFile)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.mivorio.dev936288.app1071765.extra.FILENAME", fileName);
                    loadIntent.putExtra("com.mivorio.dev936288.app1071765.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

}
